/*
 * Extends a Move with the destination table of each sub-turn, plus slot and progress fields that
 * Game and Server fill in to animate it.
 */
package lenz.htw.eimer;

public final class Turn extends Move {

    public int firstDest;
    public int secondDest;
    public int firstSlot;
    public int firstDestSlot;
    public int secondSlot;
    public int secondDestSlot;
    public float progress;

    public Turn(final int player, final int first, final int second) {
        super(player, first, second);
        this.firstDest = destinationOf(first);
        this.secondDest = destinationOf(second);
    }

    /**
     * A non-negative n moves table n to n+1, and a negative -n moves table n to n-1, e.g. -2 goes
     * to table 1.
     */
    private static int destinationOf(final int subTurn) {
        if (subTurn >= 0) {
            return subTurn + 1;
        } else {
            return -subTurn - 1;
        }
    }

    /**
     * secondDest is -1 only after Game merges the two sub-moves into one.
     */
    public final boolean isSingle() {
        return this.secondDest == -1;
    }

    public final String toString() {
        return "" + this.first + " -> " + this.firstDest + "  &  " + this.second + " -> " + this.secondDest;
    }
}
