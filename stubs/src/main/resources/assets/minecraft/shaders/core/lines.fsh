#version 330
// Stand-in for the host (Minecraft): the plainest fragment pass for world lines (drawn as plain lines, without their width).
in vec4 vertexColor;
out vec4 fragColor;
void main() {
    fragColor = vertexColor;
}
