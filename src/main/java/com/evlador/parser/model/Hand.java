/*
 * Models one parsed poker hand. The constructor first validates the hero's hole-card count against
 * the game type and each seat number against the table size, using rules that depend on the
 * network and on whether the hand is a tournament. It then stores the inputs and derives a
 * combined action list in street order, a post-flop list, a player list and a seat-to-player map,
 * and records whether a small blind was posted. After construction, callers only read from it.
 * Identity, hashing and ordering use only the network and the hand number.
 */
package com.evlador.parser.model;

import com.evlador.parser.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

import static com.evlador.parser.guavarepackaged.Preconditions.checkArgument;

/**
 * Two Hand objects with the same network and hand number are equal and compare as 0, even if their
 * tables, actions or cards differ.
 */
public class Hand implements Comparable<Hand> {

    private final PokerNetwork pokerNetwork;
    private final String tableName;
    private final DateTime startTime;
    private final long handNumber;
    private final Tournament tournament;
    private final TableType tableType;
    private final boolean playMoney;
    private final TableDeclaration tableDeclaration;
    private final Card[] flop;
    private final Card turn;
    private final Card river;
    private final Map<Player, Cards> cardsMap;
    private final SeatPlayer[] seatPlayer;
    private final List<PlayerAction> blindsAndAntes;
    private final List<PlayerAction> preflopActions;
    private final List<PlayerAction> flopActions;
    private final List<PlayerAction> turnActions;
    private final List<PlayerAction> riverActions;
    private final List<Result> resultDeclarations;
    private final List<PlayerAction> allActions;
    private final List<PlayerAction> postFlopActions;
    private final Card[] heroHoleCards;
    private final Player hero;
    private final List<Long> pots;
    private final String handHistoryText;
    private final GameProperties properties;
    private final long rake;
    private final long totalPotIncludingRake;
    private final List<Player> players;
    private final Map<Integer, Player> seatPlayerMap;
    private final List<HandBountyInfo> bounties;
    private final boolean smallBlindPaid;
    private final boolean runItTwiceHand;

