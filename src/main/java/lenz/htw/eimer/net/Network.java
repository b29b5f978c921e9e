package lenz.htw.eimer.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import lenz.htw.eimer.Turn;

/**
 * The server's side of the connections to the three players. Every value on the wire is a single
 * byte.
 */
public final class Network {

    public final Player[] players = new Player[3];
    private final int timeToProvideMoveInMillis;

    public Network(final int timeToProvideMoveInSeconds) {
        this.timeToProvideMoveInMillis = timeToProvideMoveInSeconds * 1000;
    }

    /**
     * Waits on the port until players 0, 1 and 2 have joined, in that order. Each sends its name
     * ending with a newline and gets its number back.
     */
    public void acceptPlayers(final int port, final boolean observe) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            if (observe) {
                System.out.println("Waiting for 3 players on port " + port + "...");
            }
            for (int i = 0; i < this.players.length; i++) {
                final Player player = new Player();
                player.socket = serverSocket.accept();
                player.socket.setTcpNoDelay(true);
                player.in = player.socket.getInputStream();
                player.out = player.socket.getOutputStream();

                final ByteArrayOutputStream name = new ByteArrayOutputStream();
                for (int c = player.in.read(); c != -1 && c != '\n'; c = player.in.read()) {
                    name.write(c);
                }
                player.name = new String(name.toByteArray(), StandardCharsets.UTF_8);
                player.out.write(i);
                player.out.flush();
                this.players[i] = player;

                if (observe) {
                    System.out.println("Player " + i + " joined: " + player.name);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sends 200 and reads the two sub-moves, each sent as position + 8. Returns null, and marks the
     * player as gone, when they do not arrive within the time limit or the connection fails.
     */
    public Turn requestMove(final int player) {
        final Player p = this.players[player];
        final long deadline = System.currentTimeMillis() + this.timeToProvideMoveInMillis;
        try {
            p.out.write(200);
            p.out.flush();
            final int[] move = new int[2];
            for (int i = 0; i < move.length; i++) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IOException("time limit exceeded");
                }
                p.socket.setSoTimeout((int) left);
                move[i] = p.in.read();
                if (move[i] == -1) {
                    throw new IOException("connection closed");
                }
            }
            return new Turn(player, move[0] - 8, move[1] - 8);
        } catch (IOException e) {
            System.err.println("Player " + p.name + " sent no move: " + e.getMessage());
            p.connected = false;
            return null;
        }
    }
}
