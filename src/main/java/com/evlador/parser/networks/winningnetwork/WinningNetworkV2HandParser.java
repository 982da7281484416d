/*
 * Turns a Winning Network text hand history into Hand objects. readNextToken sorts each raw line
 * into a TokenType. parseNextHand and parseHand then consume those tokens in a fixed order:
 * header, table/button line, seats, blinds, hole cards, street actions, summary pot line, seat
 * summaries. Per-hand state is shared between steps: seated player names, a substitute for a blank
 * name, the big blind, and tokens set aside while reading blinds. Run-it-twice flags, inherited
 * from HandParser and set while tokenizing, make one text hand produce two Hand objects; the
 * second is stored and handed out by the next parseNextHand call.
 */
package com.evlador.parser.networks.winningnetwork;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Actions;
import com.evlador.parser.model.BigBlind;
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
import com.evlador.parser.model.SmallBlind;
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
import com.evlador.parser.run_it_twice.RunItTwiceAdjuster;
import com.evlador.parser.summary.ContributionCalculator;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static com.evlador.parser.commonslangrepackaged.StringUtils.*;
import static com.evlador.parser.parsingsupport.tokens.TokenType.*;

public class WinningNetworkV2HandParser extends HandParser {

    /**
     * Prefixes that mark the first line of a hand; isHandDeclarationLine checks a trimmed line
     * against each one.
     */
    private static final List<String> HAND_STARTS = Arrays.asList("Hand #", "Game Hand #");
    /**
     * Parses the last dash-separated segment of the header line with its fields read as UTC;
     * parseGameDateTime later shifts the result into the JVM default zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'UTC'").withZoneUTC();
    /**
     * Trailing marker on all-in lines; parseBlinds and parseAmountFromPlayerAction strip it before
     * reading an amount, and parsePlayerAction sets the all-in flag from it.
     */
    private static final String IS_ALL_IN_SUFFIX = " and is all-in";
    /**
     * Marker inside capped bet lines; parsePlayerAction sets the capped flag when it appears, and
     * parseAmountFromPlayerAction cuts the amount text before it.
     */
    private static final String HAS_REACHED_THE_CAP = " and has reached the ";
    private static final PokerNetwork POKER_NETWORK = PokerNetwork.WINNING_NETWORK;
    /**
     * Receives the unsupported-game-type warnings and the warnings about seat lines that have no
     * stack.
     */
    private final Warner warner = new Warner();
    /**
     * Kept as a separate instance so that warnings about hands with no "Dealt to" line go apart
     * from the other warnings.
     */
    private final Warner noHeroPlayerWarner = new Warner();
    /**
     * Player-action tokens that findBlindsIfAny meets before the "Dealt to" line. The list is
     * cleared at the start of each hand, and readActions puts these tokens at the front of the
     * preflop actions.
     */
    private final List<Token> actionsBeforeHoleCards = new ArrayList<>();
    /**
     * Uncalled-bet tokens met while blinds are read. blindDeclarations clears the list per hand,
     * and readActions adds them as the very first preflop actions, before actionsBeforeHoleCards.
     */
    private final List<Token> returnsAmongBlinds = new ArrayList<>();
    /**
     * Set by playerDeclarations when a seat line has a blank name and reset by parseNextHand.
     * checkForMissingPlayerName substitutes playerNameThatIsMissing for blank names only while
     * this flag is set. Only one substitute is held, so with two blank seats the later one wins.
     */
    private volatile boolean isPlayerNameMissing = false;
    private volatile String playerNameThatIsMissing = "";
    /**
     * Big blind from the header line, set just before blindDeclarations so parseBlinds can split
     * dead posts into live and dead parts; a value of zero or less makes the whole post count as
     * live.
     */
    private long handBigBlind = 0;
    /**
     * Names from the current hand's seat lines. playerDeclarations clears and refills this list,
     * and readNextToken uses it to cut a leading player name off a line before classifying it.
     */
    private volatile List<String> playerList = new ArrayList<>();
    /**
     * Both patterns pick the number out of the header when the "#" number is not followed directly
     * by " - ".
     */
    private Pattern handNumberpattern = Pattern.compile("Hand #\\d+");
    private Pattern tournamentNumberpattern = Pattern.compile("Tournament #\\d+");

    public WinningNetworkV2HandParser(Reader reader, File file) {
        super(reader, file);
    }

