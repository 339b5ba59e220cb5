#version 330
// Plain glass pass: shows the backdrop as it is.
uniform sampler2D BackdropSampler;
uniform sampler2D FrostSampler;
#ifdef LENS_PASS
uniform sampler2D LayerSampler;
#endif
layout(std140) uniform GlassConfig { vec4 GlassParams; };
layout(std140) uniform GlassShapes { vec4 GlassShape; };
layout(std140) uniform UiShapes { vec4 UiShape; };
layout(std140) uniform UiShapesMore { vec4 UiShapeMore; };
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = texture(BackdropSampler, texCoord);
}
