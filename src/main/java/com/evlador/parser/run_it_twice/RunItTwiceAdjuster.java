package com.evlador.parser.run_it_twice;

import com.evlador.parser.model.Actions;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.Street;
import com.evlador.parser.summary.ContributionCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes adjustments to return of uncalled bet bets if two board runs are involved.
 *
 */

public class RunItTwiceAdjuster {

    /** A list of all actions, such as blind postings, bets, calls, checks.
     * Modified: the postriver actions are replaced by the river actions plus the returns for the 1st run.
     * Strategy: the real bet during the 1st river run is (almost) everything, then during the 1st run we return 1/2
     * and we also make a bet worth 1/2 for the 2nd run.
     * @param actions the actions of the hand
     * @param seatDeclarations the seated players with their stack sizes
     * @param blinds the blind actions
     * @return the bets for the 2nd river run
     */
    public static List<PlayerAction> makeRunItTwiceReturningBets(Actions actions, SeatPlayer[] seatDeclarations,
                                                                 List<PlayerAction> blinds) {
        Map<Player, Boolean> allInMapPlayers = new LinkedHashMap<>();
        Map<Player, Long> allInMapPlayerAmounts = new LinkedHashMap<>();
        Map<Player, Long> allPlayerAmounts = new LinkedHashMap<>();
        // find all-in players

        // first: all players
        for (SeatPlayer seatDeclaration : seatDeclarations) {
            if ( ! seatDeclaration.isSittingOut() ) {
                allInMapPlayerAmounts.put(seatDeclaration.getPlayer(), seatDeclaration.getStackSize());
                allInMapPlayers.put(seatDeclaration.getPlayer(), true);
                allPlayerAmounts.put(seatDeclaration.getPlayer(), 0L);
            }
        }

        // remove players folded on any preboard street
        for (PlayerAction playerAction : actions.getPreflopActions()) {
            if (playerAction.getActionType() == PlayerActionType.FOLDS)
                allInMapPlayers.remove(playerAction.getPlayer());
        }
        for (PlayerAction playerAction : actions.getPreturnPlayerActions()) {
            if (playerAction.getActionType() == PlayerActionType.FOLDS)
                allInMapPlayers.remove(playerAction.getPlayer());
        }
        for (PlayerAction playerAction : actions.getPreriverPlayerActions()) {
            if (playerAction.getActionType() == PlayerActionType.FOLDS)
                allInMapPlayers.remove(playerAction.getPlayer());
        }
        for (PlayerAction playerAction : actions.getPostriverPlayerActions()) {
            if (playerAction.getActionType() == PlayerActionType.FOLDS)
                allInMapPlayers.remove(playerAction.getPlayer());
        }

        boolean anyoneStillInIsAllIn = false;
        for (List<PlayerAction> street : List.of(blinds, actions.getPreflopActions(), actions.getPreturnPlayerActions(), actions.getPreriverPlayerActions(), actions.getPostriverPlayerActions())) {
            for (PlayerAction playerAction : street) {
                if ( playerAction.isAllIn() && allInMapPlayers.containsKey(playerAction.getPlayer()) )
                    anyoneStillInIsAllIn = true;
            }
        }

        // no remaining player is all-in: treat everyone as a non-all-in player
        if ( ! anyoneStillInIsAllIn )
            allInMapPlayers.clear();

        // calculate all players, including folders
        List<PlayerAction> preflop = new ArrayList<>(blinds);
        preflop.addAll(actions.getPreflopActions());

        for (List<PlayerAction> street : List.of(preflop, actions.getPreturnPlayerActions(), actions.getPreriverPlayerActions(), actions.getPostriverPlayerActions())) {
            ContributionCalculator.perPlayer(street)
                    .forEach((player, amount) -> allPlayerAmounts.merge(player, amount, Long::sum));
        }

        // remove all-in players who didn't put in any money yet
        allInMapPlayers.keySet().removeIf(player -> allPlayerAmounts.getOrDefault(player, 0L) == 0);

        List<PlayerAction> seconRunBets = new ArrayList<>(actions.getRiverActions());
        List<PlayerAction> firstRunBets = new ArrayList<>(actions.getRiverActions());

        // lowest stack among the all-in players
        long lowestAllIn = -1;
        for (Player player : allInMapPlayers.keySet()) {
            if (lowestAllIn == -1)
                lowestAllIn = allInMapPlayerAmounts.get(player);
            else {
                if (allInMapPlayerAmounts.get(player) < lowestAllIn)
                    lowestAllIn = allInMapPlayerAmounts.get(player);
            }
        }

        Map<Player, Long> returned = new HashMap<>();
        for (List<PlayerAction> street : List.of(blinds, actions.getPreflopActions(), actions.getPreturnPlayerActions(), actions.getPreriverPlayerActions(), actions.getPostriverPlayerActions())) {
            for (PlayerAction playerAction : street) {
                if ( playerAction.getActionType() == PlayerActionType.BETS && playerAction.getAmount() < 0 )
                    returned.merge(playerAction.getPlayer(), -playerAction.getAmount(), Long::sum);
            }
        }

        // all-in players: return half of their own stake on each run
        for (Player player : allInMapPlayers.keySet()) {
            long ownStake = allPlayerAmounts.getOrDefault(player, 0L) - returned.getOrDefault(player, 0L);
            long stake = ownStake > 0 ? ownStake : lowestAllIn;
            long uncalledBet = -(stake / 2);
            PlayerAction playerAction = new PlayerAction(player, PlayerActionType.BETS, uncalledBet, Street.POSTPLAY, false, false);
            seconRunBets.add(playerAction);
            firstRunBets.add(new PlayerAction(player, PlayerActionType.BETS, -(stake + uncalledBet), Street.POSTPLAY, false, false));
            allPlayerAmounts.remove(player);
        }

        // correct the river bets, return 1/2 for each non-all-in player
        if (!allPlayerAmounts.isEmpty()) {
            long amount = 0;
            for (Player position : allPlayerAmounts.keySet()) {
                long putIn = allPlayerAmounts.get(position);
                amount = putIn;
                if (amount == 0) {
                    continue;
                }
                if (amount > 1) {
                    amount /= 2;
                }

                amount = -amount;

                PlayerAction playerAction = new PlayerAction(position, PlayerActionType.BETS, amount, Street.POSTPLAY, false, false);
                seconRunBets.add(playerAction);
                long secondReturn = putIn + amount;
                if (secondReturn != 0)
                    firstRunBets.add(new PlayerAction(position, PlayerActionType.BETS, -secondReturn, Street.POSTPLAY, false, false));
            }
        }
        actions.setPostriverPlayerActions(seconRunBets);
        return firstRunBets;
    }

