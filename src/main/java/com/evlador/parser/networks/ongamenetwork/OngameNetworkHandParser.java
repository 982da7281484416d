/*
 * Turns a line-based hand history into Hand objects, one hand per parseNextHand call.
 * readNextToken classifies each line into a TokenType by its prefix, suffix or a contained phrase,
 * and appends the raw line to the accumulated hand history text. parseNextHand then walks the
 * token stream in a fixed order: game declaration, start date, table line, button, seats, blinds
 * and antes, the hero's dealt cards, actions street by street, result lines, and the closing seat
 * lines with shown cards. The players set is rebuilt from the seat lines of each hand and later
 * checked against the winners named in the result lines. Each street's action list can end with a
 * synthetic negative BETS action that returns the uncalled part of the largest commitment.
 */
package com.evlador.parser.networks.ongamenetwork;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.guavarepackaged.Preconditions;
import com.evlador.parser.model.BigBlind;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.SmallBlind;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.Warner;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Keeps per-hand state in the players set, so one instance parses hands strictly one after another
 * from its reader.
 */
public class OngameNetworkHandParser extends HandParser {

    /**
     * Handles dates where a numeric offset follows the literal GMT; withOffsetParsed keeps that
     * offset in the resulting DateTime instead of converting it to the default zone.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").withLocale(Locale.US).withOffsetParsed();
    /**
     * Handles dates with a bare GMT marker and no offset, so the time is read as UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT_GMT =
            DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss 'GMT' yyyy").withLocale(Locale.US)
                    .withZone(DateTimeZone.UTC);
    /**
     * Has no zone field; parseGameDate strips the zone name before using it, and the result is in
     * the formatter's default zone because none is set.
     */
    private static final DateTimeFormatter DATE_FORMAT_POST_JAN_2012 =
            DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss yyyy").withLocale(Locale.US);
    /**
     * Suffix of action lines where the player goes all in; it sets the allIn flag and is cut off
     * before the amount is parsed.
     */
    private static final String ALL_IN = "[all in]";

    /**
     * Used only to report hands skipped because of an unsupported game type.
     */
    private final Warner warner = new Warner();

    /**
     * Names seated in the current hand, filled by playerDeclarations and cleared at the start of
     * each hand; createResult rejects any winner not found here.
     */
    private final Set<Player> players = new HashSet<>();

    public OngameNetworkHandParser(Reader reader, File file) {
        super(reader, file);
    }

    /**
     * Adds every parenthesised amount in the result line, which are the winners' shares, and
     * returns the pot minus that sum. For example, if the pot parses to 1000 and the shares to 475
     * and 475, the rake is 50.
     */
    private static long calculateRake(String text, long pot) {
        long amountWon = 0;
        String[] bracketedAmounts = StringUtils.substringsBetween(text, "(", ")");
        for (String bracketed : bracketedAmounts) {
            amountWon += parseAmountInCents(bracketed);
        }
        return pot - amountWon;
    }

    /**
     * The pot amount is the text between the first ": " and " won by" on a result line.
     */
    private static long calculatePot(String text) {
        return parseAmountInCents(StringUtils.substringBetween(text, ": ", " won by"));
    }

    /**
     * A null return marks a ring game, and parseNextHand uses that as its tournament flag. With a
     * buy-in clause, the number is the text before ", buy-in", reduced to its last comma-separated
     * part. For example, "TOURNAMENT: Name, 123, buy-in" yields "123". Without a buy-in clause,
     * the text inside "(TOURNAMENT: ...)" is used.
     */
    private static String parseTournamentNumber(String text) {
        if (!text.contains("TOURNAMENT: ")) {
            return null;
        }
        String s = StringUtils.substringBetween(text, "TOURNAMENT: ", ", buy-in");
        if (s == null) {
            return StringUtils.substringBetween(text, "(TOURNAMENT: ", ")");
        } else if (s.contains(", ")) {
            return StringUtils.substringAfterLast(s, ", ");
        } else {
            return s;
        }
    }

    /**
     * Shared path for amounts in seats, blinds, actions and results; parseTableDeclaration calls
     * CustomNumberParser directly instead.
     */
    private static long parseAmountInCents(String amount) {
        return CustomNumberParser.parse(amount);
    }

