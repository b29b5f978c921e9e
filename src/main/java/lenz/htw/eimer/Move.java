/*
 * Holds a turn as a client sends it: the player index and two signed sub-turns, each naming a
 * table and a direction.
 */
package lenz.htw.eimer;

public class Move {

    public int player;
    public int first;
    public int second;

    public Move(final int player, final int first, final int second) {
        this.player = player;
        this.first = first;
        this.second = second;
    }

    public String toString() {
        return player + ": " + first + " & " + second;
    }

    /**
     * Equality compares only the two sub-turns and ignores the player.
     */
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof Move)) {
            return false;
        }

        if (((Move) obj).first != first || ((Move) obj).second != second) {
            return false;
        }

        return true;
    }
}
