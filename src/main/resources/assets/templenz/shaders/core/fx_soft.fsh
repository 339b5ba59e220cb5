#version 330
// Plain effect fragment pass: the vertex colour.
in vec4 vertexColor;
out vec4 fragColor;
void main() {
    fragColor = vertexColor;
}
