package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A GLSL program made from the resources name.vert and name.frag.
 */
public final class d {

    private final int a;

    public d(final String name) {
        this.a = GL20.glCreateProgram();
        GL20.glAttachShader(this.a, a(name + ".vert", GL20.GL_VERTEX_SHADER));
        GL20.glAttachShader(this.a, a(name + ".frag", GL20.GL_FRAGMENT_SHADER));
        GL20.glLinkProgram(this.a);
        if (GL20.glGetProgrami(this.a, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Shader " + name + " does not link: " + GL20.glGetProgramInfoLog(this.a, 4096));
        }
    }

    public int a() {
        return this.a;
    }

    private static int a(final String resource, final int type) {
        final String source;
        try (InputStream in = d.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("missing resource " + resource);
            }
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        final int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(resource + " does not compile: " + GL20.glGetShaderInfoLog(shader, 4096));
        }
        return shader;
    }
}
