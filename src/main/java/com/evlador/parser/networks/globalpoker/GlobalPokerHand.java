/*
 * Holds a single hand record as plain nested data holders with package-private fields and no logic
 * of their own. The root field leads to the hand content, which groups the table, timing, seats,
 * settings, the ordered event list and the final results. Players are linked across these types by
 * numeric player id, while results are also keyed by that id as a string.
 */
package com.evlador.parser.networks.globalpoker;

import java.util.List;
import java.util.Map;

public class GlobalPokerHand {

	/**
	 * Root of the structure, and the only instance field on the outer class.
	 */
	HandContent hand;

    static class HandContent {
        String id;
        Table table;
        long startTime;
        long endTime;
        ResultsContainer results;
        /**
         * Event order is the list order; the time field on each event is kept separately and is
         * not checked against it.
         */
        List<Event> events;
        List<Seat> seats;
        Settings settings;
        String historicTournamentId;
    }

    static class Table {
        long tableId;
        String tableIntegrationId;
        String tableName;
        String tableType;
        int seats;
        int handIndex;
    }

    static class ResultsContainer {
        double totalRake;
        Map<String, PlayerResult> results; // playerId as string
        List<PotShare> potShares;
        List<Transfer> transfers;
    }

    static class PotShare {
        int potId;
        double amount;
        long playerId;
        String type; // "Main", "Side"
    }

    static class PlayerResult {
        long playerId;
        double netWin;
        double totalWin;
        double rake;
        double totalBet;
        List<String> transactionIds;
        int timeBank;
    }

    static class Event {
        String type; // "Blind", "Action", "Winner", ...
        /**
         * Boxed Long stays null when no player is given, unlike the primitive long ids elsewhere,
         * which default to 0.
         */
        Long playerId;
        String action; // "POST", "RAISE", "FOLD", ...
        Amount amount;
        long time;
        List<Card> cards;
        /**
         * Boxed Double, so an absent balance reads as null rather than 0.0.
         */
        Double balanceAfterAction;
        List<Pot> pots;
        List<PotTransition> potTransitions;
    }

    static class Settings {
        String variant;
        String currencyCode;
        String betStrategyType;
        int capacity;
        double bigBlind;
        double smallBlind;
        double ante;
        boolean broadcast;
        /**
         * Values are typed as Object, so any reader must check and cast each entry itself.
         */
        Map<String, Object> attributes;
    }

    static class Amount {
        String type; // "POST", "ChipStack", "RAISE", ...
        double amount;
    }

    static class Card {
        int id;
        String suit; // "H", "S", "C", "D"
        String rank; // "A", "J", "T", "9", ...
    }

    static class Pot {
        int potId;
        double potSize;
        List<Integer> players;
    }

    static class PotTransition {
        long playerId;
        double amount;
        boolean fromChipStackToPlayer;
    }

    static class Transfer {
        long playerId;
        double amount;
        PotInfo pot;
    }

    static class PotInfo {
        int potId;
        String type; // "Main", "Side"
        double potSize;
    }

    static class Seat {
        long playerId;
        String name;
        double initialBalance;
        /**
         * Seat position is held apart from playerId; results, pot shares and transfers refer to
         * players by playerId, not by seat.
         */
        int seatId;
    }

}
