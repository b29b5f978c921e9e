/*
 * Runs one three-player game as round-robin network turns over a board of piece counts, four
 * tables by three players. Each connected player is asked for a Turn. The turn is validated
 * against the board, sent to every connected client, rewritten into start and end slots for
 * animation, applied to the board and scored. An invalid or missing turn kicks that player. When
 * animation is on, the game thread shares the board, Server.animatedMove and Server.animationLock
 * with Server's render loop, and it waits on the lock before each board change so only one move
 * animates at a time. The game ends when every player is kicked or any score reaches 32, and the
 * result goes into winner.
 */
package lenz.htw.eimer;

import java.io.IOException;

import lenz.htw.eimer.net.Network;
import unnamed.Texture;

public final class Game implements Runnable {

    private Network network;

    /**
     * Piece counts indexed [table][player]. Tables 0 to 2 start with two pieces per player and
     * table 3 starts empty.
     */
    final byte[][] board;

    private final int[] scores = new int[3];
    /**
     * Stays 0 while the game runs. At the end it is set to the winner's index plus one (1 to 3) or
     * to -1 for a tie, and the render loop polls it.
     */
    volatile int winner = 0;
    private final boolean animate;

    /**
     * Players are accepted here, before run is called. The fill loop covers only tables 0 to 2,
     * which leaves table 3 at zero.
     */
    Game(final int timeToProvideMoveInSeconds, final boolean animate, final int port, final boolean observe) {
        this.board = new byte[4][3];
        this.animate = animate;

        this.network = new Network(timeToProvideMoveInSeconds);

        this.network.acceptPlayers(port, observe);

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                this.board[i][j] = 2;
            }
        }
    }

    public final void run() {
        int playersLeft = this.scores.length;

        try {
            Thread.sleep(900);
        } catch (InterruptedException e) {
        }

        // The loop ends only when kicks bring playersLeft to zero or when the break on a winning
        // score fires. A player who is not connected is skipped and the turn passes on.
        gameLoop:
        for (int player = 0; playersLeft > 0;) {
            if (this.network.players[player].connected) {
                // A null Turn is treated as invalid below.
                final Turn move = this.network.requestMove(player);

                if (isMoveValid(move)) {
                    // Tell every connected client about the move
                    for (int i = 0; i < this.network.players.length; i++) {
                        try {
                            if (this.network.players[i].connected) {
                                this.network.players[i].out.write(move.player);
                                // Sub-turns lie in -2 to 3, so adding 8 sends them as bytes 6 to
                                // 11. Clients receive the signed values before they are normalised
                                // below.
                                this.network.players[i].out.write(move.first + 8);
                                this.network.players[i].out.write(move.second + 8);
                                this.network.players[i].out.flush();
                            }
                        } catch (IOException e) {
                            System.err.println("Client " + this.network.players[i].name + " failed to receive move");
                            e.printStackTrace(System.err);
                        }
                    }

                    // From here on, first and second hold source tables. Turn has already turned
                    // the sign into destinations.
                    move.first = Math.abs(move.first);
                    move.second = Math.abs(move.second);

                    // The two special cases merge chained sub-moves into one, so the slot code
                    // below never meets a table that loses and gains a piece in the same turn.
                    // Example: first 0 (0→1) and second 1 (1→2) become one piece moving 0→2.
                    if (move.firstDest == move.second) {
                        // double jump, move two tables forward
                        move.firstDest = move.secondDest;
                        move.secondDest = -1;
                    } else if (move.secondDest == move.first) {
                        // same as a single piece moving from the second table
                        move.first = move.second;
                        move.secondDest = -1;
                    } else {
                        // Slots are indices within a player's stack, taken from the counts before
                        // the board changes. A source slot is the current top piece and a
                        // destination slot is the next free index. When both pieces leave the same
                        // table, the first takes the top and the second the one below it, e.g. a
                        // count of 3 gives first slot 2 and second slot 1.
                        move.secondSlot = this.board[move.second][move.player] - 1 - (move.second == move.first ? 1 : 0);
                        move.secondDestSlot = this.board[move.secondDest][move.player];
                    }
                    move.firstSlot = this.board[move.first][move.player] - 1;
                    // When both pieces land on the same table, the first goes above the second.
                    // After a merge secondDest is -1, so the +1 only applies to two separate
                    // moves.
                    move.firstDestSlot = this.board[move.firstDest][move.player] + (move.secondDest == move.firstDest ? 1 : 0);

                    // Blocks until the previous animation has finished, so slots still being
                    // animated are not shifted by this board change.
                    waitForAnimation();

                    this.board[move.first][player]--;
                    this.board[move.firstDest][player]++;

                    if (!move.isSingle()) {
                        this.board[move.second][player]--;
                        this.board[move.secondDest][player]++;
                    }

                    if (this.animate) {
                        // Published only after the board holds the new counts, so the render loop
                        // finds the pieces at their destination slots and slides them in from
                        // their start slots.
                        Server.animatedMove = move;
                    }

                    // Recalculate scores
                    for (int i = 0; i < 4; ++i) {
                        // After every valid move, each table with a single strict leader scores
                        // for that player: 2 points for table 3 and 1 for the others. A tie at the
                        // top, including all zeros, scores nothing. Example: counts 2, 3, 3 end
                        // with -1, while 3, 3, 4 end with player 2.
                        byte most = this.board[i][0];
                        int winCandidate = 0;

                        for (int j = 1; j < 3; ++j) {
                            if (this.board[i][j] > most) {
                                most = this.board[i][j];
                                winCandidate = j;
                            } else if (this.board[i][j] == most) {
                                winCandidate = -1; // tie
                            }
                        }

                        if (winCandidate != -1) {
                            this.scores[winCandidate] += (i == 3) ? 2 : 1;
                        }
                    }

                    // Is the game over?
                    for (int i = 0; i < this.scores.length; i++) {
                        // The first score to reach 32 ends the game, once the last animation has
                        // finished.
                        if (this.scores[i] >= 32) {
                            waitForAnimation();
                            break gameLoop;
                        }
                    }
                } else {
                    // illegal
                    this.scores[player] = Math.max(0, this.scores[player] - 5);
                    System.out.println(playerName(player) + "'s turn was invalid! KICKED!");
                    // connected is read before it is cleared. 207 is sent if the player was still
                    // marked connected after requestMove, and 208 if not. Write and close failures
                    // are ignored because the player is dropped either way.
                    final boolean stillConnected = this.network.players[player].connected;
                    this.network.players[player].connected = false;
                    try {
                        this.network.players[player].out.write(stillConnected ? 207 : 208);
                        this.network.players[player].out.flush();
                    } catch (IOException e) {
                    }
                    try {
                        this.network.players[player].socket.close();
                    } catch (IOException e) {
                    }
                    // A kicked player is never asked again, since connected stays false.
                    playersLeft--;
                }
            }
            player = (player + 1) % this.scores.length;
        }

        System.out.println("\nFinal result:");
        // Scores are compared in player order. A strictly higher score takes the lead as index
        // plus one, an equal top score marks a tie with -1, and a later higher score clears that
        // tie. Example: scores 10, 10, 12 give 3.
        int topScore = -1;
        int leader = 0;

        for (int i = 0; i < this.scores.length; ++i) {

            try {
                // Every socket is closed here, including those of kicked players.
                this.network.players[i].socket.close();
            } catch (IOException e) {
            }

            final int points = this.scores[i];
            if (points > topScore) {
                leader = i + 1;
                topScore = points;
            } else if (points == topScore) {
                leader = -1;
            }

            System.out.println(playerName(i) + ": " + points);
        }

        // Written last, so the render loop sees a non-zero winner only once all scores are final.
        this.winner = leader;
    }

    /**
     * Does nothing without animation, so headless and single-run games never block here. The null
     * check and the wait both hold animationLock, which the render loop also takes when it
     * notifies after clearing the move.
     */
    private void waitForAnimation() {
        if (this.animate) {
            synchronized (Server.animationLock) {
                if (Server.animatedMove != null) {
                    try {
                        Server.animationLock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    private static boolean isValidPosition(final int move) {
        // Accepts -2 to 3. A value of 3 leads to table 4, which is rejected later, and -3 is out
        // of range, so pieces on table 3 can never move.
        return move >= -2 && move <= 3;
    }

    /**
     * Checks the turn against the board before it is applied. The absolute values of the sub-turns
     * give the source tables.
     */
    private boolean isMoveValid(final Turn move) {
        if (move == null) {
            return false;
        } else if (isValidPosition(move.first) && isValidPosition(move.second)) {
            // both pieces have to land on one of the tables
            if (move.firstDest < 0 || move.firstDest >= this.board.length
                    || move.secondDest < 0 || move.secondDest >= this.board.length) {
                return false;
            }

            // moving a piece forth and straight back again is not allowed
            if (move.secondDest == Math.abs(move.first) && move.firstDest == Math.abs(move.second)) {
                // Example: first 1 moves 1→2 and second -2 moves 2→1.
                return false;
            }

            if (this.board[Math.abs(move.first)][move.player] == 0) {
                return false;
            }

            // Unless it continues the first piece's jump, the second piece must exist
            if (move.firstDest != Math.abs(move.second) && this.board[Math.abs(move.second)][move.player] == 0) {
                return false;
            }

            // Two pieces from the same table need at least two pieces there
            if (Math.abs(move.first) == Math.abs(move.second) && this.board[Math.abs(move.first)][move.player] < 2) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * These accessors are read by Server's render loop every frame for the score rows.
     */
    final Texture playerTexture(final int index) {
        return this.network.players[index].avatar();
    }

    final String playerName(final int index) {
        return this.network.players[index].name;
    }

    final int playerScore(final int index) {
        return this.scores[index];
    }
}
