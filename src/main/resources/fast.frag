#version 120
// The background texture with every piece over it as a flat disc in its player's colour.
uniform sampler2D background;
uniform int piecesCount;
// x, height, y, player 1 to 3
uniform vec4 pieces[18];
varying vec2 position;

const vec3 colors[3] = vec3[3](vec3(0.17, 0.95, 0.32), vec3(0.87, 0.58, 0.32), vec3(0.55, 0.73, 0.94));

void main() {
    vec4 color = texture2D(background, gl_TexCoord[0].st);
    for (int i = 0; i < 18; i++) {
        if (i >= piecesCount) {
            break;
        }
        vec2 offset = (position - vec2(pieces[i].x, pieces[i].z + pieces[i].y) / 1.9) / 0.06;
        if (dot(offset, offset) < 1.0) {
            color = vec4(colors[int(pieces[i].w) - 1], 1.0);
        }
    }
    gl_FragColor = color;
}
