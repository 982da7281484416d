/*
 * Holds one bounty payout from a hand: who collected it, how much, and which player was
 * eliminated. Hand keeps a list of these. Values are set once and are not null-checked.
 */
package com.evlador.parser.model;

public class HandBountyInfo {

    private final Player bountyWinner;
    private final long amountWon;
    private final Player playerEliminated;

    public HandBountyInfo(Player bountyWinner, long amountWon, Player playerEliminated) {
        this.bountyWinner = bountyWinner;
        this.amountWon = amountWon;
        this.playerEliminated = playerEliminated;
    }

    public Player getBountyWinner() {
        return bountyWinner;
    }

    public long getAmountWon() {
        return amountWon;
    }

    public Player getPlayerEliminated() {
        return playerEliminated;
    }

    @Override
    public String toString() {
        return "HandBountyInfo{" +
                "bountyWinner=" + bountyWinner +
                ", amountWon=" + amountWon +
                ", playerEliminated=" + playerEliminated +
                '}';
    }
}