    @Override
    public void readNextToken() {
        // Once the current token is EOF, any further read raises ParserException wrapping
        // EOFException, so loops that never meet their stop token end with that exception instead
        // of spinning.
        if (getNextToken().getType() == TokenType.EOF) {
            throw new ParserException(new EOFException());
        }

        String nextLine = readNextLine();
        String origNextLine = nextLine;
        // When a line starts with a seated player's name, all of the name except its last
        // character is cut off, so the branches below classify only the text after the name. For
        // example, with "Al" seated, "Al folds" becomes "l folds". Names are tried in seat order
        // and the first prefix match wins. The token still stores origNextLine, so this cut only
        // affects classification.
        playerloop:
        if (nextLine != null) {
            for (String playerName : playerList) {
                if (nextLine.startsWith(playerName)) {
                    nextLine = nextLine.substring(playerName.length() - 1);
                    break playerloop;
                }
            }
        }

        // The line counter advances for every read, including the read that reaches end of input.
        incrementLineNumber();
        if (nextLine != null) {
            nextLine = nextLine.trim();
        }

        // Branches are tried in order and the first match wins. For example, "posts the small
        // blind " is tested before the catch-all "posts " that marks a dead blind, and "Dealt to "
        // is tested before any action wording.
        TokenType type;
        if (nextLine == null) {
            type = EOF;
            nextLine = "";
            origNextLine = "";
        } else if (isHandDeclarationLine(nextLine)) {
            type = GAME_DECLARATION;
        } else if (nextLine.endsWith(" is the button")) {
            type = TABLE_DECLARATION;
        } else if (nextLine.startsWith("Seat ") && nextLine.contains(":") && StringUtils.isNumeric(StringUtils.substringBetween(nextLine, "Seat ", ":"))) {
            type = SEAT;
        } else if (nextLine.contains(": posts small & big blinds ")) {
            type = SMALL_AND_BIG_BLIND;
        } else if (nextLine.contains("posts the small blind ")) {
            type = SMALL_BLIND;
        } else if (nextLine.contains("posts the big blind ")) {
            type = BIG_BLIND;
        } else if (nextLine.contains("posts ante ")) {
            type = ANTE;
        } else if (nextLine.contains("posts ")) {
            type = DEAD_BLIND;
        } else if (nextLine.equals("*** HOLE CARDS ***")) {
            type = DEALING_DOWN_CARDS;
        } else if (nextLine.startsWith("*** RUN IT TWICE ***")) {
            // The run-it-twice header itself produces no token data. It only raises the flag that
            // parseNextHand, parseHand and getRemainingTokens read; FLOP 2, TURN 2 and RIVER 2
            // raise the same flag.
            isRunItTwice = true;
            type = IGNORE;
        } else if (nextLine.startsWith("*** FLOP ***")
                || nextLine.startsWith("*** FIRST FLOP ***")
                || nextLine.startsWith("*** FLOP 1 ***")) {
            type = DEALING_FLOP;
        } else if (nextLine.startsWith("*** FLOP 2 ***")) {
            type = DEALING_FLOP;
            isRunItTwice = true;
        } else if (nextLine.startsWith("*** TURN ***")
                || nextLine.startsWith("*** FIRST TURN ***")
                || nextLine.startsWith("*** TURN 1 ***")) {
            type = DEALING_TURN;
        } else if (nextLine.startsWith("*** TURN 2 ***")) {
            type = DEALING_TURN;
            isRunItTwice = true;
        } else if (nextLine.startsWith("*** RIVER ***")
                || nextLine.startsWith("*** FIRST RIVER ***")
                || nextLine.startsWith("*** RIVER 1 ***")) {
            type = DEALING_RIVER;
        } else if (nextLine.startsWith("*** RIVER 2 ***")) {
            type = DEALING_RIVER;
            isRunItTwice = true;
        } else if (nextLine.startsWith("*** SUMMARY ***")) {
            type = SUMMARY;
        } else if (nextLine.startsWith("*** SHOW DOWN 1 ***")) {
            // showdownCurrentNumber selects the showdownPlayerResultsMap entry: 0 collects the
            // first run's winners and 1 the second run's, as filled in getRemainingTokens.
            showdownCurrentNumber = 0;
            type = SHOWDOWN;
        } else if (nextLine.startsWith("*** SHOW DOWN 2 ***")) {
            showdownCurrentNumber = 1;
            type = SHOWDOWN;
        } else if (nextLine.startsWith("Dealt to ")) {
            type = DEALT_TO_PLAYER;
        } else if (nextLine.startsWith("Uncalled bet (")) {
            type = PLAYER_BET_RETURNED;
        } else if (nextLine.endsWith("folds")) {
            type = PLAYER_FOLDS;
        } else if (nextLine.contains("calls ")) {
            type = PLAYER_CALLS;
        } else if (nextLine.endsWith("checks")) {
            type = PLAYER_CHECKS;
        } else if (nextLine.contains("bets ")) {
            type = PLAYER_BETS;
        } else if (nextLine.contains("caps ")) {
            type = PLAYER_BETS;
        } else if (nextLine.contains("raises ")) {
            type = PLAYER_RAISES;
        } else if (nextLine.contains("shows [")) {
            type = PLAYER_SHOWS;
        } else if (nextLine.contains(" cashed out hand for ")) {
            type = PLAYER_CASHES_OUT;
        } else if (nextLine.contains("mucks hand")) {
            type = PLAYER_MUCKS;
        } else if (nextLine.contains("from side pot") || nextLine.contains("from main pot")) {
            type = PLAYER_WINS;
        } else if (nextLine.startsWith("Total pot ") || nextLine.startsWith("Main pot ")) {
            type = POT_SUMMARY;
        } else {
            type = UNKNOWN;
        }
        // The token keeps the untrimmed, uncut line, and every line read, including the empty one
        // at EOF, is appended to the hand history text.
        setNextToken(new Token(type, origNextLine));
        getHandHistoryText().append(origNextLine).append(SystemUtils.LINE_SEPARATOR);

    }

