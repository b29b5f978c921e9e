/*
 * Stand-in player. The real players are other people's own programs; this one only lets the server
 * be tried out. It follows the protocol in the README, keeps its own copy of the board from the
 * moves the server sends, and answers each request with a random move that the rules accept.
 *
 * Run: java stubs/Client.java [name] [host] [port]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Client {

    public static void main(String[] args) throws Exception {
        final String name = args.length > 0 ? args[0] : "Stand-in";
        final String host = args.length > 1 ? args[1] : "localhost";
        final int port = args.length > 2 ? Integer.parseInt(args[2]) : 22135;
        final Random random = new Random();

        // [table][player]: two pieces each on tables 0 to 2
        final int[][] board = new int[4][3];
        for (int table = 0; table < 3; table++) {
            board[table] = new int[] { 2, 2, 2 };
        }

        try (Socket socket = new Socket(host, port)) {
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            final int me = in.read();
            System.out.println(name + " is player " + me);

            for (int b = in.read(); b != -1; b = in.read()) {
                if (b == 200) {
                    final List<int[]> moves = new ArrayList<>();
                    for (int first = -2; first <= 3; first++) {
                        for (int second = -2; second <= 3; second++) {
                            if (isValid(board, me, first, second)) {
                                moves.add(new int[] { first, second });
                            }
                        }
                    }
                    // With no valid move left, send one that is sure to fail.
                    final int[] move = moves.isEmpty() ? new int[] { 3, 3 } : moves.get(random.nextInt(moves.size()));
                    out.write(move[0] + 8);
                    out.write(move[1] + 8);
                    out.flush();
                } else if (b == 207 || b == 208) {
                    System.out.println(name + " was removed: " + b);
                } else {
                    final int player = b;
                    final int first = in.read() - 8;
                    final int second = in.read() - 8;
                    apply(board, player, first);
                    apply(board, player, second);
                }
            }
        }
        System.out.println(name + ": game over");
    }

    /** Non-negative n moves a piece from table n to n+1, negative n from table -n to -n-1. */
    private static int destination(final int n) {
        return n >= 0 ? n + 1 : -n - 1;
    }

    private static void apply(final int[][] board, final int player, final int n) {
        board[Math.abs(n)][player]--;
        board[destination(n)][player]++;
    }

    /**
     * Both pieces must land on a table, no piece may go forth and straight back, and each sub-move,
     * taken in turn, must find a piece on its table.
     */
    private static boolean isValid(final int[][] board, final int player, final int first, final int second) {
        if (destination(first) > 3 || destination(second) > 3
                || destination(second) == Math.abs(first) && destination(first) == Math.abs(second)) {
            return false;
        }
        final int[] pieces = new int[4];
        for (int table = 0; table < 4; table++) {
            pieces[table] = board[table][player];
        }
        for (final int n : new int[] { first, second }) {
            if (pieces[Math.abs(n)] == 0) {
                return false;
            }
            pieces[Math.abs(n)]--;
            pieces[destination(n)]++;
        }
        return true;
    }
}
