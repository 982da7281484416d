/*
 * Base for forced blind posts: fixes the street to preflop and passes false as the last action
 * flag.
 */
package com.evlador.parser.model;

public abstract class Blind extends PlayerAction {
    public Blind(Player player, PlayerActionType actionType, long amount, boolean allIn) {
        super(player, actionType, amount, Street.PREFLOP, allIn, false);
    }
}
