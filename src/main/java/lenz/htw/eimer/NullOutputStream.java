/*
 * An output stream that discards every byte written to it.
 */
package lenz.htw.eimer;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    public final void write(final int b) {
        // sssshhhhh!
    }
}
