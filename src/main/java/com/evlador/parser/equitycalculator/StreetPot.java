/*
 * One pot on a street: its amount in cents, the players contesting it, and the players who are
 * all-in.
 */
package com.evlador.parser.equitycalculator;

import com.evlador.parser.model.Player;

import java.util.Set;

public class StreetPot {

    private final long amountInCents;
    private final Set<Player> players;
    /**
     * Held apart from players. Nothing here checks that the all-in players also appear in players.
     */
    private final Set<Player> allInPlayers;

    public StreetPot(long amountInCents, Set<Player> players, Set<Player> allInPlayers) {
        this.amountInCents = amountInCents;
        // Both sets are kept by reference with no null check, so any later change the caller makes
        // to them shows through the getters.
        this.players = players;
        this.allInPlayers = allInPlayers;
    }

    public long getAmountInCents() {
        return amountInCents;
    }

    public Set<Player> getPlayers() {
        return players;
    }

    public Set<Player> getAllInPlayers() {
        return allInPlayers;
    }

    @Override
    public String toString() {
        return "StreetPot{" +
            "amountInCents=" + amountInCents +
            ", players=" + players +
            ", allInPlayers=" + allInPlayers +
            '}';
    }
}