    private boolean isHandDeclarationLine(String nextLine) {
        for (String handStart : HAND_STARTS) {
            if (nextLine.startsWith(handStart)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Hand parseNextHand() throws HandWithoutHeroException {

        // Run-it-twice hands are returned over two calls. The call that parses the hand returns
        // the first run and leaves isRunItTwice set. The next call sees that flag, marks
        // clearRunItTwiceHand and returns the stored second run without reading input. The call
        // after that clears the stored hand, the showdown index and the showdown results, then
        // parses normally.
        isPlayerNameMissing = false;
        playerNameThatIsMissing = "";
        if (clearRunItTwiceHand) {
            runItTwiceSecondHand = null;
            clearRunItTwiceHand = false;
            showdownCurrentNumber = -1;
            showdownPlayerResultsMap.clear();
        }
        if (isRunItTwice) {
            clearRunItTwiceHand = true;
            isRunItTwice = false;
            return runItTwiceSecondHand;
        }
        // The tokenizer must already sit on a header line; any other token gives null without
        // consuming input.
        if (getNextToken().getType() != GAME_DECLARATION) {
            return null;
        }
        final String firstLine = getNextToken().getText();
        return parseHand();
    }

    private Hand parseHand() throws HandWithoutHeroException {
        String firstLine = getNextToken().getText();
        // Tournament hands are recognized by " Tournament " in the header; this decides where the
        // tournament number, the limits and the table name come from.
        boolean tournamentHand = firstLine.contains(" Tournament ");
        long gameNumber;

        // For example, "Hand #123 - ..." gives 123 from the regex. The substring fallback reads up
        // to the first " - ", and Long.parseLong throws NumberFormatException if neither approach
        // yields digits.
        Matcher matcher = handNumberpattern.matcher(firstLine);
        if (matcher.find()) {
            gameNumber = Long.parseLong(matcher.group().replace("Hand #", "").trim());
        } else {
            gameNumber = Long.parseLong(StringUtils.substringBetween(firstLine, "Hand #", " - "));
        }
        String tournamentNumber;

        if (tournamentHand) {
            matcher = tournamentNumberpattern.matcher(firstLine);
            if (matcher.find()) {
                tournamentNumber = matcher.group().replace("Tournament #", "").trim();
            } else {
                tournamentNumber = StringUtils.substringBetween(firstLine, " Tournament #", " - ");
            }
        } else {
            tournamentNumber = "";
        }
        // Splits on "- " with at most one whitespace character before it. The last segment is the
        // date, and the one before it holds the limits, wrapped in parentheses for tournaments.
        // For example, "Hand #1 - Holdem (No Limit) - 1/2 - <date>" gives the limits "1/2".
        String[] firstLineSplit = firstLine.split("\\s?- ");
        GameType gameType;
        try {
            // An unsupported game is reported and skipped by returning null.
            gameType = parseGameType(firstLine);
        } catch (UnknownGameTypeException e) {
            warner.warn(e.getMessage() + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
            return null;
        }
        String bettingLimits;
        if (tournamentHand) {
            bettingLimits = StringUtils.substringBetween(firstLineSplit[firstLineSplit.length - 2], "(", ")");
        } else {
            bettingLimits = firstLineSplit[firstLineSplit.length - 2];
        }

        String[] bets = bettingLimits.split("/");

        // For example, "1/2, Ante 0.25" leaves bets[1] as "2", so the ante is not read as part of
        // the big blind.
        if (bets.length > 1 && bets[1] != null && bets[1].contains(", Ante"))//Strip an ante listed after the big blind
        {
            bets[1] = StringUtils.substringBefore(bets[1], ", Ante").trim();
        }

        long smallBet, bigBet, smallBlind, bigBlind;
        // In fixed limit the two numbers are the small and big bet; the big blind is taken to
        // equal the small bet and no small blind is recorded. For example, "2/4" gives smallBet 2,
        // bigBet 4 and bigBlind 2 (in parsed units).
        if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
            smallBet = parseAmountInCents(bets[0]);
            bigBet = parseAmountInCents(bets[1]);
            smallBlind = 0;
            bigBlind = smallBet;
        } else {
            smallBet = 0;
            bigBet = 0;
            smallBlind = parseAmountInCents(bets[0]);
            bigBlind = parseAmountInCents(bets[1]);
        }

        final DateTime gameDate = parseGameDateTime(firstLineSplit[firstLineSplit.length - 1]);
        final boolean playMoney = isPlayMoney(firstLine);

        skipUntil(TABLE_DECLARATION);
        // Tournament table names are prefixed with the tournament number, for example "42-" plus
        // the parsed table name, so they never equal "Blitz Poker" and are never marked fast fold.
        String tableName = tournamentHand ? tournamentNumber + "-" + tableName() : tableName();
        final boolean fastFold = "Blitz Poker".equals(tableName);

        // The cap marker only upgrades No Limit Hold'em; other games keep their parsed type.
        final boolean capTable = getNextToken().getText().contains(" (Cap) ");
        if (capTable && gameType == GameType.NO_LIMIT_TEXAS_HOLDEM) {
            gameType = GameType.CAP_NO_LIMIT_HOLDEM;
        }

        // Table size, table name and button are all read from the same table line, so they must be
        // parsed before skipUntil(SEAT) moves past it.
        final TableSize tableSize = maxPlayersDeclaration(getNextToken().getText());
        TableType tableType = tournamentHand? TableType.TOURNAMENTS : TableType.RING_GAMES;
        final Tournament tournament = tournamentHand ? new Tournament(gameDate, parseTournamentDescription(firstLineSplit), tournamentNumber, gameType, tableSize) : Tournament.NULL_TOURNAMENT;

        final int button = buttonDeclaration();
        skipUntil(SEAT);
        SeatPlayer[] seatDeclarations = playerDeclarations();
        // The warning is raised after all seats are read, because playerDeclarations is what sets
        // the missing-name fields.
        if (isPlayerNameMissing) {
            Log.warning("WPN #" + gameNumber + " has a missing player name, using name: " + playerNameThatIsMissing);
        }
        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        // Must be set before blindDeclarations and findBlindsIfAny, because parseBlinds uses it to
        // decide how much of a dead post is live.
        handBigBlind = bigBlind;
        final List<PlayerAction> blinds = blindDeclarations();
        if (getNextToken().getType() == HAND_CANCELED) {
            return null;
        }

        long ante = determineAnte(blinds);
        TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);

        // When the table line gives no name, a name is built from game type, table size and both
        // blinds, with the big blind first.
        if (isBlank(tableName)) {
            tableName = gameType + " " + tableSize + " " + bigBlind + "/" + smallBlind;
        }
        // Blind lines that appear after the hole-cards header are added to the same blinds list,
        // so they must be read before positions are computed.
        findBlindsIfAny(blinds);

        // A hand with no "Dealt to" line before the flop or EOF has no hero and is dropped with a
        // warning.
        final String playerName = playerName();
        if (playerName == null) {
            noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber + ". Data-mined or purchased hands not supported.");
            return null;
        }
        final Player hero = new Player(POKER_NETWORK, playerName);

        // heroHoleCards advances one token past the "Dealt to" line, so readActions starts on the
        // first action.
        final Card[] heroHoleCards = heroHoleCards();
        final Map<Player, Cards> cardsMap = new HashMap<>();
        final Actions actions = readActions(cardsMap);
        // Positions depend on the seat list, the posted blinds and the button seat, all of which
        // are complete at this point.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        // readActions already stops on SUMMARY, so this loop normally does nothing. The single
        // read after it moves past the summary header, and one-word lines before the pot line are
        // skipped.
        while (getNextToken().getType() != SUMMARY) {
            readNextToken();
        }
        readNextToken();
        while (getNextToken().getType() == UNKNOWN && getNextToken().getText().matches("[A-Za-z]+")) {//skip single-word lines
            readNextToken();
        }
        long totalPot = 0L;
        List<Long> pots = new ArrayList<>();
        long rake = 0L;
        long statedRake = 0L;

        if (getNextToken().getType() == POT_SUMMARY) {
            totalPot = WPNPotSplitter.parseTotalPot(getNextToken().getText());
            pots = WPNPotSplitter.parsePot(getNextToken().getText());
            rake = parseRake(getNextToken().getText());
            statedRake = rake;
            // Uses the amount actually put in to tell whether the stated pot already left out the
            // rake. For example, with 1000 put in, "Total pot 950" and a rake of 50, the pot
            // becomes 1000.
            if (rake > 0 && putIn(blinds, actions) == totalPot + rake) {
                totalPot += rake;//the stated pot excludes the rake
            }
            // Each run gets half; integer division drops the odd unit, so a pot of 1001 becomes
            // 500 per run.
            if (isRunItTwice) {
                totalPot /= 2;
                rake /= 2;
                pots = RunItTwiceAdjuster.halvePots(pots);
            }
        }


        final List<String> postHandSeatSummaries = getPostHandSeatSummaries();
        // Cards from the seat summaries are merged over the cards already found in show lines;
        // extractCards then sets the hero's entry to the dealt hole cards.
        cardsMap.putAll(extractCards(postHandSeatSummaries, hero.getName(), heroHoleCards, seatDeclarations));

        GameProperties properties = new GameProperties();
        properties.put(GameProperties.Key.FAST_FOLD, fastFold);

        List<Result> resultDeclarations = actions.getResultDeclarations();
        // Used when no collect lines were read; at most one result is produced, from the first
        // seat summary that shows a win.
        if (resultDeclarations.isEmpty()) {
            Result result = synthesizeResult(postHandSeatSummaries);
            if (result != null) {
                resultDeclarations.add(result);
            }
        }
        // Outside run-it-twice splitting the whole, possibly halved, rake stays on the single
        // hand.
        long firstRunRake = rake;
        // Only ring games are split. The blinds are tagged with the original game number, and the
        // second hand reuses it plus one. It gets the second run's boards (key 1), the
        // returning-bet river actions, the second showdown's results, and the part of the unhalved
        // stated rake that balanceRuns did not give to the first run.
        if (tableType == TableType.RING_GAMES && actions.isRunItTwice()) {
            for (PlayerAction action : blinds) {
                action.setOriginalGameNumber(gameNumber);
            }
            List<PlayerAction> secondRunRiverActions = RunItTwiceAdjuster.makeRunItTwiceReturningBets(actions, seatDeclarations, blinds);
            firstRunRake = RunItTwiceAdjuster.balanceRuns(blinds, actions, secondRunRiverActions, showdownPlayerResultsMap.get(0), statedRake);
            long secondRunRake = statedRake - firstRunRake;
            runItTwiceSecondHand = new Hand(POKER_NETWORK, gameNumber + 1, tournament, tableType, playMoney, tableDeclaration, gameDate, tableName, seatDeclarations,
                    blinds, heroHoleCards, actions.getPreflopActions(), actions.getFlop(1), actions.getFlopActions(), actions.getTurn(1), actions.getTurnActions(),
                    actions.getRiver(1), secondRunRiverActions, showdownPlayerResultsMap.get(1), hero, secondRunRake, totalPot, pots, cardsMap, getHandHistoryText().toString(), properties, new ArrayList<>(), actions.isRunItTwice());
        }

        // The first hand takes its results from the collect lines, or from the first showdown when
        // the hand was run twice, and its boards from key 0.
        return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney, tableDeclaration, gameDate, tableName, seatDeclarations,
                blinds, heroHoleCards, actions.getPreflopActions(), actions.getFlop(0), actions.getFlopActions(), actions.getTurn(0), actions.getTurnActions(), actions.getRiver(0),
                actions.getRiverActions(), !isRunItTwice ? actions.getResultDeclarations() : showdownPlayerResultsMap.get(0), hero, firstRunRake, totalPot, pots,
                cardsMap, getHandHistoryText().toString(), properties, new ArrayList<>(), actions.isRunItTwice());
    }

