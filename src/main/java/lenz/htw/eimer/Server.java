/*
 * Starts a game server from command-line arguments and, unless headless, shows it in an LWJGL
 * window. The main thread owns the display and renders each frame from Game's board, scores and
 * names. Game.run advances on a daemon thread started by the space bar. The two threads meet
 * through animatedMove and animationLock: Game publishes a move after applying it, and the render
 * loop slides the moved pieces in over about 32 frames, then clears the move and notifies the lock
 * so Game can go on. runOnceAndReturnTheWinner runs a game without any display.
 */
package lenz.htw.eimer;

import java.io.PrintStream;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import unnamed.BitmapFont;
import unnamed.Color;
import unnamed.Shader;
import unnamed.Texture;

public class Server {

    /**
     * One colour per player index, used for the score rows.
     */
    private static final Color[] colors = { 
            new Color(0.17f, 0.95f, 0.32f), 
            new Color(0.87f, 0.58f, 0.32f),
            new Color(0.55f, 0.73f, 0.94f) };

    private static Game game;

    /**
     * The move being animated, or null when there is none. The game thread sets it and the render
     * loop clears it.
     */
    static volatile Turn animatedMove = null;
    /**
     * Monitor on which Game waits for an animation to end and which the render loop notifies.
     */
    static volatile Object animationLock = new Object();

