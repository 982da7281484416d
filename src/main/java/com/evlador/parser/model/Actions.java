/*
 * Holds what is recorded for one hand: the player actions split by street, the board cards, bounty
 * details, result declarations and whether the board was run twice. Board cards live in maps keyed
 * by an integer index, so a run-it-twice hand can carry more than one flop, turn and river. The
 * getters named after streets are aliases for the pre-turn, pre-river and post-river lists. The
 * constructor keeps the caller's lists and maps as given, so changes made through either reference
 * are seen by both.
 */
package com.evlador.parser.model;

import java.util.List;
import java.util.Map;

public class Actions {
    private final List<PlayerAction> preflopActions;
    private final List<PlayerAction> preturnPlayerActions;
    private final List<PlayerAction> preriverPlayerActions;
    /**
     * Only this list and the three board maps can be replaced after construction through their
     * setters; the other fields stay fixed.
     */
    private List<PlayerAction> postriverPlayerActions;
    private final List<HandBountyInfo> bountyInfo;
    private Map<Integer, Card[]> flops;
    private Map<Integer, Card> turns;
    private Map<Integer, Card> rivers;
    private final List<Result> resultDeclarations;
    private final boolean runItTwice;

    public Actions(final List<PlayerAction> preflopActions, final List<PlayerAction> preturnPlayerActions,
                   final List<PlayerAction> preriverPlayerActions, final List<PlayerAction> postriverPlayerActions,
                   final List<HandBountyInfo> bountyInfo, final Map<Integer, Card[]> flops,
                   final Map<Integer, Card> turns, final Map<Integer, Card> rivers,
                   final List<Result> resultDeclarations, final boolean runItTwice) {
        this.preflopActions = preflopActions;
        this.preturnPlayerActions = preturnPlayerActions;
        this.preriverPlayerActions = preriverPlayerActions;
        this.postriverPlayerActions = postriverPlayerActions;
        this.bountyInfo = bountyInfo;
        this.flops = flops;
        this.turns = turns;
        this.rivers = rivers;
        this.resultDeclarations = resultDeclarations;
        this.runItTwice = runItTwice;
    }

    /**
     * Returns null when no flop is stored under that index; the flops map itself must be non-null
     * or this call throws NullPointerException.
     */
    public Card[] getFlop(final int index) {
        return flops.get(index);
    }

    public Card getTurn(final int index) {
        return turns.get(index);
    }

    public Card getRiver(final int index) {
        return rivers.get(index);
    }

    public Map<Integer, Card[]> getFlops() {
        return flops;
    }

    public Map<Integer, Card> getTurns() {
        return turns;
    }

    public Map<Integer, Card> getRivers() {
        return rivers;
    }

    public void setFlops(final Map<Integer, Card[]> flops) {
        this.flops = flops;
    }

    public void setTurns(final Map<Integer, Card> turns) {
        this.turns = turns;
    }

    public void setRivers(final Map<Integer, Card> rivers) {
        this.rivers = rivers;
    }

    public List<PlayerAction> getPreflopActions() {
        return preflopActions;
    }

    /**
     * Flop actions are the ones taken before the turn, so this returns the pre-turn list; the turn
     * and river getters below follow the same pattern.
     */
    public List<PlayerAction> getFlopActions() {
        return getPreturnPlayerActions();
    }

    public List<PlayerAction> getPreturnPlayerActions() {
        return preturnPlayerActions;
    }

    public List<PlayerAction> getTurnActions() {
        return getPreriverPlayerActions();
    }

    public List<PlayerAction> getPreriverPlayerActions() {
        return preriverPlayerActions;
    }

    public List<PlayerAction> getRiverActions() {
        return getPostriverPlayerActions();
    }

    public List<PlayerAction> getPostriverPlayerActions() {
        return postriverPlayerActions;
    }

    public void setPostriverPlayerActions(final List<PlayerAction> postriverPlayerActions) {
        this.postriverPlayerActions = postriverPlayerActions;
    }

    public List<Result> getResultDeclarations() {
        return resultDeclarations;
    }

    public boolean isRunItTwice() {
        return runItTwice;
    }

    public List<HandBountyInfo> getBountyInfo() {
        return bountyInfo;
    }
}