    /**
     * Returns null without reading anything when the current token is not a game declaration.
     * Otherwise it consumes the whole hand, leaving the token after the closing seat lines as the
     * current token.
     */
    @Override
    public Hand parseNextHand() {
        if (getNextToken().getType() != TokenType.GAME_DECLARATION) {
            return null;
        }

        // Clearing here stops names seated in the previous hand from passing checkPlayer for this
        // hand.
        players.clear();

        // Nothing is read between these two calls, so both the game number and the tournament
        // number come from the same game declaration line.
        long gameNumber = parseGameNumber();
        String tournamentNumber = parseTournamentNumber(getNextToken().getText());
        boolean isTournament = tournamentNumber != null;
        TableType tableType = isTournament ? TableType.TOURNAMENTS : TableType.RING_GAMES;

        skipUntil(TokenType.DATE);
        // readNextToken gives a DATE type only to lines starting with "Start hand: ", so cutting
        // that prefix leaves just the date text.
        DateTime gameDate = parseGameDate(getNextToken().getText().substring("Start hand: ".length()));

        skipUntil(TokenType.TABLE_DECLARATION);
        // The table name, game type, stakes and play-money flag are all taken from this one
        // TABLE_DECLARATION token, because nothing advances the stream until skipUntil on the
        // button.
        String tableName = parseTableName(getNextToken().getText(), tournamentNumber, isTournament);

        GameType gameType;
        try {
            gameType = parseGameType(getNextToken().getText());
        } catch (UnknownGameTypeException e) {
            // The file path is added only when the parser was built with a file. The hand is then
            // abandoned with the current token still on the table line.
            warner.warn(e.getMessage() + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
            return null;
        }
        TableDeclaration tableDeclaration = parseTableDeclaration(getNextToken().getText(), gameType);

        boolean playMoney = getNextToken().getText().endsWith("Play money)");

        // If Summary comes before any button line, the hand has no dealt play to parse and null is
        // returned.
        skipUntil(TokenType.BUTTON, TokenType.SUMMARY);
        if (getNextToken().getType() == TokenType.SUMMARY) {
            return null;
        }

        int button = buttonDeclaration(getNextToken().getText());
        // The tournament number serves as both the identifier and the name of the Tournament.
        Tournament tournament = isTournament ?
                new Tournament(gameDate, tournamentNumber, tournamentNumber, tableDeclaration.getGameType(),
                        tableDeclaration.getTableSize()) : Tournament.NULL_TOURNAMENT;

        skipUntil(TokenType.SEAT);
        // Seat lines are read up to the first blind or ante line, then blind lines up to the
        // hero's dealt line or another stopping token.
        SeatPlayer[] seatDeclarations = playerDeclarations();
        List<PlayerAction> blinds = blindDeclarations();

        // Returns null when blindDeclarations stopped on something other than a "Dealing to" line,
        // so hands without hero cards are skipped.
        String playerName = heroName();
        if (playerName == null) {
            return null;
        }

        // Reads the same dealt line that heroName inspected, then advances past it.
        Card[] heroHoleCards = heroHoleCards();

        // Blinds are passed in because they count as bets when the uncalled part of the biggest
        // preflop bet is computed; positions are assigned only after the seats, blinds and button
        // are all known.
        List<PlayerAction> preflopActions = preFlopPlayerActions(blinds);
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        Card[] flop = null;
        Card turn = null;
        Card river = null;
        List<PlayerAction> preturnPlayerActions = new ArrayList<>();
        List<PlayerAction> preriverPlayerActions = new ArrayList<>();
        List<PlayerAction> postriverPlayerActions = new ArrayList<>();
        // Each later street is checked only after the earlier one was dealt. Each parse method
        // consumes its dealing line, and each collector stops on the next dealing line, a result
        // line or Summary.
        if (getNextToken().getType() == TokenType.DEALING_FLOP) {
            flop = parseFlop();
            preturnPlayerActions.addAll(preTurnPlayerActions());

            if (getNextToken().getType() == TokenType.DEALING_TURN) {
                turn = parseTurn();
                preriverPlayerActions.addAll(preRiverPlayerActions());

                if (getNextToken().getType() == TokenType.DEALING_RIVER) {
                    river = parseRiver();
                    postriverPlayerActions.addAll(postRiverPlayerActions());
                }
            }
        }

        // Steps over the token that ended the last action loop, so getResultTokens starts with the
        // line after it.
        readNextToken();

        List<Token> resultTokens = getResultTokens();
        List<Result> resultDeclarations = resultDeclarations(resultTokens);

        int rake = 0;
        int totalPot = 0;
        List<Long> pots = new ArrayList<>();
        // Pots are recorded in the order of the result lines. totalPot and rake are summed over
        // all of them, main and side pots alike.
        for (Token resultToken : resultTokens) {
            long pot = calculatePot(resultToken.getText());
            totalPot += pot;
            rake += calculateRake(resultToken.getText(), pot);
            pots.add(pot);
        }

        // Shown cards come from the seat lines that follow the results; the hero's dealt cards
        // then replace any entry for the hero.
        Map<Player, Cards> cardsMap = createCardsMap(playerName, heroHoleCards, seatDeclarations);

        return new Hand(PokerNetwork.ONGAME, gameNumber, tournament, tableType, playMoney, tableDeclaration, gameDate,
                tableName, seatDeclarations, blinds, heroHoleCards, preflopActions, flop, preturnPlayerActions,
                turn, preriverPlayerActions, river, postriverPlayerActions, resultDeclarations,
                new Player(PokerNetwork.ONGAME, playerName), rake, totalPot, pots, cardsMap, getHandHistoryText().toString(), new GameProperties(), new ArrayList<>(), false);
    }

    /**
     * Builds a numeric id from the fifth space-separated word of the declaration line. Its first
     * letter becomes 1 for R, 2 for T and 0 otherwise; its second character is kept; the part
     * between the first two dashes is padded to 10 digits and the part after the last dash to 6.
     * For example, "R5-1234-56" gives "15" + "0000001234" + "000056", which is 150000001234000056.
     */
    private long parseGameNumber() {
        String gameString = getNextToken().getText().split(" ")[4];
        String digitOne = String.valueOf("RT".indexOf(gameString.charAt(0)) + 1);
        String digitTwo = gameString.substring(1, 2);
        String middleSection = StringUtils.leftPad(StringUtils.substringBetween(gameString, "-"), 10, '0');
        String lastSection = StringUtils.leftPad(StringUtils.substringAfterLast(gameString, "-"), 6, '0');
        String full = digitOne + digitTwo + middleSection + lastSection;

        return Long.parseLong(full);
    }

    /**
     * Only these four exact strings are accepted. Any other string throws
     * UnknownGameTypeException, which parseNextHand turns into a warning and a null hand.
     */
    private GameType parseGameType(String text) {
        String gameTypeString = getGameTypeString(text);
        GameType gameType;
        if (gameTypeString.equals("NO_LIMIT TEXAS_HOLDEM")) {
            gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (gameTypeString.equals("POT_LIMIT TEXAS_HOLDEM")) {
            gameType = GameType.POT_LIMIT_HOLDEM;
        } else if (gameTypeString.equals("LIMIT TEXAS_HOLDEM")) {
            gameType = GameType.LIMIT_TEXAS_HOLDEM;
        } else if (gameTypeString.equals("POT_LIMIT OMAHA_HI")) {
            gameType = GameType.POT_LIMIT_OMAHA;
        } else {
            throw new UnknownGameTypeException("Unsupported game type " + gameTypeString);
        }
        return gameType;
    }

    /**
     * Takes the text after the last "(" up to its second space. For example, "NO_LIMIT
     * TEXAS_HOLDEM 1/2)" gives "NO_LIMIT TEXAS_HOLDEM". The text needs at least two spaces there,
     * or substring throws StringIndexOutOfBoundsException.
     */
    private String getGameTypeString(String text) {
        String afterParenthesis = StringUtils.substringAfterLast(text, "(");
        return afterParenthesis.substring(0, (afterParenthesis.indexOf(' ', afterParenthesis.indexOf(' ') + 1)));
    }

    /**
     * A tournament table is named as the tournament number, a dash, and the line text from offset
     * 14 up to the character before the first "[". A ring table name is the text after "Table: ",
     * with a leading "[SPEED] " removed, up to " [".
     */
    private String parseTableName(String text, String tournamentNumber, boolean tournament) {
        String tableName;
        if (tournament) {
            tableName = tournamentNumber + '-' + text.substring(14, text.indexOf('[') - 1);
        } else {
            String afterLabel = StringUtils.substringAfter(text, "Table: ");
            String withoutSpeed = StringUtils.removeStart(afterLabel, "[SPEED] ");
            tableName = StringUtils.substringBefore(withoutSpeed, " [");
        }
        return tableName;
    }

    /**
     * Reads the last parenthesised group of the table line and splits it on ", ". When it has
     * three parts, the ante is the second word of the middle part; otherwise the ante is 0. The
     * stakes are the third word of the first part, such as "1/2" in "NO_LIMIT TEXAS_HOLDEM 1/2".
     * Table size is always reported as ten players.
     */
    public TableDeclaration parseTableDeclaration(String text, GameType gameType) {
        TableSize maxPlayers = TableSize.TEN_PLAYERS;

        String stuff = lastSubstringBetween(text, "(", ")");
        String[] bits = stuff.split(", ");

        long ante;
        if (bits.length == 3) {
            String amount = bits[1].split(" ")[1];
            ante = CustomNumberParser.parse(amount);
        } else {
            ante = 0;
        }

        String[] bets = bits[0].split(" ")[2].split("/");

        long smallBet;
        long bigBet;
        long smallBlind;
        long bigBlind;
        // For limit games the pair holds small and big bets; the big blind is set to the small bet
        // and the small blind is left at 0. For every other game the pair holds the small and big
        // blinds, and both bet sizes stay 0.
        if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
            smallBet = CustomNumberParser.parse(bets[0]);
            bigBet = CustomNumberParser.parse(bets[1]);
            smallBlind = 0;
            bigBlind = smallBet;

        } else {
            smallBet = 0;
            bigBet = 0;
            smallBlind = CustomNumberParser.parse(bets[0]);
            bigBlind = CustomNumberParser.parse(bets[1]);
        }

        return new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, maxPlayers);
    }