    public static void main(String[] args) {

        int timeToProvideMoveInSeconds = 8;
        int width = 1200;
        int height = 900;

        // The leading numbers may be t, w h, or t w h. Traced examples: "5" sets only the time,
        // "1024 768" only the size, "5 1024 768" all three, "5 headless" the time and "1024 768
        // quiet" the size.
        if (args.length > 0 && isInteger(args[0])) {
            if (args.length == 1 || !isInteger(args[1]) || args.length >= 3 && isInteger(args[1]) && isInteger(args[2])) {
                timeToProvideMoveInSeconds = Integer.valueOf(args[0]);
            }
        }
        if (args.length >= 2 && isInteger(args[0]) && isInteger(args[1]) && (args.length == 2 || !isInteger(args[2]))) {
            width = Integer.valueOf(args[0]);
            height = Integer.valueOf(args[1]);
        } else if (args.length >= 3 && isInteger(args[0]) && isInteger(args[1]) && isInteger(args[2])) {
            timeToProvideMoveInSeconds = Integer.valueOf(args[0]);
            width = Integer.valueOf(args[1]);
            height = Integer.valueOf(args[2]);
        }

        // Flags match at any position in the argument list, ignoring case.
        final boolean headless = hasFlag(args, "headless");
        final boolean fast = hasFlag(args, "fast");

        if (hasFlag(args, "quiet")) {
            // Replaces standard output with a stream that discards everything, while error output
            // stays.
            System.setOut(new PrintStream(new NullOutputStream()));
        }
        if (args.length == 0) {
            System.out.println("Start with parameters: [<time limit to send move in seconds>] [<window width> <window height> | headless] [quiet] [fast]\n\t"
                    + "defaults: " + timeToProvideMoveInSeconds + " " + width + " " + height);
        }
        // The Game constructor accepts players on port 22135 before any window opens. Animation is
        // on only when there is a window.
        game = new Game(timeToProvideMoveInSeconds, !headless, 22135, true);

        if (headless) {
            // Headless runs the game on the main thread and exits with no display and no animation
            // waits.
            game.run();
            return;
        }

        final Thread thread = new Thread(game);
        // Daemon, so closing the window ends the program even while the game is still running.
        thread.setDaemon(true);

        // Setup window
        try {
            Display.setDisplayMode(new DisplayMode(width, height));
            Display.create();
        } catch (LWJGLException ex) {
            throw new RuntimeException("Unable to intialize display", ex);
        }
        Display.setTitle("EInfache MEhrheit Reicht");

        // The background image
        final Texture background = new Texture("bg.jpg");

        // The font for text rendering
        final BitmapFont font = new BitmapFont("font");

        // The rendering shader
        final Shader shader = new Shader(fast ? "fast" : "render");
        GL20.glUseProgram(shader.program());

        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // Identity matrices leave coordinates in -1 to 1 across the window, which the quads below
        // rely on.
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();

        int t = 0;
        // The game thread is started once, on the first frame that sees space held.
        boolean waitForSpacebar = true;
        System.out.println("Press <space> to start the game...");
        while (!Display.isCloseRequested()) {

            if (waitForSpacebar && Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
                waitForSpacebar = false;
                thread.start();
            }

            GL20.glUseProgram(shader.program());

            // The time uniform counts frames, not seconds.
            GL20.glUniform1i(GL20.glGetUniformLocation(shader.program(), "time"), ++t);

            int count = 0;
            float p[];
            // Every piece becomes one shader array entry, walked table by table and player by
            // player, so count ends as the total number of pieces.
            for (int table = 0; table < 4; ++table) {
                for (int player = 0; player < 3; ++player) {
                    final byte c = game.board[table][player];
                    for (int piece = 0; piece < c; ++piece) {

                        p = pieceCoordinates(player, table, piece);

                        // Only the destination slots recorded in the Turn are animated. Every
                        // other piece stays at its resting position.
                        if (animatedMove != null && animatedMove.player == player) {
                            if (animatedMove.firstDest == table && piece == animatedMove.firstDestSlot
                                    || animatedMove.secondDest == table && piece == animatedMove.secondDestSlot) {

                                // Eases from 0 to 1 as animatedMove.progress goes from 0 to π,
                                // slowly at both ends. At π/2 it is 0.5.
                                final float progress = (1 - (float) Math.cos(animatedMove.progress)) / 2;

                                float[] startPosition;
                                if (animatedMove.firstDest == table && piece == animatedMove.firstDestSlot) {
                                    startPosition = pieceCoordinates(player, animatedMove.first, animatedMove.firstSlot);
                                } else {
                                    startPosition = pieceCoordinates(player, animatedMove.second, animatedMove.secondSlot);
                                }

                                p[0] = startPosition[0] * (1 - progress) + p[0] * progress;
                                p[1] = startPosition[1] * (1 - progress) + p[1] * progress;
                                // A hop of up to 0.25 at mid-flight is added when either end is
                                // raised or the move is a single merged one. Otherwise the height
                                // stays at the destination's.
                                if (startPosition[2] > 0 || p[2] > 0 || animatedMove.isSingle()) {
                                    p[2] = startPosition[2] * (1 - progress) + (float) Math.sin(progress * Math.PI) / 4f + p[2] * progress;
                                }
                            }
                        }

                        // Components are sent as x, height, y, with the player index plus one in
                        // the fourth place.
                        GL20.glUniform4f(GL20.glGetUniformLocation(shader.program(), "pieces[" + count + "]"), p[0], p[2], p[1], player + 1);

                        ++count;
                    }
                }
            }
            GL20.glUniform1i(GL20.glGetUniformLocation(shader.program(), "piecesCount"), count);

            // Progress advances 0.1 per frame, so an animation ends after 32 frames, about a
            // second at the 30 frame cap. Clearing the move and notifying then wakes the game
            // thread in waitForAnimation.
            if (animatedMove != null) {
                animatedMove.progress += 0.1f;
                if (animatedMove.progress >= Math.PI) {
                    animatedMove = null;

                    synchronized (animationLock) {
                        animationLock.notify();
                    }
                }
            }

            // Render background
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, background.id());
            // The shader is still bound, so this full-window quad is the only geometry shaded with
            // the pieces uniforms set above.
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0, 0);
            GL11.glVertex2i(-1, -1);
            GL11.glTexCoord2f(1, 0);
            GL11.glVertex2i(1, -1);
            GL11.glTexCoord2f(1, 1);
            GL11.glVertex2i(1, 1);
            GL11.glTexCoord2f(0, 1);
            GL11.glVertex2i(-1, 1);
            GL11.glEnd();

            // Text and avatars are drawn with the fixed pipeline.
            GL20.glUseProgram(0);

