package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Draws text from a texture of the printable ASCII glyphs, drawn from Java's font of the given
 * name. Other characters are drawn as '?'.
 */
public final class BitmapFont {

    private static final char FIRST = ' ';
    private static final int COUNT = '~' - FIRST + 1;
    private static final int COLUMNS = 16;
    private static final int ROWS = (COUNT + COLUMNS - 1) / COLUMNS;

    private final int texture;
    private final int[] widths = new int[COUNT];
    private final int cellWidth;
    private final int cellHeight;

    public BitmapFont(final String name) {
        final Font font = new Font(name, Font.PLAIN, 48);
        final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int widest = 1;
        for (int i = 0; i < COUNT; i++) {
            this.widths[i] = metrics.charWidth((char) (FIRST + i));
            widest = Math.max(widest, this.widths[i]);
        }
        this.cellWidth = widest;
        this.cellHeight = metrics.getHeight();

        final BufferedImage image = new BufferedImage(COLUMNS * this.cellWidth, ROWS * this.cellHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < COUNT; i++) {
            g.drawString(String.valueOf((char) (FIRST + i)), i % COLUMNS * this.cellWidth, i / COLUMNS * this.cellHeight + metrics.getAscent());
        }
        g.dispose();
        this.texture = Texture.upload(image);
    }

    /**
     * Draws the text in the current colour, its left end at x and its bottom edge at y, with
     * glyphs size high.
     */
    public void draw(float x, final float y, final float z, final float size, final String text) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.texture);
        GL11.glBegin(GL11.GL_QUADS);
        for (int n = 0; n < text.length(); n++) {
            int i = text.charAt(n) - FIRST;
            if (i < 0 || i >= COUNT) {
                i = '?' - FIRST;
            }
            // The texture holds the image bottom row first, so its top row is at t = 1.
            final float left = (float) (i % COLUMNS) / COLUMNS;
            final float right = left + (float) this.widths[i] / (COLUMNS * this.cellWidth);
            final float top = 1f - (float) (i / COLUMNS) / ROWS;
            final float bottom = top - 1f / ROWS;
            final float width = size * this.widths[i] / this.cellHeight * Display.getHeight() / Display.getWidth();

            GL11.glTexCoord2f(left, bottom);
            GL11.glVertex3f(x, y, z);
            GL11.glTexCoord2f(right, bottom);
            GL11.glVertex3f(x + width, y, z);
            GL11.glTexCoord2f(right, top);
            GL11.glVertex3f(x + width, y + size, z);
            GL11.glTexCoord2f(left, top);
            GL11.glVertex3f(x, y + size, z);
            x += width;
        }
        GL11.glEnd();
    }

    /**
     * Draws large text at depth -1, for the winner banner.
     */
    public void draw(final float x, final float y, final String text) {
        draw(x, y, -1f, 0.2f, text);
    }
}
