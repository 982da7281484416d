/*
 * A Blind posting fixed to PlayerActionType.STRADDLES, with the other arguments passed to Blind
 * unchanged.
 */
package com.evlador.parser.model;

public class Straddle extends Blind {

    public Straddle(Player player, long amount, boolean allIn) {
        super(player, PlayerActionType.STRADDLES, amount, allIn);
    }
}