    public Hand(PokerNetwork pokerNetwork, long handNumber,
            Tournament tournament, TableType tableType, boolean playMoney, TableDeclaration tableDeclaration,
            DateTime startTime, String tableName, SeatPlayer[] seatPlayer,
            List<PlayerAction> blindActions, Card[] heroHoleCards,
            List<PlayerAction> preflopActions, Card[] flop,
            List<PlayerAction> flopActions, Card turn,
            List<PlayerAction> turnActions, Card river,
            List<PlayerAction> riverActions, List<Result> resultDeclarations, Player hero, long rake, long totalPotIncludingRake,
            List<Long> pots, Map<Player, Cards> cardsMap, String handHistoryText, GameProperties properties, List<HandBountyInfo> bounties,
            boolean runItTwiceHand) {
        // A tournament hand is any hand whose tournament is not NULL_TOURNAMENT. Its table name
        // must contain a hyphen, or checkArgument throws IllegalArgumentException before any field
        // is assigned.
        if (!tournament.equals(Tournament.NULL_TOURNAMENT)) {
            checkArgument(tableName.contains("-"), "for tournaments, table name must be tournament # + '-' + table #");
        }

        GameType gameType = tableDeclaration.getGameType();
        // Hold'em requires exactly two hero cards. Here, and for the listed Omaha types,
        // heroHoleCards is dereferenced, so it cannot be null for those games.
        if (gameType.getParentType() == GameParentType.HOLDEM) {
            checkArgument(heroHoleCards.length == 2,
                    "failed to create hand because game type is hold'em but hero doesn't have 2 cards in hand");
        }
        // Four cards for plain Omaha, five for five-card and Courchevel, six for six-card. Any
        // other Omaha game type passes without a card-count check.
        if (gameType.getParentType() == GameParentType.OMAHA) {
            if (gameType == GameType.POT_LIMIT_OMAHA || gameType == GameType.NO_LIMIT_OMAHA || gameType == GameType.HI_LO_LIMIT_OMAHA) {
                checkArgument(heroHoleCards.length == 4,
                        "failed to create hand because game type is omaha but hero doesn't have 4 cards in hand");
            } else if (gameType == GameType.POT_LIMIT_OMAHA_5 || gameType == GameType.HI_LO_POT_LIMIT_OMAHA_5 || gameType == GameType.NO_LIMIT_OMAHA_5 ||
                    gameType == GameType.POT_LIMIT_OMAHA_COURCHEVEL || gameType == GameType.HI_LO_POT_LIMIT_OMAHA_COURCHEVEL) {
                checkArgument(heroHoleCards.length == 5,
                        "failed to create hand because game type is omaha five/courchevel but hero doesn't have 5 cards in hand");
            } else if (gameType == GameType.POT_LIMIT_OMAHA_6 || gameType == GameType.HI_LO_POT_LIMIT_OMAHA_6) {
                checkArgument(heroHoleCards.length == 6,
                        "failed to create hand because game type is omaha six but hero doesn't have 6 cards in hand");
            }
        }

        // The tournament is assigned before the seat loop because isTournament() reads it through
        // getTournament().
        this.tournament = Objects.requireNonNull(tournament);
        // Seat rules per branch: non-tournament PokerStars, other non-tournament networks except
        // iPoker, non-tournament iPoker, tournaments on networks other than PAIWANGLUO, and
        // PAIWANGLUO tournaments.
        for (SeatPlayer atSeat : seatPlayer) {
            int seatNumber = atSeat.getSeatNumber();
            if (!isTournament()) {
                if (pokerNetwork != PokerNetwork.IPOKER) {
                    // On PokerStars the check only runs when the seat is above the table maximum,
                    // the table is not heads-up and the seated count is within the maximum, so it
                    // then always fails. For example, at a 6-max table with 5 players and one in
                    // seat 8, the hand is rejected. With 7 players, or with seat 5 at a heads-up
                    // table, it passes. Seat 0 or a negative seat is not rejected here.
                    if (pokerNetwork == PokerNetwork.POKER_STARS) {
                        if (seatNumber > tableDeclaration.getTableSize().maxPlayers() && tableDeclaration.getTableSize().maxPlayers() != 2
                                && seatPlayer.length <= tableDeclaration.getTableSize().maxPlayers()) {
                            checkArgument(seatNumber > 0 && seatNumber <= tableDeclaration.getTableSize().maxPlayers(),
                                    pokerNetwork + " hand " + handNumber + " table size is " + tableDeclaration.getTableSize().maxPlayers()
                                            + " but has player in seat " + seatNumber);

                        }
                    } else {
                        // Other non-iPoker networks require a seat from 1 to the table maximum.
                        // For example, seat 7 at a 6-max table throws.
                        checkArgument(seatNumber > 0 && seatNumber <= tableDeclaration.getTableSize().maxPlayers(),
                                pokerNetwork + " hand " + handNumber + " table size is " + tableDeclaration.getTableSize().maxPlayers()
                                        + " but has player in seat " + seatNumber);

                    }
                } else {
                    // iPoker non-tournament hands only log a warning when a seat exceeds the
                    // maximum, and there is no lower bound.
                    if (seatNumber > tableDeclaration.getTableSize().maxPlayers()) {
                        Log.warning(pokerNetwork + " hand " + handNumber + " table size is " + tableDeclaration.getTableSize().maxPlayers()
                                + " but has player in seat " + seatNumber);
                    }
                }
            } else if (pokerNetwork != PokerNetwork.PAIWANGLUO) {
                    // Tournament seats must be positive. A seat above the table maximum is only
                    // logged, so the hand is still built.
                    checkArgument(seatNumber > 0,
                        pokerNetwork + " hand " + handNumber + " table size is " + tableDeclaration.getTableSize().maxPlayers()
                                + " but has player in seat " + seatNumber);
                if (seatNumber > tableDeclaration.getTableSize().maxPlayers()) {
                    Log.warning(pokerNetwork + " hand " + handNumber + " table size is " + tableDeclaration.getTableSize().maxPlayers()
                            + " but has player in seat " + seatNumber);
                }
            } else {
                // seat 0 is allowed on PAIWANGLUO
                checkArgument(seatNumber >= 0,
                        pokerNetwork + " hand " + handNumber + " table size is " + tableDeclaration.getTableSize().maxPlayers()
                                + " but has player in seat " + seatNumber);
            }
        }
        this.pokerNetwork = Objects.requireNonNull(pokerNetwork);
        this.tableType = Objects.requireNonNull(tableType);
        this.playMoney = playMoney;
        this.tableDeclaration = Objects.requireNonNull(tableDeclaration);
        // Flop, turn and river may be null for hands that ended earlier; getBoard turns them into
        // null slots.
        this.flop = flop;
        this.turn = turn;
        this.river = river;
        this.rake = rake;
        this.totalPotIncludingRake = totalPotIncludingRake;
        this.pots = Objects.requireNonNull(pots);
        this.handHistoryText = Objects.requireNonNull(handHistoryText);
        this.properties = Objects.requireNonNull(properties);

        // The list is concatenated in street order: blinds, preflop, flop, turn, river.
        // wentToShowdown relies on this order, so a fold on a later street removes a player who
        // acted earlier. Null action lists would throw NullPointerException at these addAll calls.
        List<PlayerAction> allActions = new ArrayList<>();
        allActions.addAll(blindActions);
        allActions.addAll(preflopActions);
        allActions.addAll(flopActions);
        allActions.addAll(turnActions);
        allActions.addAll(riverActions);
        // The combined list is an unmodifiable view, but the per-street lists are stored as passed
        // and exposed by their getters without wrapping.
        this.allActions = Collections.unmodifiableList(allActions);

        List<PlayerAction> postFlopActions = new ArrayList<>();
        postFlopActions.addAll(flopActions);
        postFlopActions.addAll(turnActions);
        postFlopActions.addAll(riverActions);
        this.postFlopActions = Collections.unmodifiableList(postFlopActions);

        this.hero = Objects.requireNonNull(hero);
        this.handNumber = handNumber;
        this.startTime = Objects.requireNonNull(startTime);
        this.tableName = Objects.requireNonNull(tableName);
        this.seatPlayer = Objects.requireNonNull(seatPlayer);
        this.blindsAndAntes = Objects.requireNonNull(blindActions);
        this.preflopActions = Objects.requireNonNull(preflopActions);
        this.flopActions = flopActions;
        this.turnActions = turnActions;
        this.riverActions = riverActions;
        this.resultDeclarations = Objects.requireNonNull(resultDeclarations);
        this.heroHoleCards = heroHoleCards;
        this.cardsMap = Objects.requireNonNull(cardsMap);

        // Players appear in the same order as the seatPlayer array.
        List<Player> list = new ArrayList<>();
        for (SeatPlayer atSeat : seatPlayer) {
            list.add(atSeat.getPlayer());
        }
        this.players = Collections.unmodifiableList(list);
        // Built from the stored array. If seat numbers repeat, the last player in array order wins
        // that seat.
        this.seatPlayerMap = createSeatPlayerMap(this.seatPlayer);
        this.bounties = bounties;

        // This scan must come after blindsAndAntes is assigned, because getBlindsAndAntes() reads
        // the field. A hand with no POSTS_SMALL_BLIND action, for example one with only a big
        // blind, leaves this false.
        boolean smallBlindPaid = false;
        for (PlayerAction blindsAndAnte : getBlindsAndAntes()) {
            if (blindsAndAnte.getActionType() == PlayerActionType.POSTS_SMALL_BLIND) {
                smallBlindPaid = true;
                break;
            }
        }
        this.smallBlindPaid = smallBlindPaid;
        this.runItTwiceHand = runItTwiceHand;
    }

