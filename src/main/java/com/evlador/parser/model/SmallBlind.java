/*
 * A Blind posting fixed to PlayerActionType.POSTS_SMALL_BLIND, with player, amount and all-in flag
 * passed through unchanged.
 */
package com.evlador.parser.model;

public class SmallBlind extends Blind {

    public SmallBlind(Player player, long amount, boolean allIn) {
        super(player, PlayerActionType.POSTS_SMALL_BLIND, amount, allIn);
    }
}