    /**
     * Balances uncalled return between runs: the first run contains the uncalled bet and possibly the real return by a showdown.
     * Handles the situation when hand has two runs, and the return of one uncalled bet is fraction of the pot.
     * It's impossible to allocate the result to players as that would be too detailed info. The best we can achieve is
     * to make sure the total win of the first run and the total return add up to the stated rake for a one-run hand.
     *
     * @param blinds the blind actions
     * @param postriverActions the actions of the 1st run
     * @param part2Bets the postriver bets of the 2nd run
     * @param part1Results the results of the 1st run, may be null
     * @param statedRake the rake stated for the whole hand
     * @return the part1 rake
     */
    public static long balanceRuns(List<PlayerAction> blinds, Actions postriverActions, List<PlayerAction> part2Bets, List<Result> part1Results, long statedRake) {
        long runStake = runStake(blinds, postriverActions.getPreflopActions(), postriverActions.getPreturnPlayerActions(), postriverActions.getPreriverPlayerActions(), postriverActions.getPostriverPlayerActions());
        long part1Paid = 0;
        if ( part1Results != null ) {
            for (Result result : part1Results) {
                part1Paid += result.getAmount();
            }
        }
        long part1Rake = statedRake - statedRake / 2; // the 1st run takes the larger half of the rake
        if ( runStake - part1Paid - part1Rake < 0 )
            part1Rake = statedRake / 2; // the 1st run cannot cover the larger half, use the smaller one

        // part2Bets have fractions, such as uncalled bet sizes, odd after division, whereas part1Results do not.
        long diffToMinimizeRake = runStake - part1Paid - part1Rake;
        if ( diffToMinimizeRake != 0 ) {
            if ( ! moveOddCentsBetweenRuns(postriverActions.getPostriverPlayerActions(), part2Bets, diffToMinimizeRake) ) {
                // try minimizing the rake
                diffToMinimizeRake = runStake - part1Paid;
                if ( diffToMinimizeRake >= 0 && diffToMinimizeRake <= statedRake )
                    part1Rake = diffToMinimizeRake;
            }
        }

        return part1Rake;
    }

