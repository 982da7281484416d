package com.evlador.parser.model;

import java.util.EnumSet;

public enum PlayerActionType {
    FOLDS,
    CALLS,
    CHECKS,
    BETS,
    RAISES_TO,
    MUCKS,
    SHOWS,
    POSTS_BIG_BLIND,
    POSTS_SMALL_BLIND,
    POSTS_GIANT_BLIND,
    POSTS_ANTE,
    STRADDLES;

    /**
     * These are the action types that show the player was still active in the hand.
     */
    public static final EnumSet<PlayerActionType> SIGN_OF_LIFE_ACTION_TYPES =
        EnumSet.of(MUCKS, SHOWS, CHECKS, BETS, CALLS, RAISES_TO, STRADDLES);

    /**
     * These are the action types where money was voluntarily placed into the pot.
     */
    public static final EnumSet<PlayerActionType> VOLUNTARY_MONEY_IN_TYPES =
        EnumSet.of(CALLS, BETS, RAISES_TO, STRADDLES);

    /**
     * These are the action types where money was placed into the pot.
     */
    public static final EnumSet<PlayerActionType> PUTS_MONEY_IN_POT =
        EnumSet.of(CALLS, BETS, RAISES_TO, POSTS_SMALL_BLIND, POSTS_BIG_BLIND, POSTS_GIANT_BLIND, STRADDLES);
}
