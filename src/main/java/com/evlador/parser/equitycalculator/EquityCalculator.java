/*
 * Estimates a player's all-in equity in a hand and how far that equity differs from the amount the
 * player actually took. The betting on each street up to the turn is split into layered pots, each
 * layered pot is run through the hand evaluator against the known hole cards, and the hero's win
 * probabilities are collected in street order. Those probabilities are then matched by index
 * against the hand's recorded pots and rake to give a pot-weighted equity percentage and a rounded
 * difference in cents. All state comes from the hand summary given to the constructor.
 */
package com.evlador.parser.equitycalculator;

import com.evlador.parser.handenumerator.CardSet;
import com.evlador.parser.handenumerator.HandEnumeratorCard;
import com.evlador.parser.handenumerator.HandEvaluator;
import com.evlador.parser.handenumerator.HandEvaluatorSettings;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.summary.HandSummary;
import com.evlador.parser.summary.TakeCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EquityCalculator {

    private final HandSummary handSummary;
    private final Hand hand;

    /**
     * The hand is read from the summary once here, so every later lookup of cards, board, pots and
     * rake uses this same object.
     */
    public EquityCalculator(HandSummary handSummary) {
        this.handSummary = handSummary;
        this.hand = handSummary.getHand();
    }

    /**
     * Returns full equity with no difference when no other player has an entry in the cards map or
     * when the player's own cards are unknown, because there is nothing to evaluate against.
     */
    public PlayerEquity calculateEquityPercentage(Player player) {

        List<Cards> opponentCards = getOpponentCards(player);

        if (opponentCards.isEmpty()) {
            return new PlayerEquity(1.0, 0);
        }

        Cards playerCards = hand.getCardsMap().get(player);
        if (playerCards == null) {
            return new PlayerEquity(1.0, 0);
        }
        return calculateWeightedAllInProbability(player);

    }

    /**
     * Works through the streets in order because each street's betting starts from the previous
     * street's total pot, and the board and dead cards grow as the streets advance.
     */
    private PlayerEquity calculateWeightedAllInProbability(Player hero) {

        Cards heroCards = hand.getCardsMap().get(hero);
        List<EVResult> list = new ArrayList<>();
        // Antes are summed separately and become the preflop starting pot; they are also added to
        // the first preflop layered pot.
        long antes = calculateAntes(handSummary.getBlinds());
        // The antes value serves as both the starting pot and the extra amount for the first pot,
        // so the preflop total already includes them.
        StreetBetting preFlopBetting = calculateStreetBetting(getBlindsAndPreflopActions(), antes, antes);
        StreetBetting flopBetting = calculateStreetBetting(handSummary.getFlopActions(), preFlopBetting.getTotalPot(), 0);
        StreetBetting turnBetting = calculateStreetBetting(handSummary.getTurnActions(), flopBetting.getTotalPot(), 0);
        // The same dead-card and board sets are passed to every street call, so all-in cards
        // recorded on an earlier street stay excluded on later streets.
        CardSet deadCards = new CardSet();
        CardSet board = new CardSet();
        // Preflop pots are evaluated with an empty board.
        list.addAll(calculateStreetEquityValues(hero, heroCards, preFlopBetting, board, deadCards));
        Card[] flop = hand.getFlop();
        if (flop != null) {
            board.addAll(new Cards(flop).toCardSet());
        }
        list.addAll(calculateStreetEquityValues(hero, heroCards, flopBetting, board, deadCards));

        Card turn = hand.getTurn();
        if (turn != null) {
            board.add(turn.toHandEnumeratorCard());
        }
        list.addAll(calculateStreetEquityValues(hero, heroCards, turnBetting, board, deadCards));

        Card river = hand.getRiver();
        if (river != null) {
            board.add(river.toHandEnumeratorCard());
        }

        final List<Long> pots = hand.getPots();
        // The rake is split across the recorded pots so that each entry in rakes lines up by index
        // with an entry in pots.
        final List<Double> rakes = RakeSplitter.split(hand.getRake(), pots);

        //position 0 is the pot, position 1 is the sidepot (pots are allocated to players)

        double totalPotForThisPlayer = calculateTotalPotForPlayer(list, pots);
        // A zero total, for example when no pot contained an all-in involving the hero, means no
        // equity can be weighted, so full equity with no difference is returned and a division by
        // zero is avoided.
        if (totalPotForThisPlayer == 0) {
            return new PlayerEquity(1.0, 0);
        }
        double totalWeightedPot = calculauteTotalWeightedPotForPlayer(list, pots);
        double totalRakeForThisPlayer = calculateTotalRakeForPlayer(list, pots, rakes);

        // Example: probabilities 0.6 and 0.5 against pots 1000 and 400 give a total of 1400 and a
        // weighted sum of 600 + 200 = 800, so the percentage is about 0.571.
        double equityPercentage = totalWeightedPot/totalPotForThisPlayer;

        final long amountWon = new TakeCalculator(hand, hero).getAmountWon();
        // Continuing the example, with rakes 50 and 20 the equity is 0.571 × 1330 ≈ 760; if the
        // player took 1330, the difference rounds to -570.
        final double equity = equityPercentage * (totalPotForThisPlayer - totalRakeForThisPlayer);
        double equityDiff = equity - amountWon;
        long equityDiffInCents = Math.round(equityDiff);

        return new PlayerEquity(equityPercentage, equityDiffInCents);
    }

    private long calculateAntes(List<PlayerAction> blinds) {
        long sum = 0;
        for (PlayerAction blind : blinds) {
            if (blind.getActionType() == PlayerActionType.POSTS_ANTE) {
                sum += blind.getAmount();
            }
        }
        return sum;
    }

    /**
     * Sums the rake of each pot index that has both an equity result and a recorded pot, the same
     * indices used for the pot totals.
     */
    private double calculateTotalRakeForPlayer(List<EVResult> list, List<Long> pots, List<Double> rakes) {
        double totalRakeForThisPlayer = 0;
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            // Indices past the end of the recorded pots are skipped, so extra equity results add
            // nothing.
            if (pots.size() >= i + 1) {
                totalRakeForThisPlayer += rakes.get(i);
            }
        }
        return totalRakeForThisPlayer;
    }

    /**
     * Weights each recorded pot by the equity result at the same position; only the result's
     * probability is used, not its own amount.
     */
    private double calculauteTotalWeightedPotForPlayer(List<EVResult> list, List<Long> pots) {
        double totalWeightedPot = 0;

        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            EVResult evResult = list.get(i);
            if (pots.size() >= i + 1) {
                totalWeightedPot += (pots.get(i) * evResult.getProbability());
            }
        }
        return totalWeightedPot;
    }

    private double calculateTotalPotForPlayer(List<EVResult> list, List<Long> pots) {
        double totalPotForThisPlayer = 0;
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            if (pots.size() >= i + 1) {
                totalPotForThisPlayer += pots.get(i);
            }
        }
        return totalPotForThisPlayer;
    }

    /**
     * Returns one result for each layered pot that includes the hero and has at least one all-in
     * player, in pot order, using the hero's share from the evaluator.
     */
    private List<EVResult> calculateStreetEquityValues(Player hero, Cards heroCards, StreetBetting priorBetting, CardSet boardCards, CardSet deadCards) {
        GameType gameType = hand.getGameType();
        // Hi-lo games all use one evaluator type; other games use the name of their parent game
        // type.
        String enumeratorType = gameType.isHiLo() ? "OMAHA_HI_LO" : gameType.getParentType().name();
        List<EVResult> list = new ArrayList<>();
        List<StreetPot> potList = priorBetting.getPots();
        for (StreetPot streetPot : potList) {

            if (streetPot.getPlayers().contains(hero)) { //only include pots the hero is involved in
                if (streetPot.getAllInPlayers().size() > 0) {  //only include pots if there is an all-in
                    List<Cards> holeCardsForPot = new ArrayList<>();
                    for (Player payerForPot : streetPot.getPlayers()) {
                        Cards cards = hand.getCardsMap().get(payerForPot);
                        if (cards != null) {
                            holeCardsForPot.add(cards);
                        }
                    }
                    if (!holeCardsForPot.isEmpty()) {
                        // If no set of cards in the pot equals the hero's cards, the first
                        // player's result is used.
                        int heroIndex = 0;
                        List<CardSet> holeCards = new ArrayList<>();
                        int holeCardsCount = holeCardsForPot.size();
                        for (int index = 0; index < holeCardsCount; index++) {
                            Cards cards = holeCardsForPot.get(index);
                            if (cards.equals(heroCards)) {
                                heroIndex = index;
                            }
                            CardSet cardSet = cards.toCardSet();
                            holeCards.add(cardSet);
                        }

                        HandEvaluatorSettings evinput = new HandEvaluatorSettings(enumeratorType, boardCards, deadCards, holeCards);

                        // The evaluator returns one value for each hole-card set, in the same
                        // order as holeCards.
                        double[] results = new HandEvaluator().calculateEquityValue(evinput);

                        double result = results[heroIndex];
                        list.add(new EVResult(result, streetPot.getAmountInCents()));
                    }
                }
            }
            //put the dead cards in any case
            for (Player allInPlayer : streetPot.getAllInPlayers()) {
                Map<Player, Cards> map = hand.getCardsMap();
                Cards cards = map.get(allInPlayer);
                if (cards != null) {
                    for (Card card : cards.getCards()) {
                        // Cards of every all-in player become dead cards whether or not the hero
                        // is in this pot, and they carry over to later streets.
                        deadCards.add(HandEnumeratorCard.getInstance(card.toString()));
                    }
                }
            }


        }
        return list;
    }

    /**
     * Replays a street's actions to find each player's total contribution, then splits the
     * contributions into layered pots at each distinct bet level held by a player who did not
     * fold.
     */
    private StreetBetting calculateStreetBetting(List<PlayerAction> actionList, long startingPotForStreet, long antes) {

        long currentBet = 0;
        Map<Player, Long> currentBetForPlayer = new HashMap<>();
        Set<Player> foldedPlayers = new HashSet<>();
        Map<Player, Long> allInPlayers = new HashMap<>();


        for (PlayerAction action : actionList) {
            PlayerActionType actionType = action.getActionType();
            Player player = action.getPlayer();

            // A negative bet is an uncalled amount returned: a 500 bet followed by -300 leaves
            // both the current bet and that player's contribution at 200.
            if (actionType == PlayerActionType.BETS && action.getAmount() < 0) {
                currentBet += action.getAmount(); //this might be an uncalled (negative)
                currentBetForPlayer.put(player, currentBet);
            } else if (actionType == PlayerActionType.POSTS_SMALL_BLIND
                || actionType == PlayerActionType.POSTS_BIG_BLIND
                || actionType == PlayerActionType.POSTS_GIANT_BLIND
                || actionType == PlayerActionType.RAISES_TO
                || actionType == PlayerActionType.BETS) {
                // Raises are stored as the new total, replacing the player's earlier amount, while
                // calls further down add to it.
                currentBet = Math.max(currentBet, action.getAmount());
                currentBetForPlayer.put(player, action.getAmount());
            }

            if (actionType == PlayerActionType.CALLS) {
                long previousBet = getPlayerCurrentBet(currentBetForPlayer, player);
                currentBetForPlayer.put(player, action.getAmount() + previousBet);
            }

            // The contribution is recorded at the time of the all-in or capped action and is used
            // to place that player in the matching pot layer.
            if (action.isAllIn() || action.isCapped()) {
                allInPlayers.put(player, currentBetForPlayer.get(player));
            }

            if (actionType == PlayerActionType.FOLDS) {
                foldedPlayers.add(player);
            }

        }
        long potForStreet = startingPotForStreet;

        //follow up with pot extraction
        Set<Long> nonFoldedBets = new TreeSet<>();
        // The current bet is always a level, so the top layer exists even when only folded players
        // reached it.
        nonFoldedBets.add(currentBet);
        for (Player player1 : currentBetForPlayer.keySet()) {
            Long bet = currentBetForPlayer.get(player1);
            potForStreet += bet;
            if (!foldedPlayers.contains(player1)) {
                nonFoldedBets.add(bet);
            }
        }

        List<StreetPot> streetPots = new ArrayList<>();
        // No pots are built when nobody put money in on this street.
        if (potForStreet > startingPotForStreet) {

            long previousBetLevel = 0;

            // The tree set gives the levels in ascending order. Example: A all-in for 100, B
            // raises to 300, C calls; the level-100 pot takes 100 from each (300) and the
            // level-300 pot takes 200 from B and C (400).
            for (Long l : nonFoldedBets) {

                long betLevel = l;
                Set<Player> players = new HashSet<>();
                int amountInCents = 0;
                long differenceBetweenPreviousBetLevel = betLevel - previousBetLevel;
                Set<Player> potAllInPlayers = new HashSet<>();

                for (Player player : currentBetForPlayer.keySet()) {

                    Long amountBetByPlayer = currentBetForPlayer.get(player);

                    // Folded players still add their money to each layer they reached and are
                    // listed among that layer's players.
                    if (amountBetByPlayer > previousBetLevel) {
                        players.add(player);
                        long min = Math.min(differenceBetweenPreviousBetLevel, amountBetByPlayer - previousBetLevel);
                        amountInCents += min;
                    }
                    // A player is all-in for a layer only if the stored contribution falls in the
                    // range above the previous level and up to this level.
                    if (allInPlayers.containsKey(player) && amountBetByPlayer > previousBetLevel && amountBetByPlayer <= betLevel) {
                        potAllInPlayers.add(player);
                    }


                }
                previousBetLevel = betLevel;
                StreetPot streetPot;
                // Only the first, lowest layer receives the antes.
                if (streetPots.isEmpty()) {
                    streetPot = new StreetPot(amountInCents + antes, players, potAllInPlayers);
                } else {
                    streetPot = new StreetPot(amountInCents, players, potAllInPlayers);
                }
                streetPots.add(streetPot);

            }

        }
        return new StreetBetting(streetPots, potForStreet);
    }


    private List<PlayerAction> getBlindsAndPreflopActions() {
        List<PlayerAction> blindsAndPreflopActions = new ArrayList<>();
        for (PlayerAction playerAction : handSummary.getBlinds()) {
            // Antes are left out here because they already enter through the starting pot;
            // counting them as bets would also add an extra bet level.
            if (playerAction.getActionType() != PlayerActionType.POSTS_ANTE) {
                blindsAndPreflopActions.add(playerAction);
            }
        }
        blindsAndPreflopActions.addAll(handSummary.getPreflopActions());

        return blindsAndPreflopActions;
    }


    private long getPlayerCurrentBet(Map<Player, Long> currentBetForPlayer, Player player) {
        Long currentBet = currentBetForPlayer.get(player);
        return currentBet == null ? 0 : currentBet;
    }

    /**
     * Collects the cards of every other entry in the cards map, without checking that any of them
     * is null.
     */
    private List<Cards> getOpponentCards(Player player) {
        List<Cards> opponentCards = new ArrayList<>();
        Map<Player, Cards> map = hand.getCardsMap();
        for (Map.Entry<Player, Cards> playerCardsEntry : map.entrySet()) {
            if (!playerCardsEntry.getKey().equals(player)) {
                opponentCards.add(playerCardsEntry.getValue());
            }
        }
        return opponentCards;
    }

}
