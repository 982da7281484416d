/*
 * Turns one poker network's text hand histories into Hand objects, for both ring games and
 * tournaments. readNextToken classifies each raw line into a typed Token and appends it to the
 * accumulated hand-history text. parseNextHand then walks the tokens in a fixed order: game line,
 * optional tournament line, table line, seats, blinds and antes, street actions, summary and pot
 * line, and finally the hero's hole-card line; ring games also read the board and summary seat
 * lines in between. Run-it-twice state inherited from HandParser is set by the tokenizer as it
 * sees second-run and showdown headers, so a hand dealt twice is returned over two consecutive
 * parseNextHand calls. Every amount becomes a long through parseAmountInCents.
 */
package com.evlador.parser.networks.coinpoker;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.guavarepackaged.Ints;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Actions;
import com.evlador.parser.model.BigBlind;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.GiantBlind;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.HandBountyInfo;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.SmallBlind;
import com.evlador.parser.model.Straddle;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.Warner;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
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
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

import static com.evlador.parser.model.PlayerActionType.BETS;
import static com.evlador.parser.model.PlayerActionType.CALLS;
import static com.evlador.parser.model.PlayerActionType.CHECKS;
import static com.evlador.parser.model.PlayerActionType.FOLDS;
import static com.evlador.parser.model.PlayerActionType.MUCKS;
import static com.evlador.parser.model.PlayerActionType.POSTS_ANTE;
import static com.evlador.parser.model.PlayerActionType.POSTS_BIG_BLIND;
import static com.evlador.parser.model.PlayerActionType.POSTS_SMALL_BLIND;
import static com.evlador.parser.model.PlayerActionType.RAISES_TO;
import static com.evlador.parser.model.PlayerActionType.SHOWS;
import static com.evlador.parser.model.Street.PREFLOP;
import static com.evlador.parser.model.TableSize.TEN_PLAYERS;
import static com.evlador.parser.model.TableType.RING_GAMES;
import static com.evlador.parser.model.TableType.TOURNAMENTS;
import static com.evlador.parser.model.Tournament.NULL_TOURNAMENT;
import static com.evlador.parser.parsingsupport.tokens.TokenType.ANTE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.BIG_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.BOARD;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEAD_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_DOWN_CARDS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_FLOP;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_PREFLOP;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_RIVER;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_TURN;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALT_TO_PLAYER;
import static com.evlador.parser.parsingsupport.tokens.TokenType.EMPTY_LINE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.EOF;
import static com.evlador.parser.parsingsupport.tokens.TokenType.GAME_DECLARATION;
import static com.evlador.parser.parsingsupport.tokens.TokenType.GIANT_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.HAND_CANCELED;
import static com.evlador.parser.parsingsupport.tokens.TokenType.IGNORE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_BETS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_BET_RETURNED;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_CALLS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_CASHES_OUT;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_CHECKS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_COLLECTED;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_FOLDS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_IS_ALL_IN;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_MUCKS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_RAISES;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_SHOWS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_WINS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_WINS_BOUNTY;
import static com.evlador.parser.parsingsupport.tokens.TokenType.POT_SUMMARY;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SEAT;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SHOWDOWN;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SMALL_AND_BIG_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SMALL_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.STRADDLE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SUMMARY;
import static com.evlador.parser.parsingsupport.tokens.TokenType.TABLE_DECLARATION;
import static com.evlador.parser.parsingsupport.tokens.TokenType.UNKNOWN;

public class CoinPokerHandParser extends HandParser {

    /**
     * Prefixes that mark the first line of a hand; isGameDeclarationLine accepts a line that
     * starts with any one of them.
     */
    private static final List<String> HAND_HISTORY_FILE_STARTS = Arrays.asList("CoinPoker Hand #", "Hand #", "Poker Hand #");
    /**
     * Suffix on a line where the player put in the whole stack; it is cut off before the amount is
     * parsed and sets the all-in flag of blinds and actions.
     */
    private static final String IS_ALL_IN_SUFFIX = " and is all-in";
    /**
     * Marker for a capped action; parseAmountFromPlayerAction cuts the amount text before it, and
     * its presence anywhere on the line sets the capped flag.
     */
    private static final String HAS_REACHED_THE_CAP = " and has reached the ";

    /**
     * Reports unsupported game types from tableGameType; noHeroPlayerWarner below reports hands
     * where no hero name could be found.
     */
    private final Warner warner = new Warner();
    private final Warner noHeroPlayerWarner = new Warner();
    private final CoinPokerDateParser coinPokerDateParser = new CoinPokerDateParser();

    /**
     * Set by flop, turn or river when a card string fails to parse; parseTournamentHand checks it
     * after the hero line, tries the board line to fill the gap, and resets it.
     */
    private volatile boolean cardsMissingError = false;
    /**
     * While false, parseAmountInCents rounds every amount through decimalFormat before converting
     * it.
     */
    private volatile boolean isTournament = false;