    public PokerNetwork getPokerNetwork() {
        return pokerNetwork;
    }

    public List<PlayerAction> getPostFlopActions() {
        return postFlopActions;
    }

    public List<PlayerAction> getAllActions() {
        return allActions;
    }

    public boolean isPlayMoney() {
        return playMoney;
    }

    public Card[] getFlop() {
        return flop;
    }

    public Card getRiver() {
        return river;
    }

    public Card getTurn() {
        return turn;
    }

    public long getHandNumber() {
        return handNumber;
    }

    public String toString() {
        return pokerNetwork + " hand # " + handNumber;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public String getTableName() {
        return tableName;
    }

    public SeatPlayer[] getSeatPlayer() {
        return seatPlayer;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public List<PlayerAction> getBlindsAndAntes() {
        return blindsAndAntes;
    }

    public List<PlayerAction> getPreflopActions() {
        return preflopActions;
    }

    public List<PlayerAction> getFlopActions() {
        return flopActions;
    }

    public List<PlayerAction> getTurnActions() {
        return turnActions;
    }

    public List<PlayerAction> getRiverActions() {
        return riverActions;
    }

    public List<Result> getResultDeclarations() {
        return resultDeclarations;
    }

    /**
     * The big blind comes from the table declaration, not from the posted blind actions.
     */
    public long getBigBlindAmount() {
        return tableDeclaration.getBigBlind();
    }

    @Override
    public int compareTo(Hand o) {
        // Network order decides first, followed by the hand number. For example, hands 100 and 250
        // on the same network give -1.
        int pokerNetworkCompare = pokerNetwork.compareTo(o.pokerNetwork);
        if (pokerNetworkCompare != 0) {
            return pokerNetworkCompare;
        }
        return Long.signum(handNumber - o.handNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hand hand = (Hand) o;

        // Only the hand number and the network are compared, matching hashCode and compareTo.
        return handNumber == hand.handNumber && pokerNetwork == hand.pokerNetwork;
    }

    @Override
    public int hashCode() {
        int result = pokerNetwork.hashCode();
        // The 64-bit hand number is folded into an int by XORing its high and low halves before
        // combining it with the network hash.
        result = 31 * result + (int) (handNumber ^ (handNumber >>> 32));
        return result;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public TableDeclaration getTableDeclaration() {
        return tableDeclaration;
    }

    public Card[] getHeroHoleCards() {
        return heroHoleCards;
    }

    public TableType getTableType() {
        return tableType;
    }

    public boolean isTournament() {
        // This compares the reference against the NULL_TOURNAMENT sentinel.
        return getTournament() != Tournament.NULL_TOURNAMENT;
    }

    public Player getHero() {
        return hero;
    }

    public Map<Player, Cards> getCardsMap() {
        return cardsMap;
    }

    public String getHandHistoryText() {
        return handHistoryText;
    }

    public long getRake() {
        return rake;
    }

    public long getTotalPotIncludingRake() {
        return totalPotIncludingRake;
    }

    public List<Long> getPots() {
        return pots;
    }

    /**
     * Each player showing a sign-of-life action is added to the set, and a fold removes them, so
     * the final set holds those still in at the end of the river actions. More than one survivor
     * means a showdown. For example, A raises, B calls and C folds, leaving {A, B}, so the result
     * is true.
     */
    public boolean wentToShowdown() {
        Set<Player> nonFoldedPlayers = new HashSet<>();

        for (PlayerAction action : getAllActions()) {
            Player player = action.getPlayer();
            PlayerActionType actionType = action.getActionType();

            if (actionType == PlayerActionType.FOLDS) {
                nonFoldedPlayers.remove(player);
            } else if (PlayerActionType.SIGN_OF_LIFE_ACTION_TYPES.contains(actionType)) {
                nonFoldedPlayers.add(player);
            }
        }

        return nonFoldedPlayers.size() > 1;
    }

    public boolean isFastFold() {
        // This is false when the property is absent or holds anything other than Boolean.TRUE.
        return Boolean.TRUE.equals(properties.get(GameProperties.Key.FAST_FOLD));
    }

    public boolean isSitNGo() {
        return Boolean.TRUE.equals(properties.get(GameProperties.Key.SIT_N_GO));
    }

    public boolean isRunItTwice() {
        return runItTwiceHand;
    }

    /**
     * Returns the first seat whose player equals the hero, or null if the hero is not seated.
     */
    public SeatPlayer findHeroSeat() {
        for (SeatPlayer p : seatPlayer) {
            if (p.getPlayer().equals(hero)) {
                return p;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return seatPlayer.length;
    }

    public GameProperties getProperties() {
        return properties;
    }

    public GameType getGameType() {
        return getTableDeclaration().getGameType();
    }

    /**
     * Returns -1 when the player has no seat, and the first matching seat if the player appears
     * twice.
     */
    public int findSeatForPlayer(Player player) {
        for (SeatPlayer atSeat : seatPlayer) {
            if (atSeat.getPlayer().equals(player)) {
                return atSeat.getSeatNumber();
            }
        }
        return -1;
    }

    /**
     * A new mutable list is built on each call, in the order of the seatPlayer array.
     */
    public List<Player> getPlayersInSeatOrder() {
        List<Player> playersInSeatOrder = new ArrayList<>();
        for (SeatPlayer seatPlayer : this.seatPlayer) {
            playersInSeatOrder.add(seatPlayer.getPlayer());
        }
        return playersInSeatOrder;
    }

    public Map<Integer, Player> getSeatPlayerMap() {
        return seatPlayerMap;
    }

    /**
     * Seat numbers map to players, and the map is wrapped unmodifiable before being returned.
     */
    private Map<Integer, Player> createSeatPlayerMap(SeatPlayer[] seatPlayer) {
        Map<Integer, Player> seatPlayerMap = new HashMap<>();
        for (SeatPlayer atSeat : seatPlayer) {
            int seatNumber = atSeat.getSeatNumber();
            Player player = atSeat.getPlayer();
            seatPlayerMap.put(seatNumber, player);
        }
        return Collections.unmodifiableMap(seatPlayerMap);
    }


    /**
     * Uses the same -1 sentinel as findSeatForPlayer when the hero is not seated.
     */
    public int findHeroSeatNumber() {
        SeatPlayer heroSeat = findHeroSeat();
        return heroSeat == null ? -1 : heroSeat
                .getSeatNumber();
    }

    public List<HandBountyInfo> getBounties() {
        return bounties;
    }

    public boolean isSmallBlindPaid() {
        return smallBlindPaid;
    }

    /**
     * The board always has five slots, with missing streets left null. For example, a hand that
     * ended on the turn has slots 0 to 3 filled and slot 4 null. A hand over preflop has all five
     * null. A non-null flop array must hold at least three cards.
     */
    public Card[] getBoard() {
        Card[] board = new Card[5];
        board[0] = getFlop() == null ? null : getFlop()[0];
        board[1] = getFlop() == null ? null : getFlop()[1];
        board[2] = getFlop() == null ? null : getFlop()[2];
        board[3] = getTurn();
        board[4] = getRiver();
        return board;
    }
}
