#version 330
// Plain glow blur pass: copies the input (HORIZONTAL picks the axis of a real blur).
uniform sampler2D InSampler;
layout(std140) uniform GlowConfig { vec4 GlowParams; };
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = texture(InSampler, texCoord);
}