    /**
     * Expects at least one open/close pair in the text; with several, the last one wins.
     */
    private String lastSubstringBetween(String text, String open, String close) {
        String[] strings = StringUtils.substringsBetween(text, open, close);
        return strings[strings.length - 1];
    }

    /**
     * Matches the hero by name against the seats, so a hero name missing from the seat list leaves
     * the map with only the shown cards.
     */
    private Map<Player, Cards> createCardsMap(String playerName, Card[] playerDownCards,
                                              SeatPlayer[] seatDeclarations) {
        Map<Player, Cards> cardsMap = createCardsMap(seatDeclarations);
        for (SeatPlayer seatDeclaration : seatDeclarations) {
            if (seatDeclaration.getPlayer().getName().equals(playerName)) {
                Cards cards = new Cards(playerDownCards);
                cardsMap.put(seatDeclaration.getPlayer(), cards);
            }
        }
        return cardsMap;
    }

    /**
     * Skips to the first SEAT token and consumes each consecutive one. Only seat lines with a
     * bracketed card list add an entry, keyed by the declared player with that seat number. A seat
     * number with no declaration is ignored. The first non-seat token is left as the current
     * token.
     */
    private Map<Player, Cards> createCardsMap(SeatPlayer[] seatDeclarations) {
        Map<Player, Cards> cardsMap = new HashMap<>();
        skipUntil(TokenType.SEAT);
        while (getNextToken().getType() == TokenType.SEAT) {
            String text = getNextToken().getText();
            String cardsString = StringUtils.substringBetween(text, "[", "]");
            Cards cards;
            if (cardsString != null) {
                cards = CardUtils.toCards(cardsString.split(", "));
                int seatNumber = Integer.parseInt(StringUtils.substringBetween(text, "Seat ", ":"));
                for (SeatPlayer seatDeclaration : seatDeclarations) {
                    if (seatDeclaration.getSeatNumber() == seatNumber) {
                        cardsMap.put(seatDeclaration.getPlayer(), cards);
                        break;
                    }
                }
            }
            readNextToken();
        }
        return cardsMap;
    }

