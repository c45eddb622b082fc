#version 330

// Obtenia's cell clouds: vertices relative to their tile, placed by the tile's model offset and
// shaded by the mesher. The fragment shader is vanilla's core/clouds.

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

in vec3 Position;
in vec4 Color;

out float vertexDistance;
out vec4 vertexColor;

void main() {
    vec3 pos = Position + ModelOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = length(pos);
    vertexColor = Color * ColorModulator;
}
