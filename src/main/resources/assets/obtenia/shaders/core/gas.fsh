#version 330

// A soft round puff, faded out into the fog at the clouds' range.

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudsEnd;
};

in vec2 corner;
in float vertexDistance;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float r = dot(corner, corner);
    if (r >= 1.0) {
        discard;
    }
    float alpha = vertexColor.a * (1.0 - smoothstep(0.25, 1.0, r));
    alpha *= 1.0 - smoothstep(FogCloudsEnd * 0.5, FogCloudsEnd, vertexDistance);
    if (alpha < 0.004) {
        discard;
    }
    fragColor = vec4(vertexColor.rgb, alpha);
}
