#version 330
// Plain title sky: a flat colour.
layout(std140) uniform SceneConfig { vec4 SceneParams; };
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = vec4(0.0, 0.0, 0.0, 1.0);
}