    /**
     * Reset at the start of each freshly parsed hand; set by readActions from the last "Dealt to"
     * line, or later from the seat number on a player_cards line.
     */
    private Player heroPlayer = null;
    /**
     * Gives every ring-game amount exactly two decimals, e.g. 0.5 becomes "0.50", before
     * CustomNumberParser reads it.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    private Map<String, Long> pots = new HashMap<String, Long>();

    public CoinPokerHandParser(Reader reader, File file) {
        super(reader, file);
    }

    @Override
    public void readNextToken() {
        Token token = getNextToken();
        TokenType type;
        // Reading once the lookahead is already EOF is an error, so parsing loops must stop on EOF
        // rather than read past it.
        if (token.getType() == TokenType.EOF) {
            throw new ParserException(new EOFException());
        }
        String nextLine = readNextLine();
        incrementLineNumber();
        if (nextLine != null) {
            nextLine = nextLine.trim();
            // A line starting with "# {" is swallowed by reading the following line in its place;
            // the line counter still counts both.
            if (nextLine.startsWith("# {")) {
                nextLine = readNextLine();
                incrementLineNumber();
            }
        }
        // End of input becomes an EOF token with empty text, so later text checks never meet null.
        if (nextLine == null) {
            type = TokenType.EOF;
            nextLine = "";
        } else if (StringUtils.isBlank(nextLine)) {
            type = EMPTY_LINE;
        } else if (isGameDeclarationLine(nextLine)) {
            type = GAME_DECLARATION;
        } else if (nextLine.startsWith("Table '") || nextLine.startsWith("Tournament ")) {
            type = TABLE_DECLARATION;
        } else if (nextLine.startsWith("Seat ") && nextLine.contains(":")
                && StringUtils.isNumeric(StringUtils.substringBetween(nextLine, "Seat ", ":"))) {
            type = SEAT;
        } else if (nextLine.contains(" said, \"")) {
            type = IGNORE;
        } else if (nextLine.contains(": posts small & big blinds ")) {
            type = SMALL_AND_BIG_BLIND;
        } else if (nextLine.contains(": posts small blind ")) {
            type = SMALL_BLIND;
        } else if (nextLine.contains(": posts big blind ") || nextLine.contains(": posts auto big blind ")) {
            type = BIG_BLIND;
        } else if (nextLine.contains(": posts giant blind ")) {
            type = GIANT_BLIND;
        } else if (nextLine.contains(": STRADDLE ") || nextLine.contains(": posts straddle ")) {
            type = STRADDLE;
        } else if (nextLine.contains(": AUTOBB ")) {
            type = DEAD_BLIND; // format: Player: AUTOBB 10
        } else if (nextLine.contains(": ALLIN ")) {
            type = PLAYER_IS_ALL_IN;
        } else if (nextLine.contains(": posts ") && nextLine.contains(" ante ")) {
            type = ANTE;
        } else if (nextLine.equals("*** HOLE CARDS ***")) {
            type = DEALING_DOWN_CARDS;
        } else if (nextLine.startsWith("*** PRE-FLOP ***")) {
            type = DEALING_PREFLOP;
        } else if (nextLine.startsWith("*** FLOP ***") || nextLine.startsWith("*** FIRST FLOP ***")) {
            type = DEALING_FLOP;
        } else if (nextLine.startsWith("*** SECOND FLOP ***")) {
            // The tokenizer sets the shared isRunItTwice flag as soon as any second-run street
            // header appears, before readActions has looked at the tokens.
            type = DEALING_FLOP;
            isRunItTwice = true;
        } else if (nextLine.startsWith("*** TURN ***") || nextLine.startsWith("*** FIRST TURN ***")) {
            type = DEALING_TURN;
        } else if (nextLine.startsWith("*** SECOND TURN ***")) {
            type = DEALING_TURN;
            isRunItTwice = true;
        } else if (nextLine.startsWith("*** RIVER ***") || nextLine.startsWith("*** FIRST RIVER ***")) {
            type = DEALING_RIVER;
        } else if (nextLine.startsWith("*** SECOND RIVER ***")) {
            type = DEALING_RIVER;
            isRunItTwice = true;
        } else if (nextLine.startsWith("*** SHOW DOWN ***")) {
            isRunItTwice = false;
            showdownCurrentNumber = -1;
            type = SHOWDOWN;
        } else if (nextLine.startsWith("*** FIRST SHOW DOWN ***")) {
            isRunItTwice = true;
            showdownCurrentNumber = 0;
            type = SHOWDOWN;
        } else if (nextLine.startsWith("*** SECOND SHOW DOWN ***")) {
            isRunItTwice = true;
            showdownCurrentNumber = 1;
            type = SHOWDOWN;
        } else if (nextLine.startsWith("*** SUMMARY ***")) {
            type = SUMMARY;
            showdownCurrentNumber = -1;
        } else if (nextLine.indexOf(" collected ") > 3 && nextLine.contains("pot ")
                && !nextLine.contains(" from side-pot ")) {
            type = PLAYER_COLLECTED;
        } else if (nextLine.startsWith("Board [")) {
            type = BOARD;
            showdownCurrentNumber = -1;
        } else if (nextLine.startsWith("player_cards: ") || nextLine.startsWith("Dealt to ")) {
            type = DEALT_TO_PLAYER;
        } else if (nextLine.contains(": folds")) {
            type = PLAYER_FOLDS;
        } else if (nextLine.contains(": calls ")) {
            type = PLAYER_CALLS;
        } else if (nextLine.endsWith(": checks")) {
            type = PLAYER_CHECKS;
        } else if (nextLine.contains(": bets ")) {
            type = PLAYER_BETS;
        } else if (nextLine.startsWith("Uncalled bet (") || nextLine.contains(": RETURN ")) {
            type = PLAYER_BET_RETURNED;
        } else if (nextLine.contains(": raises ")) {
            type = PLAYER_RAISES;
        } else if (nextLine.contains(": shows [")) {
            type = PLAYER_SHOWS;
        } else if (nextLine.contains(": mucks hand")) {
            type = PLAYER_MUCKS;
        } else if (nextLine.endsWith(" from pot") || nextLine.contains(" from side-pot ")
                || nextLine.endsWith(" from main pot")) {
            type = PLAYER_WINS;
        } else if ((nextLine.contains(" wins ") || nextLine.contains("split the "))
                && nextLine.contains("for eliminating ")) {
            type = PLAYER_WINS_BOUNTY;
        } else if (nextLine.contains(" cashed out the hand for ")) {
            type = PLAYER_CASHES_OUT;
        } else if (nextLine.equals("Hand cancelled")) {
            type = HAND_CANCELED;
        } else if (nextLine.startsWith("Total pot ")) {
            type = POT_SUMMARY;
        } else {
            type = UNKNOWN;
        }
        // The new token becomes the lookahead returned by getNextToken, and its trimmed text is
        // added to the hand-history text stored on each Hand.
        setNextToken(new Token(type, nextLine));
        getHandHistoryText().append(nextLine).append(SystemUtils.LINE_SEPARATOR);
    }

    private boolean isGameDeclarationLine(String nextLine) {
        // a hand may start with any of several known prefixes
        for (final String prefix : HAND_HISTORY_FILE_STARTS) {
            if (nextLine.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Hand parseNextHand() throws HandWithoutHeroException {
        // The pots field is emptied on every call, including calls that only hand back a stored
        // second run.
        pots.clear();
        // Set on the call that returned a second-run hand; this call drops that hand and its
        // per-run showdown results before parsing a new one.
        if (clearRunItTwiceHand) {
            runItTwiceSecondHand = null;
            clearRunItTwiceHand = false;
            showdownCurrentNumber = -1;
            showdownPlayerResultsMap.clear();
        }
        // A hand dealt twice is returned in two calls: the first call parses it and stores the
        // second run, this branch returns the stored run without reading tokens, and the call
        // after that clears it. For example, hand 100 run twice gives hand 100, then hand 101,
        // then the next hand in the file.
        if (isRunItTwice) {
            clearRunItTwiceHand = true;
            isRunItTwice = false;
            return runItTwiceSecondHand;
        }
        heroPlayer = null;
        Token token = getNextToken();
        // Returns null whenever the lookahead is not a game line; no token is consumed in that
        // case.
        if (token.getType() != GAME_DECLARATION) {
            return null;
        }

        // might be a tournament or a ring game?
        String firstLine = getNextToken().getText();
        boolean isTournamentHand = firstLine.contains("Tournament ");

        // the tournament line may follow the game line
        if (!isTournamentHand) {
            // In the ring-game case this consumes the game line, so the lookahead is the line
            // after it when parseRingGameHand starts.
            readNextToken();
            isTournamentHand = getNextToken().getText().contains("Tournament ");
        }

        if (isTournamentHand) {
            return parseTournamentHand(firstLine);
        } else {
            return parseRingGameHand(firstLine);
        }
    }

    /**
     * Parses one ring-game hand, from the game line through the hero's card line, into a Hand; if
     * the hand was run twice, it also stores a second Hand for the next parseNextHand call.
     */
    private Hand parseRingGameHand(String firstLine) throws HandWithoutHeroException {

        boolean zoomHand = false;
        long gameNumber = parseGameNumber(firstLine);
        // A null result means the game type is unsupported and the hand is skipped with a warning.
        TableDeclaration tableDeclarationTemp = tableGameType(firstLine);
        if (tableDeclarationTemp == null) {
            return null;
        }
        DateTime gameDate = parseGameDateTime(firstLine);

        skipUntil(TABLE_DECLARATION);

        // Play money is detected only by " play " on the game line.
        boolean playMoney = firstLine.contains(" play ");
        String tableName = tableName(false);

        // maxPlayersDeclaration and buttonDeclaration both read the table line, which is still the
        // lookahead here.
        TableSize maxPlayers = maxPlayersDeclaration(getNextToken().getText());
        int button = buttonDeclaration();

        skipUntil(SEAT);

        SeatPlayer[] seatDeclarations = playerDeclarations();

        // A cancelled hand can end the seat list or the blind list; either way the hand is
        // dropped.
        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        List<PlayerAction> blinds = blindDeclarations();

        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        // we need to determine from the tokens if there is an ante
        long ante = determineAnte(blinds);

        // tableGameType only sees the game line and fills a zero ante and ten seats; the real ante
        // and table size replace them here.
        TableDeclaration tableDeclaration = new TableDeclaration(tableDeclarationTemp.getGameType(),
                tableDeclarationTemp.getBigBlind(), tableDeclarationTemp.getSmallBlind(),
                tableDeclarationTemp.getBigBet(), tableDeclarationTemp.getSmallBet(), ante, maxPlayers);

        // Positions are computed before readActions appends any straddles and auto big blinds it
        // finds later to this same blinds list.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();

        // readActions consumes tokens up to the SUMMARY line and adds shown and dealt cards to
        // cardsMap.
        Actions actions = readActions(seatDeclarations, cardsMap, blinds);
        long totalPot = 0;
        long rake = 0;
        // readActions already stops at SUMMARY, so this loop only matters if the lookahead has
        // moved past it.
        while (getNextToken().getType() != SUMMARY) {
            readNextToken();
        }

        StringBuilder playerCollectedLines = new StringBuilder();
        // Each line is read before it is tested, so the SUMMARY header is left out and the "Total
        // pot" line is the last one joined; lines are separated by " | ", collected lines are
        // skipped, and reaching EOF first throws.
        while (getNextToken().getType() != POT_SUMMARY) {
            readNextToken();
            if (getNextToken().getType() != PLAYER_COLLECTED) {
                playerCollectedLines.append(getNextToken().getText());
                playerCollectedLines.append(" | ");
            }
        }
        List<Long> pots = CoinPokerPotSplitter.parsePot(playerCollectedLines.toString());


        // True once the loop ends; total pot and rake both come from the "Total pot" line.
        if (getNextToken().getType() == POT_SUMMARY) {
            totalPot = CoinPokerPotSplitter.parseTotalPot(getNextToken().getText());
            rake = parseRake(getNextToken().getText());
        }

        // Each run gets half of the pot and rake, e.g. a total pot of 1001 and a rake of 51 become
        // 500 and 25; integer division drops the odd unit.
        if (isRunItTwice) {
            totalPot = totalPot / 2;
            rake = rake / 2;
        }

        // parseBoard ignores anything but a Board line, so stopping on a seat line when no board
        // is shown is harmless.
        skipUntil(BOARD, SEAT);

        parseBoard(getNextToken().getText(), actions);


        // Summary seat lines are gathered until the first non-seat line; createCardsMap reads
        // showed and mucked cards from them.
        skipUntil(SEAT);
        List<String> summarySeatLines = new ArrayList<String>();
        while (getNextToken().getType() == SEAT) {
            summarySeatLines.add(getNextToken().getText());
            readNextToken();
        }

        skipToHeroHoleCards();

        if (heroPlayer == null) {
            // this is a hand that has been purchased or data-mined
            String playerName = findOutHeroPlayerName(seatDeclarations);
            if (StringUtils.isBlank(playerName)) {
                noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber
                        + ". Data-mined or purchased hands not supported.");
                return null;
            }
            heroPlayer = new Player(PokerNetwork.COINPOKER, playerName);
        }

        Card[] heroHoleCards;
        // Cards from a "Dealt to" line win; otherwise the player_cards line must be the lookahead,
        // or heroHoleCards throws HandWithoutHeroException with the game line as its message.
        if (cardsMap.containsKey(heroPlayer)) {
            heroHoleCards = cardsMap.get(heroPlayer).getCards();
        } else {
            heroHoleCards = heroHoleCards(firstLine);
        }