    /**
     * Each card is two characters at fixed offsets, four apart. The first offset sits one
     * character past the "--- Dealing flop " prefix that the token type guarantees. The dealing
     * line is consumed.
     */
    private Card[] parseFlop() {
        String text = getNextToken().getText();
        Card card1 = CardUtils.toCard(text.substring(18, 20));
        Card card2 = CardUtils.toCard(text.substring(22, 24));
        Card card3 = CardUtils.toCard(text.substring(26, 28));
        readNextToken();
        return new Card[]{card1, card2, card3};
    }

    /**
     * The turn card is one character past the "--- Dealing turn " prefix, the same offset as the
     * first flop card.
     */
    private Card parseTurn() {
        String text = getNextToken().getText();
        Card card = CardUtils.toCard(text.substring(18, 20));
        readNextToken();
        return card;
    }

    /**
     * The offset is one more than for the turn because "river" is one letter longer than "turn" in
     * the dealing prefix.
     */
    private Card parseRiver() {
        String text = getNextToken().getText();
        Card card = CardUtils.toCard(text.substring(19, 21));
        readNextToken();
        return card;
    }

    /**
     * Collects action lines until a result line, the flop or Summary; any other lines are skipped.
     * Then it appends at most one refund action.
     */
    private List<PlayerAction> preFlopPlayerActions(List<PlayerAction> blinds) {

        boolean capped = false;

        List<PlayerAction> playerActions = new ArrayList<>();
        while (!(getNextToken().getType().isResult()) &&
                (getNextToken().getType() != TokenType.DEALING_FLOP) && getNextToken().getType() != TokenType.SUMMARY) {
            if ((getNextToken().isPlayerAction())) {
                PlayerAction action = parsePlayerAction(getNextToken(), Street.PREFLOP);
                playerActions.add(action);
            }
            readNextToken();
        }

        // Also taken when no actions were read at all, since allPlayersFolded returns true for an
        // empty list. The last blind that is at least the current maximum gets back the gap to the
        // previous maximum. With a small blind of 50 followed by a big blind of 100, the big blind
        // gets back 50. Antes take part in this scan.
        if (allPlayersFolded(playerActions)) {
            // reverse the biggest blind
            long maxBlind = 0L;
            long secondMaxBlind = 0L;
            Player bigBlindPlayer = null;

            for (PlayerAction blind : blinds) {
                if (blind.getAmount() >= maxBlind) {
                    secondMaxBlind = maxBlind;
                    maxBlind = blind.getAmount();
                    bigBlindPlayer = blind.getPlayer();
                }
            }

            long amountReturned = maxBlind - secondMaxBlind;

            playerActions.add(new PlayerAction(bigBlindPlayer, PlayerActionType.BETS, -amountReturned, Street.PREFLOP, false, false));
        } else if (!playerActions.isEmpty()) {
            // return the uncalled part of the biggest bet, counting the blinds (not the antes) as bets
            List<PlayerAction> blindsAndActions = new ArrayList<>();
            for (PlayerAction blind : blinds) {
                if (blind.getActionType() != PlayerActionType.POSTS_ANTE) {
                    blindsAndActions.add(blind);
                }
            }
            blindsAndActions.addAll(playerActions);
            PlayerAction refundAction = calculateReturnOfUncalledBet(blindsAndActions, Street.PREFLOP);
            if (refundAction != null) {
                playerActions.add(refundAction);
            }
        }

        return playerActions;
    }

