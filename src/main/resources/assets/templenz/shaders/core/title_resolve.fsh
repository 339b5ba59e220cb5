#version 330
// Plain title resolve: shows the scene as it is.
uniform sampler2D SceneSampler;
layout(std140) uniform ResolveConfig { vec4 ResolveParams; };
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = texture(SceneSampler, texCoord);
}