        // Entries from summary seat lines are merged over those from readActions, then the hero's
        // cards are set last.
        cardsMap.putAll(extractCards(heroPlayer.getName(), heroHoleCards, seatDeclarations,
                summarySeatLines));

        GameProperties properties = new GameProperties();
        properties.put(GameProperties.Key.FAST_FOLD, false);
        properties.put(GameProperties.Key.RUN_IT_TWICE, actions.isRunItTwice());

        if (actions.isRunItTwice()) {
            // the second run is returned as its own hand on the next call
            for (PlayerAction action : blinds) {
                // Both hands share this blinds list, so each blind carries the first run's game
                // number.
                action.setOriginalGameNumber(gameNumber);
            }

            // The second run uses gameNumber + 1 and the index-1 flop, turn, river and showdown
            // results, while the action lists, pots and cards are shared with the first run.
            runItTwiceSecondHand = new Hand(PokerNetwork.COINPOKER, gameNumber + 1, NULL_TOURNAMENT, RING_GAMES,
                    playMoney, tableDeclaration, gameDate, tableName, seatDeclarations, blinds,
                    heroHoleCards, actions.getPreflopActions(), actions.getFlop(1), actions.getPreturnPlayerActions(),
                    actions.getTurn(1), actions.getPreriverPlayerActions(), actions.getRiver(1),
                    actions.getPostriverPlayerActions(), showdownPlayerResultsMap.get(1),
                    heroPlayer, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(), properties,
                    new ArrayList<HandBountyInfo>(), actions.isRunItTwice()
            );
        }

