#version 330
// Plain title scene vertex pass: position, texture and colour through.
layout(std140) uniform SceneConfig { mat4 SceneMatrix; };
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;
out vec2 texCoord0;
out vec4 vertexColor;
void main() {
    gl_Position = SceneMatrix * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}
