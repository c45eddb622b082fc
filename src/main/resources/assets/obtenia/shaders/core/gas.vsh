#version 330

// Obtenia's realistic clouds: each puff is one camera-facing quad. A vertex carries the puff's
// centre (relative to its tile), its corner offset in UV0 and its shade and alpha in Color.
// TextureMat's last column holds the field's x, the eye height, the field's z and the time.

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
in vec2 UV0;
in vec4 Color;

out vec2 corner;
out float vertexDistance;
out vec4 vertexColor;

void main() {
    vec4 info = TextureMat[3];
    vec3 centre = Position + ModelOffset;

    // A slow swell, out of phase from puff to puff by its place in the world.
    float phase = dot(Position.xz + info.xz, vec2(0.031, 0.047));
    float swell = 1.0 + 0.06 * sin(info.w * 0.4 + phase);

    // Facing the camera: the corner offset is applied in view space.
    vec4 view = ModelViewMat * vec4(centre, 1.0);
    view.xy += UV0 * swell;
    gl_Position = ProjMat * view;

    // Puffs level with the eye are seen edge-on through the deck: thin them a little.
    float level = clamp(abs(Position.y - info.y) / 8.0, 0.0, 1.0);

    corner = sign(UV0);
    vertexDistance = length(centre);
    vertexColor = vec4(Color.rgb, Color.a * mix(0.7, 1.0, level)) * ColorModulator;
}
