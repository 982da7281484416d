/*
 * Reads all remaining input as one JSON hand history, maps it onto GlobalPokerHand with Gson and
 * converts it into the shared Hand model. parseNextHand drives the process. It takes the table
 * declaration and game type from the settings and the hero's hole cards from card-dealt events,
 * then builds seat players. It walks the event list twice, once for blinds and antes and once for
 * street actions and board cards, then adds pots, rake, results and the button seat. Hero identity
 * lives in two static maps keyed by table type and survives across hands and parser instances;
 * findHeroPlayerCards must run before parseSeatDeclarations, which reads what it stores.
 */
package com.evlador.parser.networks.globalpoker;

import com.google.gson.Gson;
import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Actions;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.HandBountyInfo;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.PositionUtils;

import java.io.File;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class GlobalPokerHandParser extends HandParser {

    /**
     * One Gson instance per parser, used once per call to map the whole JSON text onto
     * GlobalPokerHand.
     */
    private final Gson gson = new Gson();

    /**
     * Last hero player id dealt visible cards, per table type, written by findHeroPlayerCards.
     * Because parseSeatDeclarations checks containsValue, an id stored under any table type marks
     * a seat as the hero.
     */
    private static final ConcurrentHashMap<TableType, Long> heroPlayerIdMap = new ConcurrentHashMap<>();
    /**
     * Cached hero Player per table type, so later hands reuse the same object. It is dropped when
     * a different hero id is dealt cards and rebuilt in parseSeatDeclarations with the name
     * "seatName#playerId".
     */
    private static final ConcurrentHashMap<TableType, Player> heroPlayerMap = new ConcurrentHashMap<>();

    public GlobalPokerHandParser(Reader reader, File file) {
        super(reader, file);
    }

    /**
     * Every line left in the reader is consumed as one JSON document, so each call handles exactly
     * one hand. Blank input sets an EOF token and returns null. Null is also returned, without an
     * EOF token, when the JSON maps to nothing, no hero cards are found, or no hero Player was
     * matched among the seats.
     */
    @Override
    protected Hand parseNextHand() throws HandWithoutHeroException, CardsUnknownException {

        boolean playMoney = false;

        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = readNextLine()) != null) {
            // Lines are joined without separators for JSON parsing, while the stored hand history
            // text gets CRLF after each line.
            sb.append(line);

            getHandHistoryText().append(line);
            getHandHistoryText().append("\r\n");
        }
        final String handContent = sb.toString().trim();
        if (StringUtils.isBlank(handContent)) {
            setNextToken(new Token(TokenType.EOF, ""));
            return null;
        }

        final GlobalPokerHand globalPokerHand = gson.fromJson(handContent, GlobalPokerHand.class);

        if (globalPokerHand == null) {
            Log.warning("Global Poker hand parsing failed from json file content: " + (handContent.length() > 100 ? handContent.substring(0, 100) + "..." : handContent));
            return null; // TODO: at least throw an exception
        }

        // Blinds and ante arrive as decimal currency and become hundredths, so 0.25 gives 25. Big
        // and small bet simply reuse the blinds for every bet structure.
        long bigBlind = getAmount(globalPokerHand.hand.settings.bigBlind);
        long smallBlind = getAmount(globalPokerHand.hand.settings.smallBlind);
        long ante = getAmount(globalPokerHand.hand.settings.ante);
        long bigBet = bigBlind;
        long smallBet = smallBlind;
        TableSize tableSize = TableSize.valueOf(globalPokerHand.hand.settings.capacity);
        String gameTypeString = globalPokerHand.hand.settings.variant;

        // Matching ignores case; any strategy other than NO_LIMIT or POT_LIMIT falls through to
        // the limit game types.
        boolean isNoLimit = globalPokerHand.hand.settings.betStrategyType.equalsIgnoreCase("NO_LIMIT");
        boolean isPotLimit = globalPokerHand.hand.settings.betStrategyType.equalsIgnoreCase("POT_LIMIT");

        GameType gameType;
        // OMAHA is tested first, so a variant containing both words counts as Omaha, and one
        // containing neither raises UnknownGameTypeException. For example, a variant containing
        // HOLDEM with POT_LIMIT gives POT_LIMIT_HOLDEM.
        if (gameTypeString.contains("OMAHA")) {
            if (isNoLimit) {
                gameType = GameType.NO_LIMIT_OMAHA;
            } else if (isPotLimit) {
                gameType = GameType.POT_LIMIT_OMAHA;
            } else {
                gameType = GameType.LIMIT_OMAHA;
            }
        } else {
            if (!gameTypeString.contains("HOLDEM")) {
                throw new UnknownGameTypeException("Unsupported game type: " + gameTypeString);
            }
            if (isNoLimit) {
                gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
            } else if (isPotLimit) {
                gameType = GameType.POT_LIMIT_HOLDEM;
            } else {
                gameType = GameType.LIMIT_TEXAS_HOLDEM;
            }
        }
        final TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);
        final DateTime gameDate = new DateTime(globalPokerHand.hand.startTime);

        // Only the exact value RING_GAME makes a cash table; every other value, including null, is
        // treated as a tournament.
        TableType tableType = "RING_GAME".equals(globalPokerHand.hand.table.tableType) ? TableType.RING_GAMES : TableType.TOURNAMENTS;
        Tournament tournament = null;
        String tableName;
        if (tableType == TableType.TOURNAMENTS) {
            String tournamentNumber = globalPokerHand.hand.historicTournamentId;
            // Tournament tables are named "tournamentId-tableId", so the name stays distinct for
            // each table within one tournament.
            tableName = tournamentNumber + "-" + globalPokerHand.hand.table.tableId;
            tournament = new Tournament(gameDate, globalPokerHand.hand.table.tableName, tournamentNumber, gameType, tableSize);
        } else {
            tableName = globalPokerHand.hand.table.tableName;
        }

        // Must run before parseSeatDeclarations. It stores the hero id for this table type and may
        // clear the cached hero Player, which seat parsing then recreates.
        Card[] heroHoleCards = findHeroPlayerCards(tableType, gameType, globalPokerHand.hand.events);
        if (heroHoleCards == null) {
            Log.warning("Hero cards not found in Global Poker hand in table " + tableName);
            return null; // TODO: at least throw an exception, for every return null, throw an exception
        }

        final SeatPlayer[] seatDeclarations = parseSeatDeclarations(globalPokerHand.hand.seats, tableType);

        // current players map
        final Map<Long, Player> currentPlayerMap = new HashMap<>();
        // Relies on seatDeclarations being in the same order as hand.seats; parseSeatDeclarations
        // keeps this by filling its array in list order.
        for (int i = 0; i < seatDeclarations.length; i++) {
            currentPlayerMap.put(globalPokerHand.hand.seats.get(i).playerId, seatDeclarations[i].getPlayer());
        }

        // Present only if parseSeatDeclarations found a seat whose player id matches a stored hero
        // id.
        final Player heroPlayer = heroPlayerMap.get(tableType);
        if (heroPlayer == null) {
            Log.warning("Hero missing in Global Poker hand in table " + tableName);
            return null; // TODO: at least throw an exception, for every return null, throw an exception
        }

        final Map<Player, Cards> cardsMap = new HashMap<>();
        cardsMap.put(heroPlayer, new Cards(heroHoleCards));

        // When results are absent, the hand ended without a showdown record; this gives an empty
        // pot list, zero rake and no result declarations.
        final List<Long> pots = globalPokerHand.hand.results != null ? parsePots(globalPokerHand.hand.results.potShares) : new ArrayList<>();

        final List<PlayerAction> blinds = parseBlindActions(currentPlayerMap, globalPokerHand.hand.events);
        final Actions actions = readActions(currentPlayerMap, cardsMap, pots, globalPokerHand.hand.events);

        final long rake = globalPokerHand.hand.results != null ? getAmount(globalPokerHand.hand.results.totalRake) : 0;
        // Total pot is rake plus every pot share. Pots of 1000 and 250 with a rake of 50 give
        // 1300.
        long totalPot = rake;
        for (Long pot: pots) {
            totalPot += pot;
        }

        // The decimal table id and hand index are concatenated as text: table 12 with hand 345
        // gives 12345. Long.parseLong throws if the joined digits exceed the long range.
        final long gameNumber = Long.parseLong("" + globalPokerHand.hand.table.tableId + globalPokerHand.hand.table.handIndex);

        final GameProperties properties = new GameProperties();
        properties.put(GameProperties.Key.TOURNAMENT_BUY_IN, 0);        // placeholder value
        properties.put(GameProperties.Key.TOURNAMENT_HERO_POSITION, 1); // placeholder value
        properties.put(GameProperties.Key.TOURNAMENT_HERO_AMOUNT_WON, 0); // placeholder value

        List<Result> resultsDeclarations = parseResultDeclarations(currentPlayerMap, globalPokerHand.hand.results, tableType);

        // Find the button from the small blind player
        PlayerAction sbAction = blinds.stream().filter(playerAction -> playerAction.getActionType() == PlayerActionType.POSTS_SMALL_BLIND).findFirst().orElse(null);
        if (sbAction == null) sbAction = blinds.stream().filter(playerAction -> playerAction.getActionType() == PlayerActionType.POSTS_BIG_BLIND).findFirst().orElse(null); // In HU there is only BB

        Player sbPlayer = sbAction.getPlayer();
        int button = 1;

        // The button is the seat number of the entry listed just before the small blind player,
        // wrapping to the last entry. With seats numbered 1, 3 and 5 and the small blind at index
        // 0, the index becomes 2 and the button is seat 5. If no seat matches, the button stays 1.
        for (int index = 0; index < seatDeclarations.length; index++) {
            final SeatPlayer seatDeclaration = seatDeclarations[index];
            if (seatDeclaration.getPlayer().equals(sbPlayer)) {
                button = index - 1; // Player immediately before the SB player might have left the table...
                if (button < 0) button = seatDeclarations.length - 1;
                button = seatDeclarations[button].getSeatNumber();
                break;
            }
        }
        // Positions are written into the seat declarations in place, using the blind actions and
        // the chosen button seat.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        // Ring games get Tournament.NULL_TOURNAMENT. Only board index 1 is passed for flop, turn
        // and river, which is the only index readActions fills.
        final Hand hand = new Hand(PokerNetwork.GLOBAL_POKER, gameNumber, tableType == TableType.RING_GAMES ? Tournament.NULL_TOURNAMENT : tournament, tableType,
                playMoney, tableDeclaration, gameDate, tableName,
                seatDeclarations, blinds, heroHoleCards, actions.getPreflopActions(), actions.getFlop(1), actions.getPreturnPlayerActions(),
                actions.getTurn(1), actions.getPreriverPlayerActions(),
                actions.getRiver(1), actions.getPostriverPlayerActions(), resultsDeclarations,
                heroPlayer, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(),
                properties, new ArrayList<>(), actions.isRunItTwice());

        return hand;
    }

    /**
     * Converts each pot share to hundredths and keeps the order of the JSON list.
     */
    private List<Long> parsePots(List<GlobalPokerHand.PotShare> potShares) {
        List<Long> pots = new ArrayList<>();
        for (GlobalPokerHand.PotShare potShare : potShares) {
            Long pot = getAmount(potShare.amount);
            pots.add(pot);
        }
        return pots;
    }

    /**
     * Only players with a positive total win get a Result, looked up by id among the seated
     * players. Order follows iteration over the results map values.
     */
    private List<Result> parseResultDeclarations(Map<Long, Player> currentPlayersMap, GlobalPokerHand.ResultsContainer results, TableType tableType) {
        List<Result> resultDeclarations = new ArrayList<>();
        if (results == null) return resultDeclarations; // mid-hand exit (no results)
        for (GlobalPokerHand.PlayerResult playerResult : results.results.values()) {
            long totalWin = getAmount(playerResult.totalWin);
            if (totalWin <= 0) continue;

            long playerId = playerResult.playerId;

            final Player player = currentPlayersMap.get(playerId);

            Result result = new Result(player, totalWin, ""/* TODO: "showsCardsTypes"*/);
            resultDeclarations.add(result);
        }
        return resultDeclarations;
    }

    /**
     * Seat ids in the JSON start at zero, so seat numbers are seatId + 1. The hero's name gets a
     * "#playerId" suffix and other players keep the bare seat name. Each starting stack is the
     * initial balance in hundredths.
     */
    private SeatPlayer[] parseSeatDeclarations(List<GlobalPokerHand.Seat> seats, TableType tableType) {
        final SeatPlayer[] seatDeclarations = new SeatPlayer[seats.size()];
        int i = 0;
        for (GlobalPokerHand.Seat seat: seats) {

            Player player;
            // containsValue scans the stored hero ids of every table type, not just this one.
            if (heroPlayerIdMap.containsValue(seat.playerId)) {
                if (heroPlayerMap.containsKey(tableType)) {
                    player = heroPlayerMap.get(tableType);
                } else {
                    player = new Player(PokerNetwork.GLOBAL_POKER, seat.name + "#" + seat.playerId);
                    heroPlayerMap.put(tableType, player);
                }
            } else {
                player = new Player(PokerNetwork.GLOBAL_POKER, seat.name);
            }
            final SeatPlayer seatPlayer = new SeatPlayer(seat.seatId + 1, player, getAmount(seat.initialBalance), false); // TODO: is it ok to keep initialBalance in balance?
            seatDeclarations[i++] = seatPlayer;
        }
        return seatDeclarations;
    }

    /**
     * Always reports a game declaration; end of input is signalled instead by parseNextHand
     * setting an EOF token.
     */
    @Override
    protected void readNextToken() {
        setNextToken(new Token(TokenType.GAME_DECLARATION, ""));
    }

    /**
     * Scans PlayerCardsDealt events and keeps only cards that carry both suit and rank, so
     * face-down cards are skipped. The first event with visible cards is taken as the hero's. The
     * array holds 4 cards for the Omaha types and 2 otherwise. The result is null when no visible
     * dealt card exists.
     */
    private Card[] findHeroPlayerCards(TableType tableType, GameType gameType, List<GlobalPokerHand.Event> events) {
        Card[] heroCards = null;
        boolean isOmaha = gameType == GameType.NO_LIMIT_OMAHA || gameType == GameType.POT_LIMIT_OMAHA || gameType == GameType.LIMIT_OMAHA
         || gameType == GameType.HI_LO_LIMIT_OMAHA || gameType == GameType.HI_LO_NO_LIMIT_OMAHA;
        for (GlobalPokerHand.Event event : events) {
            if (!event.type.equalsIgnoreCase("PlayerCardsDealt")) continue;
            int i = 0;
            for (GlobalPokerHand.Card card : event.cards) {
                if (card.suit == null || card.rank == null) continue;
                if (heroCards == null) {
                    heroCards = isOmaha ? new Card[4] : new Card[2];
                }
                // put returns the id previously stored for this table type. If it differs or none
                // was stored, the cached hero Player is removed so seat parsing builds a fresh
                // one.
                if (!event.playerId.equals(heroPlayerIdMap.put(tableType, event.playerId))) {
                    heroPlayerMap.remove(tableType); // another hero than the last hand's
                }
                heroCards[i] = getCard(card);
                i++;
            }
            // The loop stops only once a full hand of cards is read. If an event has fewer visible
            // cards, a later event overwrites the array from index 0.
            if (i == (isOmaha ? 4 : 2)) break;
        }
        return heroCards;
    }

    /**
     * Collects ANTE, SMALL_BLIND and BIG_BLIND actions in event order, all on the preflop street;
     * every other action is ignored here. Each action gets a new Player built from the seated
     * player's name.
     */
    private List<PlayerAction> parseBlindActions(Map<Long, Player> currentPlayerMap, List<GlobalPokerHand.Event> events) {
        List<PlayerAction> blindActions = new ArrayList<>();

        boolean isAllIn = false;
        boolean capped = false;

        for (GlobalPokerHand.Event event : events) {
            if (!event.type.equalsIgnoreCase("PlayerAction")) continue;
            // An action without an amount object counts as zero.
            long amount = event.amount != null ? getAmount(event.amount.amount) : 0;
            String playerName = currentPlayerMap.get(event.playerId).getName();
            Player player = new Player(PokerNetwork.GLOBAL_POKER, playerName);
            String text = event.playerId + ": " + event.action + " " + event.amount;
            text = text.trim();

            switch (event.action) {
                case "ANTE":
                    blindActions.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, false, false));
                    break;
                case "SMALL_BLIND":
                    blindActions.add(new PlayerAction(player, PlayerActionType.POSTS_SMALL_BLIND, amount, Street.PREFLOP, false, false));
                    break;
                case "BIG_BLIND":
                    blindActions.add(new PlayerAction(player, PlayerActionType.POSTS_BIG_BLIND, amount, Street.PREFLOP, false, false));
                    break;
            }
        }

        return blindActions;
    }

    /**
     * Walks events in order. Each TableCardsDealt event moves the street forward: the first reads
     * three flop cards, the second the turn, and any later one the river, always under board index
     * 1. Player actions are tagged with the street current when they occur. The results list stays
     * empty and runItTwice stays false.
     */
    private Actions readActions(Map<Long, Player> currentPlayersMap, Map<Player, Cards> cardsMap, List<Long> pots, List<GlobalPokerHand.Event> events) {
        List<PlayerAction> preflopActions = new ArrayList<>();
        List<PlayerAction> flopActions = new ArrayList<>();
        List<PlayerAction> turnActions = new ArrayList<>();
        List<PlayerAction> riverActions = new ArrayList<>();

        Map<Integer, Card[]> flops = new HashMap<>();
        Map<Integer, Card> turns = new HashMap<>();
        Map<Integer, Card> rivers = new HashMap<>();

        List<Result> resultDeclarations = new ArrayList<>();

        Street street = Street.PREFLOP;

        boolean runItTwice = false;

        List<HandBountyInfo> bountyInfo = new ArrayList<>();
        
        for (final GlobalPokerHand.Event event : events) {
            switch (event.type) {
                case "TableCardsDealt":
                    if (street == Street.PREFLOP) {
                        street = Street.FLOP;
                        Card[] flopCards = new Card[3];
                        for (int i = 0; i < 3; i++) flopCards[i] = getCard(event.cards.get(i));
                        flops.put(1, flopCards);
                    } else if (street == Street.FLOP) {
                        street = Street.TURN;
                        turns.put(1, getCard(event.cards.get(0)));
                    } else {
                        street = Street.RIVER;
                        rivers.put(1, getCard(event.cards.get(0)));
                    }
                    break;
            }

            if (event.type.equalsIgnoreCase("PlayerAction")) {
            PlayerAction playerAction = parsePlayerAction(street, cardsMap, event, currentPlayersMap);
                if (playerAction == null) continue; // TIME_BANK, WAIT_FOR_BIG_BLIND, ANTE, blinds
                if (playerAction.getStreet() == Street.PREFLOP) preflopActions.add(playerAction);
                else if (playerAction.getStreet() == Street.FLOP) flopActions.add(playerAction);
                else if (playerAction.getStreet() == Street.TURN) turnActions.add(playerAction);
                else if (playerAction.getStreet() == Street.RIVER) riverActions.add(playerAction);
            }
        }

        return new Actions(preflopActions, flopActions, turnActions, riverActions, bountyInfo, flops, turns, rivers, resultDeclarations, runItTwice);
    }

    /**
     * Turns one PlayerAction event into the model action for the given street. Blinds, antes, time
     * bank and waiting actions return null, because parseBlindActions covers blinds and antes. An
     * action is all-in when the balance after it is exactly zero. Unknown action names throw
     * IllegalStateException, which aborts the hand.
     */
    private PlayerAction parsePlayerAction(Street street, Map<Player, Cards> cardsMap, GlobalPokerHand.Event event, Map<Long, Player> currentPlayerMap) {
        PlayerAction action;

        String text = event.playerId + ": " + event.action + " " + event.amount;
        text = text.trim();

        boolean isAllIn = event.balanceAfterAction != null && event.balanceAfterAction == 0;
        boolean capped = false;

        String playerName = currentPlayerMap.get(event.playerId).getName();
        Player player = new Player(PokerNetwork.GLOBAL_POKER, playerName);

        long amount = event.amount != null ? getAmount(event.amount.amount) : 0;
        switch (event.action) {
            case "TIME_BANK":
            case "ANTE":
            case "SMALL_BLIND":
            case "BIG_BLIND":
            case "WAIT_FOR_BIG_BLIND":
                return null;
            case "FOLD":
                action = new PlayerAction(player, PlayerActionType.FOLDS, amount, street, false, false);
                break;
            case "CALL":
                action = new PlayerAction(player, PlayerActionType.CALLS, amount, street, isAllIn, false);
                break;
            case "CHECK":
                action = new PlayerAction(player, PlayerActionType.CHECKS, amount, street, false, false);
                break;
            case "BET":
                action = new PlayerAction(player, PlayerActionType.BETS, amount, street, isAllIn, false);
                break;
            case "RAISE":
                // Stored as RAISES_TO, so the event amount is taken as the total the player raises
                // to.
                action = new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, isAllIn, false);
                break;
            case "SHOW_CARDS":
                // Shown cards are stored in cardsMap under a newly built Player for this name,
                // beside the hero's dealt cards.
                Card[] shownCards = new Card[event.cards.size()];
                for (int i = 0; i < shownCards.length; i++) shownCards[i] = getCard(event.cards.get(i));
                cardsMap.put(player, new Cards(shownCards));
                action = new PlayerAction(player, PlayerActionType.SHOWS, 0, street, "", false, false);
                break;
            case "MUCK_CARDS":
                action = new PlayerAction(player, PlayerActionType.MUCKS, 0, street, false, false);
                break;
            default:
                throw new IllegalStateException("Don't know how to parse player action " + event.action);
        }
        return action;
    }

    /**
     * Builds the short card text from the rank letter plus the lower-cased first letter of the
     * suit. For example, rank TEN with suit HEARTS gives "Th".
     */
    private Card getCard(GlobalPokerHand.Card card) {
        return CardUtils.toCard(getCardRank(card) + card.suit.substring(0, 1).toLowerCase(Locale.ENGLISH));
    }

    /**
     * Maps spelled-out rank names to single characters; any other rank throws
     * IllegalStateException.
     */
    private String getCardRank(GlobalPokerHand.Card card) {
        switch (card.rank) {
            case "ACE": return "A";
            case "KING": return "K";
            case "QUEEN": return "Q";
            case "JACK": return "J";
            case "TEN": return "T";
            case "NINE": return "9";
            case "EIGHT": return "8";
            case "SEVEN": return "7";
            case "SIX": return "6";
            case "FIVE" : return "5";
            case "FOUR" : return "4";
            case "THREE" : return "3";
            case "TWO" : return "2";
        }
        throw new IllegalStateException("Don't know how to parse card rank " + card.rank);
    }

    /**
     * Converts currency to hundredths. new BigDecimal(double) keeps the exact binary value, so 0.1
     * becomes 0.1000000000000000055…; times 100 and rounded half-even to seven significant digits,
     * that gives 10. Results stay exact up to 9,999,999 hundredths.
     */
    private long getAmount(double amount) {
        return (new BigDecimal(amount).multiply(BigDecimal.valueOf(100L))).round(MathContext.DECIMAL32).longValue();
    }

    private String getCardSuit(GlobalPokerHand.Card card) {
        return card.suit.substring(0, 1).toUpperCase(Locale.ENGLISH);
    }
}