        return new Hand(PokerNetwork.COINPOKER, gameNumber, NULL_TOURNAMENT, RING_GAMES, playMoney,
                tableDeclaration, gameDate, tableName, seatDeclarations, blinds,
                heroHoleCards, actions.getPreflopActions(), actions.getFlop(0), actions.getPreturnPlayerActions(),
                actions.getTurn(0), actions.getPreriverPlayerActions(), actions.getRiver(0),
                actions.getPostriverPlayerActions(),
                // run-it-twice results come from the first showdown
                isRunItTwice ? showdownPlayerResultsMap.get(0) : actions.getResultDeclarations(), heroPlayer, rake, totalPot,
                pots, cardsMap, getHandHistoryText().toString(), properties,
                new ArrayList<HandBountyInfo>(), actions.isRunItTwice()
        );
    }


    /**
     * Takes the text after the last ") " on the game line and drops a leading dash, so "...
     * (0.50/1.00) - <date>" leaves only the date text for CoinPokerDateParser.
     */
    private DateTime parseGameDateTime(String gameLine) {
        String tmp = StringUtils.substringAfterLast(gameLine, ") ").trim();
        if (tmp.startsWith("-")) {
            tmp = tmp.substring(1).trim();
        }
        return coinPokerDateParser.parseGameDate(tmp);
    }

    /**
     * Rake is read after the last "| CC " or, failing that, the last "| Rake ", cut at the next
     * "|", and the "| Splash Fee " amount is added; with neither rake marker the result is 0 and
     * any splash fee is ignored. E.g. "Total pot 10 | Rake 0.50 | Splash Fee 0.10" sums the
     * amounts of "0.50" and "0.10".
     */
    private long parseRake(String text) {
        String rakePrefix = "| CC ";
        String rakePrefix2 = "| Rake ";
        String rakeString = null;
        if (text.contains(rakePrefix)) {
            rakeString = StringUtils.substringAfterLast(text, rakePrefix).trim();
        } else if (text.contains(rakePrefix2)) {
            rakeString = StringUtils.substringAfterLast(text, rakePrefix2).trim();
        } else {
            return 0;
        }

        long splashFee = 0;
        String splashFeePrefix = "| Splash Fee ";
        if (text.contains(splashFeePrefix)) {
            splashFee = parseAmountInCents(StringUtils.substringBefore(StringUtils.substringAfter(text,
                    splashFeePrefix), "|").trim());
        }

        if (rakeString.contains("|")) {
            rakeString = StringUtils.substringBefore(rakeString, "|").trim();
        }
        return parseAmountInCents(rakeString) + splashFee;
    }

    /**
     * Builds the shown-card map from the summary lines, then puts the given cards under every
     * seated player whose name equals playerName; a hero not in the seat list gets no entry here.
     */
    private Map<Player, Cards> extractCards(String playerName, Card[] playerDownCards,
            SeatPlayer[] seatDeclarations, List<String> summarySeatLines) {

        // create shown cards first, then overwrite with hero cards
        Map<Player, Cards> cardsMap = createCardsMap(seatDeclarations, summarySeatLines);

        for (SeatPlayer seatDeclaration : seatDeclarations) {
            if (seatDeclaration.getPlayer().getName().equals(playerName)) {
                Cards cards = new Cards(playerDownCards);
                cardsMap.put(seatDeclaration.getPlayer(), cards);
            }
        }
        return cardsMap;
    }

    /**
     * Only lines with " mucked [" or " showed [" count; the seat number sits between "Seat " and
     * ":", and the cards are the space-separated text inside the last brackets, e.g. "Seat 2: Bob
     * showed [c1 c2] and won" gives seat 2 with c1 and c2.
     */
    private Map<Player, Cards> createCardsMap(SeatPlayer[] seatDeclarations, List<String> summarySeatLines) {
        Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();
        for (String line : summarySeatLines) {
            if (line.contains(" mucked [") || line.contains(" showed [")) {
                int seatNumber = Integer.parseInt(StringUtils.substringBetween(line, "Seat ", ":"));
                for (SeatPlayer seatDeclaration : seatDeclarations) {
                    if (seatDeclaration.getSeatNumber() == seatNumber) {
                        String[] cardStrings = line.substring(line.lastIndexOf('[') + 1, line.lastIndexOf(']')).split(
                                " ");
                        Cards cards = CardUtils.toCards(cardStrings);
                        cardsMap.put(seatDeclaration.getPlayer(), cards);
                        break;
                    }
                }
            }
        }
        return cardsMap;
    }


    /**
     * Parses one tournament hand into a Hand with a Tournament record; unlike ring games it reads
     * no board or summary seat lines, and it is never treated as run twice.
     */
    private Hand parseTournamentHand(String firstLine) throws HandWithoutHeroException {

        String header = firstLine;
        // When the game line lacks "Tournament ", parseNextHand has already read the tournament
        // line into the lookahead; it becomes the header and is consumed here.
        if (!header.contains("Tournament ")) {
            header = getNextToken().getText();
            readNextToken();
        }

        boolean playMoney = header.contains(" play ");
        String tournamentNumber = parseTournamentNumber(header);

        long gameNumber = parseGameNumber(firstLine);
        // At most three parts are split on " - "; only the first is used, for the description.
        String[] parts = header.split(" - ", 3);
        DateTime gameDate = parseGameDateTime(firstLine);

        TableDeclaration tableDeclarationTemp = tableGameType(firstLine);
        if (tableDeclarationTemp == null) {
            return null;
        }

        // starts after name of tournament
        int descIndex = parts[0].indexOf(", ");
        // The description is whatever follows the first ", " in that part, without "Tournament "
        // and quotes, e.g. "Tournament #77, 'Sunday' Hold'em" becomes "Sunday Hold'em"; anything
        // over 100 characters is cut to 97 plus "..", giving 99.
        String description = descIndex > 0 ? parts[0].substring(descIndex + 2) : parts[0];
        description = description.replace("Tournament ", "").replaceAll("'", "").trim();
        if (description.length() > 100) {
            description = description.substring(0, 97) + "..";
        }

        skipUntil(TABLE_DECLARATION);

        // Spaces become dashes; a name with no dash after that gets the tournament number
        // prefixed, e.g. table "5" in tournament 77 becomes "77-5".
        String tableName = tableName(false).replace(' ', '-');
        if (!tableName.contains("-") && !tableName.contains(" ")) {
            tableName = tournamentNumber + "-" + tableName;
        }

        TableSize maxPlayers = maxPlayersDeclaration(getNextToken().getText());
        Tournament tournament = new Tournament(gameDate, description, tournamentNumber,
                tableDeclarationTemp.getGameType(), maxPlayers);
        int button = buttonDeclaration();

        skipUntil(SEAT);

        SeatPlayer[] seatDeclarations = playerDeclarations();

        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        List<PlayerAction> blinds = blindDeclarations();

        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        long ante = determineAnte(blinds);
        TableDeclaration tableDeclaration = new TableDeclaration(tableDeclarationTemp.getGameType(),
                tableDeclarationTemp.getBigBlind(), tableDeclarationTemp.getSmallBlind(),
                tableDeclarationTemp.getBigBet(), tableDeclarationTemp.getSmallBet(), ante, maxPlayers);

        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();
        Actions actions = readActions(seatDeclarations, cardsMap, blinds);

        long totalPot = 0;
        long rake = 0;
        List<Long> pots = new ArrayList<Long>();

        while (getNextToken().getType() != SUMMARY) {
            readNextToken();
        }

        StringBuilder playerCollectedLines = new StringBuilder();
        while (getNextToken().getType() != POT_SUMMARY) {
            readNextToken();
            if (getNextToken().getType() != PLAYER_COLLECTED) {
                playerCollectedLines.append(getNextToken().getText());
                playerCollectedLines.append(" | ");
            }
        }

        // The list built from the joined summary lines is replaced below by the one parsed from
        // the "Total pot" line alone.
        pots = CoinPokerPotSplitter.parsePot(playerCollectedLines.toString());


        if (getNextToken().getType() == POT_SUMMARY) {
            totalPot = CoinPokerPotSplitter.parseTotalPot(getNextToken().getText());
            pots = CoinPokerPotSplitter.parsePot(getNextToken().getText());
            rake = parseRake(getNextToken().getText());
        }

        skipToHeroHoleCards();

        if (heroPlayer == null) {
            // this is a hand that has been purchased or data-mined
            String playerName = findOutHeroPlayerName(seatDeclarations);
            if (StringUtils.isBlank(playerName)) {
                noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber
                        + ". Data-mined or purchased hands not supported.");
                return null;
            }
            heroPlayer = new Player(PokerNetwork.COINPOKER, playerName);
        }

        Card[] heroHoleCards;
        if (cardsMap.containsKey(heroPlayer)) {
            heroHoleCards = cardsMap.get(heroPlayer).getCards();
        } else {
            // Here the tournament number, not the game line, is the message if
            // HandWithoutHeroException is thrown.
            heroHoleCards = heroHoleCards(tournamentNumber);
        }

        // After a failed flop, turn or river parse, the next line is read and, if it is a Board
        // line, fills whichever index-0 streets are still null; the flag is cleared either way.
        if (cardsMissingError) {
            readNextToken();
            cardsMissingError = false;
            if (getNextToken().getType() == BOARD) {
                Log.info("Using board to fix missing cards.");
                parseBoard(getNextToken().getText(), actions);
            }
        }

        // No summary seat lines are passed, so shown cards come only from the "shows [" lines seen
        // by readActions.
        cardsMap.putAll(extractCards(heroPlayer.getName(), heroHoleCards, seatDeclarations, new ArrayList<String>()));

        List<HandBountyInfo> bounties = actions.getBountyInfo();

        return new Hand(PokerNetwork.COINPOKER, gameNumber, tournament, TOURNAMENTS, playMoney, tableDeclaration,
                gameDate, tableName, seatDeclarations, blinds, heroHoleCards,
                actions.getPreflopActions(), actions.getFlop(0), actions.getPreturnPlayerActions(),
                actions.getTurn(0), actions.getPreriverPlayerActions(), actions.getRiver(0),
                actions.getPostriverPlayerActions(), actions.getResultDeclarations(), heroPlayer, rake, totalPot, pots,
                cardsMap, getHandHistoryText().toString(), new GameProperties(), bounties, false
        );
    }

    /**
     * Returns the largest ante that is not dead money, e.g. antes of 10, 10 and 5 give 10; with no
     * ante posted it is 0.
     */
    private long determineAnte(List<PlayerAction> blinds) {
        long ante = 0;
        for (PlayerAction blind : blinds) {
            if (blind.getActionType() == PlayerActionType.POSTS_ANTE && !blind.isDeadMoney()) {
                ante = Math.max(ante, blind.getAmount());
            }
        }
        return ante;
    }

    /**
     * Sorts the tokens up to SUMMARY into per-street action lists, board cards keyed by run (0
     * first, 1 second), results and bounties. Single-run flops and turns are stored under both
     * keys so a second-run hand can reuse them.
     */
    private Actions readActions(SeatPlayer[] seatPlayers, Map<Player, Cards> cardsMap,
            List<PlayerAction> blindDeclarations) {
        List<Token> tokens = getRemainingTokens();

        List<PlayerAction> preflopActions = new ArrayList<PlayerAction>();
        List<PlayerAction> preturnPlayerActions = new ArrayList<PlayerAction>();
        List<PlayerAction> preriverPlayerActions = new ArrayList<PlayerAction>();
        List<PlayerAction> postriverPlayerActions = new ArrayList<PlayerAction>();
        Map<Integer, Card[]> flops = new HashMap<Integer, Card[]>();
        Map<Integer, Card> turns = new HashMap<Integer, Card>();
        Map<Integer, Card> rivers = new HashMap<Integer, Card>();

        // Points at the list for the current street; each street header moves it before later
        // actions are added.
        List<PlayerAction> bucket = preflopActions;
        List<Result> resultDeclarations = new ArrayList<Result>();
        Street street = Street.PREFLOP;
        boolean runItTwice = false;
        List<HandBountyInfo> bountyInfo = new ArrayList<HandBountyInfo>();
        for (Token token : tokens) {
            if (token.getType() == DEALING_FLOP) {
                bucket = preturnPlayerActions;
                // A plain flop fills both runs, a first flop fills run 0 and marks the hand run
                // twice, and any other flop header (the second flop) fills run 1.
                if (token.getText().startsWith("*** FLOP ***")) {
                    flops.put(0, flop(token));
                    flops.put(1, flop(token));
                } else if (token.getText().startsWith("*** FIRST FLOP ***")) {
                    flops.put(0, flop(token));
                    runItTwice = true;
                } else {
                    flops.put(1, flop(token));
                }

                street = Street.FLOP;
            } else if (token.getType() == DEALING_TURN) {
                // A plain or first turn fills both runs, so a second turn seen later overwrites
                // key 1 and marks the hand run twice.
                if (token.getText().startsWith("*** TURN ***") || token.getText().startsWith("*** FIRST TURN ***")) {
                    turns.put(0, turn(token));
                    turns.put(1, turn(token));
                } else {
                    turns.put(1, turn(token));
                    runItTwice = true;
                }

                bucket = preriverPlayerActions;
                street = Street.TURN;
            } else if (token.getType() == DEALING_RIVER) {

                // Once set, the flag stays true for the rest of the hand.
                if (!runItTwice) {
                    runItTwice = token.getText().startsWith("*** SECOND RIVER ***");
                }

                // "*** SECOND RIVER ***" contains neither test string, so it lands under key 1.
                if (token.getText().contains("*** RIVER ***") || token.getText().startsWith("*** FIRST RIVER ***")) {
                    rivers.put(0, river(token));
                } else {
                    rivers.put(1, river(token));
                }

                bucket = postriverPlayerActions;
                street = Street.RIVER;
            } else if (token.getType() == DEALT_TO_PLAYER) {
                String text = token.getText();
                // player_cards lines have no "Dealt to " text and are skipped here, which leaves
                // them for findOutHeroPlayerName.
                String playerName = StringUtils.substringBetween(text, "Dealt to ", " [");
                if (playerName == null) {
                    // no player name on this line, ignore it
                    continue;
                }
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                String cardsString = StringUtils.substringBetween(text, " [", "]");
                if (cardsString != null && !StringUtils.isBlank(cardsString)) {
                    cardsString = cardsString.trim();
                    cardsMap.put(player, new Cards(toCards(cardsString)));
                }

                // We need to identify hero player if the game was mucked.
                heroPlayer = player;
            } else if (token.getType() == DEAD_BLIND) {
                // Auto big blinds and straddles after the blind section go into the caller's
                // blinds list, so the Hand sees them with the other blinds.
                blindDeclarations.add(parseAutoBigBlind(token));
            } else if (token.getType() == STRADDLE) {
                Straddle straddle = parseStraddle(token);
                blindDeclarations.add(straddle);
            } else if (token.getType() == PLAYER_WINS) {

                // Pot wins are recorded only while no second run has been seen; run-twice results
                // come from showdownPlayerResultsMap instead.
                if (!runItTwice) {
                    resultDeclarations.add(createResultDeclaration(token));
                }

            } else if (token.getType() == PLAYER_WINS_BOUNTY) {

                bountyInfo.addAll(createBountyAction(token));

            } else if (token.getType() == PLAYER_CASHES_OUT) {

                resultDeclarations.add(createCashesOutDeclaration(token));

            } else if (token.getType() != DEALING_PREFLOP && token.getType() != PLAYER_COLLECTED
                    && token.isPlayerAction()) {
                // Any remaining token that Token.isPlayerAction accepts is parsed; preflop headers
                // and collected lines are excluded.
                PlayerAction action = parsePlayerAction(seatPlayers, token, street, cardsMap);

                // An all-in raise without " to " gives only the added chips, e.g. "Player: raises 6 and is all-in".
                // Turn it into a raise to the total by adding what the player already has in.
                String text = token.getText();
                // parsePlayerAction has set such a raise to the player's starting stack, and that
                // value is replaced here. E.g. preflop, a big blind of 2 then "raises 6 and is
                // all-in" gives a raise to 2 + 6 = 8.
                if (action.getActionType() == RAISES_TO && action.isAllIn() && text.contains(": raises ")
                        && !text.contains(" to ")) {
                    String added = StringUtils.removeEnd(StringUtils.substringAfter(text, ": raises "),
                            IS_ALL_IN_SUFFIX).trim();
                    // Blinds only count preflop; on later streets only this street's actions so
                    // far are summed.
                    long inAlready = liveChipsIn(action.getPlayer(), street == PREFLOP ? blindDeclarations
                            : Collections.<PlayerAction>emptyList(), bucket);
                    action = new PlayerAction(action.getPlayer(), RAISES_TO, inAlready
                            + parseAmountFromPlayerAction(added), street, true, action.isCapped());
                }
                bucket.add(action);
            }
        }
        return new Actions(preflopActions, preturnPlayerActions, preriverPlayerActions, postriverPlayerActions,
                bountyInfo, flops, turns, rivers, resultDeclarations, runItTwice);
    }


    /**
     * Gets the number of "live" chips a player put in, ignoring antes.
     *
     * A raise resets the count to the amount raised to, instead of adding to it.
     */
    private static long liveChipsIn(Player player, List<PlayerAction> blinds, List<PlayerAction> street) {
        long in = 0;
        // Blinds are scanned before the street's actions, so a raise in either list resets the
        // count and later calls add to it. E.g. a small blind of 1, a raise to 6 and then a call
        // of 4 give 6 + 4 = 10.
        for (List<PlayerAction> actions : java.util.Arrays.asList(blinds, street)) {
            for (PlayerAction action : actions) {
                if (action.getPlayer().equals(player) && action.getActionType() != POSTS_ANTE) {
                    if (action.getActionType() == RAISES_TO) {
                        in = action.getAmount(); // reset the chip count
                    } else {
                        // Returned bets are stored as negative BETS amounts and are skipped here
                        // rather than subtracted.
                        if (action.getAmount() > 0) {
                            in += action.getAmount();
                        }
                    }
                }
            }
        }
        return in;
    }

    private PlayerAction parseAutoBigBlind(Token token) {
        String text = token.getText();
        String marker = ": AUTOBB ";
        // The player name is everything before ": AUTOBB ", e.g. "Ann: AUTOBB 10 and is all-in"
        // gives Ann, the amount of "10" and an all-in dead-money blind.
        Player player = new Player(PokerNetwork.COINPOKER, text.substring(0, text.indexOf(": AUTOBB ")));
        String rest = text.substring(text.indexOf(": AUTOBB ") + ": AUTOBB ".length()).trim();
        return PlayerAction.deadMoney(player, parseAmountInCents(StringUtils.removeEnd(rest, IS_ALL_IN_SUFFIX)),
                rest.endsWith(IS_ALL_IN_SUFFIX));
    }


    private Straddle parseStraddle(Token token) {
        String text = token.getText();
        // Accepts both straddle formats; the all-in suffix is removed only so the amount parses.
        String marker = text.contains(": STRADDLE ") ? ": STRADDLE " : ": posts straddle ";
        String playerName = text.substring(0, text.indexOf(marker));

        Player player = new Player(PokerNetwork.COINPOKER, playerName);

        String rest = text.substring(playerName.length() + marker.length());
        long amountInCents = parseAmountInCents(StringUtils.removeEnd(rest, IS_ALL_IN_SUFFIX));

        return new Straddle(player, amountInCents, false);
    }

    private List<HandBountyInfo> createBountyAction(Token token) {
        String text = token.getText();
        // The eliminated player's name runs from " for eliminating " up to " and their own
        // bounty", or to the end of the line if that text is absent.
        String eliminatedPlayerName = StringUtils.substringAfter(text, " for eliminating ");
        eliminatedPlayerName = StringUtils.substringBefore(eliminatedPlayerName, " and their own bounty");
        Player eliminatedPlayer = new Player(PokerNetwork.COINPOKER, eliminatedPlayerName);
        List<HandBountyInfo> bounties = new ArrayList<HandBountyInfo>();
        // For "Ann, Bob split the X for eliminating Carl" each winner gets X divided by the number
        // of names, e.g. 1001 split two ways gives 500 each; otherwise "Ann wins X for eliminating
        // Carl" gives Ann the whole amount.
        if (text.contains(" split the ")) {
            String playerNames = StringUtils.substringBefore(text, " split the ");
            String[] split = playerNames.split(", ");
            String amountString = StringUtils.substringBetween(text, " split the ", " for eliminating ");
            long amount = parseAmountInCents(amountString);
            for (String playerName : split) {
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                long splitAmount = amount / split.length;
                HandBountyInfo bountyInfo = new HandBountyInfo(player, splitAmount, eliminatedPlayer);
                bounties.add(bountyInfo);
            }
        } else {
            String playerName = StringUtils.substringBefore(text, " wins ");
            Player player = new Player(PokerNetwork.COINPOKER, playerName);
            String amountString = StringUtils.substringBetween(text, " wins ", " for eliminating ");
            long amount = parseAmountInCents(amountString);
            HandBountyInfo bountyInfo = new HandBountyInfo(player, amount, eliminatedPlayer);
            bounties.add(bountyInfo);
        }
        return bounties;
    }

    /**
     * Collects tokens from the lookahead up to, but not including, SUMMARY or a token with a null
     * type, leaving that token as the lookahead; reaching EOF first throws from readNextToken.
     */
    private List<Token> getRemainingTokens() {
        List<Token> tokens = new ArrayList<Token>();
        while (tokenTypeIsNot(null, SUMMARY)) {
            Token token = getNextToken();
            // During a run-twice hand each collected line is also filed under the showdown index
            // current when it was read, so results before any numbered showdown land under -1.
            if (isRunItTwice && token.getType() == PLAYER_COLLECTED) {
                if (!showdownPlayerResultsMap.containsKey(showdownCurrentNumber)) {
                    showdownPlayerResultsMap.put(showdownCurrentNumber, new ArrayList<Result>());
                }
                showdownPlayerResultsMap.get(showdownCurrentNumber).add(createResultDeclaration(token));
            }
            tokens.add(token);
            readNextToken();
        }
        return tokens;
    }

    /**
     * The name is the text before " collected " and the amount lies between it and the last " from
     * ". E.g. "Bob collected 12.50 from side-pot 2" gives Bob, "12.50" and "from side pot 2"; only
     * one character of the pot number is kept.
     */
    private Result createResultDeclaration(Token token) {
        String text = token.getText();
        String playerName = text.substring(0, text.indexOf(" collected "));

        Player player = new Player(PokerNetwork.COINPOKER, playerName);
        int post = text.lastIndexOf(" from ");
        String amountText = text.substring(playerName.length() + " collected ".length(), post);
        long amount = parseAmountInCents(amountText);

        String description = "";
        // " from pot " needs text after "pot", so lines ending in " from pot" or " from main pot"
        // get an empty description.
        if (text.contains(" from pot ")) {
            description = "from main pot";
        } else if (text.contains(" from side-pot ")) {
            int index = text.indexOf(" from side-pot ") + " from side-pot ".length();
            description = "from side pot " + text.substring(index, index + 1);
        }

        return new Result(player, amount, description);
    }


    private Result createCashesOutDeclaration(Token token) {
        String cashedOutText = " cashed out the hand for ";
        String text = token.getText();
        String playerName = text.substring(0, text.indexOf(cashedOutText));

        Player player = new Player(PokerNetwork.COINPOKER, playerName);
        String amountString = StringUtils.substringAfter(text, cashedOutText);
        // The amount stops at the first " | " after it, so text after that on the line is ignored.
        amountString = StringUtils.substringBefore(amountString, " | ");

        long amount = parseAmountInCents(amountString);
        String description = "cashed out the hand";

        return new Result(player, amount, "cashed out the hand");
    }


    /**
     * The name is the text between the first and last single quote; with zoomPoker false a
     * trailing " fast" is removed, e.g. "Table 'Alpha fast' 6-max" gives "Alpha".
     */
    private String tableName(boolean zoomPoker) {
        String text = getNextToken().getText();
        String quoted = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        if (zoomPoker) {
            return StringUtils.substringBeforeLast(quoted, ".");
        }
        return StringUtils.removeEnd(quoted, " fast");
    }

    /**
     * "Tournament #123, ..." gives "123"; otherwise the first all-digit quoted text such as '456'
     * gives "456", and null if neither appears.
     */
    private String parseTournamentNumber(String text) {
        if (text.contains("Tournament #")) {
            return StringUtils.substringBetween(text, "Tournament #", ",");
        }

        Pattern pattern = Pattern.compile("'(\\d+)'");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * The number runs from the first '#' to the next ':', e.g. "Hand #987: ..." gives 987; other
     * characters in between make Long.parseLong throw.
     */
    private long parseGameNumber(String line) {
        return Long.parseLong(StringUtils.substringBetween(line, "#", ":"));
    }

    /**
     * Two bracket groups are merged into one, and the first three cards are read, e.g. "*** FLOP
     * *** [c1 c2 c3]"; a bad or short card list sets cardsMissingError and returns null.
     */
    private Card[] flop(Token token) {
        String text = token.getText();

        if (text.contains("] [")) {
            text = text.replace("] [", " ");
        }

        String cardsInBrackets = StringUtils.substringBetween(text, "[", "]");

        String[] split = cardsInBrackets.split(" ");
        try {
            Card card1 = CardUtils.toCard(split[0]);
            Card card2 = CardUtils.toCard(split[1]);
            Card card3 = CardUtils.toCard(split[2]);

            return new Card[]{card1, card2, card3};
        } catch (Exception e) {
            cardsMissingError = true;
            Log.error("Flop cards missing: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the card in the last brackets, e.g. "*** TURN *** [c1 c2 c3] [c4]" gives c4; on
     * failure it flags cardsMissingError and returns null.
     */
    private Card turn(Token token) {
        String text = token.getText();
        text = StringUtils.substringAfterLast(text, "[");
        String cardString = StringUtils.substringBefore(text, "]");
        try {
            return CardUtils.toCard(cardString);
        } catch (Exception e) {
            cardsMissingError = true;
            Log.error("Turn card missing: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same rule as turn: the card in the last brackets, or null with cardsMissingError set.
     */
    private Card river(Token token) {
        String text = token.getText();
        text = StringUtils.substringAfterLast(text, "[");
        String cardString = StringUtils.substringBefore(text, "]");
        try {
            return CardUtils.toCard(cardString);
        } catch (Exception e) {
            cardsMissingError = true;
            Log.error("River card missing: " + e.getMessage());
            return null;
        }
    }

    /**
     * True when the lookahead's type is none of the given types; a null in the list also stops on
     * a token whose type is null.
     */
    private boolean tokenTypeIsNot(TokenType... tokenTypes) {
        return !ArrayUtils.contains(tokenTypes, getNextToken().getType());
    }

    /**
     * Builds one PlayerAction from an action token. The all-in flag comes from the line's suffix
     * and the capped flag from the cap marker; names are the text before each action marker. Token
     * types outside the cases, or a returned-bet line with neither marker, reach the
     * IllegalStateException.
     */
    private PlayerAction parsePlayerAction(SeatPlayer[] seatPlayers, Token token, Street street,
            Map<Player, Cards> cardsMap) {
        String text = token.getText();
        TokenType tokenType = token.getType();

        boolean isAllIn = text.endsWith(IS_ALL_IN_SUFFIX);
        boolean capped = text.contains(HAS_REACHED_THE_CAP);

        switch (tokenType) {
            case PLAYER_FOLDS: {
                String playerName = text.substring(0, text.indexOf(": folds"));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                return new PlayerAction(player, FOLDS, 0, street, isAllIn, capped);
            }
            case PLAYER_CALLS: {
                String playerName = text.substring(0, text.indexOf(": calls "));
                String amountText = text.substring(playerName.length() + ": calls ".length());
                long amount = parseAmountFromPlayerAction(amountText);
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                return new PlayerAction(player, CALLS, amount, street, isAllIn, capped);
            }
            case PLAYER_CHECKS: {
                String playerName = text.substring(0, text.length() - ": checks".length());
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                return new PlayerAction(player, CHECKS, 0, street, isAllIn, capped);
            }
            case PLAYER_BETS: {
                String playerName = text.substring(0, text.indexOf(": bets "));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                String amountText = text.substring(playerName.length() + ": bets ".length());
                long amount = parseAmountFromPlayerAction(amountText);
                return new PlayerAction(player, BETS, amount, street, isAllIn, capped);
            }

            // An ALLIN line is stored as an all-in bet of the stated amount.
            case PLAYER_IS_ALL_IN: {
                String playerName = text.substring(0, text.indexOf(": ALLIN "));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                String amountText = text.substring(playerName.length() + ": ALLIN ".length());
                long amount = parseAmountFromPlayerAction(amountText.trim());
                return new PlayerAction(player, BETS, amount, street, true, capped);
            }
            case PLAYER_RAISES: {
                String playerName = text.substring(0, text.indexOf(": raises "));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                String amountText = text.substring(playerName.length() + ": raises ".length());
                long amount = 0;

                // The raise target is the text after the last " to ", without the all-in suffix,
                // e.g. "4 to 10 and is all-in" gives "10"; without " to " this yields an empty
                // string.
                String toAmountString = StringUtils.removeEnd(StringUtils.substringAfterLast(amountText, " to "),
                        IS_ALL_IN_SUFFIX).trim();

                // raise string will be empty if is an all-in like: "Player: raises  and is all-in"
                if (isAllIn && toAmountString.isEmpty()) {

                    // find total player amount
                    boolean found = false;
                    // With no target, the raise is set to the player's starting stack, or left at
                    // 0 with an error logged if the name is not seated; readActions then
                    // recomputes all-in raises that have no " to ".
                    for (SeatPlayer seatPlayer : seatPlayers) {
                        if (seatPlayer.getPlayer().getName().equals(playerName)) {
                            amount = seatPlayer.getStackSize();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.error("Could not find player " + playerName
                                + " in seat players for raise amount: " + text);
                    }
                } else {
                    amount = parseAmountFromPlayerAction(toAmountString);
                }
                return new PlayerAction(player, RAISES_TO, amount, street, isAllIn, capped);
            }
            case PLAYER_SHOWS: {
                String playerName = text.substring(0, text.lastIndexOf(": shows ["));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);

                String description;
                // The hand description is the text inside the last parentheses when they are in
                // order, e.g. "(a pair)", and empty otherwise.
                if (text.contains("(") && text.contains(")")) {
                    int openingBracketPos = text.lastIndexOf('(');
                    int closingBracketPos = text.lastIndexOf(')');
                    if (closingBracketPos > openingBracketPos) {
                        description = text.substring(openingBracketPos + 1, closingBracketPos);
                    } else {
                        description = "";
                    }
                } else {
                    description = "";
                }
                String cardsString = StringUtils.substringBetween(text, "shows [", "]");
                if (cardsString != null && !StringUtils.isBlank(cardsString)) {
                    cardsString = cardsString.trim();
                    cardsMap.put(player, new Cards(toCards(cardsString)));
                }
                return new PlayerAction(player, SHOWS, 0, street, description, isAllIn, capped);
            }
            case PLAYER_MUCKS: {
                String playerName = text.substring(0, text.indexOf(": mucks hand"));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                return new PlayerAction(player, MUCKS, 0, street, isAllIn, capped);
            }
            case PLAYER_BET_RETURNED: {

                String returnedToMarker = " returned to ";
                int pos = text.indexOf(" returned to ");
                if (pos > 0) {
                    String playerName = text.substring(pos + returnedToMarker.length());
                    Player player = new Player(PokerNetwork.COINPOKER, playerName);
                    // "Uncalled bet (5) returned to Bob" gives Bob and "5", the closing
                    // parenthesis being dropped by pos - 1; returns are stored as negative bets so
                    // liveChipsIn and totals can skip or offset them.
                    String amountText = text.substring("Uncalled bet (".length(), pos - 1);
                    long amount = -parseAmountInCents(amountText);
                    return new PlayerAction(player, BETS, amount, street, false, false);
                }

                String returnMarker = ": RETURN ";
                pos = text.indexOf(": RETURN ");
                if (pos > 0) {
                    // For "Bob: RETURN 5" the name is the text before the first ": " and the
                    // amount is the text after the marker, stored as -5.
                    String playerName = StringUtils.substringBefore(text, ": ");
                    Player player = new Player(PokerNetwork.COINPOKER, playerName);
                    String amountText = StringUtils.substringAfter(text, ": RETURN ");
                    long amount = -parseAmountInCents(amountText);
                    return new PlayerAction(player, BETS, amount, street, false, false);
                }
            }
        }
        throw new IllegalStateException("Don't know how to parse player action " + tokenType);
    }

    /**
     * Removes the all-in suffix or everything from the cap marker onward before conversion, e.g.
     * "20 and has reached the cap" gives "20".
     */
    private long parseAmountFromPlayerAction(String amountText) {
        long amount;
        if (amountText.endsWith(IS_ALL_IN_SUFFIX)) {
            amount = parseAmountInCents(StringUtils.substringBefore(amountText, IS_ALL_IN_SUFFIX));
        } else if (amountText.contains(HAS_REACHED_THE_CAP)) {
            amount = parseAmountInCents(StringUtils.substringBefore(amountText, HAS_REACHED_THE_CAP));
        } else {
            amount = parseAmountInCents(amountText);
        }
        return amount;
    }

    /**
     * Stops on the hero's card line, the next hand, EOF or a blank line, whichever comes first.
     */
    private void skipToHeroHoleCards() {
        skipUntil(DEALT_TO_PLAYER, GAME_DECLARATION, EOF, EMPTY_LINE);
    }

    private String findOutHeroPlayerName(SeatPlayer[] seatPlayers) {
        // hero cards are given like this:  player_cards: 4 D7 DA
        // where the 4 is the seat number of the hero,
        // so we can use that to figure out the name
        if (getNextToken().getType() == DEALT_TO_PLAYER) {
            skipUntil(DEALT_TO_PLAYER, GAME_DECLARATION, EOF);
        }
        // The first word after "player_cards: " must be a seat number; a non-numeric first word
        // makes Integer.parseInt throw, and a seat no one holds gives null.
        if (getNextToken().getType() == DEALT_TO_PLAYER) {
            String line = getNextToken().getText();
            String cardString = line.replace("player_cards: ", "").trim();
            String[] cardNumbers = cardString.split(" ");
            int seatNumber = Integer.parseInt(cardNumbers[0]);
            for (SeatPlayer seatPlayer : seatPlayers) {
                if (seatPlayer.getSeatNumber() == seatNumber) {
                    return seatPlayer.getPlayer().getName();
                }
            }
        }
        return null;
    }

    /**
     * Reads cards from a player_cards line, e.g. "player_cards: 4 c1 c2" gives c1 and c2 after the
     * seat number is skipped, then consumes the line; the description only labels the exception.
     */
    private Card[] heroHoleCards(String gameDescription) throws HandWithoutHeroException {

        if (getNextToken().getType() != DEALT_TO_PLAYER) {
            throw new HandWithoutHeroException(gameDescription);
        }

        String holeCardsLine = getNextToken().getText();
        String cardsText = StringUtils.substringAfterLast(holeCardsLine, "player_cards: ").trim();

        Card[] cards = toCards(StringUtils.substringAfter(cardsText, " "));

        readNextToken();
        return cards;
    }

    private Card[] toCards(String cardsText) {
        // Cards are split on single spaces, so a double space yields an empty card string for
        // CardUtils.toCard.
        String[] cardStrings = cardsText.split(" ");
        Card[] cards = new Card[cardStrings.length];
        for (int i = 0; i < cardStrings.length; i++) {
            cards[i] = CardUtils.toCard(cardStrings[i]);
        }
        return cards;
    }

    private long parseAmountInCents(String amount) {
        // Removes a leading "Rs.", every "$" and the other currency symbol, commas and spaces,
        // e.g. "$1,234.5" becomes "1234.5".
        String corrected = StringUtils.removeStart(amount, "Rs.").replace("$", "").replace("\u20AE", "");
        corrected = corrected.replace(",", "");
        corrected = corrected.replace(" ", "");

        // For ring games, "1234.5" becomes "1234.50" through decimalFormat; text that
        // Double.parseDouble rejects throws NumberFormatException here.
        if (!isTournament) {
            corrected = decimalFormat.format(Double.parseDouble(corrected));
        }

        return CustomNumberParser.parse(corrected);
    }

    /**
     * Reads the blind section: each lookahead is handled by type and then consumed, until the
     * hole-cards header or a cancellation. Unrelated lines in between are skipped, and EOF before
     * either stop throws from readNextToken.
     */
    private List<PlayerAction> blindDeclarations() {
        List<PlayerAction> blinds = new ArrayList<PlayerAction>();

        do {
            if (getNextToken().getType() == BIG_BLIND) {
                String text = getNextToken().getText();
                String marker = text.contains(": posts auto big blind ") ? ": posts auto big blind " :
                        ": posts big blind ";
                String playerName = text.substring(0, text.indexOf(marker));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                String rest = text.substring(playerName.length() + marker.length());
                boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
                long amountInCents = parseAmountInCents(StringUtils.removeEnd(rest, IS_ALL_IN_SUFFIX));
                blinds.add(new BigBlind(player, amountInCents, allIn));
            } else if (getNextToken().getType() == SMALL_BLIND) {
                String text = getNextToken().getText();
                String marker = ": posts small blind ";
                String playerName = text.substring(0, text.indexOf(marker));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);

                String rest = text.substring(playerName.length() + marker.length());
                boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
                long amountInCents = parseAmountInCents(StringUtils.removeEnd(rest, IS_ALL_IN_SUFFIX));
                blinds.add(new SmallBlind(player, amountInCents, allIn));
            } else if (getNextToken().getType() == SMALL_AND_BIG_BLIND) {
                String text = getNextToken().getText();
                String marker = ": posts small & big blinds ";
                String playerName = text.substring(0, text.indexOf(marker));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);

                String rest = text.substring(playerName.length() + marker.length());
                boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
                long amountInCents = parseAmountInCents(StringUtils.removeEnd(rest, IS_ALL_IN_SUFFIX));
                // A combined small-and-big-blind post is split one third to the small blind and
                // two thirds to the big blind, e.g. 15 gives 5 and 10; only the big blind keeps
                // the all-in flag.
                blinds.add(new SmallBlind(player, amountInCents / 3, false));
                blinds.add(new BigBlind(player, (int) (amountInCents / 1.5), allIn));
            } else if (getNextToken().getType() == ANTE) {
                String text = getNextToken().getText();
                String marker = ": posts ";
                String playerName = text.substring(0, text.indexOf(marker));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);
                int index = text.indexOf(" ante ");
                // Six is the length of " ante "; the amount is the first word after it, and this
                // line type marks all-in by a trailing " ALLIN" rather than the usual suffix.
                String rest = text.substring(index + 6).trim();
                long amountInCents = parseAmountInCents(rest.split(" ")[0]);
                boolean allIn = rest.endsWith(" ALLIN");
                blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amountInCents, PREFLOP, allIn, false));
            } else if (getNextToken().getType() == GIANT_BLIND) {
                String text = getNextToken().getText();
                String marker = ": posts giant blind ";
                String playerName = text.substring(0, text.indexOf(marker));
                Player player = new Player(PokerNetwork.COINPOKER, playerName);

                String rest = text.substring(playerName.length() + marker.length());
                boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
                long amountInCents = parseAmountInCents(StringUtils.removeEnd(rest, IS_ALL_IN_SUFFIX));
                blinds.add(new GiantBlind(player, amountInCents, allIn));
            } else if (getNextToken().getType() == DEAD_BLIND) {
                blinds.add(parseAutoBigBlind(getNextToken()));
            } else if (getNextToken().getType() == STRADDLE) {
                Straddle straddle = parseStraddle(getNextToken());
                blinds.add(straddle);
            }
            readNextToken();
        } while (getNextToken().getType() != DEALING_DOWN_CARDS && getNextToken().getType() != HAND_CANCELED);

        return blindsAfterAnAllInAnteAreNoMoney(blinds);
    }

    /**
     * Once a player's ante is all-in, any later small or big blind of theirs becomes a zero all-in
     * blind. The all-in ante itself and that player's later blinds of any other type are not
     * copied; blinds earlier in the list are kept.
     */
    private static List<PlayerAction> blindsAfterAnAllInAnteAreNoMoney(List<PlayerAction> blinds) {
        Set<Player> allInOnAnte = new HashSet<Player>();

        List<PlayerAction> revised = new ArrayList<PlayerAction>(blinds.size());
        for (PlayerAction blind : blinds) {
            if (blind.getActionType() == POSTS_ANTE && blind.isAllIn()) {
                allInOnAnte.add(blind.getPlayer());
            } else if (allInOnAnte.contains(blind.getPlayer())) {
                if (blind.getActionType() == POSTS_BIG_BLIND) {
                    revised.add(new BigBlind(blind.getPlayer(), 0, true));
                } else if (blind.getActionType() == POSTS_SMALL_BLIND) {
                    revised.add(new SmallBlind(blind.getPlayer(), 0, true));
                }
            } else {
                revised.add(blind);
            }
        }
        return revised;
    }

    /**
     * Finds the game type and the blind pair on the game line. With a currency code the pair is
     * the text before " USD)", " EUR)" or " INR)"; otherwise up to four parenthesised groups are
     * tried for one containing "/" with a numeric first half. The limit bets copy the blinds, and
     * the zero ante and ten seats are replaced by callers.
     */
    private TableDeclaration tableGameType(String gameLine) {
        GameType gameType;
        try {
            gameType = parseGameType(gameLine);
        } catch (UnknownGameTypeException e) {
            warner.warn(e.getMessage() + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
            return null;
        }

        String blindText = "";
        if (gameLine.contains(" USD)")) {
            blindText = findBlindText(gameLine, " USD)");
        } else if (gameLine.contains(" EUR)")) {
            blindText = findBlindText(gameLine, " EUR)");
        } else if (gameLine.contains(" INR)")) {
            blindText = findBlindText(gameLine, " INR)");
        } else {
            int start = -1;
            int count = 0;
            do {
                start = gameLine.indexOf('(', start + 1);
                int end = gameLine.indexOf(')', start + 1);
                String test = gameLine.substring(start, end);
                if (test.contains("/")) {
                    blindText = test.substring(1);
                    String[] split = blindText.split("/", 2);
                    String numberTestString = split[0].replaceAll(" ", "").replaceAll(",", "").replace(".", "");
                    // A leading non-digit such as a currency sign is skipped before the numeric
                    // test, e.g. "$0.50" becomes "050", which passes.
                    if (!Character.isDigit(numberTestString.charAt(0))) {
                        numberTestString = numberTestString.substring(1);
                    }
                    if (StringUtils.isNumeric(numberTestString)) {
                        break;
                    }
                } else {
                    start++;
                }
            }
            while (++count < 4);
        }

        String blindsBeforeDash;
        // Text after " - " is dropped and " ante..." is cut from the big blind, e.g. "10/20 ante
        // 2" gives blinds of 10 and 20.
        if (blindText.contains(" - ")) {
            blindsBeforeDash = StringUtils.substringBefore(blindText, " - ");
        } else {
            blindsBeforeDash = blindText;
        }
        String[] bets = blindsBeforeDash.split("/");

        int cut = bets[1].toLowerCase(Locale.ENGLISH).indexOf(" ante");
        if (cut > 0) {
            bets[1] = bets[1].substring(0, cut);
        }
        long smallBlind = parseAmountInCents(bets[0]);
        long bigBlind = parseAmountInCents(bets[1]);
        long smallBet = smallBlind;
        long bigBet = bigBlind;
        return new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, 0L, TEN_PLAYERS);
    }

    /**
     * Walks backwards from three characters before the ending until the slice starts with "(",
     * e.g. "(0.50/1.00 USD)" gives "0.50/1.00"; after 30 steps or on reaching index 0 the whole
     * line is returned.
     */
    private String findBlindText(String text, String ending) {
        final int end = text.indexOf(ending);
        int count = 0;
        int start = end - 3;
        do {
            count++;
            String test = text.substring(start, end);
            if (test.startsWith("(")) {
                // found it!
                return test.substring(1);
            } else {
                start--;
            }
            if (start == 0) {
                return text;
            }
        } while (count < 30);
        return text;
    }

    private GameType parseGameType(String text) {

        // Mixed and multi-game formats are rejected before any test below can match part of their
        // names.
        if (text.contains("6+ Hold'em")) {
            throw new UnknownGameTypeException("Unsupported game type: 6+ Hold'em");
        }

        if (text.contains("Mixed Hold'em")) {
            throw new UnknownGameTypeException("Unsupported game type: Mixed Hold'em");
        }
        if (text.contains("Mixed NLH/PLO")) {
            throw new UnknownGameTypeException("Unsupported game type: Mixed NLH/PLO");
        }
        if (text.contains("8-Game")) {
            throw new UnknownGameTypeException("Unsupported game type: 8-Game");
        }

        if (text.contains("HORSE")) {
            throw new UnknownGameTypeException("Unsupported game type: HORSE");
        }

        // Used only to build the message of the final exception.
        String gameTypeString = getGameTypeString(text);

        // Capped no-limit is checked before plain no-limit, which would otherwise match the same
        // line.
        if (text.contains(" Cap ")
                && (text.contains("Hold'em No Limit") || text.toUpperCase(Locale.ENGLISH).contains("ALL-IN POKER"))) {
            return GameType.CAP_NO_LIMIT_HOLDEM;
        }

        if (text.contains("Hold'em No Limit")
                || (text.contains("Hold'em") && text.contains("No Limit"))
                || text.contains(": NLH ")
                ) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("Hold'em Pot Limit")) {
            return GameType.POT_LIMIT_HOLDEM;
        } else if (text.contains("Hold'em Limit")) {
            // Order matters: "5 Card Omaha Pot Limit" also contains "Omaha Pot Limit", so the
            // five- and six-card and Courchevel tests must come before the plain Omaha ones.
            return GameType.LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("6 Card Omaha Hi/Lo")) {
            // need to check for 6 card first, otherwise gets confused with 5 card
            return GameType.HI_LO_POT_LIMIT_OMAHA_6;
        } else if (text.contains("5 Card Omaha Hi/Lo")) {
            return GameType.HI_LO_POT_LIMIT_OMAHA_5;
        } else if (text.contains("Omaha Hi/Lo Limit") || text.contains("Omaha Hi/Lo Pot Limit")) {
            return GameType.HI_LO_LIMIT_OMAHA;
        } else if (text.contains("5 Card Omaha Pot Limit") || text.contains("PLO 5")) {
            return GameType.POT_LIMIT_OMAHA_5;
        } else if (text.contains("5 Card Omaha No Limit")) {
            return GameType.NO_LIMIT_OMAHA_5;
        } else if (text.contains("6 Card Omaha Pot Limit") || text.contains("PLO 6")) {
            return GameType.POT_LIMIT_OMAHA_6;
        } else if (text.contains("Courchevel Pot Limit")) {
            return GameType.POT_LIMIT_OMAHA_COURCHEVEL;
        } else if (text.contains("Courchevel Hi/Lo")) {
            return GameType.HI_LO_POT_LIMIT_OMAHA_COURCHEVEL;
        } else if (text.contains("Omaha Pot Limit") || text.contains("PLO 4")) {
            return GameType.POT_LIMIT_OMAHA;
        } else if (text.contains("Omaha No Limit")) {
            return GameType.NO_LIMIT_OMAHA;
        } else if (text.contains("Omaha Hi/Lo No Limit")) {
            return GameType.HI_LO_NO_LIMIT_OMAHA;
        }

        throw new UnknownGameTypeException("Unsupported game type: " + gameTypeString);
    }

    /**
     * Takes the text between ": " and " (" (or "("). For tournament text with " - ", it keeps what
     * follows the first space between ", " and " - ", e.g. "Tournament #5, Big Omaha - x" gives
     * "Omaha"; without " - " it keeps the last word.
     */
    private String getGameTypeString(String text) {
        String gameTypeText;
        if (text.contains(" (")) {
            gameTypeText = StringUtils.substringBetween(text, ": ", " (").trim();
        } else {
            gameTypeText = StringUtils.substringBetween(text, ": ", "(").trim();
        }
        if (!gameTypeText.contains("Tournament #")) {
            return gameTypeText;
        }

        if (!gameTypeText.contains(" - ")) {
            return StringUtils.substringAfterLast(gameTypeText, " ");
        }

        gameTypeText = StringUtils.substringBetween(gameTypeText, ", ", " - ");
        gameTypeText = StringUtils.substringAfter(gameTypeText, " ");
        return gameTypeText;
    }

    /**
     * "... Seat #3 is the button" gives 3; a missing or blank seat number gives the default of 1.
     */
    private int buttonDeclaration() {
        String text = getNextToken().getText();
        final String afterSeatNumber = StringUtils.substringBetween(text, "Seat #", " is the button");

        if (StringUtils.isBlank(afterSeatNumber)) {
            // no button shown: default to seat 1
            return 1;
        }

        return Integer.parseInt(afterSeatNumber);
    }

    /**
     * The word before "-max" gives the size, e.g. "Table 'A' 6-max" yields 6; a line without
     * "-max" or with a non-numeric word falls back to ten players.
     */
    private TableSize maxPlayersDeclaration(String text) {
        String beforeMax = StringUtils.substringBefore(text, "-max");
        // e.g. 7-max, 2-max
        String maxString = StringUtils.substringAfterLast(beforeMax, " ");
        Integer maxPlayers = Ints.tryParse(maxString);
        if (maxPlayers == null) {
            return TEN_PLAYERS;
        }
        return TableSize.valueOf(maxPlayers);
    }

    /**
     * Reads seat lines until the first blind, ante, straddle or cancellation; any other line is
     * skipped. E.g. "Seat 3: Bob (1,000 in chips)" gives seat 3, name Bob, since the name ends two
     * characters before "(", and a stack from "1,000".
     */
    private SeatPlayer[] playerDeclarations() {
        List<SeatPlayer> playerDeclarations = new ArrayList<SeatPlayer>();
        while (tokenTypeIsNot(SMALL_BLIND, BIG_BLIND, ANTE, SMALL_AND_BIG_BLIND, STRADDLE, HAND_CANCELED)) {
            if (getNextToken().getType() == SEAT) {
                String text = getNextToken().getText();
                int chipsEnd = text.toLowerCase(Locale.ENGLISH).indexOf(" in chips");
                int chipsStart = text.lastIndexOf('(', chipsEnd) + 1;
                int colonPos = text.indexOf(':');
                int seatNumber = Integer.parseInt(text.substring(5, colonPos));
                String playerName = text.substring(colonPos + 2, chipsStart - 2);
                long stackSize = parseAmountInCents(text.substring(chipsStart, chipsEnd));
                boolean sittingOut = text.endsWith("is sitting out");
                if (StringUtils.isBlank(playerName)) {
                    // A seat with an empty name is still kept, under a name built from its seat
                    // number.
                    playerName = "Unknown " + seatNumber;
                }
                playerDeclarations.add(new SeatPlayer(seatNumber, new Player(PokerNetwork.COINPOKER, playerName),
                        stackSize, sittingOut));
            }
            readNextToken();
        }
        return playerDeclarations.toArray(new SeatPlayer[0]);
    }

    /**
     * Fills only index-0 streets that are still null from the last bracket group of a Board line,
     * e.g. "Board [c1 c2 c3 c4]" sets flop c1 to c3 and turn c4 and leaves the river alone. Each
     * street set this way gets a new map holding only key 0.
     */
    private void parseBoard(String board, Actions actions) {
        if (!board.startsWith("Board")) {
            return;
        }
        String afterBracket = StringUtils.substringAfterLast(board, "[");
        String boardCards = StringUtils.substringBefore(afterBracket, "]");
        if (StringUtils.isBlank(boardCards)) {
            return;
        }
        Card[] cards = toCards(boardCards.trim());
        if (actions.getFlop(0) == null) {
            Card[] flopCards = new Card[3];
            int i = 0;
            while (i < 3) {
                flopCards[i] = cards[i++];
            }
            Map<Integer, Card[]> flopMap = new HashMap<Integer, Card[]>();
            flopMap.put(0, flopCards);
            actions.setFlops(flopMap);
        }
        if (actions.getTurn(0) == null && cards.length >= 4) {
            Map<Integer, Card> turnMap = new HashMap<Integer, Card>();
            turnMap.put(0, cards[3]);
            actions.setTurns(turnMap);
        }
        if (actions.getRiver(0) == null && cards.length >= 5) {
            Map<Integer, Card> riverMap = new HashMap<Integer, Card>();
            riverMap.put(0, cards[4]);
            actions.setRivers(riverMap);
        }
    }
}
