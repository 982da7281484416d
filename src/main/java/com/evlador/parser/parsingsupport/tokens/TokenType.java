/*
 * Lists the kinds of hand-history lines the parser tells apart. Each constant carries two flags:
 * playerAction marks an action a player takes, and result marks a payout.
 */
package com.evlador.parser.parsingsupport.tokens;

public enum TokenType {
    GAME_DECLARATION, BUTTON, SEAT,
    SMALL_AND_BIG_BLIND, SMALL_BLIND, BIG_BLIND, DEAD_BLIND,
    DEALING_DOWN_CARDS, DEALT_TO_PLAYER, DEALING_PREFLOP, DEALING_FLOP, DEALING_TURN, DEALING_RIVER,
    /**
     * Only constants built with (true, false) count as player actions, including
     * PLAYER_DOES_NOT_SHOW further down. No constant sets both flags.
     */
    SHOWDOWN, PLAYER_FOLDS(true, false), PLAYER_CALLS(true, false), PLAYER_CHECKS(true, false), PLAYER_BETS(true, false),
    PLAYER_BET_RETURNED(true, false),
    PLAYER_RAISES(true, false), PLAYER_RAISES_TO(true, false), PLAYER_IS_ALL_IN(true, false), PLAYER_SHOWS(true, false),
    PLAYER_MUCKS(true, false),
    /**
     * (false, true) marks results: the win, tie, bounty and cash-out tokens.
     */
    PLAYER_WINS(false, true), PLAYER_WINS_SIDE_POT(false, true), PLAYER_WINS_MULTI_WAY_SIDE_POT(false, true),
    PLAYER_WINS_MAIN_POT(false, true),
    PLAYER_TIES(false, true), PLAYER_TIES_SIDE_POT(false, true), PLAYER_TIES_MULTI_WAY_SIDE_POT(false, true),
    PLAYER_TIES_MAIN_POT(false, true),
    PLAYER_WINS_BOUNTY(false, true),
    PLAYER_CASHES_OUT(false, true),
    /**
     * Uses the no-argument constructor, so neither flag is set even though it sits beside the
     * result tokens.
     */
    PLAYER_COLLECTED,
    HAND_CANCELED, EOF, UNKNOWN, SUMMARY, TABLE_DECLARATION, ANTE, DATE, RUN_IT_TWICE, POT_SUMMARY, ANTE_BLINDS, GIANT_BLIND,
    BOARD, PLAYER_DOES_NOT_SHOW(true, false), POKERSITE_ADDS_TO_POT, IGNORE, EMPTY_LINE, STRADDLE;

    private final boolean playerAction;
    private final boolean result;

    /**
     * Default for unflagged constants: neither a player action nor a result.
     */
    TokenType() {
        this(false, false);
    }

    TokenType(boolean playerAction, boolean result) {
        this.playerAction = playerAction;
        this.result = result;
    }

    public boolean isPlayerAction() {
        return playerAction;
    }

    public boolean isResult() {
        return result;
    }
}
