/*
 * Builds a GLSL program from two classpath resources named after the given name: the .vert one is
 * compiled as the vertex stage and the .frag one as the fragment stage, and both are attached and
 * linked. A missing resource becomes an UncheckedIOException, and a failed compile or link becomes
 * an IllegalStateException carrying the GL info log, cut to 4096 characters. All of this needs a
 * current GL context.
 */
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
public final class Shader {

    private final int program;

    public Shader(final String name) {
        this.program = GL20.glCreateProgram();
        GL20.glAttachShader(this.program, compile(name + ".vert", GL20.GL_VERTEX_SHADER));
        GL20.glAttachShader(this.program, compile(name + ".frag", GL20.GL_FRAGMENT_SHADER));
        GL20.glLinkProgram(this.program);
        // The link status is checked here because a failed link raises no error by itself and
        // would leave an unusable program id.
        if (GL20.glGetProgrami(this.program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Shader " + name + " does not link: " + GL20.glGetProgramInfoLog(this.program, 4096));
        }
    }

    public int program() {
        return this.program;
    }

    private static int compile(final String resource, final int type) {
        final String source;
        // The class loader resolves the name from the classpath root, so it has no leading slash.
        try (InputStream in = Shader.class.getClassLoader().getResourceAsStream(resource)) {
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
        // A failed compile is caught here, before linking, so the message names the stage's own
        // resource.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(resource + " does not compile: " + GL20.glGetShaderInfoLog(shader, 4096));
        }
        return shader;
    }
}
