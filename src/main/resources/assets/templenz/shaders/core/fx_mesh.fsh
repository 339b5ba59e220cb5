#version 330
// Plain mesh fragment pass: the vertex colour.
uniform sampler2D SceneSampler;
uniform sampler2D LightSampler;
uniform sampler2D FinishTable;
in vec4 vertexColor;
out vec4 fragColor;
void main() {
    fragColor = vertexColor;
}
