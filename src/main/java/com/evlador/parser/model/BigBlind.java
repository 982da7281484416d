/*
 * A preflop blind post tagged as a big blind, with its amount and all-in flag.
 */
package com.evlador.parser.model;

public class BigBlind extends Blind {
    public BigBlind(Player player, long amount, boolean allIn) {
        super(player, PlayerActionType.POSTS_BIG_BLIND, amount, allIn);
    }
}
