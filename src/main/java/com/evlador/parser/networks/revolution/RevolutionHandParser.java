/*
 * Parses Revolution hand histories line by line into Hand objects. readNextToken sorts each
 * trimmed line into a token type by its text and appends the line to the hand-history buffer.
 * parseHand then walks those tokens in a fixed order: header, dealer, seats, blinds, hero cards,
 * preflop and the three later streets, results and mucked cards. Each helper starts at the current
 * token and leaves the cursor on the first one it does not consume. Cards seen in the hero's deal,
 * in shows and in mucks go into one map shared by those helpers. The pot is rebuilt from the
 * parsed actions, and rake is whatever remains after the results are paid.
 */
package com.evlador.parser.networks.revolution;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.guavarepackaged.Preconditions;
import com.evlador.parser.logger.Log;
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
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static com.evlador.parser.commonslangrepackaged.StringUtils.countMatches;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringAfter;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringAfterLast;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBefore;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBeforeLast;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBetween;
import static com.evlador.parser.model.GameType.LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.NO_LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA;
import static com.evlador.parser.model.PlayerActionType.BETS;
import static com.evlador.parser.model.PlayerActionType.CALLS;
import static com.evlador.parser.model.PlayerActionType.POSTS_BIG_BLIND;
import static com.evlador.parser.model.PlayerActionType.POSTS_SMALL_BLIND;
import static com.evlador.parser.model.PlayerActionType.RAISES_TO;
import static com.evlador.parser.model.TableSize.EIGHT_PLAYERS;
import static com.evlador.parser.model.TableSize.HEADS_UP;
import static com.evlador.parser.model.TableSize.NINE_PLAYERS;
import static com.evlador.parser.model.TableSize.SIX_PLAYERS;
import static com.evlador.parser.model.TableSize.THREE_PLAYERS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.*;

/**
 * Drives the token cursor, line reading and hand-history buffer inherited from HandParser.
 * parseNextHand turns the tokens from the current game declaration onward into one Hand.
 */
