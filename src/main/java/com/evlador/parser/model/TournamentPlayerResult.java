/*
 * Pairs a player with a finishing position and a result amount for one tournament. Instances act
 * as value objects, compared on all three fields.
 */
package com.evlador.parser.model;

import java.util.Objects;

public class TournamentPlayerResult {

    private final Player player;
    private final long position;
    private final long result;

    public TournamentPlayerResult(Player player, long position, long result) {
        this(player, position, result, "");
    }

    public TournamentPlayerResult(Player player, long position, long result, String geographicalLocation) {
        this.player = Objects.requireNonNull(player);
        this.position = position;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public long getPosition() {
        return position;
    }

    public long getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "TournamentPlayerResult{" +
                "player=" + player +
                ", position=" + position +
                ", result=" + result +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TournamentPlayerResult that = (TournamentPlayerResult) o;
        // Position and result are boxed by Objects.equals and so compare by value; player equality
        // is whatever Player.equals defines. hashCode uses the same three fields, which keeps it
        // consistent with equals.
        return Objects.equals(position, that.position) && Objects.equals(result, that.result) && Objects.equals(player, that.player);
    }

    @Override
    public int hashCode() {
        return Objects.hash(player, position, result);
    }
}
