/*
 * Opens a 320 by 240 display and loads both shaders, both images and the font. It then draws a
 * string in white with alpha blending, reads the red channel back and counts the non-zero pixels.
 * The test passes when more than 100 pixels are lit and GL reports no error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Needs a display, such as the one xvfb-run provides.
 */
public class WindowTest {

    @Test
    public void shadersImagesAndFontLoadAndTextIsDrawn() throws Exception {
        Display.setDisplayMode(new DisplayMode(320, 240));
        Display.create();
        try {
            new Shader("render");
            new Shader("fast");
            new Texture("bg.jpg");
            new Texture("avatar.png");
            final BitmapFont font = new BitmapFont("font");

            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // Texturing and blending are switched on so that glyph alpha cuts the letters out of
            // their cells.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor3f(1, 1, 1);
            font.draw(-0.9f, -0.2f, -1f, 0.4f, "Anna: 12");

            // Only GL_RED is read, so the buffer needs one byte per pixel: 320 × 240 = 76800.
            final ByteBuffer pixels = BufferUtils.createByteBuffer(320 * 240);
            GL11.glReadPixels(0, 0, 320, 240, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
            int lit = 0;
            while (pixels.hasRemaining()) {
                lit += pixels.get() != 0 ? 1 : 0;
            }
            assertTrue("the text left no mark", lit > 100);
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        } finally {
            // The display is destroyed in finally, so a failed assertion still releases the
            // context.
            Display.destroy();
        }
    }
}
