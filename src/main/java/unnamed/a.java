package unnamed;

/**
 * A colour: red, green and blue from 0 to 1.
 */
public final class a {

    public final float a;
    public final float b;
    public final float c;

    public a(final float a, final float b, final float c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