public class RevolutionHandParser extends HandParser {
    /**
     * Used in two places: parsePlayerAction sets the cap flag when a line contains it, and
     * parseAmountFromPlayerAction drops it and everything after it from the amount text.
     */
    private static final String HAS_REACHED_THE_CAP = " and has reached the ";
    /**
     * The three patterns differ only in the separator between year, month and day;
     * parseGameDateTime picks one by which separator the date text holds.
     */
    private static final DateTimeFormatter DATE_FORMAT_1 = DateTimeFormat.forPattern("yyyy/MM/dd '-' HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMAT_2 = DateTimeFormat.forPattern("yyyy.MM.dd '-' HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMAT_3 = DateTimeFormat.forPattern("yyyy-MM-dd '-' HH:mm:ss");
    /**
     * Network given to every Player this parser creates, whether from seat, action, result or muck
     * lines.
     */
    private static final PokerNetwork POKER_NETWORK = PokerNetwork.REVOLUTION;

    /**
     * Used only for unsupported game types found in tableDeclaration.
     */
    private final Warner warner = new Warner();
    /**
     * Used only for hands where no Dealt to line gives a hero name.
     */
    private final Warner noHeroPlayerWarner = new Warner();

    /**
     * The file is used here only to name the source in warning messages.
     */
    public RevolutionHandParser(Reader handHistoryReader, File handHistoryFile) {
        super(handHistoryReader, handHistoryFile);
    }

    /**
     * Reads one line and turns it into the next token. Several patterns can match the same line
     * and the first check that matches wins, so the order of the checks below matters.
     */
    @Override
    public void readNextToken() {
        try {
            // Once an EOF token has been produced, any further read throws EOFException, which the
            // catch below rethrows as ParserException. Callers must therefore stop at EOF.
            if (getNextToken().getType() == EOF) {
                throw new EOFException();
            }

            String nextLine = readNextLine();
            incrementLineNumber();
            if (nextLine != null) {
                // The line is trimmed before any matching, so the startsWith, equals and endsWith
                // checks never see surrounding whitespace.
                nextLine = nextLine.trim();

                // remove byte order marker, if any
                if (nextLine.startsWith("\uFEFF")) {
                    nextLine = nextLine.substring(1);
                } else if (nextLine.startsWith("\u00EF\u00BB\u00BF")) {
                    // The three-character form is the UTF-8 marker bytes read as separate
                    // characters, so all three are cut.
                    nextLine = nextLine.substring(3);
                }
            }

            final TokenType type;
            // End of input becomes an EOF token with empty text, so later code can call getText
            // without a null check.
            if (nextLine == null) {
                type = EOF;
                nextLine = "";
            } else if (isGameDeclarationLine(nextLine)) {
                type = GAME_DECLARATION;
            } else if (nextLine.startsWith("Tournament: ")) {
                type = UNKNOWN;
            } else if (nextLine.startsWith("Table '")) {
                type = TABLE_DECLARATION;
            } else if (nextLine.startsWith("Seat ") && nextLine.contains(":") && StringUtils.isNumeric(substringBetween(nextLine, "Seat ", ":"))) {
                type = SEAT;
            } else if (nextLine.contains("posts dead blind ") && nextLine.contains(" and big blind ")) {
                type = SMALL_AND_BIG_BLIND;
            } else if (nextLine.contains(": posts small blind ")) {
                type = SMALL_BLIND;
            } else if (nextLine.contains(": posts big blind ")) {
                type = BIG_BLIND;
            } else if (nextLine.contains(": posts ante of ")) {
                type = ANTE;
            } else if (nextLine.equals("*** HOLE CARDS ***")) {
                type = DEALING_DOWN_CARDS;
            } else if (nextLine.startsWith("*** FLOP ***") || nextLine.startsWith("*** FIRST FLOP ***")) {
                type = DEALING_FLOP;
            } else if (nextLine.startsWith("*** TURN ***") || nextLine.startsWith("*** FIRST TURN ***")) {
                type = DEALING_TURN;
            } else if (nextLine.startsWith("*** RIVER ***") || nextLine.startsWith("*** FIRST RIVER ***")) {
                type = DEALING_RIVER;
            } else if (nextLine.startsWith("***SHOW DOWN***")) {
                type = SHOWDOWN;
            } else if (nextLine.startsWith("Dealt to ")) {
                type = DEALT_TO_PLAYER;
            } else if (nextLine.contains(" chats: ")) {
                type = UNKNOWN;
            } else if (nextLine.endsWith(": folds")) {
                type = PLAYER_FOLDS;
            } else if (nextLine.contains(": calls ")) {
                type = PLAYER_CALLS;
            } else if (nextLine.endsWith(": checks")) {
                type = PLAYER_CHECKS;
            } else if (nextLine.contains(": bets ")) {
                type = PLAYER_BETS;
            } else if (nextLine.contains(": returns uncalled bet ")) {
                type = PLAYER_BET_RETURNED;
            } else if (nextLine.contains(": raises to ")) {
                type = PLAYER_RAISES_TO;
            } else if (nextLine.contains(": is all in ")) {
                type = PLAYER_IS_ALL_IN;
            } else if (nextLine.contains(": shows [")) {
                type = PLAYER_SHOWS;
            } else if (nextLine.contains(": mucks")) {
                type = PLAYER_MUCKS;
            } else if (nextLine.contains(" wins ")) {
                type = PLAYER_WINS;
            } else if (nextLine.equals("Hand cancelled")) {
                type = HAND_CANCELED;
            } else if (nextLine.startsWith("Total pot ") && nextLine.contains("| Rake ")) {
                type = POT_SUMMARY;
            } else {
                type = UNKNOWN;
            }
            // After the token is stored, every line goes into the hand-history buffer that
            // parseHand copies into the Hand. This includes UNKNOWN lines and the empty EOF text.
            setNextToken(new Token(type, nextLine));

            // add text to handhistory
            getHandHistoryText().append(nextLine).append(SystemUtils.LINE_SEPARATOR);
        } catch (IOException e) {
            // IO failures, including the EOFException raised above, surface as an unchecked
            // ParserException.
            throw new ParserException(e);
        }
    }

    /**
     * Checked first in readNextToken, so any 'Hand#' line becomes a game declaration. parseHand
     * only starts a hand on such a token.
     */
    private boolean isGameDeclarationLine(String nextLine) {
        return nextLine.startsWith("Hand#");
    }

    /**
     * Any exception while parsing is logged and turned into null, the same result parseHand gives
     * for skipped hands. The cursor is left wherever the failure happened.
     */
    @Override
    public Hand parseNextHand() {
        try {
            return parseHand();
        } catch (Exception e) {
            Log.warning("Unable to parse Revolution hand, probably because player left table or was sitting out");
            Log.warning(e.getMessage());
            // when a game fails to parse, just continue
        }

        return null;
    }

    /**
     * Returns null without reading anything when the cursor is not on a game declaration. Later
     * null returns leave the cursor part-way through the hand.
     */
    private Hand parseHand() {
        if (getNextToken().getType() != GAME_DECLARATION) {
            return null;
        }

        // Filled with the hero's cards, cards shown in action lines and cards mucked after the
        // results, then handed to the Hand.
        Map<Player, Cards> shownCardsMap = new HashMap<Player, Cards>();

        String gameDeclaration = getNextToken().getText();
        final long gameNumber = parseHandNumber(gameDeclaration);
        TableDeclaration tableDeclaration = tableDeclaration(gameDeclaration);

        // tableDeclaration has already logged the unknown game type. The hand is skipped with the
        // cursor still on the declaration line.
        if (tableDeclaration == null) {
            // unsupported game type
            return null;
        }

        DateTime gameDate = parseGameDateTime(gameDeclaration);

        // Tournament headers are told apart only by having exactly six ' -- ' separators; any
        // other count means a ring game.
        final boolean isTournament = countMatches(gameDeclaration, " -- ") == 6;
        final TableType tableType = isTournament ? TableType.TOURNAMENTS : TableType.RING_GAMES;

        final Tournament tournament;
        if(isTournament) {
            tournament = parseTournament(gameDeclaration, tableDeclaration, gameDate);
        } else {
            tournament = Tournament.NULL_TOURNAMENT;
        }

        String originalTableName;
        if(isTournament) {
            // Index 4 is the fifth ' -- ' field. parseInt throws unless it is 'Table ' followed by
            // digits. For example, 'Table 11' in tournament 123 gives the name '123-11'.
            List<String> firstLineBits = Arrays.asList (gameDeclaration.split(" -- "));
            // "Table 11" or "Table 1"
            String tableNumberSection = firstLineBits.get(4);
            int tableNumber = Integer.parseInt(substringAfter(tableNumberSection, "Table "));
            // table name is <tournamentNumber>-<tableNumber>
            originalTableName = tournament.getTournamentNumber() + "-" + tableNumber;

        }else{
            // Ring-game table names are the text between the first ' - ' and the first ' -- '.
            originalTableName = substringBetween(gameDeclaration, " - ", " -- ");
        }
        final String tableName = originalTableName;

        // Play money is read from the name prefix. For tournaments, the name starts with the
        // tournament number instead.
        final boolean playMoney = originalTableName.startsWith("Play Money");

        // Reads the line after the declaration as the dealer line and maps its seat the same way
        // as the seat lines. checkState throws IllegalStateException for a button outside
        // 1..maxPlayers.
        int button = buttonDeclaration(tableDeclaration.getTableSize());
        Preconditions.checkState(button > 0 && button <= tableDeclaration.getTableSize().maxPlayers());

        // Moves past the dealer line, so playerDeclarations starts on the first Seat line.
        readNextToken();
        SeatPlayer[] seatDeclarations = playerDeclarations(tableDeclaration.getTableSize());

        // Blank text after the seats, such as the empty EOF token, means the hand ended early, so
        // it is dropped.
        if (StringUtils.isBlank(getNextToken().getText())) {
            return null;
        }

        List<PlayerAction> blinds = blindDeclarations();

        // blindDeclarations leaves the cursor on the first non-blind token; a 'Hand cancelled'
        // there drops the hand.
        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        // Button and seat numbers both went through mapSeatNumber, so they share one numbering
        // when positions are worked out.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        // Moves the cursor forward and leaves it on the Dealt to line, where heroHoleCards reads
        // it.
        String heroPlayerName = playerName();
        if (heroPlayerName == null) {
            noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber + ". Skipping.");
            return null;
        }

        Player heroPlayer = new Player(POKER_NETWORK, heroPlayerName);

        Card[] downCards = heroHoleCards();

        // The hero goes in first, so a later show or muck line for the same name replaces this
        // entry.
        shownCardsMap.put(heroPlayer, new Cards(downCards));

        // Steps past the Dealt to line before the preflop actions are read.
        readNextToken();

        List<PlayerAction> preflopActions = getPreflopActions(blinds, shownCardsMap);

        // Street cards are optional. The cursor moves past a dealing line only when one was
        // parsed, so a missing street leaves the next loop on the same token.
        Card[] flop = getFlop();

        if (flop != null) {
            readNextToken();
        }

        List<PlayerAction> flopActions = getStreetActions(Street.FLOP, shownCardsMap);

        Card turn = getTurn();

        if (turn != null) {
            readNextToken();
        }
        List<PlayerAction> turnActions = getStreetActions(Street.TURN, shownCardsMap);

        Card river = getRiver();

        if (river != null) {
            readNextToken();
        }

        List<PlayerAction> riverActions = getStreetActions(Street.RIVER, shownCardsMap);
        // Results come straight after the river loop; muck lines after them are then collected by
        // extractMuckedCards.
        List<Result> results = getResults();

        extractMuckedCards(shownCardsMap);

        // The pot is the sum of what each street collected, with blinds and antes counted in the
        // preflop part.
        long totalPotIncludingRake = calculateTotalPotIncludingRake(blinds, preflopActions, flopActions,
                        turnActions, riverActions);
        // Sums every result line, main and side pots alike.
        long totalWon = 0L;
        for (Result  riverResult : results) {
          totalWon = totalWon + riverResult.getAmount();
        }

        // A single entry holding the whole pot, rake included.
        List<Long> pots = new ArrayList<Long>();
        pots.add(totalPotIncludingRake);

        // Rake is what was put in but not paid out; for example, a pot of 100 with 95 won gives 5.
        // A returned uncalled bet is already taken out of the pot as a negative bet.
        long rake = totalPotIncludingRake - totalWon;

        return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney, tableDeclaration, gameDate,
                tableName, seatDeclarations, blinds, downCards, preflopActions, flop, flopActions, turn, turnActions,
                river, riverActions, results, heroPlayer, rake, totalPotIncludingRake, pots, shownCardsMap,
                getHandHistoryText().toString(), new GameProperties(), new ArrayList<>(), false);
    }

    /**
     * The name is the text between the first ' - ' and the first ' -- '. The number is whatever
     * follows its last ' T', so a name ending ' T123' gives '123'. Game type and size come from
     * the parsed table declaration, and the start is the hand's own date.
     */
    private Tournament parseTournament(String gameDeclaration, TableDeclaration tableDeclaration, DateTime gameDate) {
        String tournamentText = substringBetween(gameDeclaration, " - ", " -- ");

        String tournamentNumber = substringAfterLast(tournamentText, " T");

        return new Tournament(gameDate, tournamentText, tournamentNumber, tableDeclaration.getGameType(), tableDeclaration.getTableSize());
    }

    /**
     * Consumes consecutive muck lines after the results. Each maps the name before the last ':
     * mucks' to the cards in its final bracket, replacing any earlier entry for that player.
     */
    private void extractMuckedCards(Map<Player, Cards> shownCardsMap) {
        while (tokenType() == PLAYER_MUCKS) {
            String mucksText = getNextToken().getText();
            Player player = new Player(POKER_NETWORK, substringBeforeLast(mucksText, ": mucks"));
            shownCardsMap.put(player, extractCards(mucksText));
            readNextToken();
        }
    }

    /**
     * Takes the text inside the last '[...]' and turns spaces into commas, so '[Ah Kd]' becomes
     * 'Ah,Kd' for cardsStringToCardsArray.
     */
    private Cards extractCards(String cardText) {
        cardText = substringAfterLast(cardText, "[");
        cardText = substringBefore(cardText, "]");
        cardText = cardText.replaceAll(" ", ",");
        Card[] cards = cardsStringToCardsArray(cardText);
        return new Cards(cards);
    }

    private long calculateTotalPotIncludingRake(List<PlayerAction> blinds,
                                                List<PlayerAction> preflopActions,
                                                List<PlayerAction> flopActions,
                                                List<PlayerAction> turnActions,
                                                List<PlayerAction> riverActions) {
        long preflopbetting = calculatePreflopPot(blinds, preflopActions);
        long flopbetting = calculateStreetPot(flopActions);
        long turnbetting = calculateStreetPot(turnActions);
        long riverbetting = calculateStreetPot(riverActions);

        return preflopbetting + flopbetting + turnbetting + riverbetting;
    }

    /**
     * Blinds and antes all add to the total. Only blinds set a player's entry in the per-player
     * map, so a later raise is measured against posted blinds and not against antes.
     */
    private long calculatePreflopPot(List<PlayerAction> blinds,
                                     List<PlayerAction> preflopActions) {
        long amountBet = 0L;
        Map<Player, Long> bettedOnStreet = new HashMap<Player, Long>();

        for (PlayerAction action : blinds) {
            final Player player = action.getPlayer();
            if (action.getActionType() != PlayerActionType.POSTS_ANTE) {
                bettedOnStreet.put(player, action.getAmount());
            }
            amountBet += action.getAmount();
        }

        for (PlayerAction action : preflopActions) {
            PlayerActionType actionType = action.getActionType();
            // Calls and bets add their full amount both to the total and to the player's running
            // stake.
            if (actionType == CALLS) {
                final long alreadyBetted;
                if (bettedOnStreet.containsKey(action.getPlayer())) {
                    alreadyBetted = bettedOnStreet.get(action.getPlayer());
                } else {
                    alreadyBetted = 0L;
                }
                bettedOnStreet.put(action.getPlayer(), action.getAmount() + alreadyBetted);
                amountBet += action.getAmount();
            } else if (actionType == BETS) {
                long currentBet = 0L;
                if (bettedOnStreet.containsKey(action.getPlayer())) {
                    currentBet = bettedOnStreet.get(action.getPlayer());
                }
                bettedOnStreet.put(action.getPlayer(), currentBet + action.getAmount());
                amountBet += action.getAmount();
            } else if (actionType == RAISES_TO) {
                long alreadyBetted = 0L;
                if (bettedOnStreet.containsKey(action.getPlayer())) {
                    alreadyBetted = bettedOnStreet.get(action.getPlayer());
                }
                amountBet += (action.getAmount() - alreadyBetted);
                bettedOnStreet.put(action.getPlayer(), action.getAmount());
            }
        }

        return amountBet;
    }

    /**
     * Tracks each player's final stake for the street and then sums them. Calls and bets add to
     * the stake, and a raise replaces it with its total. For example, A bets 10, B raises to 30, A
     * calls 20: the stakes are 30 and 30, giving 60. A returned bet arrives as a negative BETS and
     * lowers the bettor's stake.
     */
    private long calculateStreetPot(List<PlayerAction> streetActions) {
        Map<Player, Long> bettedOnStreet = new HashMap<Player, Long>();

        for (PlayerAction action : streetActions) {
            PlayerActionType actionType = action.getActionType();
            if (actionType == CALLS) {
                bettedOnStreet.merge(action.getPlayer(), action.getAmount(), (a, b) -> b+a);
            } else if (actionType == BETS) {
                long currentBet = 0L;
                if (bettedOnStreet.containsKey(action.getPlayer())) {
                    currentBet = bettedOnStreet.get(action.getPlayer());
                }
                bettedOnStreet.put(action.getPlayer(), currentBet + action.getAmount());
            } else if (actionType == RAISES_TO) {
                bettedOnStreet.put(action.getPlayer(), action.getAmount());
            }

        }

        long streetPot = 0L;

        for (Map.Entry<Player, Long> playerLongEntry : bettedOnStreet.entrySet()) {
            streetPot += playerLongEntry.getValue();
        }

        return streetPot;
    }

    /**
     * Collects result tokens in a row, consuming showdown markers between them without a result,
     * and stops on the first token of any other type.
     */
    private List<Result> getResults() {
        List<Result> results = new ArrayList<Result>();

        while (tokenType().isResult() || tokenType() == SHOWDOWN) {

            if (tokenType() != SHOWDOWN) {
                results.add(createResultDeclaration(getNextToken()));
            }

            readNextToken();

        }

        return results;
    }

    /**
     * Seeded with the blinds so an all-in line can see the posted blinds as the bet to match and
     * each poster's stake. Only the actions after the blinds are returned. Showdown, muck and
     * unknown lines are consumed without producing an action.
     */
    private List<PlayerAction> getPreflopActions(List<PlayerAction> blinds, Map<Player, Cards> shownCardsMap) {
        List<PlayerAction> streetActionsWithBlinds = new ArrayList<>(blinds);
        List<PlayerAction> streetActions = new ArrayList<PlayerAction>();

        while (tokenType().isPlayerAction() || tokenType() == SHOWDOWN || tokenType() == PLAYER_MUCKS|| tokenType() == UNKNOWN) {

            if(tokenType() != SHOWDOWN && tokenType() != PLAYER_MUCKS && tokenType() != UNKNOWN) {
                PlayerAction playerAction = parsePlayerAction(streetActionsWithBlinds, getNextToken(), Street.PREFLOP, shownCardsMap);
                streetActionsWithBlinds.add(playerAction);
                streetActions.add(playerAction);
            }

            readNextToken();
        }
        return streetActions;
    }

    /**
     * Same loop as preflop but with no seed, so all-in amounts are judged only against actions on
     * this street. Muck lines here are consumed without recording their cards.
     */
    private List<PlayerAction> getStreetActions(Street street, Map<Player, Cards> shownCardsMap) {
        List<PlayerAction> streetActions = new ArrayList<PlayerAction>();

        while (tokenType().isPlayerAction() || tokenType() == SHOWDOWN || tokenType() == PLAYER_MUCKS|| tokenType() == UNKNOWN) {

            if(tokenType() != SHOWDOWN && tokenType() != PLAYER_MUCKS && tokenType() != UNKNOWN) {
                PlayerAction playerAction = parsePlayerAction(streetActions, getNextToken(), street, shownCardsMap);
                streetActions.add(playerAction);
            }

            readNextToken();

        }
        return streetActions;
    }

    /**
     * Null unless the cursor is on a river line; parseHand advances past it only when one was
     * found.
     */
    private Card getRiver() {
        Card river;

        if (tokenType() == DEALING_RIVER) {
            river = river(getNextToken());
        } else {
            river = null;
        }
        return river;
    }

    /**
     * Null unless the cursor is on a turn line; parseHand advances past it only when one was
     * found.
     */
    private Card getTurn() {
        Card turn;

        if (tokenType() == DEALING_TURN) {
            turn = turn(getNextToken());
        } else {
            turn = null;
        }
        return turn;
    }

    /**
     * Null unless the cursor is on a flop line, which includes the 'FIRST FLOP' form readNextToken
     * accepts.
     */
    private Card[] getFlop() {
        Card[] flop;

        if (tokenType() == DEALING_FLOP) {
            flop = flop(getNextToken());
        } else {
            flop = null;
        }
        return flop;
    }

    private TokenType tokenType() {
        return getNextToken().getType();
    }

    /**
     * The date is the last ' -- ' field. A '/' selects the slash pattern, otherwise a '.' selects
     * the dotted one, and anything else is parsed with dashes; Joda throws if the text does not
     * fit the chosen pattern.
     */
    private DateTime parseGameDateTime(final String gameDeclarationLine) {
         String dateText = substringAfterLast(gameDeclarationLine, " -- ");
         if (dateText.contains("/")) {
            return DATE_FORMAT_1.parseDateTime(dateText);
        } else if (dateText.contains(".")) {
            return DATE_FORMAT_2.parseDateTime(dateText);
        }
        return DATE_FORMAT_3.parseDateTime(dateText);
    }

    /**
     * <ul>
     * <li>&lt;player&gt; wins 0.75 from main pot with ThKc (broad flush)</li>
     * <li>&lt;player&gt; wins 0.25 from side pot</li>
     * <li>&lt;player&gt; wins 0.19 from side pot-1</li>
     * </ul>
     */
    private Result createResultDeclaration(Token previousToken) {
        String resultText = previousToken.getText();

        // The last ' wins ' is used, so a name that itself contains ' wins ' stays whole.
        String playerName = substringBeforeLast(resultText, " wins ");
        Player player = new Player(POKER_NETWORK, playerName);

        String amountText = substringAfterLast(resultText, " wins ");
        // The text is cut at ' with ' and then at ' from ', so '0.75 from main pot with ThKc
        // (broad flush)' gives '0.75'. A line with neither marker keeps the whole tail.
        amountText = substringBefore(substringBefore(amountText, " with "), " from ");

        long amount = parseAmountInCents(amountText);

        String pot;
        if (resultText.contains(" from main pot")) {
            pot = "from main pot";
        } else if (resultText.contains(" from side pot-")) {
            // 15 is the length of ' from side pot-', so the character right after the dash is
            // kept; 'side pot-1' becomes 'from side pot 1'.
            int beginIndex = resultText.indexOf(" from side pot-") + 15;
            pot = "from side pot " + resultText.substring(beginIndex, beginIndex + 1);
        } else if (resultText.contains("from side pot")) {
            pot = "from side pot";
        } else {
            // Results naming no pot get an empty label.
            pot = "";
        }

        return new Result(player, amount, pot);
    }

    /**
     * Gets the hand ID from the first line of the game
     *
     * @param gameDeclaration the first line of the game, starting with "Hand#" followed by the hexadecimal hand ID
     * @return a long with the hand ID
     */
    private long parseHandNumber(final String gameDeclaration) {
        // Takes the text up to the first space after 'Hand#' and reads it as base 16, so '1A2B'
        // gives 6699. longValue keeps only the low 64 bits of a larger number.
        final String handNumberString = substringBetween(gameDeclaration, "Hand#", " ");

        return new BigInteger(handNumberString, 16).longValue();
    }

    private Card[] flop(Token previousToken) {
        String flopText = previousToken.getText();

        String threeCardsText = substringBetween(flopText, "[", "]");
        // Expects exactly three comma-separated cards in the first bracket; with fewer, the index
        // lookups below throw.
        String[] cardTexts = threeCardsText.split(",");
        Card flopOne = CardUtils.toCard(cardTexts[0]);
        Card flopTwo = CardUtils.toCard(cardTexts[1]);
        Card flopThree = CardUtils.toCard(cardTexts[2]);
        return new Card[]{flopOne, flopTwo, flopThree};
    }

    /**
     * @param previousToken the previous token
     * @return a Card retrieved from the previousToken
     */
    private Card turn(Token previousToken) {
        String turnText = previousToken.getText();
        turnText = substringBetween(turnText, "[", "]");

        return CardUtils.toCard(turnText);
    }

    /**
     * @param previousToken the previous token
     * @return a Card retrieved from the previousToken
     */
    private Card river(Token previousToken) {
        String riverText = previousToken.getText();

        riverText = substringBetween(riverText, "[", "]");
        return CardUtils.toCard(riverText);
    }

    /**
     * @param playerActionToken the current player action
     * @return a PlayerAction for the given playerActionToken
     */
    private PlayerAction parsePlayerAction(List<PlayerAction> streetActions, Token playerActionToken, Street street, Map<Player, Cards> shownCardsMap) {
        String playerActionText = playerActionToken.getText();
        TokenType tokenType = playerActionToken.getType();
        boolean isAllIn = false;
        // The cap flag is taken from the whole line, whatever the action type.
        boolean isCap = playerActionText.contains(HAS_REACHED_THE_CAP);
        switch (tokenType) {
            case PLAYER_FOLDS: {
                // 7 is the length of ': folds', which readNextToken required at the end of the
                // line.
                String playerName = playerActionText.substring(0, playerActionText.length() - 7);
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.FOLDS, 0L, street, isAllIn, isCap);
            }
            case PLAYER_CALLS: {
                // The name ends at the first ': calls ', and the amount is everything after it,
                // minus any cap wording.
                String playerName = playerActionText.substring(0, playerActionText.indexOf(": calls "));
                String playerCallAmount = playerActionText.substring(playerName.length() + ": calls ".length());
                long amount = parseAmountFromPlayerAction(playerCallAmount);
                Player player = new Player(POKER_NETWORK, playerName);

                return new PlayerAction(player, PlayerActionType.CALLS, amount, street, isAllIn, isCap);
            }
            case PLAYER_CHECKS: {
                String playerName = substringBeforeLast(playerActionText, ": checks");
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.CHECKS, 0L, street, isAllIn, isCap);
            }
            case PLAYER_BETS: {
                String playerName = playerActionText.substring(0, playerActionText.indexOf(": bets "));
                Player player = new Player(POKER_NETWORK, playerName);
                String playerBetsAmount = playerActionText.substring(playerName.length() + ": bets ".length());
                long amount = parseAmountFromPlayerAction(playerBetsAmount);
                return new PlayerAction(player, PlayerActionType.BETS, amount, street, isAllIn, isCap);
            }
            case PLAYER_RAISES_TO: {
                // The name is everything before the last colon, and the total comes after ':
                // raises to '.
                String playerName = substringBeforeLast(playerActionText, ":");
                Player player = new Player(POKER_NETWORK, playerName);
                long amount = parseAmountFromPlayerAction(substringAfter(playerActionText, ": raises to "));
                return new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, isAllIn, isCap);
            }
            // All-in lines give only the chips added now, so the action is rebuilt from the street
            // so far. The amount of the last raise, bet or blind in the list is the bet to match,
            // and the player's own stake is added to form a total.
            case PLAYER_IS_ALL_IN: {
                String playerName = substringBeforeLast(playerActionText, ":");
                isAllIn = true;
                Player player = new Player(POKER_NETWORK, playerName);

                long highestBetSoFar = 0;
                for (PlayerAction streetAction : streetActions) {
                    if (streetAction.getActionType().equals(RAISES_TO)) {
                        highestBetSoFar = streetAction.getAmount();
                    }
                    if (streetAction.getActionType().equals(BETS)) {
                        highestBetSoFar = streetAction.getAmount();
                    }
                    if (streetAction.getActionType().equals(POSTS_BIG_BLIND)) {
                        highestBetSoFar = streetAction.getAmount();
                    }
                    if (streetAction.getActionType().equals(POSTS_SMALL_BLIND)) {
                        highestBetSoFar = streetAction.getAmount();
                    }
                }

                long amountBetSoFarByPlayerOnStreet = getAmountBetSoFarByPlayerOnStreet(streetActions, player);

                // For example, a small blind of 2 going all in for 10 gives a total of 12.
                long amount = amountBetSoFarByPlayerOnStreet + parseAmountFromPlayerAction(substringAfter(playerActionText, ": is all in "));

                return createAllInPlayerAction(street, isAllIn, isCap, player, highestBetSoFar, amount, amountBetSoFarByPlayerOnStreet);

            }
            case PLAYER_SHOWS: {
                String playerName = playerActionText.substring(0, playerActionText.indexOf(": shows "));
                Player shownPlayer = new Player(POKER_NETWORK, playerName);

                // Cards inside the last bracket go into the shared map, replacing any earlier
                // entry for that player, including the hero's.
                shownCardsMap.put(shownPlayer, extractCards(playerActionText));

                String comment;
                // The comment is the text between the last '(' and the last ')', so a line ending
                // '(a pair)' gives 'a pair'.
                if (playerActionText.contains("(")) {
                    int closeBracketPos = playerActionText.lastIndexOf('(');
                    int openBracketPos = playerActionText.lastIndexOf(')');
                    comment = playerActionText.substring(closeBracketPos + 1, openBracketPos);
                } else {
                    comment = "";
                }

                return new PlayerAction(shownPlayer, PlayerActionType.SHOWS, 0L, street, comment, isAllIn, isCap);
            }
            case PLAYER_MUCKS: {
                String playerName = substringBeforeLast(playerActionText, ": mucks");
                Player shownPlayer = new Player(POKER_NETWORK, playerName);
                shownCardsMap.put(shownPlayer, extractCards(playerActionText));

                return new PlayerAction(shownPlayer, PlayerActionType.MUCKS, 0L, street, isAllIn, isCap);
            }
            case PLAYER_BET_RETURNED: {
                String returnsBetText = ": returns uncalled bet ";
                String playerName = substringBefore(playerActionText, returnsBetText);
                Player shownPlayer = new Player(POKER_NETWORK, playerName);
                // An uncalled bet coming back is stored as BETS with a negative amount, so the pot
                // sums take it back out of the bettor's stake.
                long amount = -parseAmountInCents(substringAfter(playerActionText, returnsBetText));

                return new PlayerAction(shownPlayer, PlayerActionType.BETS, amount, street, isAllIn, isCap);
            }
            default:
                // Any other token type ends the hand's parse with IllegalStateException, which
                // parseNextHand logs.
                throw new IllegalStateException("Don't know how to parse player action " + tokenType);
        }
    }

    /**
     * amount is the player's total for the street. With nothing to match it becomes a bet of that
     * total, and above the bet to match it becomes a raise to that total. Otherwise it is a call
     * of only the newly added chips: facing a bet of 50 with nothing in, an all-in for 30 gives
     * CALLS 30.
     */
    private PlayerAction createAllInPlayerAction(Street street, boolean isAllIn, boolean isCap, Player player, long highestBetSoFar, long amount, long amountBetSoFarByPlayerOnStreet) {
        if (highestBetSoFar == 0) {
            return new PlayerAction(player, PlayerActionType.BETS, amount, street, isAllIn, isCap);
        } else {
            if (amount > highestBetSoFar) {
                return new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, isAllIn, isCap);
            } else if (amount < highestBetSoFar) {
                amount -= amountBetSoFarByPlayerOnStreet;
                return new PlayerAction(player, PlayerActionType.CALLS, amount, street, isAllIn, isCap);
            }
            return new PlayerAction(player, PlayerActionType.CALLS, amount - amountBetSoFarByPlayerOnStreet, street, isAllIn, isCap);
        }
    }

    /**
     * Blinds, bets and raises set the player's stake to their amount, and calls add to it. Antes
     * and other action types leave it unchanged. For example, a big blind of 4 followed by a call
     * of 8 gives 12.
     */
    private long getAmountBetSoFarByPlayerOnStreet(List<PlayerAction> streetActions, Player player) {
        long amountBetSoFarByPlayerOnStreet = 0;
        for (PlayerAction streetAction : streetActions) {
            if(streetAction.getPlayer().equals(player)) {
                if (streetAction.getActionType().equals(RAISES_TO)) {
                    amountBetSoFarByPlayerOnStreet = streetAction.getAmount();
                }
                if (streetAction.getActionType().equals(BETS)) {
                    amountBetSoFarByPlayerOnStreet = streetAction.getAmount();
                }
                if (streetAction.getActionType().equals(CALLS)) {
                    amountBetSoFarByPlayerOnStreet += streetAction.getAmount();
                }
                if (streetAction.getActionType().equals(POSTS_BIG_BLIND)) {
                    amountBetSoFarByPlayerOnStreet = streetAction.getAmount();
                }
                if (streetAction.getActionType().equals(POSTS_SMALL_BLIND)) {
                    amountBetSoFarByPlayerOnStreet = streetAction.getAmount();
                }
            }
        }

        return amountBetSoFarByPlayerOnStreet;
    }

    /**
     * This can either be an absolute amount, or something like '4.16 and has reached the cap'. This method just extracts the amount.
     *
     * @param playerAmount the text with the amount
     * @return equivalent amount in cents or dollar cents :)
     */
    private long parseAmountFromPlayerAction(final String playerAmount) {

        long amount;
        if (playerAmount.contains(HAS_REACHED_THE_CAP)) {
            amount = parseAmountInCents(substringBefore(playerAmount, HAS_REACHED_THE_CAP));
        } else {
            amount = parseAmountInCents(playerAmount);
        }
        return amount;
    }

    /**
     * After skipUntil, only a Dealt to token yields a name, taken between 'Dealt to ' and ' ['.
     * Any other token, the flop line included, gives null, and parseHand then skips the hand.
     */
    private String playerName() {
        // all in preflop
        skipUntil(DEALT_TO_PLAYER, DEALING_FLOP);
        String cardLine;
        if (getNextToken().getType() == DEALT_TO_PLAYER) {
            cardLine = getNextToken().getText();
            return substringBetween(cardLine, "Dealt to ", " [");
        }
        return null;
    }

    /**
     * @return the players holecards.
     */
    private Card[] heroHoleCards() {
        // Reads the current Dealt to token without moving the cursor. Cards in the last bracket
        // must be comma-separated, because spaces are not converted here as they are in
        // extractCards.
        String cardText = getNextToken().getText();
        cardText = substringAfterLast(cardText, "[");
        cardText = substringBefore(cardText, "]");

        return cardsStringToCardsArray(cardText);
    }

    private Card[] cardsStringToCardsArray(String cardsString) {
        // Splits on commas only and converts each part in order, so the array length equals the
        // number of parts.
        List<String> cardsList = Arrays.asList(cardsString.split(","));
        Card[] cards = new Card[cardsList.size()];
        for (int i = 0; i < cardsList.size(); i++) {
            cards[i] = CardUtils.toCard(cardsList.get(i));
        }
        return cards;
    }

    /**
     * Every amount in this parser, whether stack, blind, ante, action, result or stake, goes
     * through CustomNumberParser, so they all share one unit.
     */
    private long parseAmountInCents(String amount) {
        return CustomNumberParser.parse(amount);
    }

    /**
     * Output is a list of PlayerActions for the posted blinds and antes.
     *
     * @return a list of PlayerActions regarding the blinds
     */
    private List<PlayerAction> blindDeclarations() {
        // Consumes consecutive blind and ante tokens in file order and stops on the first other
        // token, leaving the cursor there.
        List<PlayerAction> blinds = new ArrayList<PlayerAction>();

        while (getNextToken().getType() == BIG_BLIND || getNextToken().getType() == SMALL_BLIND
                    || getNextToken().getType() == SMALL_AND_BIG_BLIND || getNextToken().getType() == ANTE) {

            if (getNextToken().getType() == BIG_BLIND) {
                String playerBlindAmountText = getNextToken().getText();
                String itemToSkip = ": posts big blind ";
                // The name is before the marker, and the whole rest of the line is the amount.
                String playerName = substringBefore(playerBlindAmountText, itemToSkip);
                Player playerBlindAmount = new Player(POKER_NETWORK, playerName);

                long amount = parseAmountInCents(substringAfter(playerBlindAmountText, itemToSkip));
                boolean isAllIn = false;
                blinds.add(new BigBlind(playerBlindAmount, amount, isAllIn));
            } else if (getNextToken().getType() == SMALL_BLIND) {
                String playerBlindAmountText = getNextToken().getText();
                String itemToSkip = ": posts small blind ";
                String playerName = substringBefore(playerBlindAmountText, itemToSkip);
                Player playerBlindAmount = new Player(POKER_NETWORK, playerName);

                long amount = parseAmountInCents(substringAfter(playerBlindAmountText, itemToSkip));
                boolean isAllIn = false;
                blinds.add(new SmallBlind(playerBlindAmount, amount, isAllIn));
            } else if (getNextToken().getType() == SMALL_AND_BIG_BLIND) {
                String playerBlindAmountText = getNextToken().getText();
                String playerName = substringBefore(playerBlindAmountText, ": posts dead blind ");
                Player playerBlindAmount = new Player(POKER_NETWORK, playerName);

                // One line gives both a small and a big blind for the same player. The amounts are
                // the text between the two markers and the text after the last ' and big blind '.
                long smallBlindAmount = parseAmountInCents(substringBetween(playerBlindAmountText, "posts dead blind ", " and big blind "));
                long bigBlindAmount = parseAmountInCents(substringAfterLast(playerBlindAmountText, " and big blind "));

                blinds.add(new SmallBlind(playerBlindAmount, smallBlindAmount, false));
                blinds.add(new BigBlind(playerBlindAmount, bigBlindAmount, false));
            } else if (getNextToken().getType() == ANTE) {
                // <player>: posts ante of 0.04 | BB: 0.16
                String playerAnteAmountText = getNextToken().getText();
                String itemToSkip = ": posts ante of ";
                String playerName = playerAnteAmountText.substring(0, playerAnteAmountText.indexOf(itemToSkip));
                Player player = new Player(POKER_NETWORK, playerName);

                playerAnteAmountText = playerAnteAmountText.substring(playerName.length() + itemToSkip.length());
                // Only the first word after the marker is the ante, so the ' | BB: 0.16' tail in
                // the example is dropped.
                String anteAmountStr = playerAnteAmountText.split(" ")[0];
                long amount = parseAmountInCents(anteAmountStr);
                // Antes are tagged preflop and are never all in or capped.
                blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, false, false));

            }
            readNextToken();
        }
        return blinds;
    }

    private TableDeclaration tableDeclaration(String gameDeclaration) {
        // Drops the date field; the last remaining ' -- ' field then holds the stakes and game
        // name, for example '0.02/0.04 NL Hold'em'.
        String gameDeclarationWithoutDate = substringBeforeLast(gameDeclaration, " -- ");
        String purposeAndBets = substringAfterLast(gameDeclarationWithoutDate, " -- ");

        GameType gameType;
        try{
            // Unsupported names are warned about, with the file path when a file is known, and
            // null tells parseHand to skip the hand.
            gameType = parseGameType(purposeAndBets);
        }catch(UnknownGameTypeException e){
            warner.warn(e.getMessage() + (getFile()==null ? "" : " in " + getFile().getAbsolutePath()));
            return null;
        }

        // The stakes are the first word split on '/'. Two values give small and big; three put an
        // ante first, so '0.01/0.02/0.04' gives ante 0.01 and stakes 0.02 and 0.04.
        String betsStr = substringBefore(purposeAndBets, " ");
        String[] betsArr = betsStr.split("/");
        long ante = 0;
        if (betsArr.length == 3) {
            ante = parseAmountInCents(betsArr[0]);
        }

        // parse blinds
        long smallBet;
        long bigBet;
        long smallBlind;
        long bigBlind;

        // Fixed-limit stakes are the small and big bet. The big blind is set to the small bet and
        // the small blind to zero.
        if (gameType == LIMIT_TEXAS_HOLDEM) {
            smallBet = parseAmountInCents(betsArr[betsArr.length - 2]);
            bigBet = parseAmountInCents(betsArr[betsArr.length - 1]);
            smallBlind = 0;
            bigBlind = smallBet;
        } else {
            smallBet = 0;
            bigBet = 0;
            smallBlind = parseAmountInCents(betsArr[betsArr.length - 2]);
            bigBlind = parseAmountInCents(betsArr[betsArr.length - 1]);
        }

        // parse table description; eg. 6max
        String s = gameDeclaration.toLowerCase(Locale.ENGLISH);

        TableSize tableSize;
        if (s.contains("2-max") || s.contains("2 max")) {
            tableSize = TableSize.HEADS_UP;
        } else if (s.contains("3-max") || s.contains("3 max")) {
            tableSize = TableSize.THREE_PLAYERS;
        } else if (s.contains("4-max") || s.contains("4 max")) {
            tableSize = TableSize.FOUR_PLAYERS;
        } else if (s.contains("5-max") || s.contains("5 max")) {
            tableSize = TableSize.FIVE_PLAYERS;
        } else if (s.contains("6-max") || s.contains("6 max")) {
            tableSize = TableSize.SIX_PLAYERS;
        } else if (s.contains("7-max") || s.contains("7 max")) {
            tableSize = TableSize.SEVEN_PLAYERS;
        } else if (s.contains("8-max") || s.contains("8 max")) {
            tableSize = TableSize.EIGHT_PLAYERS;
        } else if (s.contains("9-max") || s.contains("9 max")) {
            tableSize = TableSize.NINE_PLAYERS;
        } else if (s.contains("10-max") || s.contains("10 max")) {
            tableSize = TableSize.TEN_PLAYERS;
        } else {
            // table sizes not specified in the header default to nine players
            tableSize = TableSize.NINE_PLAYERS;
        }

        return new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);
    }

    /**
     * Matched by substring in this order. Anything else throws UnknownGameTypeException, which
     * tableDeclaration catches.
     */
    private GameType parseGameType(String string) {
        if (string.contains("NL Hold'em")){
            return NO_LIMIT_TEXAS_HOLDEM;
        } else if (string.contains("FL Hold'em")){
            return LIMIT_TEXAS_HOLDEM;
        } else if (string.contains("PL Omaha")){
            return POT_LIMIT_OMAHA;
        }

        throw new UnknownGameTypeException("Unsupported game type: " + string);
    }

    /**
     * Advances one token and expects 'Dealer: Seat N' in it. A missing or non-numeric seat leaves
     * text that makes parseInt throw.
     */
    private int buttonDeclaration(TableSize tableSize) {
        readNextToken();

        String buttonSeatLine = getNextToken().getText();
        String buttonSeat = substringAfter(buttonSeatLine, "Dealer: Seat ");
        return mapSeatNumber(Integer.parseInt(buttonSeat), tableSize);
    }

    /**
     * Consumes every line starting with 'Seat ' and stops at the first other line, which is where
     * blindDeclarations begins.
     */
    private SeatPlayer[] playerDeclarations(TableSize tableSize) {
        List<SeatPlayer> seatPlayers = new ArrayList<SeatPlayer>();

        while (getNextToken().getText().startsWith("Seat ")) {
            // Seat 9: <player> (235 in chips)
            String seatLine = getNextToken().getText();

            // Seat numbers are mapped the same way as the button, so positions line up.
            int seatNumber = mapSeatNumber(Integer.parseInt(substringBetween(seatLine, "Seat ", ":")), tableSize);


            String seatNameAndStack = substringAfter(seatLine, ": ");
            // The name runs from ': ' to the last ' (', so parentheses inside a name are kept. The
            // stack is between the last '(' and ' in chips)', which gives '235' for the example
            // line.
            String playerName = substringBeforeLast(seatNameAndStack, " (");
            String stackSizeString = substringAfterLast(seatNameAndStack, "(");
            stackSizeString = substringBefore(stackSizeString, " in chips)");

            long stackSizeInCents = parseAmountInCents(stackSizeString);
            // Every seated player is recorded as not sitting out.
            boolean sittingOut = false;
            seatPlayers.add(new SeatPlayer(seatNumber, new Player(POKER_NETWORK, playerName), stackSizeInCents, sittingOut));

            readNextToken();
        }

        return seatPlayers.toArray(new SeatPlayer[0]);
    }

    /**
     * The accepted lists show seat numbers from 1 to 10 with gaps that depend on table size. This
     * maps them onto 1..maxPlayers in order: on 9-max seat 7 becomes 6, on 8-max 7 becomes 5, and
     * on 6-max 8 becomes 4. A seat not listed for its size throws ParserException.
     */
    private int mapSeatNumber(final int seatNumber, final TableSize tableSize) {
        if (tableSize == NINE_PLAYERS) {
            switch (seatNumber) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    return seatNumber;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    return seatNumber - 1;
                }
                default:
                    throw new ParserException("Unexpected seat number " + seatNumber + " for Revolution 9-max table. Should be (1, 2, 3, 4, 5, 7, 8, 9, 10)");
            }
        } else if (tableSize == EIGHT_PLAYERS) {
            switch (seatNumber) {
                case 1:
                case 2:
                case 3:
                case 4: {
                    return seatNumber;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    return seatNumber - 2;
                }
                default:
                    throw new ParserException("Unexpected seat number " + seatNumber + " for Revolution 8-max table. Should be (1, 2, 3, 4, 7, 8, 9, 10)");
            }
        } else if (tableSize == SIX_PLAYERS) {
            switch (seatNumber) {
                case 1:
                case 2:
                case 3: {
                    return seatNumber;
                }
                case 8:
                case 9:
                case 10: {
                    return seatNumber - 4;
                }
                default:
                    throw new ParserException("Unexpected seat number " + seatNumber + " for Revolution 6-max table. Should be (1, 2, 3, 8, 9, 10)");
            }
        } else if (tableSize == THREE_PLAYERS) {
            // Three-handed seats 2, 5 and 9 become 1, 2 and 3.
            switch (seatNumber) {
                case 2: {
                    return 1;
                }
                case 5: {
                    return 2;
                }
                case 9: {
                    return 3;
                }
                default:
                    throw new ParserException("Unexpected seat number " + seatNumber + " for Revolution 3-max table. Should be (2, 5, 9)");
            }
        } else if (tableSize == HEADS_UP) {
            // This switch has no default branch; any seat other than 3 or 8 falls out of it to the
            // throw below.
            switch (seatNumber) {
                case 3: {
                    return 1;
                }
                case 8: {
                    return 2;
                }
            }
            throw new ParserException("Unexpected seat number " + seatNumber + " for Revolution heads-up table. Should be 3 or 8");
        }
        // Four-, five-, seven- and ten-player tables keep their seat numbers as given.
        return seatNumber;

    }
}
