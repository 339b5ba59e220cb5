#version 330
// Stand-in for the host (Minecraft): the plainest fragment pass for flat-coloured world quads.
in vec4 vertexColor;
out vec4 fragColor;
void main() {
    fragColor = vertexColor;
}