    /**
     * Returns true for an empty list, which preFlopPlayerActions relies on to handle hands with no
     * preflop actions.
     */
    private boolean allPlayersFolded(List<PlayerAction> playerActions) {
        boolean allFold = true;
        for (PlayerAction playerAction : playerActions) {
            if (playerAction.getActionType() != PlayerActionType.FOLDS) {
                allFold = false;
            }
        }
        return allFold;
    }

    private List<PlayerAction> preTurnPlayerActions() {
        return collectPlayerActionsUntil(TokenType.DEALING_TURN, Street.FLOP);
    }

    private List<PlayerAction> preRiverPlayerActions() {
        return collectPlayerActionsUntil(TokenType.DEALING_RIVER, Street.TURN);
    }

    private List<PlayerAction> postRiverPlayerActions() {
        // Passing null as the stop type means the river loop ends only on a result line or
        // Summary.
        return collectPlayerActionsUntil(null, Street.RIVER);
    }

    /**
     * Works like the preflop loop but without blinds. The uncalled-bet refund is computed only
     * from this street's actions and is appended last.
     */
    private List<PlayerAction> collectPlayerActionsUntil(TokenType tokenType, Street street) {
        List<PlayerAction> playerActions = new ArrayList<>();

        while (!(getNextToken().getType().isResult()) && getNextToken().getType() != tokenType &&
                getNextToken().getType() != TokenType.SUMMARY) {
            if (getNextToken().isPlayerAction()) {
                PlayerAction action = parsePlayerAction(getNextToken(), street);
                playerActions.add(action);
            }
            readNextToken();
        }

        PlayerAction refundAction = calculateReturnOfUncalledBet(playerActions, street);

        if (refundAction != null) {
            playerActions.add(refundAction);
        }

        return playerActions;
    }

    /**
     * Consumes the run of consecutive result-type tokens, and leaves the first non-result token
     * current for createCardsMap.
     */
    private List<Token> getResultTokens() {
        List<Token> resultTokens = new ArrayList<>();
        while (getNextToken().getType().isResult()) {
            resultTokens.add(getNextToken());
            readNextToken();
        }
        return resultTokens;
    }

    /**
     * Only main-pot and side-pot lines produce Result objects, one per winner listed after " won
     * by ". Other result-type tokens are kept for pot and rake totals but yield no Result. The
     * side pot label uses the single character at offset 9, so it carries one digit.
     */
    private List<Result> resultDeclarations(List<Token> resultTokens) {
        List<Result> resultDeclarations = new ArrayList<>();
        for (Token resultToken : resultTokens) {
            String text = resultToken.getText();
            if (resultToken.getType() == TokenType.PLAYER_WINS_MAIN_POT) {
                for (String string : StringUtils.substringAfter(text, " won by ").split(", ")) {
                    resultDeclarations.add(createResult(string, "from main pot"));
                }
            } else if (resultToken.getType() == TokenType.PLAYER_WINS_SIDE_POT) {
                for (String string : StringUtils.substringAfter(text, " won by ").split(", ")) {
                    resultDeclarations.add(createResult(string, "from side pot #" + text.substring(9, 10)));
                }
            }
        }
        return resultDeclarations;
    }

    /**
     * The text looks like "Name (amount)". The name is everything before " (" and the amount is
     * inside the parentheses.
     */
    private Result createResult(String text, String description) {
        Player player = new Player(PokerNetwork.ONGAME, StringUtils.substringBefore(text, " ("));
        checkPlayer(player);
        long amount = parseAmountInCents(StringUtils.substringBetween(text, "(", ")"));
        return new Result(player, amount, description);
    }