            // Use texturing for text rendering
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            // Each player's row sits 0.11 lower than the one before, with the avatar quad to the
            // left of the name and score.
            for (int i = 0; i < 3; ++i) {
                GL11.glColor3f(colors[i].red, colors[i].green, colors[i].blue);
                font.draw(-0.88f, 0.87f - i * 0.11f, -1f, 0.09f, game.playerName(i) + ": " + game.playerScore(i));

                // Render player avatars
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, game.playerTexture(i).id());
                GL11.glBegin(GL11.GL_QUADS);
                GL11.glTexCoord2f(0, 0);
                GL11.glVertex2f(-0.97f, 0.87f - i * 0.11f);
                GL11.glTexCoord2f(1, 0);
                GL11.glVertex2f(-0.9f, 0.87f - i * 0.11f);
                GL11.glTexCoord2f(1, 1);
                GL11.glVertex2f(-0.9f, 0.96f - i * 0.11f);
                GL11.glTexCoord2f(0, 1);
                GL11.glVertex2f(-0.97f, 0.96f - i * 0.11f);
                GL11.glEnd();
            }

            GL11.glDisable(GL11.GL_TEXTURE_2D);

            // winner stays 0 until Game.run ends. A positive value is a player index plus one and
            // a negative value is a tie.
            if (game.winner != 0) {
                // Draw opaque window background
                GL11.glColor4f(0, 0, 0, 0.5f);
                GL11.glBegin(GL11.GL_QUADS);
                GL11.glVertex3f(-1, 0.5f, -1);
                GL11.glVertex3f(-1, -0.5f, -1);
                GL11.glVertex3f(1, -0.5f, -1);
                GL11.glVertex3f(1, 0.5f, -1);
                GL11.glEnd();

                // Show who won.
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                GL11.glColor3f(1.0f, 0.9f, 0.4f);
                if (game.winner > 0) {
                    font.draw(0.15f, 0.22f, game.playerName(game.winner - 1));
                    font.draw(-0.44f, 0.5f, "WINS!");
                } else {
                    font.draw(-0.27f, 0.6f, "DRAW!");
                }
                GL11.glDisable(GL11.GL_TEXTURE_2D);
            }

            Display.update();
            // Caps the loop at 30 frames per second, which also sets the animation speed.
            Display.sync(30);
        }
        Display.destroy();
    }

    private static boolean hasFlag(final String[] args, final String flag) {
        for (String arg : args) {
            if (flag.equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for any string Integer.parseInt accepts, including a sign. Null gives false.
     */
    private static boolean isInteger(final String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * Position of a player's piece on a table. Tables 0 to 2 are rings that shrink as table
     * grows, with a radius near 1.68 for table 0 and 0.73 for table 2. Each player keeps its own
     * third of the ring, and pieces fan out in threes; the fourth and later ones are raised by
     * 0.2. Table 3 is a central stack, each piece 0.2 higher than the last. The sine term is a
     * small offset fixed per piece, so positions stay stable from frame to frame.
     */
    private static float[] pieceCoordinates(final int player, final int table, final int piece) {
        double angle, width;
        float z;

        if (table < 3) {
            // player << 1 times π/3 puts the players 2π/3 apart. The three fanned pieces on a
            // table lie 0.27 + table/8 radians apart, which is 0.27 on table 0 and 0.52 on table
            // 2. The fourth piece returns to the first angle, one level up.
            angle = (player << 1) * Math.PI / 3 - 2.199114857512855 + (piece % 3) * (0.27 + ((double) table / 8));
            width = (3d - table) / 2.1f + 0.25 + Math.sin(piece * 1.7 + 0.3 + player * 7 + table * 11) * 0.07;
            z = piece >= 3 ? 0.2f : 0f;
        } else {
            // The stack keeps each player's base angle at a small radius and rises with the piece
            // index.
            angle = (player << 1) * Math.PI / 3 - 2.199114857512855;
            width = 0.25 + Math.sin(piece * 1.7 + 0.3 + player * 7 + table * 11) * 0.03;
            z = piece * 0.2f;
        }

        final float x = (float) (Math.cos(angle) * width);
        final float y = (float) (Math.sin(angle) * width);
        return new float[] { x, y, z };
    }

    /**
     * Run one game of Einfache Mehrheit Reicht! Make sure your custom made networking clients are ready to connect to this little server thing...
     * 
     * @return The winner. Can be 0-2 or -1 if there is a tie.
     */
    public static int runOnceAndReturnTheWinner(final int timeToProvideMoveInSeconds) {
        // Uses the same default port as main.
        return runOnceAndReturnTheWinner(timeToProvideMoveInSeconds, 22135);
    }

    /**
     * Run one game of Einfache Mehrheit Reicht! Make sure your custom made networking clients are ready to connect to this little server thing...
     * 
     * @param port The port number to run on.
     * 
     * @return The winner. Can be 0-2 or -1 if there is a tie.
     */
    public static int runOnceAndReturnTheWinner(final int timeToProvideMoveInSeconds, final int port) {
        // Built with animation off, so run never waits on animationLock and finishes on the
        // calling thread.
        game = new Game(timeToProvideMoveInSeconds, false, port, false);
        game.run();

        // winner is one-based inside Game and is shifted to 0 to 2 here. Any other value, the tie,
        // becomes -1.
        if (game.winner > 0) {
            return game.winner - 1;
        }

        return -1;
    }
}
