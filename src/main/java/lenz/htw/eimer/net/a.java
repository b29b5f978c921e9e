package lenz.htw.eimer.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.e;

/**
 * One connected player.
 */
public final class a {

    /** The name the player sent when it joined. */
    public String a;
    public Socket a_2;
    public InputStream a_3;
    public OutputStream a_4;
    /** False once the player has been removed or its connection is lost. */
    public volatile boolean a_5 = true;
    private e a_6;

    /**
     * The avatar, made on first call because only the window's thread may create GL textures.
     */
    public e a() {
        if (this.a_6 == null) {
            this.a_6 = new e("avatar.png");
        }
        return this.a_6;
    }
}
