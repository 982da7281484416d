/*
 * Holds one seated player's entry for a hand. Seat number, player, stack and sitting-out flag are
 * fixed at construction. Position starts as Position.NULL and is assigned afterwards.
 */
package com.evlador.parser.model;

import java.util.Objects;

public class SeatPlayer {

    private final int seatNumber;
    private final Player player;
    private final long stackSize;
    private final boolean sittingOut;
    private Position position = Position.NULL;

    public SeatPlayer(int seatNumber, Player player, long stackSize, boolean sittingOut) {
        this.seatNumber = seatNumber;
        this.stackSize = stackSize;
        this.sittingOut = sittingOut;
        this.player = Objects.requireNonNull(player);
    }

    public int getSeatNumber() {
        return seatNumber;
    }

    public Player getPlayer() {
        return player;
    }

    public long getStackSize() {
        return stackSize;
    }

    public Position getPosition() {
        return position;
    }

    public boolean isSittingOut() {
        return sittingOut;
    }

    /**
     * Returns this so calls can be chained. Until it is called, getPosition() reports
     * Position.NULL.
     */
    public SeatPlayer setPosition(Position position) {
        this.position = position;
        return this;
    }

    @Override
    public String toString() {
        return "PlayerAtSeat{" +
                "seatNumber=" + seatNumber +
                ", player=" + player +
                ", stackSize=" + stackSize +
                ", sittingOut=" + sittingOut +
                ", position=" + position +
                '}';
    }

    /**
     * Acts on the same Player instance passed to the constructor, not a copy, so any change it
     * makes reaches every other holder of that instance.
     */
    public void setNewName(String heroPlayerNameNew2020) {
        this.player.setNewName(heroPlayerNameNew2020);
    }
}
