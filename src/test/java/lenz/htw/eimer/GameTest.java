package lenz.htw.eimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Games played through real connections, with the players as plain sockets.
 */
public class GameTest {

    /** A player program: joins with its name and speaks the protocol byte by byte. */
    private static final class Player {
        final Socket socket;
        final InputStream in;
        final int number;

        Player(final int port, final String name) throws Exception {
            Socket s = null;
            for (int tries = 0; s == null; tries++) {
                try {
                    s = new Socket("localhost", port);
                } catch (ConnectException e) {
                    if (tries > 100) {
                        throw e;
                    }
                    Thread.sleep(50);
                }
            }
            this.socket = s;
            this.socket.setSoTimeout(10000);
            this.in = this.socket.getInputStream();
            this.socket.getOutputStream().write((name + "\n").getBytes(StandardCharsets.UTF_8));
            this.number = this.in.read();
        }

        void send(final int first, final int second) throws IOException {
            this.socket.getOutputStream().write(new byte[] { (byte) (first + 8), (byte) (second + 8) });
        }

        /** Waits for the request, then answers it. */
        void move(final int first, final int second) throws IOException {
            assertEquals(200, this.in.read());
            send(first, second);
        }
    }

    private static <T> FutureTask<T> start(final Callable<T> job) {
        final FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        return task;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Player[] join(final int port) throws Exception {
        final Player[] players = { new Player(port, "Anna"), new Player(port, "Ben"), new Player(port, "Carla") };
        for (int i = 0; i < players.length; i++) {
            assertEquals(i, players[i].number);
        }
        return players;
    }

    /** Each of the players receives the move: mover, first + 8, second + 8. */
    private static void expectMove(final int mover, final int first, final int second, final Player... players) throws IOException {
        for (Player p : players) {
            assertArrayEquals(new byte[] { (byte) mover, (byte) (first + 8), (byte) (second + 8) }, p.in.readNBytes(3));
        }
    }

    /**
     * Player 0 moves two pieces to table 3, then shuttles two pieces between tables 0 and 1 until
     * the server ends the game. Returns its number of turns.
     */
    private static int playToWin(final Player p) throws IOException {
        int turns = 0;
        for (int b = p.in.read(); b != -1; b = p.in.read(), turns++) {
            assertEquals(200, b);
            final int position = turns == 0 ? 2 : turns % 2 == 1 ? 0 : -1;
            p.send(position, position);
            expectMove(0, position, position, p);
        }
        return turns;
    }

    private static void assertState(final Game game, final byte[][] board, final int... scores) {
        assertArrayEquals(board, game.board);
        for (int i = 0; i < scores.length; i++) {
            assertEquals(scores[i], game.playerScore(i));
        }
    }

    @Test
    public void runOnceReturnsTheWinnerAndKicksInvalidAndSilentPlayers() throws Exception {
        final int port = freePort();
        final FutureTask<Integer> server = start(() -> Server.runOnceAndReturnTheWinner(1, port));
        final Player[] p = join(port);

        p[1].send(3, 0);
        // Table 3 gives 2 points a turn and tables 0 or 1 one more every other turn: 32 after 13.
        assertEquals(13, playToWin(p[0]));
        assertEquals(0, (int) server.get(10, TimeUnit.SECONDS));

        assertArrayEquals(new byte[] { 0, 10, 10, (byte) 200, (byte) 207 }, p[1].in.readAllBytes());
        assertArrayEquals(new byte[] { 0, 10, 10, (byte) 200, (byte) 208 }, p[2].in.readAllBytes());
    }

    @Test
    public void mainRunsAHeadlessGameOnTheDefaultPort() throws Exception {
        final FutureTask<Void> server = start(() -> {
            Server.main(new String[] { "1", "headless" });
            return null;
        });
        final Player[] p = join(22135);
        // Lost connections are kicked too.
        p[1].socket.close();
        p[2].socket.close();

        assertEquals(13, playToWin(p[0]));
        server.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void movesUpdateTheBoardAndScoreEachTablesSoleMajority() throws Exception {
        final int port = freePort();
        final CompletableFuture<Game> created = new CompletableFuture<>();
        final FutureTask<Void> run = start(() -> {
            final Game game = new Game(1, false, port, false);
            created.complete(game);
            game.run();
            return null;
        });
        final Player[] p = join(port);
        final Game game = created.get(5, TimeUnit.SECONDS);

        p[0].move(0, 0);
        expectMove(0, 0, 0, p);
        assertEquals(200, p[1].in.read());
        // Table 1 is player 0's alone; table 0, at 0 2 2, is a tie.
        assertState(game, new byte[][] { { 0, 2, 2 }, { 4, 2, 2 }, { 2, 2, 2 }, { 0, 0, 0 } }, 1, 0, 0);

        // A double jump: one piece from table 0 to table 2.
        p[1].send(0, 1);
        expectMove(1, 0, 1, p);
        assertEquals(200, p[2].in.read());
        assertState(game, new byte[][] { { 0, 1, 2 }, { 4, 2, 2 }, { 2, 3, 2 }, { 0, 0, 0 } }, 2, 1, 1);

        // Merged: 1 to 2 and 0 to 1 is one piece from table 0 to table 2.
        p[2].send(1, 0);
        expectMove(2, 1, 0, p);
        assertEquals(200, p[0].in.read());
        assertState(game, new byte[][] { { 0, 1, 1 }, { 4, 2, 2 }, { 2, 3, 3 }, { 0, 0, 0 } }, 3, 1, 1);

        // Table 3 scores 2.
        p[0].send(2, 2);
        expectMove(0, 2, 2, p);
        assertEquals(200, p[1].in.read());
        assertState(game, new byte[][] { { 0, 1, 1 }, { 4, 2, 2 }, { 0, 3, 3 }, { 2, 0, 0 } }, 6, 1, 1);

        // Forth and straight back.
        p[1].send(1, -2);
        assertArrayEquals(new byte[] { (byte) 207 }, p[1].in.readAllBytes());
        // Two pieces from a table with one.
        p[2].move(0, 0);
        assertArrayEquals(new byte[] { (byte) 207 }, p[2].in.readAllBytes());
        // -3 is out of range, though player 0 has pieces on table 3.
        p[0].move(-3, -3);
        assertArrayEquals(new byte[] { (byte) 207 }, p[0].in.readAllBytes());
        run.get(5, TimeUnit.SECONDS);
        assertState(game, new byte[][] { { 0, 1, 1 }, { 4, 2, 2 }, { 0, 3, 3 }, { 2, 0, 0 } }, 1, 0, 0);
    }

    @Test
    public void movesFromTableThreeOrAnEmptyTableAreKicked() throws Exception {
        final int port = freePort();
        final FutureTask<Integer> server = start(() -> Server.runOnceAndReturnTheWinner(1, port));
        final Player[] p = join(port);

        p[0].move(0, 0);
        expectMove(0, 0, 0, p);
        p[1].move(3, 0);
        assertArrayEquals(new byte[] { (byte) 207 }, p[1].in.readAllBytes());
        p[2].socket.close();
        // Table 0 is now empty for player 0.
        p[0].move(0, 1);
        assertArrayEquals(new byte[] { (byte) 207 }, p[0].in.readAllBytes());
        // Kicking costs 5 points, down to 0: a draw.
        assertEquals(-1, (int) server.get(10, TimeUnit.SECONDS));
    }
}