    /**
     * @param blinds the blind actions
     * @param preriverActions the streets of ONE run, starting with preflop
     * @return the money put in during the run, net of returned bets
     */
    private static long runStake(List<PlayerAction> blinds, List<PlayerAction> ... preriverActions) {
        List<PlayerAction> preflop = new ArrayList<>(blinds);
        preflop.addAll(preriverActions[0]);
        long stake = ContributionCalculator.total(preflop);

        for ( int idx = 1; idx < preriverActions.length; idx++ )
            stake += ContributionCalculator.total(preriverActions[idx]);

        for ( List<PlayerAction> street : preriverActions ) {
            for ( PlayerAction playerAction : street ) {
                if (playerAction.getAmount() < 0) // return of uncalled bet
                    stake += playerAction.getAmount();
            }
        }
        return stake;
    }

    /**
     * When we have 2 board-runs in the hand, one or more uncalled bets, we might have half-pot returns, which are not
     * exact numbers at some stakes. Moves single cents of such returns between the runs, one per player.
     * @param firstRun the postriver actions of the 1st run, modified
     * @param secondRun the postriver actions of the 2nd run, modified
     * @param count the cents to move to the 1st run; negative moves them to the 2nd run
     * @return false if not enough returns could be moved, nothing is changed then
     */
    public static boolean moveOddCentsBetweenRuns(List<PlayerAction> firstRun, List<PlayerAction> secondRun, long count) {
        Map<Player, Long> firstReturn = returnsByPlayer(firstRun);
        Map<Player, Long> secondReturn = returnsByPlayer(secondRun);

        Set<Player> players = new LinkedHashSet<>(firstReturn.keySet());
        players.addAll(secondReturn.keySet());

        List<Player> movable = new ArrayList<>();
        for ( Player player : players ) {
            long onFirst = firstReturn.getOrDefault(player, 0L);
            long onSecond = secondReturn.getOrDefault(player, 0L);
            if ( (count > 0 && onSecond == onFirst + 1) || (count < 0 && onFirst == onSecond + 1) )
                movable.add(player); // the returns differ by the odd cent in the needed direction
        }

        if ( movable.size() < Math.abs(count) )
            return false;

        for ( int k = 0; k < Math.abs(count); k++ ) {
            Player player = movable.get(k);
            long shift = count > 0 ? 1L : -1L;
            setReturn(firstRun, player, firstReturn.getOrDefault(player, 0L) + shift);
            setReturn(secondRun, player, secondReturn.getOrDefault(player, 0L) - shift);
        }
        return true;
    }

    private static Map<Player, Long> returnsByPlayer(List<PlayerAction> run) {
        Map<Player, Long> returns = new LinkedHashMap<>();
        for ( PlayerAction playerAction : run ) {
            if ( playerAction.getStreet() == Street.POSTPLAY && playerAction.getActionType() == PlayerActionType.BETS && playerAction.getAmount() < 0 )
                returns.merge(playerAction.getPlayer(), -playerAction.getAmount(), Long::sum);
        }
        return returns;
    }

    private static void setReturn(List<PlayerAction> run, Player player, long amount) {
        run.removeIf(action -> action.getStreet() == Street.POSTPLAY
                && action.getActionType() == PlayerActionType.BETS
                && action.getAmount() < 0
                && action.getPlayer().equals(player));
        if ( amount > 0 )
            run.add(new PlayerAction(player, PlayerActionType.BETS, -amount, Street.POSTPLAY, false, false));
    }

    /**
     * Halves the given pots
     * @param pots the input pots, unaltered
     * @return the list, with each pot halved
     */
    public static List<Long> halvePots(List<Long> pots) {
        List<Long> halvedPots = new ArrayList<>(pots.size());
        for (Long pot : pots) {
            halvedPots.add(pot / 2);
        }

        return halvedPots;
    }
}
