package lenz.htw.eimer.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.Texture;

/**
 * One connected player.
 */
public final class Player {

    /** The name the player sent when it joined. */
    public String name;
    public Socket socket;
    public InputStream in;
    public OutputStream out;
    /** False once the player has been removed or its connection is lost. */
    public volatile boolean connected = true;
    private Texture avatar;

    /**
     * The avatar, made on first call because only the window's thread may create GL textures.
     */
    public Texture avatar() {
        if (this.avatar == null) {
            this.avatar = new Texture("avatar.png");
        }
        return this.avatar;
    }
}