    /**
     * Throws IllegalStateException when a winner was not seated in this hand, which aborts parsing
     * of the hand.
     */
    private void checkPlayer(Player player) {
        Preconditions.checkState(players.contains(player), "Invalid player name: " + player);
    }

    private boolean tokenTypeIs(TokenType... tokenTypes) {
        return ArrayUtils.contains(tokenTypes, getNextToken().getType());
    }

    /**
     * The player name is the text before the action word. Folds and checks have no amount. For a
     * call or a bet, the amount follows the verb. For a raise, it is the text after the last " to
     * ", which is the player's total for the street. Any other token type throws
     * IllegalStateException.
     */
    private PlayerAction parsePlayerAction(Token nextToken, Street street) {
        String text = nextToken.getText();
        TokenType tokenType = nextToken.getType();

        boolean allIn = text.endsWith(ALL_IN);
        boolean capped = false;

        switch (tokenType) {
            case PLAYER_FOLDS: {
                String playerName = text.substring(0, text.length() - " folds".length());
                Player player = new Player(PokerNetwork.ONGAME, playerName);

                return new PlayerAction(player, PlayerActionType.FOLDS, 0, street, false, false);
            }

            case PLAYER_CALLS: {
                String separator = " calls ";
                String playerName = text.substring(0, text.indexOf(separator));
                String amountText = text.substring(playerName.length() + separator.length());

                long amount = parseAmountFromPlayerAction(amountText);

                Player player = new Player(PokerNetwork.ONGAME, playerName);

                return new PlayerAction(player, PlayerActionType.CALLS, amount, street, allIn, false);
            }

            case PLAYER_CHECKS: {
                String playerName = text.substring(0, text.length() - " checks".length());
                Player player = new Player(PokerNetwork.ONGAME, playerName);

                return new PlayerAction(player, PlayerActionType.CHECKS, 0, street, false, false);
            }

            case PLAYER_BETS: {
                String separator = " bets ";
                String playerName = text.substring(0, text.indexOf(separator));
                String amountText = text.substring(playerName.length() + separator.length());

                long amount = parseAmountFromPlayerAction(amountText);

                Player player = new Player(PokerNetwork.ONGAME, playerName);

                return new PlayerAction(player, PlayerActionType.BETS, amount, street, allIn, false);
            }

            case PLAYER_RAISES_TO: {
                String separator = " raises ";
                String playerName = text.substring(0, text.indexOf(separator));
                String amountText = text.substring(text.lastIndexOf(" to ") + 4);

                long amount = parseAmountFromPlayerAction(amountText);

                Player player = new Player(PokerNetwork.ONGAME, playerName);

                return new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, allIn, false);
            }

            default:
                throw new IllegalStateException("Don't know how to parse player action " + tokenType);
        }
    }

    /**
     * Cuts the all-in marker along with the space before it. For example, "25 [all in]" is parsed
     * as "25".
     */
    private long parseAmountFromPlayerAction(String text) {
        long amount;
        if (text.endsWith(ALL_IN)) {
            amount = parseAmountInCents(text.substring(0, text.indexOf(ALL_IN) - 1));
        } else {
            amount = parseAmountInCents(text);
        }
        return amount;
    }

    /**
     * Does not advance the stream; heroHoleCards reads the same token next. The name runs from
     * after "Dealing to " up to the last colon, so names containing colons survive.
     */
    private String heroName() {
        if (getNextToken().getType() == TokenType.DEALT_TO_PLAYER) {
            String text = getNextToken().getText();
            return text.substring("Dealing to ".length(), text.lastIndexOf(':'));
        } else {
            return null;
        }
    }

    /**
     * Cards are taken from the last bracketed list, split on ", ".
     */
    private Card[] heroHoleCards() {
        String text = getNextToken().getText();
        String afterBracket = StringUtils.substringAfterLast(text, "[");
        String cardsText = StringUtils.substringBefore(afterBracket, "]");

        Cards cards = CardUtils.toCards(cardsText.split(", "));
        readNextToken();

        return cards.getCards();
    }

    /**
     * Consumes lines until the hero's dealt line, Summary, a new hand or EOF, and ignores any
     * types it does not handle. Blind amounts sit in the last parentheses of the line. The ante
     * amount is the last word, with no parentheses.
     */
    private List<PlayerAction> blindDeclarations() {
        List<PlayerAction> blinds = new ArrayList<>();

        while (!tokenTypeIs(TokenType.DEALT_TO_PLAYER, TokenType.SUMMARY, TokenType.GAME_DECLARATION,
                TokenType.EOF)) {
            String text = getNextToken().getText();
            if (getNextToken().getType() == TokenType.BIG_BLIND) {

                int i = text.indexOf(" posts big blind (");
                String playerName = text.substring(0, i);
                Player player = new Player(PokerNetwork.ONGAME, playerName);
                long amountInCents = (parseAmountInCents(text.substring(text.lastIndexOf('(') + 1,
                        text.lastIndexOf(')'))));

                blinds.add(new BigBlind(player, amountInCents, false));
            } else if (getNextToken().getType() == TokenType.SMALL_BLIND) {
                int i = text.indexOf(" posts small blind (");
                String playerName = text.substring(0, i);
                Player player = new Player(PokerNetwork.ONGAME, playerName);
                long amountInCents = (parseAmountInCents(text.substring(text.lastIndexOf('(') + 1,
                        text.lastIndexOf(')'))));

                blinds.add(new SmallBlind(player, amountInCents, false));
            } else if (getNextToken().getType() == TokenType.DEAD_BLIND) {
                int i = text.indexOf(" posts dead blind (");
                String playerName = text.substring(0, i);
                Player player = new Player(PokerNetwork.ONGAME, playerName);
                long amountInCents = (parseAmountInCents(text.substring(text.lastIndexOf('(') + 1,
                        text.lastIndexOf(')'))));

                blinds.add(PlayerAction.deadMoney(player, amountInCents, false));
            } else if (getNextToken().getType() == TokenType.ANTE) {
                int i = text.indexOf(" posts ante ");
                String playerName = text.substring(0, i);
                Player player = new Player(PokerNetwork.ONGAME, playerName);
                long amountInCents = (parseAmountInCents(text.substring(text.lastIndexOf(' ') + 1)));

                blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amountInCents, Street.PREFLOP, false,
                        false));
            }
            readNextToken();
        }
        return blinds;
    }

    /**
     * Tries the offset format, then the plain GMT format, then strips a zone name. For example,
     * "Mon Jan 02 10:00:00 CET 2012" loses the year and then its last word "CET", and is parsed
     * again as "Mon Jan 02 10:00:00 2012" in the default zone. A failure in this last step
     * propagates to the caller.
     */
    private DateTime parseGameDate(String dateString) {
        try {
            return DATE_FORMAT.parseDateTime(dateString);
        } catch (Exception e) {
            // date with a plain GMT marker
            try {
                return DATE_FORMAT_GMT.parseDateTime(dateString);
            } catch (Exception nestedException) {
                // drop the time zone name that sits before the year
                String yearString = StringUtils.right(dateString, 4);
                int year = Integer.parseInt(yearString);
                String withoutYear = StringUtils.removeEnd(dateString, yearString).trim();
                String withoutTimeZone = StringUtils.substringBeforeLast(withoutYear, " ");
                String dateWithYear = withoutTimeZone + ' ' + year;
                return DATE_FORMAT_POST_JAN_2012.parseDateTime(dateWithYear);
            }
        }
    }

    /**
     * The seat number is the last word of the line. For example, "Button: seat 3" gives 3.
     */
    private int buttonDeclaration(String text) {
        int pos = text.lastIndexOf(' ');
        return Integer.parseInt(text.substring(pos + 1));
    }

    /**
     * Totals each player's commitment: a raise replaces the total, because its amount is the
     * raise-to figure, and every other action adds its amount. With blinds of 50 and 100 and a
     * raise to 300 that both blinds fold to, the totals are 50, 100 and 300, so the raiser gets
     * 200 back. A tie at the top, or fewer than two players involved, returns null.
     */
    private PlayerAction calculateReturnOfUncalledBet(List<PlayerAction> streetActions, Street street) {
        Map<Player, Long> highestBet = new HashMap<>();
        for (PlayerAction action : streetActions) {
            if (action.getActionType() == PlayerActionType.RAISES_TO) {
                highestBet.put(action.getPlayer(), action.getAmount());
            } else {
                long currentBet = highestBet.get(action.getPlayer()) == null ? 0 :
                        highestBet.get(action.getPlayer());
                highestBet.put(action.getPlayer(), currentBet + action.getAmount());
            }
        }
        if (highestBet.size() > 1) {
            ArrayList<Long> values = new ArrayList<>(highestBet.values());
            values.sort(Collections.reverseOrder());
            long max = values.get(0);
            long second = values.get(1);
            if (max > second) {
                for (Map.Entry<Player, Long> playerBetEntry : highestBet.entrySet()) {
                    if (playerBetEntry.getValue() == max) {
                        Player maxPlayer = playerBetEntry.getKey();
                        long refund = max - second;
                        return new PlayerAction(maxPlayer, PlayerActionType.BETS, -refund, street, false, false);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Consumes lines until the first blind or ante token; if none comes, the loop reaches EOF and
     * readNextToken throws ParserException. A seat line is "Seat N: name (stack)", optionally
     * followed by "is sitting out". The name runs from two characters after the colon up to the
     * space before the last "(". Each seated player is added to the players set.
     */
    private SeatPlayer[] playerDeclarations() {
        List<SeatPlayer> playerDeclarations = new ArrayList<>();
        while (!tokenTypeIs(TokenType.SMALL_BLIND, TokenType.BIG_BLIND, TokenType.DEAD_BLIND, TokenType.ANTE)) {
            if (getNextToken().getType() == TokenType.SEAT) {
                String text = getNextToken().getText();

                int colonPos = text.indexOf(':');
                int lastOpenParanthesisPos = text.lastIndexOf('(');

                int seatNumber = Integer.parseInt(text.substring("Seat ".length(), colonPos));
                String playerName = text.substring(colonPos + 2, lastOpenParanthesisPos - 1);

                long stackSize = parseAmountInCents(text.substring(lastOpenParanthesisPos + 1,
                        text.lastIndexOf(')')));
                boolean sittingOut = text.endsWith("is sitting out");

                Player player = new Player(PokerNetwork.ONGAME, playerName);
                players.add(player);
                playerDeclarations.add(new SeatPlayer(seatNumber, player, stackSize, sittingOut));
            }
            readNextToken();
        }
        return playerDeclarations.toArray(new SeatPlayer[0]);
    }

    /**
     * Calling this when the current token is already EOF throws ParserException wrapping
     * EOFException, so loops that never see their stop token fail instead of spinning. The first
     * matching test decides the type. For example, any line starting with "Seat " and containing
     * ": " is a SEAT token even if it contains " shows ", which is what lets createCardsMap read
     * the closing seat lines.
     */
    @Override
    public void readNextToken() {
        try {
            if (getNextToken().getType() == TokenType.EOF) {
                throw new EOFException();
            }

            String line = readNextLine();

            TokenType type;
            // End of input becomes an EOF token with empty text; that empty line is still appended
            // to the history text.
            if (line == null) {
                type = TokenType.EOF;
                line = "";
            } else if (line.startsWith("***** History for hand ")) {
                type = TokenType.GAME_DECLARATION;
            } else if (line.startsWith("Start hand: ")) {
                type = TokenType.DATE;
            } else if (line.startsWith("Table: ")) {
                type = TokenType.TABLE_DECLARATION;
            } else if (line.startsWith("Seat ") && line.contains(": ")) {
                type = TokenType.SEAT;
            } else if (line.endsWith(" sits down")) {
                type = TokenType.UNKNOWN;
            } else if (line.contains(" adds $")) {
                type = TokenType.UNKNOWN;
            } else if (line.contains(" posts small blind (")) {
                type = TokenType.SMALL_BLIND;
            } else if (line.contains(" posts dead blind (")) {
                type = TokenType.DEAD_BLIND;
            } else if (line.contains(" posts big blind (")) {
                type = TokenType.BIG_BLIND;
            } else if (line.contains(" posts ante ")) {
                type = TokenType.ANTE;
            } else if (line.startsWith("Button: seat ")) {
                type = TokenType.BUTTON;
            } else if (line.equals("Summary:")) {
                type = TokenType.SUMMARY;
            } else if (line.startsWith("Dealing to ")) {
                type = TokenType.DEALT_TO_PLAYER;
            } else if (line.startsWith("--- Dealing flop ")) {
                type = TokenType.DEALING_FLOP;
            } else if (line.startsWith("--- Dealing turn ")) {
                type = TokenType.DEALING_TURN;
            } else if (line.startsWith("--- Dealing river ")) {
                type = TokenType.DEALING_RIVER;
            } else if (line.endsWith(" checks")) {
                type = TokenType.PLAYER_CHECKS;
            } else if (line.endsWith(" folds")) {
                type = TokenType.PLAYER_FOLDS;
            } else if (line.contains(" calls ")) {
                type = TokenType.PLAYER_CALLS;
            } else if (line.contains(" bets ")) {
                type = TokenType.PLAYER_BETS;
            } else if (line.startsWith("Uncalled bet of ")) {
                type = TokenType.PLAYER_BET_RETURNED;
            } else if (line.contains(" raises ")) {
                type = TokenType.PLAYER_RAISES_TO;
            } else if (line.contains(" shows ")) {
                type = TokenType.PLAYER_SHOWS;
            } else if (line.contains(" mucks")) {
                type = TokenType.PLAYER_MUCKS;
            } else if (line.startsWith("Main pot:")) {
                type = TokenType.PLAYER_WINS_MAIN_POT;
            } else if (line.startsWith("Side pot")) {
                type = TokenType.PLAYER_WINS_SIDE_POT;
            } else {
                type = TokenType.UNKNOWN;
            }
            setNextToken(new Token(type, line));
            // Every line, whatever its type, goes into the hand history text that parseNextHand
            // stores in the Hand.
            getHandHistoryText().append(line).append(SystemUtils.LINE_SEPARATOR);
            incrementLineNumber();
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }
}
