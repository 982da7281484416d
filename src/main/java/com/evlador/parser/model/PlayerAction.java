/*
 * Records one betting action by one player: its type, amount, street, optional description, and
 * all-in and capped flags. Static factories build common zero-amount actions and antes. A
 * dead-money post is an ante marked by a fixed description. toString renders familiar text for the
 * common types and a detailed field dump for the rest.
 */
package com.evlador.parser.model;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;

public class PlayerAction {

    private final Player player;
    private final PlayerActionType actionType;
    private final Street street;
    private final String description;
    /**
     * Unlike the other core fields, amount and originalGameNumber are not final.
     */
    private long amount;
    private final boolean allIn;
    private final boolean capped;
    /**
     * This stays null until setOriginalGameNumber is called. The getter returns the boxed value,
     * so callers must handle null.
     */
    private Long originalGameNumber = null;
    /**
     * This marker description is what separates dead money from an ordinary ante with the same
     * action type.
     */
    private static final String DEAD_MONEY = "dead money";

    public PlayerAction(Player player, PlayerActionType actionType, long amount, Street street, boolean allIn, boolean capped) {
        // Delegates with an empty description, so isDeadMoney is false for actions built this way.
        this(player, actionType, amount, street, "", allIn, capped);
    }

    public PlayerAction(Player player, PlayerActionType actionType, long amount, Street street, String description, boolean allIn, boolean capped) {
        // Only the player and action type are null-checked. Street and description may be null.
        this.player = Objects.requireNonNull(player);
        this.actionType = Objects.requireNonNull(actionType);
        this.street = street;
        this.description = description;
        this.allIn = allIn;
        this.capped = capped;
        this.amount = amount;
    }

    public static PlayerAction deadMoney(Player player, long amount, boolean allIn) {
        // Dead money is recorded as a preflop ante that is never capped. Only the description sets
        // it apart.
        return new PlayerAction(player, PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, DEAD_MONEY, allIn, false);
    }

    public boolean isDeadMoney() {
        // Compares against the marker, so a null description yields false rather than throwing.
        return DEAD_MONEY.equals(description);
    }

    public Player getPlayer() {
        return player;
    }

    public PlayerActionType getActionType() {
        return actionType;
    }

    public long getAmount() {
        return amount;
    }

    public Street getStreet() {
        return street;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        if (actionType == PlayerActionType.POSTS_SMALL_BLIND) {
            // Amounts use the default locale's integer format with grouping. For example, 1500 may
            // print as "1,500" in an English locale.
            return player.getName() + " posts small blind of " + DecimalFormat.getIntegerInstance().format(amount)
                    + (allIn ? " and is all in" : "");
        }
        if (actionType == PlayerActionType.POSTS_BIG_BLIND) {
            return player.getName() + " posts big blind of " + DecimalFormat.getIntegerInstance().format(amount)
                    + (allIn ? " and is all in" : "");
        }
        if (actionType == PlayerActionType.POSTS_GIANT_BLIND) {
            return player.getName() + " posts giant blind of " + DecimalFormat.getIntegerInstance().format(amount)
                    + (allIn ? " and is all in" : "");
        }
        if (actionType == PlayerActionType.FOLDS) {
            return player.getName() + " folds";
        }
        if (actionType == PlayerActionType.CHECKS) {
            return player.getName() + " checks";
        }
        if (actionType == PlayerActionType.MUCKS) {
            return player.getName() + " mucks";
        }
        if (actionType == PlayerActionType.CALLS) {
            return player.getName() + " calls " + DecimalFormat.getIntegerInstance().format(amount)
                    + (allIn ? " and is all in" : "");
        }
        if (actionType == PlayerActionType.SHOWS) {
            // For a show, the description holds the shown cards' text and the amount is not
            // printed.
            return player.getName() + " shows " + description;
        }
        // Any other type, such as a bet or raise, prints its lowercased enum name, the amount and
        // every remaining field.
        return player.getName() + " " + actionType.toString().toLowerCase(Locale.ENGLISH) + " " + DecimalFormat.getIntegerInstance().format(amount)
                + ", street=" + street + ", description='" + description + '\'' + ", allIn="
                + allIn + ", capped=" + capped;
    }

    public boolean isAllIn() {
        return allIn;
    }

    public boolean isCapped() {
        return capped;
    }

    // helper method that creates a fold action
    public static PlayerAction fold(Player player, Street street) {
        // Fold, check and muck carry amount 0 and are neither all-in nor capped.
        return new PlayerAction(player, PlayerActionType.FOLDS, 0, street, false, false);
    }

    // helper method that creates a check action
    public static PlayerAction check(Player player, Street street) {
        return new PlayerAction(player, PlayerActionType.CHECKS, 0, street, false, false);
    }

    // helper method that creates an ante action
    public static PlayerAction ante(Player player, long amount, boolean allIn) {
        // An ordinary ante with the empty description, so isDeadMoney is false.
        return new PlayerAction(player, PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, allIn, false);
    }

    // helper method that creates a muck action
    public static PlayerAction muck(Street street, Player player) {
        return new PlayerAction(player, PlayerActionType.MUCKS, 0, street, false, false);
    }
    
    public Long getOriginalGameNumber() {
        return originalGameNumber;
    }

    public void setOriginalGameNumber(long originalGameNumber) {
        // The primitive argument is boxed, so once this has been called the getter never returns
        // null.
        this.originalGameNumber = originalGameNumber;
    }
}
