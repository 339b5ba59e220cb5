#version 330
// Plain frost pass: copies the input (HORIZONTAL picks the axis of a real blur).
uniform sampler2D InSampler;
layout(std140) uniform FrostConfig { vec4 FrostParams; };
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = texture(InSampler, texCoord);
}
