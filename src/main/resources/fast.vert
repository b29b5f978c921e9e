#version 120
// Passes the quad through unchanged; the fragment shader works in screen coordinates.
varying vec2 position;

void main() {
    position = gl_Vertex.xy;
    gl_TexCoord[0] = gl_MultiTexCoord0;
    gl_Position = gl_Vertex;
}
