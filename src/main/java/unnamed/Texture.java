/*
 * Loads an image resource through ImageIO and hands it to upload, which BitmapFont also calls with
 * its glyph sheet. upload writes the pixels bottom row first, so texture coordinate t = 0 is the
 * image's bottom edge and t = 1 its top. BitmapFont's texture coordinates rely on that order. A
 * current GL context is needed.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * A GL texture made from an image resource on the classpath.
 */
public final class Texture {

    /**
     * This is the GL texture name that upload returns.
     */
    private final int id;

    public Texture(final String name) {
        try (InputStream in = Texture.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            this.id = upload(ImageIO.read(in));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int id() {
        return this.id;
    }

    /**
     * Uploads the image as RGBA, bottom row first, so texture coordinate (0, 0) is its lower left
     * corner.
     */
    static int upload(final BufferedImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                final int argb = image.getRGB(x, y);
                // Each ARGB int is reordered to R, G, B, A bytes; for example, 0x80FF0000 becomes
                // FF 00 00 80. The byte cast keeps only the low eight bits of each shift.
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        // flip sets the limit to the bytes written and the position to 0, so GL reads from the
        // start of the buffer.
        pixels.flip();

        final int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // The rows are packed with no padding, and an alignment of 1 tells GL to expect exactly
        // that.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return id;
    }
}