    /**
     * Computes how much was put in over all streets: the contributions counted by
     * ContributionCalculator plus the sum of all negative action amounts, which are uncalled bets
     * returned as negative BETS. For example, 1200 in contributions with 200 returned gives 1000.
     */
    private static long putIn(List<PlayerAction> blinds, Actions actions) {
        List<PlayerAction> blindsAndPreflop = new ArrayList<>(blinds);
        blindsAndPreflop.addAll(actions.getPreflopActions());

        List<List<PlayerAction>> streets = Arrays.asList(blindsAndPreflop, actions.getPreturnPlayerActions(), actions.getPreriverPlayerActions(), actions.getPostriverPlayerActions());
        long returned = 0;
        for (List<PlayerAction> street : streets) {
            for (PlayerAction action : street) {
                returned += Math.min(0L, action.getAmount());
            }
        }

        return ContributionCalculator.total(blindsAndPreflop, actions.getPreturnPlayerActions(), actions.getPreriverPlayerActions(), actions.getPostriverPlayerActions()) + returned;
    }

    // Builds a result from the seat summaries when the hand log has none.
    private Result synthesizeResult(final List<String> postHandSeatSummaries) {
        // The first seat summary matching either form decides the winner. " (button)", " (big
        // blind)" and " (small blind)" are removed from the end of the name, in that order.
        final String didNotShowFragment = " did not show and won ";

        for (String postHandSeatSummary : postHandSeatSummaries) {
            if (contains(postHandSeatSummary, didNotShowFragment)) {
                String amountWonString = substringAfter(postHandSeatSummary, didNotShowFragment);
                long amountWon = parseAmountInCents(amountWonString);
                String winningPlayerName = checkForMissingPlayerName(substringBetween(postHandSeatSummary, ": ", didNotShowFragment));
                winningPlayerName = removeEnd(winningPlayerName, " (button)");
                winningPlayerName = removeEnd(winningPlayerName, " (big blind)");
                winningPlayerName = removeEnd(winningPlayerName, " (small blind)");
                Player winningPlayer = new Player(POKER_NETWORK, winningPlayerName);
                return new Result(winningPlayer, amountWon, "");

            } else if (contains(postHandSeatSummary, " showed [") && contains(postHandSeatSummary, "] and won ")) {
                // The amount runs up to " with " when a hand description follows, and otherwise to
                // the end of the line.
                String amountWonString = substringBetween(postHandSeatSummary, "] and won ", " with ");
                if (amountWonString == null) {
                    amountWonString = substringAfter(postHandSeatSummary, "] and won ");
                }
                long amountWon = parseAmountInCents(amountWonString);
                String winningPlayerName = checkForMissingPlayerName(substringBetween(postHandSeatSummary, ": ", " showed ["));
                winningPlayerName = removeEnd(winningPlayerName, " (button)");
                winningPlayerName = removeEnd(winningPlayerName, " (big blind)");
                winningPlayerName = removeEnd(winningPlayerName, " (small blind)");
                Player winningPlayer = new Player(POKER_NETWORK, winningPlayerName);
                return new Result(winningPlayer, amountWon, "");
            }
        }
        return null; //no player won at showdown and did not show hand
    }

    private boolean isPlayMoney(String firstLine) {
        // Returns false for every header, so no hand is marked as play money.
        return false;
    }

