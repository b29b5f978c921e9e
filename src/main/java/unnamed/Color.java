package unnamed;

/**
 * A colour: red, green and blue from 0 to 1.
 */
public final class Color {

    public final float red;
    public final float green;
    public final float blue;

    public Color(final float red, final float green, final float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
