/*
 * A preflop blind post tagged as a giant blind, with its amount and all-in flag.
 */
package com.evlador.parser.model;

public class GiantBlind extends Blind {
    public GiantBlind(Player player, long amount, boolean allIn) {
        super(player, PlayerActionType.POSTS_GIANT_BLIND, amount, allIn);
    }
}