    private DateTime parseGameDateTime(String dateText) {
        // The parsed instant is unchanged; withZone only expresses it in the default zone of the
        // JVM running the parser.
        return DATE_FORMAT.parseDateTime(dateText).withZoneRetainFields(DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
    }

    private String parseTournamentDescription(String[] firstLineSplit) {
        // Takes the header segments after the hand number: segments 1 and 2 when there are more
        // than two, otherwise only segment 1.
        String desc = firstLineSplit.length > 2 ? firstLineSplit[1] + " - " + firstLineSplit[2] : firstLineSplit[1];

        // append the parts of the file name after its second dash
        File file = getFile();
        if (file != null) {
            // For example, a file named "a-b-c-d.txt" appends " - c - d.txt", and the ".txt"
            // ending is removed below.
            String[] filenameSplit = file.getName().split("-");
            if (filenameSplit.length > 2) {
                for (int i = 2; i < filenameSplit.length; i++) {
                    desc += " - " + filenameSplit[i].trim();
                }
            }
        }

        if (desc.endsWith(".txt")) {
            desc = desc.substring(0, desc.length() - 4);
        }

        return desc;
    }

    private long parseRake(String text) {
        // The number of " | " separators picks the layout. Zero means no rake. One means the rake
        // runs to the end of the line. Two or more mean rake plus jackpot fee; for example, "Total
        // pot 10 | Rake 1 | JP Fee 0.5" adds the amounts parsed from "1" and "0.5".
        int separatorCount = countMatches(text, " | ");

        if (separatorCount == 0) {
            return 0;
        }
        if (separatorCount == 1) {
            String rakeString = substringAfter(text, " | Rake ");
            return parseAmountInCents(rakeString);
        }
        String rakeString = substringBetween(text, " | Rake ", " | ");
        String jackpotFeeString = substringAfter(text, " | JP Fee ");
        return parseAmountInCents(rakeString) + parseAmountInCents(jackpotFeeString);
    }

    private Map<Player, Cards> extractCards(final List<String> postHandSeatSummaries, String playerName, Card[] playerDownCards, final SeatPlayer[] seatDeclarations) {
        // Seat-summary cards come first; the hero's entry is then replaced with the dealt cards,
        // found by matching the seat player's name.
        Map<Player, Cards> cardsMap = createCardsMap(seatDeclarations, postHandSeatSummaries);

        for (SeatPlayer seatDeclaration : seatDeclarations) {
            if (seatDeclaration.getPlayer().getName().equals(playerName)) {
                Cards cards = new Cards(playerDownCards);
                cardsMap.put(seatDeclaration.getPlayer(), cards);
            }
        }

        return cardsMap;
    }

    private List<String> getPostHandSeatSummaries() {
        // Reads the run of SEAT lines after the pot line and stops at the first other token, which
        // is left as the current token.
        skipUntil(SEAT);
        final List<String> postHandSeatSummaries = new ArrayList<>();
        while (getNextToken().getType() == SEAT) {
            postHandSeatSummaries.add(getNextToken().getText());
            readNextToken();
        }
        return postHandSeatSummaries;
    }

    private Map<Player, Cards> createCardsMap(final SeatPlayer[] seatDeclarations, final List<String> postHandSeatSummaries) {
        Map<Player, Cards> cardsMap = new HashMap<>();
        for (String postHandSeatSummary : postHandSeatSummaries) {
            // Only summaries with shown or mucked cards count. The seat number links the line to
            // its declared player, and card text that is blank or contains "-" is skipped.
            if (!postHandSeatSummary.contains(" mucked [") && !postHandSeatSummary.contains(" showed [")) {
                continue;
            }

            int seatNumber = Integer.parseInt(substringBetween(postHandSeatSummary, "Seat ", ":"));
            for (SeatPlayer seatDeclaration : seatDeclarations) {
                if (seatDeclaration.getSeatNumber() == seatNumber) {
                    String cardsString;
                    if (postHandSeatSummary.contains(" mucked [")) {
                        cardsString = substringBetween(postHandSeatSummary, "mucked [", "]");
                    } else {
                        cardsString = substringBetween(postHandSeatSummary, "showed [", "]");
                    }
                    if (isNotBlank(cardsString) && !cardsString.contains("-")) {
                        Cards cards = CardUtils.toCards(cardsString.split(" "));
                        cardsMap.put(seatDeclaration.getPlayer(), cards);
                    }
                    break;
                }
            }
        }
        return cardsMap;
    }

    private long determineAnte(List<PlayerAction> blinds) {
        long ante = 0;
        for (PlayerAction blind : blinds) {
            // The table ante is the largest live ante posted; dead-money antes are ignored, and an
            // empty list gives 0.
            if (blind.getActionType() == PlayerActionType.POSTS_ANTE && !blind.isDeadMoney()) {
                ante = Math.max(ante, blind.getAmount());
            }
        }
        return ante;
    }

    private Actions readActions(Map<Player, Cards> cardsMap) {
        // getRemainingTokens consumes everything up to SUMMARY first, so the loop below works on a
        // finished list and never reads input.
        List<Token> tokens = getRemainingTokens();

        List<PlayerAction> preflopActions = new ArrayList<>();
        List<PlayerAction> preturnPlayerActions = new ArrayList<>();
        List<PlayerAction> preriverPlayerActions = new ArrayList<>();
        List<PlayerAction> postriverPlayerActions = new ArrayList<>();
        Map<Integer, Card[]> flops = new HashMap<>();
        Map<Integer, Card> turns = new HashMap<>();
        Map<Integer, Card> rivers = new HashMap<>();


        for (Token token : returnsAmongBlinds) {
            preflopActions.add(parsePlayerAction(token, Street.PREFLOP, cardsMap));
        }
        for (Token token : actionsBeforeHoleCards) {
            preflopActions.add(parsePlayerAction(token, Street.PREFLOP, cardsMap));
        }

        // bucket is switched to the next street's list at each board marker, so every later action
        // lands on the street of the last board dealt.
        List<PlayerAction> bucket = preflopActions;

        List<Result> resultDeclarations = new ArrayList<>();

        Street street = Street.PREFLOP;
        boolean runItTwice = false;

        for (Token token : tokens) {
            if (token.getType() == DEALING_FLOP) {
                // Boards are keyed 0 for the first run and 1 for the second. A plain "*** FLOP
                // ***" fills both keys, so both runs share that flop.
                if (token.getText().startsWith("*** FLOP ***")) {
                    flops.put(0, flop(token));
                    flops.put(1, flop(token));
                } else if (token.getText().startsWith("*** FLOP 1 ***") || token.getText().startsWith("*** FIRST FLOP ***")) {
                    flops.put(0, flop(token));
                    runItTwice = true;
                } else {
                    flops.put(1, flop(token));
                }
                bucket = preturnPlayerActions;
                street = Street.FLOP;
            } else if (token.getType() == DEALING_TURN) {
                // A plain, first or "TURN 1" turn fills both keys; any other turn header fills
                // only key 1 and counts as a second run.
                if (token.getText().startsWith("*** TURN ***") || token.getText().startsWith("*** TURN 1 ***") || token.getText().startsWith("*** FIRST TURN ***")) {
                    turns.put(0, turn(token));
                    turns.put(1, turn(token));
                } else {
                    turns.put(1, turn(token));
                    runItTwice = true;
                }
                bucket = preriverPlayerActions;
                street = Street.TURN;
            } else if (token.getType() == DEALING_RIVER) {
                if (!runItTwice) {
                    runItTwice = token.getText().startsWith("*** SECOND RIVER ***") || token.getText().startsWith("*** RIVER 2 ***");
                }
                // Each river header fills a single key: the plain, first or "RIVER 1" header fills
                // key 0, and any other header fills key 1.
                if (token.getText().contains("*** RIVER ***") || token.getText().startsWith("*** RIVER 1 ***") || token.getText().startsWith("*** FIRST RIVER ***")) {
                    rivers.put(0, river(token));
                } else {
                    rivers.put(1, river(token));
                }
                bucket = postriverPlayerActions;
                street = Street.RIVER;
            } else if (token.getType() == PLAYER_WINS) {
                resultDeclarations.add(createResultDeclaration(token));
            } else if (token.getType() == PLAYER_CASHES_OUT) {
                final String text = token.getText();
                Player player = new Player(POKER_NETWORK, checkForMissingPlayerName(StringUtils.substringBefore(text, " cashed out hand for ")));
                // The cash-out amount is cut at a " | " that may follow it and then trimmed.
                String amount = StringUtils.substringBefore(StringUtils.substringAfter(text, " cashed out hand for "), " | ").trim();
                resultDeclarations.add(new Result(player, parseAmountInCents(amount), "cashed out the hand"));
            } else if (token.isPlayerAction()) {
                bucket.add(parsePlayerAction(token, street, cardsMap));
            }
        }

        // The run-it-twice flag passed on is the parser field raised while tokenizing, not the
        // local one.
        return new Actions(preflopActions, preturnPlayerActions, preriverPlayerActions, postriverPlayerActions, new ArrayList<HandBountyInfo>(), flops, turns, rivers, resultDeclarations, isRunItTwice);
    }

    private List<HandBountyInfo> createBountyAction(Token token) {
        final String text = token.getText();
        // The eliminated name is cut before " and their own bounty" when that phrase appears, and
        // is kept whole otherwise.
        String eliminatedPlayerNameOrig = checkForMissingPlayerName(StringUtils.substringAfter(text, " for eliminating "));
        String eliminatedPlayerName = StringUtils.substringBefore(eliminatedPlayerNameOrig, " and their own bounty");
        eliminatedPlayerName = isBlank(eliminatedPlayerName) ? eliminatedPlayerNameOrig : eliminatedPlayerName;
        Player eliminatedPlayer = new Player(POKER_NETWORK, eliminatedPlayerName);

        List<HandBountyInfo> bounties = new ArrayList<>();

        if (text.contains(" split the ")) {
            String playerNames = StringUtils.substringBefore(text, " split the ");
            String[] split = playerNames.split(", ");
            String amountString = StringUtils.substringBetween(text, " split the ", " for eliminating ");
            long amount = parseAmountInCents(amountString);
            for (String playerName : split) {
                Player player = new Player(POKER_NETWORK, playerName);
                // A shared bounty is split equally with integer division, so 100 split among 3
                // winners gives 33 each.
                long splitAmount = amount / split.length;
                HandBountyInfo bountyInfo = new HandBountyInfo(player, splitAmount, eliminatedPlayer);
                bounties.add(bountyInfo);
            }
        } else {

            String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " wins "));
            Player player = new Player(POKER_NETWORK, playerName);
            String amountString = StringUtils.substringBetween(text, " wins ", " for eliminating ");
            long amount = parseAmountInCents(amountString);
            HandBountyInfo bountyInfo = new HandBountyInfo(player, amount, eliminatedPlayer);
            bounties.add(bountyInfo);
        }

