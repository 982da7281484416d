/*
 * Records what one player gets from a hand: the player, an amount that can be changed after
 * construction, and a free-text description that can also mark a cash-out.
 */
package com.evlador.parser.model;

import java.util.Objects;

public class Result {

    public static final String CASHED_OUT = "cashed out the hand";

    private final Player player;
    private long amount;
    private final String description;

    public Result(Player player, long amount, String description) {
        this.description = description;
        this.player = Objects.requireNonNull(player);
        this.amount = amount;
    }

    public Player getPlayer() {
        return player;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * True only when the description equals CASHED_OUT exactly. Other wording, a different case or
     * a null description all give false.
     */
    public boolean isCashOut() {
        return CASHED_OUT.equals(description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String
    toString() {
        return "Result{" +
                "player=" + player +
                ", amount=" + amount +
                ", description='" + description + '\'' +
                '}';
    }
}