        return bounties;
    }

    private List<Token> getRemainingTokens() {
        List<Token> tokens = new ArrayList<>();

        // Runs until a SUMMARY token; EOF is not a stop type, so a hand without a summary ends in
        // the ParserException thrown by readNextToken.
        while (tokenTypeIsNot(null, SUMMARY)) {
            Token token = getNextToken();

            // While isRunItTwice is set, collect lines go to the showdown list chosen by the last
            // SHOW DOWN header rather than into the token list. Collect lines read before the flag
            // was raised stay in the token list.
            if (isRunItTwice && token.getType() == PLAYER_WINS) {
                if (!showdownPlayerResultsMap.containsKey(showdownCurrentNumber)) {
                    showdownPlayerResultsMap.put(showdownCurrentNumber, new ArrayList<Result>());
                }
                showdownPlayerResultsMap.get(showdownCurrentNumber).add(createResultDeclaration(token));
            } else {

                tokens.add(token);
            }
            readNextToken();
        }
        return tokens;
    }

    private Result createResultDeclaration(Token token) {
        String text = token.getText();

        // For example, "Al collected 5 from main pot" gives the name "Al". The amount starts 11
        // characters after the name, the length of " collected ", and runs to the last " from ",
        // giving "5". When that window is empty, the amount is taken from the "$" sign instead.
        String playerName = checkForMissingPlayerName(text.substring(0, text.indexOf(" collected ")));
        Player player = new Player(POKER_NETWORK, playerName);

        String st;
        int post = text.lastIndexOf(" from ");
        if (post > playerName.length() + 11) {
            st = text.substring(playerName.length() + 11, post);
        } else {
            st = text.substring(text.indexOf("$"), text.lastIndexOf(" from")).trim();
        }
        long amount = parseAmountInCents(st);
        String description;
        if (text.contains(" from main pot")) {
            description = "from main pot";
        } else if (text.contains(" from side pot-")) {
            // Takes the single character after "side pot-", so "from side pot-2" is described as
            // "from side pot 2".
            int index = text.indexOf(" from side pot-") + 15;
            description = "from side pot " + text.substring(index, index + 1);
        } else if (text.contains("from side pot")) {
            description = "from side pot";
        } else {
            description = "";
        }
        return new Result(player, amount, description);
    }

    private String tableName() {
        // Handles three table-line forms: a quoted name after "Table '", a name before " (Cap) ",
        // or the text before "-max " minus its last word. For example, "Aces 6-max Seat #3 is the
        // button" gives "Aces", and a line with no space before "-max " gives an empty name.
        String text = getNextToken().getText();
        if (text.startsWith("Table '")) {
            return StringUtils.substringBetween(text, "Table '", "'");
        } else if (text.contains(" (Cap) ")) {
            return substringBefore(text, " (Cap) ");
        } else {
            String textBeforeMax = substringBefore(text, "-max ");
            if (textBeforeMax.contains(" ")) {
                return substringBeforeLast(textBeforeMax, " ");
            } else {
                return "";
            }
        }
    }

    private long parseGameNumber(String text) {
        return Long.parseLong(StringUtils.substringBetween(text, "#", " - "));
    }

    private Card[] flop(Token token) {
        String text = token.getText();

        // Reads the first bracketed group and requires at least three cards in it.
        String cardsText = substringBetween(text, "[", "]");
        String[] split = cardsText.split(" ");
        Card card1 = CardUtils.toCard(split[0]);
        Card card2 = CardUtils.toCard(split[1]);
        Card card3 = CardUtils.toCard(split[2]);

        return new Card[]{card1, card2, card3};
    }

    private Card turn(Token token) {
        String text = token.getText();
        // Uses the last bracketed group, so for example "*** TURN *** [Ah Kd 2c] [7s]" gives 7s.
        String afterBracket = substringAfterLast(text, "[");
        String cardText = substringBefore(afterBracket, "]");
        return CardUtils.toCard(cardText);
    }

    private Card river(Token token) {
        String text = token.getText();
        String afterBracket = substringAfterLast(text, "[");
        String cardText = substringBefore(afterBracket, "]");
        return CardUtils.toCard(cardText);
    }

    private boolean tokenTypeIsNot(TokenType... tokenTypes) {
        return !ArrayUtils.contains(tokenTypes, getNextToken().getType());
    }

    private PlayerAction parsePlayerAction(Token token, Street street, Map<Player, Cards> cardsMap) {
        String text = token.getText();
        TokenType tokenType = token.getType();
        // Both flags come from the whole line; parseAmountFromPlayerAction removes the same
        // markers from the amount text.
        boolean isAllIn = text.endsWith(IS_ALL_IN_SUFFIX);
        boolean capped = text.contains(HAS_REACHED_THE_CAP);

        switch (tokenType) {
            case PLAYER_FOLDS: {
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " folds"));
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.FOLDS, 0L, street, isAllIn, capped);
            }
            case PLAYER_CALLS: {
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " calls "));
                String amountString = StringUtils.substringAfter(text, " calls ");
                long amount = parseAmountFromPlayerAction(amountString);
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.CALLS, amount, street, isAllIn, capped);
            }
            case PLAYER_CHECKS: {
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " checks"));
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.CHECKS, 0L, street, isAllIn, capped);
            }
            case PLAYER_BETS: {
                String actionText = text.contains(" caps ") ? " caps " : " bets ";
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, actionText));
                String amountString = StringUtils.substringAfter(text, actionText);
                long amount = parseAmountFromPlayerAction(amountString);
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.BETS, amount, street, isAllIn, capped);
            }
            case PLAYER_RAISES: {
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " raises "));
                // Uses the amount after the last " to ", which is the total the player raised to,
                // recorded as RAISES_TO.
                String amountString = StringUtils.substringAfterLast(text, " to ");
                long amount = parseAmountFromPlayerAction(amountString);
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, isAllIn, capped);
            }
            case PLAYER_SHOWS: {
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " shows "));
                Player player = new Player(POKER_NETWORK, playerName);
                String description;
                // The hand description is whatever lies between the last "(" and the last ")".
                // Shown cards also go into cardsMap unless they are blank or contain "-".
                if (text.contains("(")) {
                    int openingBracketPos = text.lastIndexOf('(');
                    int closingBracketPos = text.lastIndexOf(')');
                    description = text.substring(openingBracketPos + 1, closingBracketPos);
                } else {
                    description = "";
                }
                String cardsString = StringUtils.substringBetween(text, "shows [", "]");
                if (isNotBlank(cardsString) && !cardsString.contains("-")) {
                    cardsMap.put(player, new Cards(toCards(cardsString)));
                }
                return new PlayerAction(player, PlayerActionType.SHOWS, 0L, street, description, isAllIn, capped);
            }
            case PLAYER_MUCKS: {
                String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, " mucks hand"));
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.MUCKS, 0L, street, isAllIn, capped);
            }
            case PLAYER_BET_RETURNED: {
                String returnedToMarker = " returned to ";
                String playerName = checkForMissingPlayerName(StringUtils.substringAfter(text, returnedToMarker));
                Player player = new Player(POKER_NETWORK, playerName);
                String amountString = StringUtils.substringBetween(text, "(", ")");
                // A returned uncalled bet is stored as a BETS action with a negative amount; putIn
                // depends on that sign to subtract it.
                long amount = -parseAmountInCents(amountString);
                return new PlayerAction(player, PlayerActionType.BETS, amount, street, false, false);
            }
            default:
                throw new IllegalStateException("Don't know how to parse player action " + tokenType);
        }
    }

    private String checkForMissingPlayerName(String playerName) {
        // A name that is blank after trimming is replaced only when a seat line had a blank name
        // in this hand; any other name comes back unchanged.
        if (isBlank(playerName.trim()) && isPlayerNameMissing) {
            playerName = playerNameThatIsMissing;
        }
        return playerName;
    }

    private long parseAmountFromPlayerAction(String amountText) {
        long amount;
        // For example, "10 and is all-in" and "10 and has reached the cap" both give the amount
        // parsed from "10".
        if (amountText.endsWith(IS_ALL_IN_SUFFIX)) {
            amount = parseAmountInCents(StringUtils.substringBefore(amountText, IS_ALL_IN_SUFFIX));
        } else if (amountText.contains(HAS_REACHED_THE_CAP)) {
            amount = parseAmountInCents(StringUtils.substringBefore(amountText, HAS_REACHED_THE_CAP));
        } else {
            amount = parseAmountInCents(amountText);
        }
        return amount;
    }

    private void findBlindsIfAny(List<PlayerAction> blinds) throws HandWithoutHeroException {
        // The current token is the hole-cards header when this starts, so the loop reads first and
        // examines each new token. It stops on the "Dealt to" line and throws
        // HandWithoutHeroException if a new hand header or EOF comes first.
        actionsBeforeHoleCards.clear();
        while (getNextToken().getType() != DEALT_TO_PLAYER) {
            readNextToken();
            Token token = getNextToken();
            if (token.getType() == GAME_DECLARATION || token.getType() == EOF) {
                throw new HandWithoutHeroException(tableName());
            }
            // Blinds posted after the hole-cards header join the blinds list; other actions are
            // held back for readActions.
            if (token.getType() == SMALL_BLIND || token.getType() == BIG_BLIND || token.getType() == SMALL_AND_BIG_BLIND) {
                parseBlinds(blinds);
            } else if (token.isPlayerAction()) {
                actionsBeforeHoleCards.add(token);
            }
        }
    }

    private String playerName() {
        // The name lies between "Dealt to " and the last " [", so for example "Dealt to Al [Ah
        // Kd]" gives "Al".
        skipUntil(DEALT_TO_PLAYER, DEALING_FLOP, EOF);
        if (getNextToken().getType() == DEALT_TO_PLAYER) {
            String text = getNextToken().getText();
            String afterPrefix = substringAfter(text, "Dealt to ");
            return substringBeforeLast(afterPrefix, " [");
        } else {
            return null;
        }
    }

    private Card[] heroHoleCards() {
        skipUntil(DEALT_TO_PLAYER);
        String cardsText = getNextToken().getText();
        // Takes every card in the last bracketed group, so the card count follows the text, for
        // example two cards for Hold'em and more for Omaha.
        String afterBracket = substringAfterLast(cardsText, "[");
        String cardsString = substringBefore(afterBracket, "]");
        Card[] cards = toCards(cardsString);
        readNextToken();
        return cards;
    }

    private Card[] toCards(String cardsText) {
        String[] cardStrings = cardsText.split(" ");
        Card[] cards = new Card[cardStrings.length];
        for (int i = 0; i < cardStrings.length; i++) {
            cards[i] = CardUtils.toCard(cardStrings[i]);
        }
        return cards;
    }

    private long parseAmountInCents(String amount) {
        return CustomNumberParser.parse(amount);
    }

    private List<PlayerAction> blindDeclarations() {
        // The do-while first parses the blind, ante or similar token that ended
        // playerDeclarations, then keeps reading until the hole-cards header or a canceled hand.
        List<PlayerAction> blinds = new ArrayList<>();
        returnsAmongBlinds.clear();
        do {
            parseBlinds(blinds);
            readNextToken();
        } while (!(getNextToken().getType() == DEALING_DOWN_CARDS || getNextToken().getType() == HAND_CANCELED));
        return blinds;

    }

    private void parseBlinds(List<PlayerAction> blinds) {
        if (getNextToken().getType() == PLAYER_BET_RETURNED) {
            returnsAmongBlinds.add(getNextToken());
        } else if (getNextToken().getType() == BIG_BLIND) {
            String text = getNextToken().getText();
            String marker = " posts the big blind ";
            String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, marker));
            Player player = new Player(POKER_NETWORK, playerName);
            String rest = StringUtils.substringAfter(text, marker);
            boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
            long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
            blinds.add(new BigBlind(player, amountInCents, allIn));
        } else if (getNextToken().getType() == SMALL_BLIND) {
            String text = getNextToken().getText();
            String marker = " posts the small blind ";
            String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, marker));
            Player player = new Player(POKER_NETWORK, playerName);
            String rest = StringUtils.substringAfter(text, marker);
            boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
            long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
            blinds.add(new SmallBlind(player, amountInCents, allIn));
        } else if (getNextToken().getType() == SMALL_AND_BIG_BLIND) {
            String text = getNextToken().getText();
            String marker = ": posts small & big blinds ";
            String playerName = checkForMissingPlayerName(text.substring(0, text.indexOf(marker)));
            Player player = new Player(POKER_NETWORK, playerName);
            String rest = text.substring(text.indexOf(marker) + marker.length());
            boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
            long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
            // A combined post is split one third small blind and two thirds big blind, so 150
            // gives 50 and 100. The big part goes through a double division and is truncated by
            // the int cast. Only the big blind takes the all-in flag.
            blinds.add(new SmallBlind(player, amountInCents / 3, false));
            blinds.add(new BigBlind(player, (int) (amountInCents / 1.5), allIn));
        } else if (getNextToken().getType() == ANTE) {
            String text = getNextToken().getText();
            String marker = " posts ante ";
            String playerName = checkForMissingPlayerName(StringUtils.substringBefore(text, marker));
            Player player = new Player(POKER_NETWORK, playerName);
            String rest = StringUtils.substringAfter(text, marker);
            // The all-in marker is removed from ante amounts, but antes are never flagged all-in.
            long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
            blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amountInCents, Street.PREFLOP, false, false));
        } else if (getNextToken().getType() == DEAD_BLIND) {
            String text = getNextToken().getText();
            String marker = " posts ";
            String playerName = checkForMissingPlayerName(text.substring(0, text.indexOf(marker)));
            Player player = new Player(POKER_NETWORK, playerName);
            String rest = StringUtils.removeStart(StringUtils.substringAfter(text, marker), "dead ");
            boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
            long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
            // Up to one big blind is live; a post smaller than the big blind is all dead. Without a known big blind the whole post is live.
            final long livePart = handBigBlind <= 0 ? amountInCents : (amountInCents >= handBigBlind ? handBigBlind : 0);
            // For example, with a big blind of 100, a post of 150 gives 100 live and 50 dead, and
            // a post of 50 gives 50 dead with no live part. The dead entry takes the all-in flag
            // only when there is no live part.
            final long deadPart = amountInCents - livePart;
            if (deadPart > 0) {
                blinds.add(PlayerAction.deadMoney(player, deadPart, livePart == 0 && allIn));
            }
            if (livePart > 0) {
                blinds.add(new BigBlind(player, livePart, allIn));
            }
        }
    }

    private TableDeclaration tableGameType(String firstLine) {
        TableDeclaration tableDeclaration = null;
        try {
            GameType gameType = parseGameType(firstLine);
            // Takes the limits from the third " - " segment and returns a ten-player table with no
            // ante. An unsupported game is reported and gives null.
            String bettingLimits = firstLine.split(" - ")[2];
            String[] bets = bettingLimits.split("/");
            long smallBet, bigBet, smallBlind, bigBlind;
            if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
                smallBet = parseAmountInCents(bets[0]);
                bigBet = parseAmountInCents(bets[1]);
                smallBlind = 0;
                bigBlind = smallBet;
            } else {
                smallBet = 0;
                bigBet = 0;
                smallBlind = parseAmountInCents(bets[0]);
                bigBlind = parseAmountInCents(bets[1]);
            }

            tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, 0, TableSize.TEN_PLAYERS);
        } catch (UnknownGameTypeException e) {
            warner.warn(e.getMessage() + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
        }
        return tableDeclaration;
    }

    private GameType parseGameType(String text) {
        String gameTypeString = getGameTypeString(text);

        // Checks run in order and the first match wins. Six-card games are rejected. Five-card
        // Omaha maps to its hi-lo or pot-limit type, and other five-card headers fall through to
        // the general checks. Any "Omaha H/L" header maps to HI_LO_LIMIT_OMAHA, whatever limit is
        // shown.
        if (text.contains("6Card")) {//PLO6
            throw new UnknownGameTypeException("Unsupported game type Omaha 6");
        }
        if (text.contains("5Card")) {//PLO5
            if (text.contains("Omaha H/L")) {
                return GameType.HI_LO_POT_LIMIT_OMAHA_5;
            }
            if (text.contains("Omaha") && text.contains("(Pot Limit)")) {
                return GameType.POT_LIMIT_OMAHA_5;
            }
        }
        if (text.contains("Holdem") && text.contains("(No Limit)")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        }
        if (text.contains("Omaha H/L")) {
            return GameType.HI_LO_LIMIT_OMAHA;
        }
        if (text.contains("Omaha") && text.contains("(Pot Limit)")) {
            return GameType.POT_LIMIT_OMAHA;
        }
        if (text.contains("Omaha") && text.contains("(No Limit)")) {
            return GameType.NO_LIMIT_OMAHA;
        }
        if (text.contains("Holdem") && text.contains("(Fixed Limit)")) {
            return GameType.LIMIT_TEXAS_HOLDEM;
        }
        throw new UnknownGameTypeException("Unsupported game type: " + gameTypeString);
    }

    private String getGameTypeString(String text) {
        return StringUtils.substringBetween(text, " - ", " - ").trim();
    }

    private int buttonDeclaration() {
        String text = getNextToken().getText();
        // For example, "... Seat #4 is the button" gives 4; Integer.parseInt throws if the marker
        // text is missing.
        String afterSeatNumber = substringBetween(text, "Seat #", " is the button");
        return Integer.parseInt(afterSeatNumber);
    }

    private TableSize maxPlayersDeclaration(String text) {
        // The size is the last word before "-max ", so "Aces 6-max ..." gives 6 and "6-max ..."
        // also gives 6.
        String textBeforeMax = substringBefore(text, "-max ");
        String maxString;
        if (!textBeforeMax.contains(" ")) {
            maxString = textBeforeMax;
        } else {
            maxString = substringAfterLast(textBeforeMax, " ");
        }
        int maxPlayers = Integer.parseInt(maxString);
        return TableSize.valueOf(maxPlayers);
    }

    private SeatPlayer[] playerDeclarations() {
        playerList.clear();
        final List<SeatPlayer> playerDeclarations = new ArrayList<>();
        // Runs until the first small blind, big blind or ante token; non-seat lines and lines
        // about waiting to play after the button are passed over.
        while (tokenTypeIsNot(SMALL_BLIND, BIG_BLIND, ANTE)) {
            String text = getNextToken().getText();
            if (getNextToken().getType() == SEAT && !text.contains(" will be allowed to play after the button")) {
                boolean sittingOut = text.endsWith(" is sitting out");
                // Sitting-out players are still seated when their line shows a stack in
                // parentheses; without one the line is skipped with a warning.
                if (!sittingOut || text.contains("(")) {

                    final String afterColon = StringUtils.substringAfter(text, ": ");
                    // The name lies between ": " and the last " (". For example, "Seat 2: Al
                    // (100)" gives name "Al", seat 2 and a stack parsed from "100". A blank name
                    // becomes "Player 2" and is remembered as the substitute for blank names in
                    // action lines.
                    String playerName = StringUtils.substringBeforeLast(afterColon, " (");
                    int seatNumber = Integer.parseInt(StringUtils.substringBetween(text, "Seat ", ": "));
                    String afterOpeningParenthesis;
                    String stackSizeString;

                    if (StringUtils.isBlank(playerName)) {
                        playerName = "Player " + seatNumber;
                        isPlayerNameMissing = true;
                        playerNameThatIsMissing = playerName;
                    }
                    playerList.add(playerName);

                    afterOpeningParenthesis = substringAfterLast(text, "(");
                    stackSizeString = substringBefore(afterOpeningParenthesis, ")");

                    long stackSize = parseAmountInCents(stackSizeString);


                    playerDeclarations.add(new SeatPlayer(seatNumber, new Player(POKER_NETWORK, playerName), stackSize, sittingOut));
                } else {
                    warner.warn("Skipping line with no player stack: " + text);
                }
            }
            readNextToken();
        }
        return playerDeclarations.toArray(new SeatPlayer[playerDeclarations.size()]);
    }
}
