/*
 * Turns a poker site's text hand histories into Hand objects, one call of parseNextHand per hand.
 * readNextToken reads one line at a time and classifies it as a token. It uses the symbol table,
 * which holds the names from the current hand's seat lines, to recognise player action lines.
 * parseNextHand then takes the tokens in a fixed order: header, button, seats, blinds, hole cards,
 * streets, showdown and results. Stacks, per-street bets and card-format flags are shared fields;
 * the format flags carry over from hand to hand in a file. A run-it-twice hand yields two Hands:
 * the first run is returned at once, and the second run is returned by the next call.
 */
package com.evlador.parser.networks._888poker;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.guavarepackaged.Preconditions;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Actions;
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
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.run_it_twice.RunItTwiceAdjuster;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Parser state lives in instance fields, so one instance reads one file sequentially and is not
 * meant to be shared between threads.
 */
public class _888PokerHandParser extends HandParser {

    /**
     * Parses the plain header date such as "17 08 2011 22:46:54"; with no zone in the pattern,
     * Joda-Time resolves it in the default zone, which is why a daylight saving gap can make it
     * fail.
     */
    private static final DateTimeFormatter DATE_FORMAT_NO_TIMEZONE = DateTimeFormat.forPattern("dd MM yyyy HH:mm:ss");
    /**
     * Starts from a copy of Joda-Time's default short zone names so the static block below can add
     * entries without touching the library's own map.
     */
    private static final Map<String, DateTimeZone> ZONE_NAMES = new HashMap<>(DateTimeUtils.getDefaultTimeZoneNames());
    static {
        // Joda knows only the North American zone names, UTC and GMT
        ZONE_NAMES.put("CET", DateTimeZone.forID("Europe/Paris"));
        ZONE_NAMES.put("CEST", DateTimeZone.forID("Europe/Paris"));
    }
    /**
     * Fallback format with weekday, month name, day, time, a short zone name resolved through
     * ZONE_NAMES, then the year; the US locale keeps English day and month names parseable
     * whatever the default locale is.
     */
    private static final DateTimeFormatter DATE_FORMAT_ALTERNATIVE = new DateTimeFormatterBuilder().appendPattern("E, MMMM dd, HH:mm:ss ")
            .appendTimeZoneShortName(ZONE_NAMES).appendPattern(" yyyy").toFormatter().withLocale(Locale.US);
    private static final PokerNetwork POKER_NETWORK = PokerNetwork._888_POKER;
    /**
     * Player names from the current hand's seat lines, cleared at the start of each parseNextHand;
     * a line is only classified as a player action or result when one of these names starts it.
     */
    private final Set<String> symbolTable = new HashSet<>();
    private final Warner invalidGameTypeWarner = new Warner();
    /**
     * Known cards per player for the current hand: parsePlayerAction adds shown and mucked cards,
     * and the hero's cards are put in last, so they win over any earlier entry.
     */
    private Map<Player, Cards> cardsMap = new HashMap<>();
    /**
     * The three usesXxxCardFormat flags select how normaliseCard maps rank and suit letters; they
     * persist across hands of the same file, and parseNextHand only resets the Spanish and
     * Portuguese ones, and only after an unfinished hand.
     */
    private boolean usesSpanishCardFormat = false;
    private boolean usesPortugueseCardFormat = false;
    private boolean usesGermanCardFormat = false;
    private boolean switchToNormalSuitsAlready = false;
    /**
     * Set by flop and turnOrRiver when a board card caused a format switch, so cards already
     * parsed under the old letters (hero cards, earlier board cards) are parsed again, and then
     * cleared.
     */
    private boolean checkAgainCards = false;
    /**
     * Set only when a Portuguese suit letter is seen; afterwards checkCardLetters switches nothing
     * and the site-name and date guesses in parseNextHand are skipped.
     */
    private boolean finalCardSuitSwitchDone = false;
    // Set when the suit letters were chosen from the site name (888.pt or 888.es) only,
    // so that English suit letters seen in the cards can still override that choice.
    private boolean suitLettersFromSiteOnly = false;
    /**
     * Set once an English suit letter contradicts a site-name guess; it is never cleared in this
     * class, so later hands of the file skip the site-name and date-based guesses.
     */
    private boolean englishSuitLettersSeen = false;
    /**
     * Remaining chips per player: seeded from the seat stacks, then lowered by every blind, ante,
     * call, bet and raise; an action is marked all-in when this reaches exactly zero.
     */
    final Map<Player, Long> runningStacks = new HashMap<>();
    /**
     * Chips each player has put in on the current street; it is reset to zero at each dealing
     * line. Raise lines give only the increment, so the raise-to total is this value plus the
     * increment.
     */
    final Map<Player, Long> amountBetOnCurrentStreet = new HashMap<>();
    /**
     * True from the start of parseNextHand until a Hand is built; a hand that returned null or
     * threw leaves it true, which makes the next call reset the card-format flags.
     */
    private boolean handParsingInProcess = false;

    // Run-it-twice result lines may carry a run label in front of the player name.
    // The runs are told apart by that label.
    private static final Pattern RUNOUT_MARKER = java.util.regex.Pattern.compile("^\\*\\* (.+) \\*\\*$");
    /**
     * Text that separates the name part of a result line from its amount; runoutPrefix tries these
     * in this order and uses the first one found past the line start.
     */
    private static final String[] RESULT_VERBS = new String[]{" collected [", " wins "};
    /**
     * Run labels of the current hand in the order they first appear: index 0 is the first run, any
     * other index is treated as the second; cleared on each game declaration line.
     */
    private final List<String> runoutPrefixes = new ArrayList<>();
    private final Warner unrecognisedResultWarner = new Warner();

    // A result line of the form "collected [ name ]" names the winner but carries no amount.
    private static final Pattern WINNER_WITHOUT_AMOUNT =
            java.util.regex.Pattern.compile("^\\s*collected \\[ (.+?) \\]\\s*$");
    /**
     * Results parsed from amountless "collected [ name ]" lines of the current hand, refilled by
     * resultDeclarations and read by awardPotWhenTheSiteOmitsTheAmounts.
     */
    private final List<Result> resultsWithoutAmount = new ArrayList<>();


    public _888PokerHandParser(final Reader reader, final File file) {
        super(reader, file);
    }

    /**
     * Reads exactly one line, stores it as the next token and appends it to the hand history text,
     * including the empty EOF token. Player-line verbs are tried first, then the structural line
     * checks.
     */
    @Override
    public void readNextToken() {
        try {
            // Reading past an EOF token is an error; the EOFException is wrapped by the catch
            // below into a ParserException.
            if (getNextToken().getType() == TokenType.EOF) {
                throw new EOFException();
            }
            String nextLine = readNextLine();
            TokenType type = null;
            // A null line means end of input; the EOF token gets empty text so callers can still
            // call getText safely.
            if (nextLine == null) {
                type = TokenType.EOF;
                nextLine = "";
            } else {
                // The longest seated name that prefixes the line wins. With seated names "ab" and
                // "ab cd", the line "ab cd calls [ 2 ]" picks "ab cd", leaving "calls [ 2 ]",
                // which gives PLAYER_CALLS.
                String startSymbol = findStartSymbol(nextLine);
                if (startSymbol != null) {
                    String s = StringUtils.substringAfter(nextLine, startSymbol).trim();
                    // folds and checks must be the whole remainder, while the other verbs only
                    // need to start it, since they carry amounts or cards.
                    if (s.equals("folds")) {
                        type = TokenType.PLAYER_FOLDS;
                    } else if (s.equals("checks")) {
                        type = TokenType.PLAYER_CHECKS;
                    } else if (s.startsWith("posts small blind ")) {
                        type = TokenType.SMALL_BLIND;
                    } else if (s.startsWith("posts big blind ")) {
                        type = TokenType.BIG_BLIND;
                    } else if (s.startsWith("posts dead blind ")) {
                        type = TokenType.DEAD_BLIND;
                    } else if (s.startsWith("posts ante")) {
                        type = TokenType.ANTE;
                    } else if (s.startsWith("calls")) {
                        type = TokenType.PLAYER_CALLS;
                    } else if (s.startsWith("bets")) {
                        type = TokenType.PLAYER_BETS;
                    } else if (s.startsWith("raises")) {
                        type = TokenType.PLAYER_RAISES_TO;
                    } else if (s.startsWith("shows")) {
                        type = TokenType.PLAYER_SHOWS;
                    } else if (s.contains("does not show") || s.contains("did not show")) {
                        type = TokenType.PLAYER_DOES_NOT_SHOW;
                    } else if (s.startsWith("mucks")) {
                        type = TokenType.PLAYER_MUCKS;
                    } else if (s.startsWith("collected") || s.startsWith("wins")) {
                        type = TokenType.PLAYER_WINS;
                    }
                }
                // Lines without a seated-name prefix, including every line before the seat list of
                // a hand, fall through to these fixed-text checks.
                if (type == null) {
                    final String lowerCaseNL = nextLine.toLowerCase(Locale.ENGLISH);
                    // A new hand starts here, so run labels from the previous hand are forgotten.
                    if (nextLine.startsWith("#Game No : ")) {
                        type = TokenType.GAME_DECLARATION;
                        runoutPrefixes.clear();
                    } else if (nextLine.startsWith("Seat") && nextLine.contains(": ")) {
                        type = TokenType.SEAT;
                    } else if (nextLine.startsWith("Seat") && nextLine.endsWith(" is the button")) {
                        type = TokenType.BUTTON;
                    } else if (nextLine.equals("** Dealing down cards **")) {
                        type = TokenType.DEALING_DOWN_CARDS;
                    } else if (lowerCaseNL.startsWith("** dealing flop **")) {
                        type = TokenType.DEALING_FLOP;
                    } else if (lowerCaseNL.startsWith("** dealing turn **")) {
                        type = TokenType.DEALING_TURN;
                    } else if (lowerCaseNL.startsWith("** dealing river **")) {
                        type = TokenType.DEALING_RIVER;
                    } else if (nextLine.startsWith("** Summary **")) {
                        type = TokenType.SUMMARY;
                    } else if (RUNOUT_MARKER.matcher(nextLine).matches()) {
                        // a second, different run marker starts the second run
                        Matcher matcher = RUNOUT_MARKER.matcher(nextLine);
                        // group(1) is only available after a successful match on this matcher, so
                        // matches() must be called again here.
                        matcher.matches();
                        // runoutIndex registers unseen labels: the first label gets 0 and stays
                        // UNKNOWN, while any different later label gets 1 and starts the second
                        // run.
                        if (runoutIndex(matcher.group(1)) > 0) {
                            isRunItTwice = true;
                            type = TokenType.RUN_IT_TWICE;
                        } else {
                            type = TokenType.UNKNOWN;
                        }
                    } else if (nextLine.startsWith("Dealt to ")) {
                        type = TokenType.DEALT_TO_PLAYER;
                    } else if (winnerWithoutAmount(nextLine) != null) {
                        // a result line that names a winner but carries no amount
                        type = TokenType.PLAYER_WINS;
                    } else {
                        type = TokenType.UNKNOWN;
                    }
                }
                // warn about result lines that were not recognised
                if (type == TokenType.UNKNOWN && (nextLine.contains(" collected [") || nextLine.contains(" wins "))) {
                    unrecognisedResultWarner.warn("888poker result line not recognised, winnings will be lost: "
                            + nextLine);
                }
            }
            setNextToken(new Token(type, nextLine));
            appendToHandHistory(nextLine);
            incrementLineNumber();
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    // Returns the known winner named by a "collected [ name ]" result line that carries
    // no amount, or null when the line is not such a result.
    private String winnerWithoutAmount(String line) {
        // Returns null when the line has anything before "collected" or after the closing bracket.
        // With "ab" seated, "collected [ ab ]" gives "ab", while "collected [ xy ]" with no such
        // seat gives null.
        java.util.regex.Matcher matcher = WINNER_WITHOUT_AMOUNT.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        String name = matcher.group(1).trim();
        // only a seated player of this hand is accepted as the winner
        return symbolTable.contains(name) ? name : null;
    }

    // Awards the whole pot to the winner of result lines without amounts, but only in a
    // tournament hand without run it twice where every result names that same player.
    // Otherwise the parsed results are returned unchanged with a warning.
    private List<Result> awardPotWhenTheSiteOmitsTheAmounts(final List<Result> parsed, long totalPot, final TableType tableType) {
        // Nothing to recover when every result line had an amount.
        if (resultsWithoutAmount.isEmpty()) {
            return parsed;
        }
        final Player winner = resultsWithoutAmount.get(0).getPlayer();
        // every winner must be the same player
        boolean soleWinner = resultsWithoutAmount.size() == parsed.size();
        for (final Result result : resultsWithoutAmount) {
            soleWinner &= result.getPlayer().equals(winner);
        }
        // Example: two lines "collected [ ab ]" in a tournament hand with a total pot of 3000
        // become one Result of ab for 3000. That list also replaces run 0 in
        // showdownPlayerResultsMap, so the returned Hand uses it.
        if (soleWinner && (tableType == TableType.TOURNAMENTS) && !isRunItTwice) {
            // the sole winner collects the whole total pot
            final List<Result> awarded = new ArrayList<>();
            awarded.add(new Result(winner, totalPot, ""));
            showdownPlayerResultsMap.put(0, awarded);
            return awarded;
        }
        // In ring games, in run-it-twice hands, or with several winners, the zero amounts are kept
        // as parsed.
        unrecognisedResultWarner.warn("888poker result lines carry no amounts and the pot cannot be awarded "
                + "with certainty, winnings will be lost: " + parsed);
        return parsed;
    }

    /**
     * Returns the longest seated name starting the line, or null. Iterating the unordered set is
     * harmless, since two names of equal length that both prefix the same string are equal.
     */
    private String findStartSymbol(String s) {
        // ignore run it twice labels
        s = stripRunoutPrefix(s);
        String best = null;
        for (String symbol : symbolTable) {
            if (s.startsWith(symbol) && (best == null || symbol.length() > best.length())) {
                best = symbol;
            }
        }
        return best;
    }

    // returns the run label in front of the player name of a result line, null for a plain line
    private String runoutPrefix(String line) {
        if (line.startsWith("**")) {
            return null;
        }
        for (final String verb : RESULT_VERBS) {
            final int index = line.indexOf(verb);
            // index > 0 requires some text before the verb; a line that starts with the verb has
            // no name to search.
            if (index > 0) {
                return labelBeforePlayer(line.substring(0, index));
            }
        }
        return null;
    }

    // the text before a known player name; the shortest such label, i.e. the one
    // belonging to the longest matching player name, is chosen
    private String labelBeforePlayer(final String beforeVerb) {
        String label = null;
        for (final String symbol : symbolTable) {
            if (beforeVerb.equals(symbol)) {
                return null;
            }
            if (beforeVerb.endsWith(" " + symbol)) {
                final String candidate = beforeVerb.substring(0, beforeVerb.length() - symbol.length() - 1);
                if ((label == null) || (candidate.length() < label.length())) {
                    label = candidate;
                }
            }
        }
        return label;
    }

    private String stripRunoutPrefix(final String line) {
        final String prefix = runoutPrefix(line);
        // The label is removed together with the one space that separates it from the name.
        return (prefix == null) ? line : line.substring(prefix.length() + 1);
    }

    // the run the line belongs to, new labels become runs 1, 2, ...
    private int runoutIndex(final String prefix) {
        int index = runoutPrefixes.indexOf(prefix);
        if (index < 0) {
            runoutPrefixes.add(prefix);
            index = runoutPrefixes.size() - 1;
        }
        return index;
    }

    /**
     * Returns the next hand, or null when the current lines are not a supported hand; state from
     * the previous call decides whether a stored second run is returned instead of reading.
     */
    @Override
    public Hand parseNextHand() throws HandWithoutHeroException, CardsUnknownException {
        // A previous call left early, so guesses it made from the site name or the date must not
        // leak into this hand.
        if (handParsingInProcess) {
            // reset card format state left over from a hand that was not finished
            usesPortugueseCardFormat = false;
            usesSpanishCardFormat = false;
            checkAgainCards = false;
            switchToNormalSuitsAlready = false;
            finalCardSuitSwitchDone = false;
            suitLettersFromSiteOnly = false;
        }
        handParsingInProcess = true;
        // Names from the previous hand must not match lines of this one; until the seat lines are
        // read, every line is classified by the fixed-text checks.
        symbolTable.clear();
        cardsMap = new HashMap<>();
        // The previous call returned the stored second run, so run-it-twice state from that hand
        // is dropped now.
        if (clearRunItTwiceHand) {
            runItTwiceSecondHand = null;
            clearRunItTwiceHand = false;
            showdownCurrentNumber = -1;
            showdownPlayerResultsMap.clear();
        }
        // The previous hand had two runs: this call returns the second run built then without
        // reading any line, and the next call clears the state. In this class only the ring-game
        // branch below stores that second run.
        if (isRunItTwice) {
            clearRunItTwiceHand = true;
            isRunItTwice = false;
            return runItTwiceSecondHand;
        }
        // Hands must start on a game declaration line; the line after it is expected to be the
        // "*****" title line.
        if (getNextToken().getType() != TokenType.GAME_DECLARATION) {
            return null;
        } else {
            readNextToken();
        }
        String text = getNextToken().getText();
        // A notice line in place of the title means the file has no hand with a hero.
        if (text.startsWith("Les historiques ne traitent que des parties")) {
            throw new HandWithoutHeroException("");
        } else if (!text.startsWith("*****")) {
            return null;
        } else {
            // Suit letters are guessed from the site name in the title line, unless a card letter
            // has already settled the format for this file.
            if (!finalCardSuitSwitchDone && !englishSuitLettersSeen) {
                if (getNextToken().getText().contains("888.pt") && (!usesPortugueseCardFormat)) {
                    Log.info("Switching to Portuguese");
                    usesPortugueseCardFormat = true;
                    suitLettersFromSiteOnly = true;
                }
                if (getNextToken().getText().contains("888.es") && (!usesSpanishCardFormat)) {
                    Log.info("Switching to Spanish");
                    usesSpanishCardFormat = true;
                    suitLettersFromSiteOnly = true;
                }
            }
        }
        // Whether this counts as a Spanish-language room depends both on the title text and on the
        // operating system flags.
        final boolean isSpanishLanguageRoom = isSpanishLanguageRoom(getNextToken().getText());
        long gameNumber = parseGameNumber(getNextToken().getText());
        final boolean fastFold = getNextToken().getText().contains(" Snap Poker ");
        readNextToken();
        String headerLine = getNextToken().getText();
        // The date follows the last " *** " on headers that contain "***", otherwise the last " -
        // ".
        String dateSection = StringUtils.substringAfterLast(headerLine, headerLine.contains("***") ? " *** " : " - ").trim();
        final DateTime gameDate = parseGameDate(dateSection, gameNumber, getFile());
        // For a Spanish-language room with no other guess, Spanish suit letters are assumed only
        // for hands dated before a fixed cutoff date.
        if (!finalCardSuitSwitchDone && !englishSuitLettersSeen && isSpanishLanguageRoom && (!usesPortugueseCardFormat) && (!usesSpanishCardFormat)) {
            usesSpanishCardFormat = gameDate.isBefore(new LocalDate(2016, 9, 1).toDateTimeAtStartOfDay());
            if (usesSpanishCardFormat) {
                suitLettersFromSiteOnly = true;
                Log.info("Switching to Spanish due to date being before 2016-09-01.");
            }
        }
        GameType gameType = parseGameType(getNextToken().getText());
        // Unsupported game types are warned about and skipped; handParsingInProcess stays true, so
        // the next call resets the format flags.
        if (gameType == null) {
            final String e = "Unsupported game type " + getNextToken().getText();
            invalidGameTypeWarner.warn(e + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
            return null;
        }
        long bigBlind = 0;
        long smallBlind = 0;
        long bigBet = 0;
        long smallBet = 0;
        // The text before " Blinds ", such as "$0.05/$0.10", is split at "/" into small and big
        // blind; without a "/" both stay zero and foundBlinds stays false.
        final String moneyBit = extractMoneyBit(getNextToken().getText());
        boolean foundBlinds = false;
        if (foundBlinds = moneyBit.contains("/")) {
            String[] bits = StringUtils.split(moneyBit, "/");
            smallBlind = _888PokerUtils.parseMoney(bits[0]);
            bigBlind = _888PokerUtils.parseMoney(bits[1]);
        }
        // Example: a small blind of 50 with a big blind parsed as 0 gives a big blind of 100; with
        // no "/" at all this stays 0 until the posted blinds fill it in below.
        if (bigBlind == 0) {
            // no big blind given, derive it from the small blind
            bigBlind = smallBlind * 2;
        }
        readNextToken();
        // Practice and play-money hands are flagged from the table line.
        boolean playMoney = getNextToken().getText().contains("(Practice Play)") || getNextToken().getText().contains("(Play Money)");
        boolean isTournament = getNextToken().getText().startsWith("Tournament #");
        final String tournamentNumber;
        final String tournamentDescription;
        // The tournament number is the text between "Tournament #" and the next space, and the
        // description is what lies between that number and " - ".
        if (isTournament) {
            tournamentNumber = StringUtils.substringBetween(getNextToken().getText(), "Tournament #", " ").trim();
            tournamentDescription = StringUtils.substringBetween(getNextToken().getText(), tournamentNumber, " - ").trim();
        } else {
            tournamentDescription = null;
            tournamentNumber = null;
        }
        final String tableName;
        // Tournament tables are named "<tournament number>-<table number>", so table names stay
        // distinct across tournaments.
        if (isTournament) {
            String tableNumber = StringUtils.substringBetween(getNextToken().getText(), "- Table #", " ");
            tableName = tournamentNumber + '-' + tableNumber;
        } else {
            tableName = parseRingGameTableName();
        }
        // Read from the table line before moving on, since later steps only see later lines.
        final TableSize initialTableSizeGuess = getTableSize();

        readNextToken();
        final int button = buttonDeclaration();
        readNextToken();
        final List<SeatPlayer> initialSeatDeclarations;
        try {
            // An empty player name makes addPlayerNameToSymbolTable throw
            // IllegalArgumentException, and the hand is skipped.
            initialSeatDeclarations = playerDeclarations();
        } catch (IllegalArgumentException e) {
            Log.warning("Player names missing in 888 poker hand #" + gameNumber);
            return null;
        }
        // Stacks from the previous hand are cleared before the new seat stacks are stored, so
        // players who left have no entries.
        runningStacks.clear();
        initRunningStacks(initialSeatDeclarations);
        final TableSize tableSize;
        // With no max size in the header, exactly two players in seats 4 and 9 (the heads-up seats
        // of mapSeatNumberHeadsUp) means heads-up; anything else is treated as ten-handed, whose
        // seats are not renumbered.
        if (initialTableSizeGuess == TableSize.UNKNOWN) {
            if (initialSeatDeclarations.size() == 2 && initialSeatDeclarations.get(0).getSeatNumber() == 4 &&
                    initialSeatDeclarations.get(1).getSeatNumber() == 9) {
                tableSize = TableSize.HEADS_UP;
            } else {
                tableSize = TableSize.TEN_PLAYERS;
            }
        } else {
            tableSize = initialTableSizeGuess;
        }

        Tournament tournament;
        if (isTournament) {
            tournament = new Tournament(gameDate, tournamentDescription, tournamentNumber, gameType, tableSize);
        } else {
            tournament = Tournament.NULL_TOURNAMENT;
        }
        final TableType tableType = isTournament ? TableType.TOURNAMENTS : TableType.RING_GAMES;

        // Per-street amounts must be zero before the blinds are added to them.
        initAmountBetOnCurrentStreet(initialSeatDeclarations);
        final List<PlayerAction> blinds = blindDeclarations();
        // When the header had no blinds, the posted amounts are used; if one type is posted more
        // than once, the last post wins.
        if (!foundBlinds) {
            for (PlayerAction pa : blinds) {
                if (pa.getActionType() == PlayerActionType.POSTS_BIG_BLIND) {
                    bigBlind = pa.getAmount();
                }
                if (pa.getActionType() == PlayerActionType.POSTS_SMALL_BLIND) {
                    smallBlind = pa.getAmount();
                }
            }
        }
        long ante = inferAnte(blinds);
        // Without the down-cards line the hand cannot have hero cards and is skipped; otherwise
        // the next line is the "Dealt to" line.
        if (getNextToken().getType() != TokenType.DEALING_DOWN_CARDS) {
            return null;
        } else {
            readNextToken();
        }
        // Kept so the hero cards can be parsed again once a board card shows which suit letters
        // the file uses.
        String heroHoleCardsText = getNextToken().getText();
        final String heroPlayerName = playerName();
        if (heroPlayerName == null) {
            // no hero found
            Log.info("Ignoring 888Poker no hero hand #" + gameNumber);
            return null;
        }

        // Reads the hero's cards and advances to the first preflop line. Five or six hole cards
        // turn pot-limit Omaha into its five- or six-card form, and the tournament is rebuilt to
        // carry that game type; other counts keep the type.
        Card[] heroHoleCards = heroHoleCards();
        if (gameType == GameType.POT_LIMIT_OMAHA) {
            if (heroHoleCards.length != 4) {
                if (heroHoleCards.length == 5) {
                    gameType = GameType.POT_LIMIT_OMAHA_5;
                    Log.info("Pot Limit Omaha is actually Pot Limit Omaha 5 in this hand.");

                } else if (heroHoleCards.length == 6) {
                    gameType = GameType.POT_LIMIT_OMAHA_6;
                    Log.info("Pot Limit Omaha is actually Pot Limit Omaha 6 in this hand.");
                }
                if (isTournament) {
                    tournament = new Tournament(gameDate, tournamentDescription, tournamentNumber, gameType, tableSize);
                }
            }
        }

        // Bet sizes are always zero here; only the blinds and the highest ante describe the
        // stakes.
        final TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);
        // Preflop actions run until the flop header; the blinds are passed in so an unmatched
        // preflop bet can be returned.
        List<PlayerAction> preflopActions = preFlopPlayerActions(blinds);
        // A seated player who made no preflop action, including no fold, is marked as sitting out
        // below.
        Set<Player> playersWhoMadePreFlopAction = new HashSet<>();
        for (final PlayerAction preflopAction : preflopActions) {
            playersWhoMadePreFlopAction.add(preflopAction.getPlayer());
        }
        // Any seat lines at the current position are read as they are; a copy of each initial seat
        // is then appended with its sitting-out flag set.
        final List<SeatPlayer> seatPlayers = playerDeclarations();
        for (final SeatPlayer initialSeatDeclaration : initialSeatDeclarations) {
            final boolean sittingOut = !playersWhoMadePreFlopAction.contains(initialSeatDeclaration.getPlayer());
            SeatPlayer altered = new SeatPlayer(initialSeatDeclaration.getSeatNumber(), initialSeatDeclaration.getPlayer(),
                    initialSeatDeclaration.getStackSize(), sittingOut);
            seatPlayers.add(altered);
        }

        // Seat numbers are renumbered to 1..N for the table size; an unexpected seat number throws
        // RuntimeException.
        final SeatPlayer seatDeclarations[] = adjustSeats(tableSize, seatPlayers.toArray(new SeatPlayer[0]));

        final int adjustedButton;
        // A button in seat 0 is taken as the table's last seat; any other button seat is
        // renumbered like the players' seats.
        if (button == 0) {
            adjustedButton = tableSize.maxPlayers();
        } else {
            adjustedButton = mapSeatNumber(button, tableSize);
        }

        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, adjustedButton);
        // Board cards per run, keyed 0 for the first run and 1 for the second.
        final Map<Integer, Card[]> flops = new HashMap<>();
        final Map<Integer, Card> turns = new HashMap<>();
        final Map<Integer, Card> rivers = new HashMap<>();

        List<PlayerAction> flopActions = new ArrayList<>();
        List<PlayerAction> riverActions = new ArrayList<>();
        List<PlayerAction> turnActions = new ArrayList<>();
        // Raw board lines are kept so the cards can be parsed again after a format switch.
        String flopText1 = null;
        String flopText2 = null;
        String turnText1 = null;
        String turnText2 = null;
        String riverText1 = null;
        String riverText2 = null;
        // Each pass handles at most one flop, turn and river in that order; the action collectors
        // stop on the next street's header, so one pass can cover a whole hand. The second run of
        // a run-it-twice hand is handled in later passes.
        while (getNextToken().getType() != TokenType.SUMMARY && getNextToken().getType() != TokenType.PLAYER_SHOWS &&
                getNextToken().getType() != TokenType.PLAYER_DOES_NOT_SHOW && getNextToken().getType() != TokenType.PLAYER_WINS) {
            if (getNextToken().getType() == TokenType.DEALING_FLOP) {
                initAmountBetOnCurrentStreet(initialSeatDeclarations);

                // isRunItTwice is set by readNextToken on the second run marker, so board lines
                // after it are stored under run 1.
                if (!isRunItTwice) {
                    flopText1 = getNextToken().getText();
                    final Card flopCards[] = flop(flopText1);
                    flops.put(0, flopCards);
                } else {
                    flopText2 = getNextToken().getText();
                    final Card flopCards[] = flop(flopText2);
                    flops.put(1, flopCards);
                }
                // A flop card revealed the format, so the hero cards are read again with the new
                // letters.
                if (checkAgainCards) {
                    if (usesSpanishCardFormat) {
                        Log.info("Detected Spanish cards in flop, re-parsing hero hole cards.");
                    }
                    if (usesPortugueseCardFormat) {
                        Log.info("Detected Portuguese cards in flop, re-parsing hero hole cards.");
                    }

                    heroHoleCards = extractCards(heroHoleCardsText);
                    checkAgainCards = false;
                }
                // Actions are only collected while the street's list is still empty, so once a run
                // has produced actions, the other run's boards do not replace them.
                if (flopActions.isEmpty()) {
                    flopActions = flopPlayerActions();
                }
            } else if (flopActions.isEmpty()) {
                flopActions = Collections.emptyList();
            }
            if (getNextToken().getType() == TokenType.DEALING_TURN) {
                initAmountBetOnCurrentStreet(initialSeatDeclarations);
                if (!isRunItTwice) {
                    turnText1 = getNextToken().getText();
                    final Card turn = turnOrRiver(turnText1);
                    turns.put(0, turn);
                } else {
                    turnText2 = getNextToken().getText();
                    final Card turn = turnOrRiver(turnText2);
                    turns.put(1, turn);
                }
                // A turn card revealed the format, so the hero cards and every flop read so far
                // are parsed again.
                if (checkAgainCards) {
                    if (usesSpanishCardFormat) {
                        Log.info("Detected Spanish card in turn, re-parsing hero hole cards and flop.");
                    }
                    if (usesPortugueseCardFormat) {
                        Log.info("Detected Portuguese card in turn, re-parsing hero hole cards and flop.");
                    }
                    heroHoleCards = extractCards(heroHoleCardsText);
                    Card[] flop = flop(flopText1);
                    flops.put(0, flop);
                    if (isRunItTwice) {
                        flop = flop(flopText2);
                        flops.put(1, flop);
                    }
                    checkAgainCards = false;
                }
                if (turnActions.isEmpty()) {

                    turnActions = turnPlayerActions();
                }
            } else if (turnActions.isEmpty()) {
                Card turn = null;
                turnActions = Collections.emptyList();
            }
            if (getNextToken().getType() == TokenType.DEALING_RIVER) {
                initAmountBetOnCurrentStreet(initialSeatDeclarations);
                if (!isRunItTwice) {
                    riverText1 = getNextToken().getText();
                    final Card river = turnOrRiver(riverText1);
                    rivers.put(0, river);
                } else {
                    riverText2 = getNextToken().getText();
                    final Card river = turnOrRiver(riverText2);
                    rivers.put(1, river);
                }
                // A river card revealed the format, so hero cards, flops and turns are parsed
                // again; rivers of the other run are not reparsed here.
                if (checkAgainCards) {
                    if (usesSpanishCardFormat) {
                        Log.info("Detected Spanish card in river, re-parsing hero hole cards, flop and turn.");
                    }
                    if (usesPortugueseCardFormat) {
                        Log.info("Detected Portuguese card in river, re-parsing hero hole cards, flop and turn.");
                    }
                    heroHoleCards = extractCards(heroHoleCardsText);
                    Card[] flop = flop(flopText1);
                    flops.put(0, flop);
                    if (isRunItTwice) {
                        flop = flop(flopText2);
                        flops.put(1, flop);
                    }
                    Card turn = turnOrRiver(turnText1);
                    turns.put(0, turn);
                    if (isRunItTwice) {
                        turn = turnOrRiver(turnText2);
                        turns.put(1, turn);
                    }
                    checkAgainCards = false;
                }

                if (riverActions.isEmpty()) {
                    riverActions = riverPlayerActions();
                }
            } else if (riverActions.isEmpty()) {
                // Unlike the other streets, the river list must stay mutable, because the showdown
                // lines below are appended to it.
                riverActions = new ArrayList<>();
            }
            // Summary and show lines are left as the current token for the steps below; other
            // lines are stepped over.
            if (!(getNextToken().getType() == TokenType.SUMMARY || (getNextToken().getType() == TokenType.PLAYER_SHOWS) ||
                    getNextToken().getType() == TokenType.PLAYER_DOES_NOT_SHOW)) {
                readNextToken();
            }
        }
        // Without a showdown, everything up to the summary header is skipped, so result parsing
        // starts on the line after it.
        if (!(getNextToken().getType() == TokenType.PLAYER_SHOWS || (getNextToken().getType() == TokenType.PLAYER_DOES_NOT_SHOW))) {
            skipUntil(TokenType.SUMMARY);
            readNextToken();
        }
        // Each show or muck line also stores that player's cards in cardsMap through
        // parsePlayerAction.
        while (getNextToken().getType() == TokenType.PLAYER_SHOWS || getNextToken().getType() == TokenType.PLAYER_MUCKS) {
            // showdown lines are recorded as river actions
            final PlayerAction playerAction = parsePlayerAction(getNextToken(), Street.RIVER, new ArrayList<>());
            riverActions.add(playerAction);
            readNextToken();
        }

        final List<Result> parsedResults = resultDeclarations();
        // The pot is rebuilt from antes and every player's street contributions, including any
        // negative returned bets.
        long totalPot = calculateTotalPot(seatDeclarations, blinds, preflopActions, flopActions, turnActions, riverActions);

        // reconstruct results with missing amounts before returning winnings
        final List<Result> resultDeclarations = awardPotWhenTheSiteOmitsTheAmounts(parsedResults, totalPot, tableType);

        // When only blinds went in and everyone folded, the unmatched part of the biggest post may
        // be returned; that adds a negative bet preflop, so the pot must be computed again.
        boolean returnedAllInBetsToPlayers = returnUnmatchedPostsWhenNobodyBets(blinds, preflopActions, flopActions,
                turnActions, riverActions, totalPot, resultDeclarations);

        if (returnedAllInBetsToPlayers) {
            // Recalculate pot after the unmatched post was returned (a BETS action of the player with the biggest blind was added)
            totalPot = calculateTotalPot(seatDeclarations, blinds, preflopActions, flopActions, turnActions, riverActions);
        }
        // Results can count a returned uncalled bet as collected, making them exceed the pot. Run
        // 0's list and the returned list are separate lists, so each is adjusted on its own.
        if (!isRunItTwice) {
            // remove returned uncalled bets that the results also count as collected
            returnNotAlsoCollected(showdownPlayerResultsMap.get(0), totalPot, preflopActions, flopActions, turnActions, riverActions);
            returnNotAlsoCollected(resultDeclarations, totalPot, preflopActions, flopActions, turnActions, riverActions);
        }

        // Rake is the pot minus everything collected. Example: pot 1000 and results of 950 give
        // rake 50; with two runs the per-run values become 500, 475 and 25, while wholeHandRake
        // keeps 50.
        long potAfterRake = calculatePotAfterRake(resultDeclarations);
        long rake = totalPot - potAfterRake;
        long wholeHandRake = rake;
        if (isRunItTwice) {
            totalPot /= 2;
            potAfterRake /= 2;
            rake /= 2;
        }
        // Each winning amount above zero is one pot entry, halved per run when the board was run
        // twice.
        final List<Long> pots = new ArrayList<>();
        for (final Result resultDeclaration : resultDeclarations) {
            if (resultDeclaration.getAmount() == 0) {
                continue;
            }
            if (isRunItTwice) {
                pots.add(resultDeclaration.getAmount() / 2);
            } else {
                pots.add(resultDeclaration.getAmount());
            }
        }
        // Added after the showdown so the hero's final, possibly reparsed, cards replace any shown
        // entry for the hero.
        final Player heroPlayer = new Player(POKER_NETWORK, heroPlayerName);
        cardsMap.put(heroPlayer, new Cards(heroHoleCards));
        final GameProperties properties = new GameProperties();
        properties.put(GameProperties.Key.FAST_FOLD, fastFold);
        final Actions actions = new Actions(preflopActions, flopActions, turnActions, riverActions, new ArrayList<>(), flops, turns, rivers, resultDeclarations, isRunItTwice);

        // Reached only when the hand parsed through, so the next call will not reset the
        // card-format flags.
        handParsingInProcess = false;
        long firstRunRake = rake;
        // For ring games run twice, the second run becomes its own Hand with game number plus one:
        // it gets its own balanced river actions, the rake left after the first run's share, and
        // run 1's board and results. It is stored for the next call.
        if ((tableType == TableType.RING_GAMES) && actions.isRunItTwice()) {
            for (final PlayerAction action : blinds) {
                action.setOriginalGameNumber(gameNumber);
            }
            final List<PlayerAction> secondRunRiverActions = RunItTwiceAdjuster.makeRunItTwiceReturningBets(actions, seatDeclarations, blinds);
            firstRunRake = RunItTwiceAdjuster.balanceRuns(blinds, actions,
                    secondRunRiverActions, showdownPlayerResultsMap.get(0), wholeHandRake);
            // Subhand is similar to the main hand
            runItTwiceSecondHand = new Hand(POKER_NETWORK, gameNumber + 1, tournament, tableType,
                    playMoney, tableDeclaration, gameDate,
                    tableName, seatDeclarations,
                    blinds, heroHoleCards, actions.getPreflopActions(),
                    actions.getFlop(1), actions.getFlopActions(), actions.getTurn(1), actions.getTurnActions(),
                    actions.getRiver(1), secondRunRiverActions, showdownPlayerResultsMap.get(1),
                    heroPlayer, wholeHandRake - firstRunRake, totalPot, pots, cardsMap,
                    getHandHistoryText().toString(),
                    properties, new ArrayList<>(),
                    actions.isRunItTwice());
        }
        // The main hand uses run 0's board and results; its rake is the halved or whole rake, or
        // the first run's balanced share for ring games run twice.
        return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney, tableDeclaration, gameDate,
                tableName, seatDeclarations, blinds,
                heroHoleCards, actions.getPreflopActions(), actions.getFlop(0),
                actions.getFlopActions(), actions.getTurn(0),
                actions.getTurnActions(), actions.getRiver(0),
                actions.getRiverActions(), showdownPlayerResultsMap.get(0),
                heroPlayer, firstRunRake, totalPot, pots, cardsMap, getHandHistoryText().toString(),
                properties, new ArrayList<>(),
                actions.isRunItTwice());
    }

    /**
     * Highest ante posted, or 0 when nobody posted one. Example: antes of 10, 10 and 5 give 10.
     */
    private long inferAnte(final List<PlayerAction> blindsAndAntesActions) {
        long highestAnte = 0;
        for (final PlayerAction action : blindsAndAntesActions) {
            final PlayerActionType actionType = action.getActionType();
            final boolean antePaid = actionType == PlayerActionType.POSTS_ANTE;
            if (antePaid) {
                highestAnte = Math.max(highestAnte, action.getAmount());
            }
        }

        return highestAnte;
    }

    private void initRunningStacks(final List<SeatPlayer> initialSeatDeclarations) {
        for (final SeatPlayer seatDeclaration : initialSeatDeclarations) {
            final Player player = seatDeclaration.getPlayer();
            final long stackSize = seatDeclaration.getStackSize();
            runningStacks.put(player, stackSize);
        }
    }

    /**
     * Only initially seated players get an entry; parsePlayerAction and blindDeclarations read and
     * update these entries.
     */
    private void initAmountBetOnCurrentStreet(final List<SeatPlayer> initialSeatDeclarations) {
        for (final SeatPlayer seatDeclaration : initialSeatDeclarations) {
            amountBetOnCurrentStreet.put(seatDeclaration.getPlayer(), 0L);
        }
    }

    /**
     * True only for the two marker texts each paired with its operating system flag; any other
     * combination is false.
     */
    private boolean isSpanishLanguageRoom(String text) {
        if (text.contains("TowerTorneosPoker") && SystemUtils.IS_OS_WINDOWS) {
            return true;
        }
        if (text.contains("888.es") && SystemUtils.IS_OS_MAC) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new array in the same order, with only the seat numbers renumbered.
     */
    private SeatPlayer[] adjustSeats(final TableSize tableSize, final SeatPlayer[] seatDeclarations) {
        final SeatPlayer[] adjusted = new SeatPlayer[seatDeclarations.length];
        for (int i = 0; i < seatDeclarations.length; i++) {
            final SeatPlayer seatDeclaration = seatDeclarations[i];
            final int seatNumber = seatDeclaration.getSeatNumber();
            int adjustedSeatNumber = mapSeatNumber(seatNumber, tableSize);
            adjusted[i] = new SeatPlayer(adjustedSeatNumber, seatDeclaration.getPlayer(), seatDeclaration.getStackSize(), seatDeclaration.isSittingOut());
        }
        return adjusted;
    }

    /**
     * Renumbers the site's seat numbers to consecutive seats 1..N for the table size; ten-handed
     * and unknown sizes keep the number. Example: on a six-max table site seat 6 becomes seat 4.
     */
    private int mapSeatNumber(final int seatNumber, final TableSize tableSize) {

        switch (tableSize) {
            case HEADS_UP:
                return mapSeatNumberHeadsUp(seatNumber);
            case FOUR_PLAYERS:
                return mapSeatNumberFourMax(seatNumber);
            case SIX_PLAYERS:
                return mapSeatNumberSixMax(seatNumber);
            case EIGHT_PLAYERS:
                return mapSeatNumberEightMax(seatNumber);
            case NINE_PLAYERS:
                return mapSeatNumberNineMax(seatNumber);
            default:
                return seatNumber;
        }
    }

    /**
     * Site seats 1 to 7 keep their numbers, and 9 and 10 become 8 and 9; any other seat throws.
     */
    private int mapSeatNumberNineMax(final int seatNumber) {
        switch (seatNumber) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                throw new RuntimeException("Expected 888 Poker player on 9-max table to be in seat 1, 2, 3, 4, 5, 6, 7, 9, or 10 but was in " + seatNumber);
        }
    }

    /**
     * Site seats 1, 2, 4, 6, 7 and 9 become 1 to 6 in that order; any other seat throws.
     */
    private int mapSeatNumberSixMax(final int seatNumber) {
        switch (seatNumber) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 9:
                return 6;

            default:
                throw new RuntimeException("Expected 888 Poker player on 6-max table to be in seat 1, 2, 4, 6, 7, or 9, but was in " + seatNumber);
        }
    }

    /**
     * Site seats 1, 2, 3, 5, 6, 7, 8 and 10 become 1 to 8 in that order; any other seat throws.
     */
    private int mapSeatNumberEightMax(final int seatNumber) {
        switch (seatNumber) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 10:
                return 8;
            default:
                throw new RuntimeException("Expected 888 Poker player on 8-max table to be in seat 1, 2, 3, 5, 6, 7, 9, or 10, but was in " + seatNumber);
        }
    }

    /**
     * Site seats 1, 4, 7 and 9 become 1 to 4 in that order; any other seat throws.
     */
    private int mapSeatNumberFourMax(final int seatNumber) {
        switch (seatNumber) {
            case 1:
                return 1;
            case 4:
                return 2;
            case 7:
                return 3;
            case 9:
                return 4;
            default:
                throw new RuntimeException("Expected 888 Poker player on 4-max table to be in seat 1, 4, 7, or 9, but was in " + seatNumber);
        }
    }

    /**
     * Only site seats 4 and 9 are valid heads-up, becoming seats 1 and 2.
     */
    private int mapSeatNumberHeadsUp(final int seatNumber) {
        switch (seatNumber) {
            case 4:
                return 1;
            case 9:
                return 2;
            default:
                throw new RuntimeException("Expected 888 Poker player on heads-up table to be in seat 4, or 9, but was in " + seatNumber);
        }
    }

    private String extractMoneyBit(final String text) {
        // With commons-lang semantics a line without " Blinds " is returned whole, so the caller's
        // "/" test then runs on the entire line.
        return StringUtils.substringBefore(text, " Blinds ");
    }

    /**
     * Order matters: the hi-lo test runs before the pot-limit Omaha test, so a line naming Omaha
     * with both "hi" and "lo" anywhere in it maps to the hi-lo type. null means the game is not
     * supported.
     */
    private GameType parseGameType(final String text) {
        final String lcText = text.toLowerCase(Locale.ENGLISH);
        if (text.contains("No Limit Holdem")
                || text.contains("NL Texas Hold'em")
                ) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("Fix Limit")) {
            return GameType.LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("OmahaHL")
                || ((lcText.contains("omaha") && lcText.contains("hi") && lcText.contains("lo")))
                ) {
            return GameType.HI_LO_LIMIT_OMAHA;
        } else if (text.contains("Pot Limit Omaha")) {
            return GameType.POT_LIMIT_OMAHA;
        }

        return null;
    }

    private boolean returnUnmatchedPostsWhenNobodyBets(final List<PlayerAction> blinds, final List<PlayerAction> preflopActions,
                                                       final List<PlayerAction> flopActions, final List<PlayerAction> turnActions,
                                                       final List<PlayerAction> riverActions, final long totalPot,
                                                       final List<Result> results) {
        // Applies only when there was no flop or turn action, every preflop action was a fold, and
        // the river list holds only shows and mucks.
        if (flopActions.isEmpty() && turnActions.isEmpty()) {
            // only when every preflop action is a fold and the river actions are only shows or mucks
            for (final PlayerAction action : preflopActions) {
                if (action.getActionType() != PlayerActionType.FOLDS) {
                    return false;
                }
            }
            for (final PlayerAction action : riverActions) {
                if ((action.getActionType() != PlayerActionType.SHOWS) &&
                        (action.getActionType() != PlayerActionType.MUCKS)) {
                    return false;
                }
            }
            // Posts are summed per player, counting antes and dead blinds, before finding the
            // largest and second largest totals.
            final Map<Player, Long> blindForPlayer = new HashMap<>();
            for (final PlayerAction blind : blinds) {
                blindForPlayer.merge(blind.getPlayer(), blind.getAmount(), Long::sum);
            }
            Player biggest = null;
            long first = 0;
            long second = 0;
            // A tie for the largest total makes second equal first, so unmatched becomes 0 and
            // nothing is returned.
            for (final Map.Entry<Player, Long> entry : blindForPlayer.entrySet()) {
                if (entry.getValue() > first) {
                    second = first;
                    first = entry.getValue();
                    biggest = entry.getKey();
                } else if (entry.getValue() > second) {
                    second = entry.getValue();
                }
            }
            long unmatched = first - second;
            if (biggest != null && unmatched > 0) {
                // Example: small blind 50, big blind 100, all fold; pot 150, winner collects 100.
                // Then unmatched is 50 and 150 - 50 matches 100, so the big blind gets a preflop
                // bet of -50.
                if (calculatePotAfterRake(results) == totalPot - unmatched) {
                    // return the unmatched part of the biggest post to its player
                    preflopActions.add(new PlayerAction(biggest, PlayerActionType.BETS, -unmatched, Street.PREFLOP, false, false));
                    return true;
                }
            }
        }
        return false;
    }

    // Removes from the results a surplus over the total pot that equals the uncalled bets returned to a winner
    @SafeVarargs
    private static void returnNotAlsoCollected(final List<Result> results, final long totalPot, final List<PlayerAction>... streets) {
        long collected = 0;
        for (final Result result : results) {
            collected += result.getAmount();
        }
        final long surplus = collected - totalPot;
        if (surplus <= 0) {
            return;
        }
        // Sum the returned uncalled bets (negative BETS actions) per player
        final Map<Player, Long> returned = new HashMap<>();
        for (final List<PlayerAction> street : streets) {
            for (final PlayerAction action : street) {
                if (action.getActionType() == PlayerActionType.BETS && action.getAmount() < 0) {
                    returned.merge(action.getPlayer(), -action.getAmount(), Long::sum);
                }
            }
        }
        for (final Map.Entry<Player, Long> entry : returned.entrySet()) {
            if (entry.getValue() == surplus) {
                for (int i = 0; i < results.size(); i++) {
                    final Result result = results.get(i);
                    if (result.getPlayer().equals(entry.getKey())) {
                        if (result.getAmount() >= surplus) {
                            if (result.getAmount() == surplus) {
                                // Remove if 0
                                results.remove(i);
                            } else {
                                results.set(i, new Result(result.getPlayer(), result.getAmount() - surplus, result.getDescription()));
                            }
                            return;
                        }
                    }
                }
            }
        }

    }

    private long calculatePotAfterRake(final List<Result> resultDeclarations) {
        long total = 0;
        for (final Result resultDeclaration : resultDeclarations) {
            total += resultDeclaration.getAmount();
        }
        return total;
    }

    /**
     * Antes are added once; the other posts are merged with the preflop actions so a preflop
     * raise-to total replaces the blind rather than adding to it.
     */
    private long calculateTotalPot(final SeatPlayer[] seatPlayers, final List<PlayerAction> blinds, final List<PlayerAction> preflopActions, final List<PlayerAction> flopActions,
                                   final List<PlayerAction> turnActions, final List<PlayerAction> riverActions) {
        long pot = calculateAntes(blinds);
        final List<PlayerAction> blindPlusPreflopActions = new ArrayList<>();
        for (final PlayerAction blind : blinds) {
            if (blind.getActionType() != PlayerActionType.POSTS_ANTE) {
                blindPlusPreflopActions.add(blind);
            }
        }
        blindPlusPreflopActions.addAll(preflopActions);
        for (final SeatPlayer seatPlayer : seatPlayers) {
            final Player player = seatPlayer.getPlayer();
            pot += calculatePlayerBet(player, blindPlusPreflopActions) +
                    calculatePlayerBet(player, flopActions) +
                    calculatePlayerBet(player, turnActions) +
                    calculatePlayerBet(player, riverActions);
        }
        return pot;
    }

    /**
     * Street contribution of one player: raise-to amounts are street totals and replace the sum so
     * far, and other amounts add. Example: blind 100, raise to 400, then a call of 200 gives 600.
     */
    private long calculatePlayerBet(final Player player, final List<PlayerAction> actions) {
        long amount = 0;
        for (final PlayerAction action : actions) {
            if (action.getPlayer().equals(player)) {
                if (action.getActionType() == PlayerActionType.RAISES_TO) {
                    amount = action.getAmount();
                } else {
                    amount += action.getAmount();
                }
            }
        }
        return amount;
    }

    private long calculateAntes(final List<PlayerAction> blinds) {
        long amount = 0;
        for (final PlayerAction action : blinds) {
            if (action.getActionType() == PlayerActionType.POSTS_ANTE) {
                amount += action.getAmount();
            }
        }
        return amount;
    }

    /**
     * The " N Max" markers each begin with a space, so " 10 Max" is not mistaken for a smaller
     * size.
     */
    private TableSize getTableSize() {
        final String text = getNextToken().getText();
        if (text.contains(" 4 Max")) {
            return TableSize.FOUR_PLAYERS;
        } else if (text.contains(" 6 Max")) {
            return TableSize.SIX_PLAYERS;
        } else if (text.contains(" 8 Max")) {
            return TableSize.EIGHT_PLAYERS;
        } else if (text.contains(" 9 Max")) {
            return TableSize.NINE_PLAYERS;
        } else if (text.contains(" 10 Max")) {
            return TableSize.TEN_PLAYERS;
        }
        return TableSize.UNKNOWN;
    }

    private String parseRingGameTableName() {
        // Name between "Table " and " ("; only the 6, 9 and 10 max suffixes are stripped here.
        String s = StringUtils.substringBetween(getNextToken().getText(), "Table ", " (");
        if (s.endsWith(" 6 Max")) {
            return StringUtils.substringBefore(s, " 6 Max");
        } else if (s.endsWith(" 9 Max")) {
            return StringUtils.substringBefore(s, " 9 Max");
        } else if (s.endsWith(" 10 Max")) {
            return StringUtils.substringBefore(s, " 10 Max");
        }
        return s;
    }

    /**
     * The number between the game prefix and " *****"; non-numeric text throws
     * NumberFormatException.
     */
    private long parseGameNumber(String s) {
        final String s1 = StringUtils.substringAfter(s, "Hand History for Game ");
        final String s2 = StringUtils.substringBefore(s1, " *****");
        return Long.parseLong(s2);
    }

    /**
     * Reads the three cards between "[ " and " ]", separated by ", ". All three are checked for
     * format letters before any is converted, so a switch caused by one card applies to all of
     * them.
     */
    private Card[] flop(final String flopText) throws CardsUnknownException {
        final String text = StringUtils.substringBetween(flopText, "[ ", " ]");
        checkForMissingCards(text);
        String[] strings = text.split(", ");
        for (int i = 0; i < 3; i++) {
            if (checkCardLetters(strings[i])) {
                checkAgainCards = true;
            }
        }
        final Card card1 = CardUtils.toCard(normaliseCard(strings[0]));
        final Card card2 = CardUtils.toCard(normaliseCard(strings[1]));
        final Card card3 = CardUtils.toCard(normaliseCard(strings[2]));
        return new Card[]{card1, card2, card3};
    }

    /**
     * Same as flop, for the single card of a turn or river line.
     */
    private Card turnOrRiver(final String turnText) throws CardsUnknownException {
        final String text = StringUtils.substringBetween(turnText, "[ ", " ]");
        checkForMissingCards(text);
        if (checkCardLetters(text)) {
            checkAgainCards = true;
        }
        return CardUtils.toCard(normaliseCard(text));
    }

    private List<PlayerAction> preFlopPlayerActions(final List<PlayerAction> blinds) throws CardsUnknownException {
        return collectPlayerActionsUntil(Street.PREFLOP, Collections.unmodifiableList(blinds), TokenType.DEALING_FLOP);
    }

    private List<PlayerAction> flopPlayerActions() throws CardsUnknownException {
        // The flop stops at the river header too, so a hand with a missing turn line still ends
        // its flop actions.
        return collectPlayerActionsUntil(Street.FLOP, Collections.emptyList(), TokenType.DEALING_TURN, TokenType.DEALING_RIVER);
    }

    private List<PlayerAction> turnPlayerActions() throws CardsUnknownException {
        return collectPlayerActionsUntil(Street.TURN, Collections.emptyList(), TokenType.DEALING_RIVER);
    }

    private List<PlayerAction> riverPlayerActions() throws CardsUnknownException {
        // The river stops at the second run marker, so the second run's board is read by the next
        // passes of the street loop.
        return collectPlayerActionsUntil(Street.RIVER, Collections.emptyList(), TokenType.RUN_IT_TWICE);
        // If the following token is "** Summary **" the while loop in collectPlayerActionsUntil will automatically end
    }

    /**
     * Collects action tokens for one street, stepping over other lines, until a result, a stop
     * token, the summary or a show line; the stopping token stays current. A return of an uncalled
     * bet is appended last when needed.
     */
    private List<PlayerAction> collectPlayerActionsUntil(final Street street, final List<PlayerAction> previousActions, final TokenType... tokenType) throws CardsUnknownException {
        final List<PlayerAction> playerActions = new ArrayList<>();
        final Map<Player, Long> playerBet = new HashMap<>();                 // blind amounts posted by each player
        for (final PlayerAction action : previousActions) {
            PlayerActionType actionType = action.getActionType();
            if ((actionType == PlayerActionType.POSTS_SMALL_BLIND) || (actionType == PlayerActionType.POSTS_BIG_BLIND)) {
                playerBet.put(action.getPlayer(), action.getAmount());
            }
        }
        // Earlier actions, such as the blinds, are passed on so each action is parsed with the
        // street so far.
        List<PlayerAction> actionsSoFar = new ArrayList<>(previousActions);
        while (!getNextToken().getType().isResult() &&
                !ArrayUtils.contains(tokenType, getNextToken().getType()) && getNextToken().getType() != TokenType.SUMMARY && getNextToken().getType() != TokenType.PLAYER_SHOWS &&
                getNextToken().getType() != TokenType.PLAYER_DOES_NOT_SHOW) {
            if (getNextToken().isPlayerAction()) {
                final PlayerAction action = parsePlayerAction(getNextToken(), street, actionsSoFar);
                playerActions.add(action);
                actionsSoFar.add(action);

            }
            readNextToken();
        }
        PlayerAction betReturnedAction = createReturnedUncalledBet(street, previousActions, playerActions);
        if (betReturnedAction != null) {
            playerActions.add(betReturnedAction);
        }
        return playerActions;
    }

    // Detects situation where a player bet but no one called the bet, this situation will lead to winners
    // being awarded excessive winnings so we return the correct amount that shouldn't be included in the pot.
    // NOTE: allIn = false for this action.
    private PlayerAction createReturnedUncalledBet(final Street street, final List<PlayerAction> previousActions, final List<PlayerAction> playerActions) {
        // Blinds and bets set a player's street total and calls add to it. Example: ab bets 200,
        // cd raises to 600, ab folds; then ab has 200 and cd has 600, so cd gets a bet of -400.
        List<PlayerAction> combinedPlayerActionList = new ArrayList<>(previousActions);
        combinedPlayerActionList.addAll(playerActions);
        Player lastPlayerToBet = null;
        Map<Player, Long> playerBetMap = new HashMap<>();
        Set<Player> activePlayers = new HashSet<>();
        boolean blindsCalled = false;
        for (PlayerAction action : combinedPlayerActionList) {
            PlayerActionType actionType = action.getActionType();
            if ((actionType == PlayerActionType.POSTS_SMALL_BLIND) || (actionType == PlayerActionType.POSTS_BIG_BLIND)) {
                playerBetMap.put(action.getPlayer(), action.getAmount());
                lastPlayerToBet = action.getPlayer();
                activePlayers.add(action.getPlayer());
            } else if ((actionType == PlayerActionType.BETS) || (actionType == PlayerActionType.RAISES_TO)) {
                playerBetMap.put(action.getPlayer(), action.getAmount());
                lastPlayerToBet = action.getPlayer();
                activePlayers.add(action.getPlayer());
                blindsCalled = true;
            } else if (actionType == PlayerActionType.CALLS) {
                Long aLong = playerBetMap.get(action.getPlayer());
                long current = (aLong != null) ? aLong : 0;
                playerBetMap.put(action.getPlayer(), current + action.getAmount());
                activePlayers.add(action.getPlayer());
                blindsCalled = true;
            } else if (actionType == PlayerActionType.FOLDS) {
                activePlayers.remove(action.getPlayer());
            }
        }
        List<Long> values = new ArrayList<>(playerBetMap.values());
        values.sort(Comparator.reverseOrder());
        // Blinds that nobody acted on are not an unmatched bet
        if (!blindsCalled) {
            return null;
        }
        if (playerBetMap.size() < 1) {
            return null;
        }
        if (lastPlayerToBet == null) {
            return null;
        }
        long uncalledAmount;
        // With only one player in the map, that player's whole amount is uncalled.
        if (playerBetMap.size() == 1) {
            uncalledAmount = values.get(0);
        } else {
            long maxBetAmount = values.get(0);
            long secondMaxBetAmount = values.get(1);
            uncalledAmount = maxBetAmount - secondMaxBetAmount;
        }
        if (uncalledAmount == 0) {
            return null;
        }
        // The return goes to the last player who posted, bet or raised, as a negative bet on this
        // street.
        return new PlayerAction(lastPlayerToBet, PlayerActionType.BETS, -uncalledAmount, street, false, false);
    }

    /**
     * Reads result lines up to an empty line or the end of input. Each result goes into the
     * returned list and into run 0 or run 1 of showdownPlayerResultsMap; lines of other types are
     * read past without effect.
     */
    private List<Result> resultDeclarations() {
        final List<Result> resultDeclarationsOne = new ArrayList<>();
        final List<Result> resultDeclarationsTwo = new ArrayList<>();
        showdownPlayerResultsMap.put(0, resultDeclarationsOne);
        showdownPlayerResultsMap.put(1, resultDeclarationsTwo);
        final List<Result> resultDeclarations = new ArrayList<>();
        resultsWithoutAmount.clear();
        int index = 0;
        while (!isEOF() && !getNextToken().getText().equals("")) {
            index = 0;
            final String text = getNextToken().getText();
            final TokenType tokenType = getNextToken().getType();
            final String runoutPrefix = runoutPrefix(text);
            // A line belongs to run 1 only in a run-it-twice hand whose label is not the first
            // label registered.
            if (isRunItTwice && runoutPrefix != null && (runoutIndex(runoutPrefix) > 0)) {
                index = 1;
            }
            final String winnerWithoutAmount = winnerWithoutAmount(text);
            // Amountless winners are kept with 0 so awardPotWhenTheSiteOmitsTheAmounts can replace
            // them.
            if (winnerWithoutAmount != null) {
                // "collected [ name ]" — recorded with a zero amount
                // and remembered so the amount can be recovered when safe
                final Result result = new Result(new Player(POKER_NETWORK, winnerWithoutAmount), 0L, "");
                resultsWithoutAmount.add(result);
                (index == 0 ? resultDeclarationsOne : resultDeclarationsTwo).add(result);
                resultDeclarations.add(result);
            } else if (tokenType == TokenType.PLAYER_WINS) {
                final Player player = createPlayer(text);
                final String winText;
                // "collected" lines carry the amount in brackets after the last " collected ";
                // "wins" lines carry it as the first word after the last " wins ". Example: "[
                // $12.50 ]" gives "$12.50", then "12.50" after the prefixes are stripped.
                if (text.contains(" collected ")) {
                    final String s1 = StringUtils.substringAfterLast(text, " collected ");
                    winText = StringUtils.substringBetween(s1, "[ ", " ]");
                } else {
                    final String s1 = StringUtils.substringAfterLast(text, " wins ");
                    winText = StringUtils.substringBefore(s1, " ");
                }
                // Currency words, currency signs and a " chips" suffix are removed before
                // parseMoney sees the amount.
                String s2 = StringUtils.removeStart(winText, "USD ");
                s2 = StringUtils.removeStart(s2, "EUR ");
                s2 = StringUtils.removeStart(s2, "$");
                s2 = StringUtils.removeStart(s2, "\u20ac");
                s2 = StringUtils.substringBefore(s2, " chips");
                final long amount = _888PokerUtils.parseMoney(s2);
                // With commons-lang semantics a missing marker gives an empty string, so the
                // description is empty for lines without a hand description.
                final String s = StringUtils.substringAfterLast(text, " from the main pot with ");
                final String description = (s == null) ? "" : StringUtils.removeEnd(s, ".");
                final Result result = new Result(player, amount, description);
                if (index == 0) {
                    resultDeclarationsOne.add(result);
                } else {
                    resultDeclarationsTwo.add(result);
                }
                resultDeclarations.add(result);
            }
            readNextToken();
        }
        return resultDeclarations;
    }

    private boolean isEOF() {
        return TokenType.EOF.equals(getNextToken().getType());
    }

    private PlayerAction parsePlayerAction(final Token nextToken, final Street street, final List<PlayerAction> actionsSoFar) throws CardsUnknownException {
        final String text = nextToken.getText();
        final TokenType tokenType = nextToken.getType();
        switch (tokenType) {
            case PLAYER_FOLDS:
                // The name is the text minus the 6 characters of " folds".
                final String playerName = text.substring(0, text.length() - 6);
                final Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.FOLDS, 0, street, false, false);
            case PLAYER_CALLS:
                final Player caller = createPlayer(text);
                final long amount = extractAmountFromPlayerAction(text);
                // Calls give the increment, which lowers the stack and raises the street total.
                runningStacks.put(caller, runningStacks.get(caller) - amount);
                amountBetOnCurrentStreet.put(caller, amountBetOnCurrentStreet.get(caller) + amount);
                final boolean allIn = (runningStacks.get(caller) == 0);
                return new PlayerAction(caller, PlayerActionType.CALLS, amount, street, allIn, false);
            case PLAYER_CHECKS:
                final Player checker = createPlayer(text);
                return new PlayerAction(checker, PlayerActionType.CHECKS, 0, street, false, false);
            case PLAYER_BETS:
                final Player bettor = createPlayer(text);
                final long betAmount = extractAmountFromPlayerAction(text);
                runningStacks.put(bettor, runningStacks.get(bettor) - betAmount);
                // A bet replaces the street total, since it opens the betting on the street.
                amountBetOnCurrentStreet.put(bettor, betAmount);
                final boolean allIn2 = (runningStacks.get(bettor) == 0);
                return new PlayerAction(bettor, PlayerActionType.BETS, betAmount, street, allIn2, false);
            case PLAYER_RAISES_TO:
                final Player raiser = createPlayer(text);
                final long raiseAmount = extractAmountFromPlayerAction(text);
                runningStacks.put(raiser, runningStacks.get(raiser) - raiseAmount);
                // Example: after a big blind of 100, "raises [ 300 ]" records RAISES_TO 400 and
                // the street total becomes 400.
                long alreadyBetByPlayer = amountBetOnCurrentStreet.get(raiser);
                amountBetOnCurrentStreet.put(raiser, amountBetOnCurrentStreet.get(raiser) + raiseAmount);
                final boolean allIn3 = (runningStacks.get(raiser) == 0);
                return new PlayerAction(raiser, PlayerActionType.RAISES_TO, alreadyBetByPlayer + raiseAmount, street, allIn3, false);
            case PLAYER_SHOWS:
                final Player shower = createPlayer(text);
                // The hand description is the text after the last "]", without a trailing dot.
                final String description = StringUtils.removeEnd(StringUtils.substringAfterLast(text, "]"), ".");
                cardsMap.put(shower, new Cards(extractCards(text)));
                return new PlayerAction(shower, PlayerActionType.SHOWS, 0, street, description, false, false);
            case PLAYER_MUCKS:
                final Player mucker = createPlayer(text);
                cardsMap.put(mucker, new Cards(extractCards(text)));
                return new PlayerAction(mucker, PlayerActionType.MUCKS, 0, street, false, false);
        }
        // Only action and showdown tokens may be passed in; any other type throws.
        throw new IllegalStateException("Don't know how to parse player action " + tokenType);
    }

    private long extractAmountFromPlayerAction(final String text) {
        // Takes the text inside the last brackets; two amounts joined by " + " are added together.
        final String s1 = StringUtils.substringAfterLast(text, "[").trim();
        final String s2 = StringUtils.substringBefore(s1, "]").trim();
        if (s2.contains(" + ")) {
            String[] split = s2.split(" \\+ ");
            return _888PokerUtils.parseMoney(split[0]) + _888PokerUtils.parseMoney(split[1]);
        } else {
            return _888PokerUtils.parseMoney(s2);
        }
    }

    private String playerName() {
        if (getNextToken().getType() == TokenType.DEALT_TO_PLAYER) {
            final String s = getNextToken().getText();
            // Null when the current line is not a "Dealt to" line or does not start with a seated
            // name, which makes the hand count as having no hero.
            return findStartSymbol(StringUtils.substringAfter(s, "Dealt to "));
        }
        return null;
    }

    private Card[] heroHoleCards() throws CardsUnknownException {
        // Advances past the hole-card line, so preflop actions start on the next token.
        final Card[] cards = extractCards(getNextToken().getText());
        readNextToken();
        return cards;
    }

    private Card[] extractCards(final String s) throws CardsUnknownException {
        checkForMissingCards(s);
        final String s1 = StringUtils.substringAfterLast(s, "[").trim();
        final String s2 = StringUtils.substringBefore(s1, "]").trim();
        // With commons-lang semantics each of ',' and ' ' separates cards and adjacent separators
        // count as one, so "As, Kd" yields two cards.
        final String[] split = StringUtils.split(s2, ", ");
        final Card[] result = new Card[split.length];
        // Every card is checked for format letters before any is normalised, so the whole list
        // uses one format.
        for (int i = 0; i < split.length; i++) {
            checkCardLetters(split[i]);
        }
        for (int i = 0; i < split.length; i++) {
            String normalisedCard = normaliseCard(split[i]);

            // A normalised card must have two or three characters; anything else, or a string
            // CardUtils rejects, becomes a ParserException.
            if (normalisedCard.length() == 2 || normalisedCard.length() == 3) {
                try {
                    result[i] = CardUtils.toCard(normalisedCard);
                } catch (Exception e) {
                    throw new ParserException(normalisedCard + " is not a valid card", e);
                }
            } else {
                throw new ParserException(normalisedCard + " is not a valid card");
            }
        }
        return result;
    }

    // unknown cards are written with "Un/" or "carr."
    private void checkForMissingCards(final String s) throws CardsUnknownException {
        // The exception propagates out of parseNextHand, so hands with hidden cards are dropped by
        // the caller.
        if (s.contains("Un/") || s.contains("carr.")) {
            throw new CardsUnknownException("Cards unknown, ignoring this hand with cards: '" + s + "'");
        }
    }

    /**
     * Returns true when this card changed the suit format, so the caller can reparse earlier
     * cards. Site-name guesses are settled first: Portuguese or Spanish letters confirm them,
     * English letters undo them. Then 'e' or 'o' picks Portuguese for good, and 'p' or 't' picks
     * Spanish.
     */
    private boolean checkCardLetters(final String s) {
        if (finalCardSuitSwitchDone) {
            return false;
        }
        final String s2;
        if (s.startsWith("Kn")) {
            s2 = s.replace("Kn", "K");
        } else {
            s2 = s;
        }

        if (!usesGermanCardFormat) {
            usesGermanCardFormat = s2.contains("Kreuz") || s2.contains("Pik") || s2.contains("Karo") || s2.contains("Herz");
            if (usesGermanCardFormat) {
                Log.info("Switching to use German card format.");
                return true;
            }
        }
        if (!usesGermanCardFormat) {
            char suit = s2.charAt(s2.length() - 1);
            // 'p', 't', 'o' and 'e' appear only in the Spanish or Portuguese mappings of
            // normaliseCard, so seeing one confirms the site-based guess.
            if (suitLettersFromSiteOnly && "ptoe".indexOf(suit) >= 0) {
                // a Portuguese or Spanish suit letter appeared, so the encoding
                // agrees with the site after all
                suitLettersFromSiteOnly = false;
            }
            // 'd' is a diamond under Spanish letters too, so it counts as English only when
            // Spanish was not guessed.
            if (suitLettersFromSiteOnly && (suit == 'h' || suit == 's' || (suit == 'd' && !usesSpanishCardFormat))) {
                Log.info("English suit letter in a file whose site name suggested otherwise, " +
                        "switching to English suit letters for this file.");
                usesSpanishCardFormat = false;
                usesPortugueseCardFormat = false;
                suitLettersFromSiteOnly = false;
                englishSuitLettersSeen = true;
                return true;
            }
            // 'e' and 'o' appear only in the Portuguese mapping, so this switch is final; 'p'
            // means spades in Spanish and clubs in Portuguese, so the Spanish choice below stays
            // open to change.
            if (!usesPortugueseCardFormat && (s2.endsWith("e") || s2.endsWith("o"))) {
                Log.info("Switching to use Portuguese card letters.");
                usesPortugueseCardFormat = true;
                usesSpanishCardFormat = false;
                finalCardSuitSwitchDone = true;
                return true;
            }
            if (!usesPortugueseCardFormat && !usesSpanishCardFormat && (s2.endsWith("p") || s2.endsWith("t"))) {
                Log.info("Switching to use Spanish card letters.");
                usesSpanishCardFormat = true;
                usesPortugueseCardFormat = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a two-character rank and suit. Example with Spanish letters: "Kt" gives "Kc"; with
     * Portuguese letters "Qo" gives "Qd".
     */
    private String normaliseCard(String s) {
        if (s.startsWith("Kn")) {
            s = s.replace("Kn", "K");
        }
        if (!usesGermanCardFormat && !usesSpanishCardFormat && !usesPortugueseCardFormat) {
            // D is read as a queen and B as a jack
            if (s.charAt(0) == 'D') {
                return 'Q' + s.substring(1);
            } else if (s.charAt(0) == 'B') {
                return 'J' + s.substring(1);
            } else {
                return s;
            }
        }
        char suit = s.charAt(1);
        // In the localised formats a leading 'D' is a ten.
        char rank = (s.charAt(0) == 'D') ? 'T' : s.charAt(0);
        if (!usesGermanCardFormat) {
            usesGermanCardFormat = s.contains("Kreuz") || s.contains("Pik") || s.contains("Karo") || s.contains("Herz");
            if (usesGermanCardFormat) {
                Log.info("Switching to German card format.");
            }
        }

        // Cards without Kreuz, Pik or Karo become hearts, and a rank written "10" becomes 'T'.
        if (usesGermanCardFormat) {
            if (s.contains("Kreuz")) {
                suit = 'c';
            } else if (s.contains("Pik")) {
                suit = 's';
            } else if (s.contains("Karo")) {
                suit = 'd';
            } else {
                suit = 'h';
            }
            // the ten is written as "10"
            if (s.startsWith("10")) {
                rank = 'T';
            }
        }
        if (usesSpanishCardFormat) {
            switch (s.charAt(1)) {
                case 'c':
                case 'h':
                    suit = 'h';
                    break;
                case 'd':
                    suit = 'd';
                    break;
                case 'p':
                case 's':
                    suit = 's';
                    break;
                case 't':
                    suit = 'c';
                    break;
                // An unknown suit letter turns Spanish letters off for the rest of the file; this
                // card keeps its raw second character as suit.
                default:
                    Log.warning("Can't determine Spanish card suit: " + s.charAt(1) + ", switching back to English suit letters for this file.");
                    usesSpanishCardFormat = false;
                    switchToNormalSuitsAlready = true;
                    break;
            }
        }
        if (usesPortugueseCardFormat) {
            switch (s.charAt(1)) {
                case 'c':
                case 'h':
                    suit = 'h';
                    break;
                case 'e':
                case 's':
                    suit = 's';
                    break;
                case 'o':
                    suit = 'd';
                    break;
                case 'p':
                    suit = 'c';
                    break;
                // An unknown suit letter turns Portuguese letters off for the rest of the file;
                // this card keeps its raw second character as suit.
                default:
                    Log.warning("Can't determine Portuguese card suit: " + s.charAt(1) + ", switching back to English suit letters for this file.");
                    usesPortugueseCardFormat = false;
                    switchToNormalSuitsAlready = true;
                    break;
            }
        }
        return "" + rank + suit;
    }

    /**
     * Handles the current token at least once, then continues while posts or folds follow; folds
     * among the posts are read past without being recorded. Dead blinds are recorded as big
     * blinds.
     */
    private List<PlayerAction> blindDeclarations() {
        final List<PlayerAction> blinds = new ArrayList<>();
        do {
            final String text = getNextToken().getText();
            if (getNextToken().getType() == TokenType.BIG_BLIND || getNextToken().getType() == TokenType.DEAD_BLIND) {
                final Player player = createPlayer(text);
                final long amount = extractAmountFromPlayerAction(text);
                final boolean allIn = false;
                blinds.add(new BigBlind(player, amount, false));
                runningStacks.put(player, runningStacks.get(player) - amount);
                amountBetOnCurrentStreet.put(player, amount + amountBetOnCurrentStreet.get(player));
            } else if (getNextToken().getType() == TokenType.SMALL_BLIND) {
                final Player player = createPlayer(text);
                final long amount = extractAmountFromPlayerAction(text);
                final boolean allIn = false;
                blinds.add(new SmallBlind(player, amount, false));
                runningStacks.put(player, runningStacks.get(player) - amount);
                amountBetOnCurrentStreet.put(player, amount + amountBetOnCurrentStreet.get(player));
            } else if (getNextToken().getType() == TokenType.ANTE) {
                final Player player = createPlayer(text);
                final long amount = extractAmountFromPlayerAction(text);
                final boolean allIn = false;
                // Antes lower the stack but not the street total, because they are not part of the
                // preflop betting.
                blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, false, false));
                runningStacks.put(player, runningStacks.get(player) - amount);
            }
            readNextToken();
        } while (getNextToken().getType() == TokenType.SMALL_BLIND || getNextToken().getType() == TokenType.BIG_BLIND ||
                getNextToken().getType() == TokenType.DEAD_BLIND || getNextToken().getType() == TokenType.ANTE || getNextToken().getType() == TokenType.PLAYER_FOLDS);
        // a fold may appear among the blind posts
        return blinds;
    }

    /**
     * Throws NullPointerException when no seated name starts the line.
     */
    private Player createPlayer(final String text) {
        String startSymbol = findStartSymbol(text);
        Objects.requireNonNull(text);
        return new Player(POKER_NETWORK, Objects.requireNonNull(startSymbol));
    }

    /**
     * A blank date gives the current time with a warning. The plain format is tried first, in the
     * default zone; a time that falls in a daylight saving gap is read as UTC, and any other parse
     * failure tries the named-zone format, which may itself throw.
     */
    private DateTime parseGameDate(final String dateText, final long gameNumber, final File file) {
        if (StringUtils.isBlank(dateText)) {
            Log.warning("888poker hand " + gameNumber + " in file " + file + " missing start time; using current time instead");
            return DateTime.now();
        }
        try {
            return DATE_FORMAT_NO_TIMEZONE.parseDateTime(dateText);
        } catch (IllegalArgumentException e) {
            if (e instanceof IllegalInstantException && e.getMessage().contains("time zone offset")) {
                // The local time falls into a daylight saving transition gap; parse it as UTC instead.
                Log.warning("Summer time transition detected, using UTC time instead in 888Poker parsing: " + dateText);
                return DATE_FORMAT_NO_TIMEZONE.withZone(DateTimeZone.UTC).parseDateTime(dateText);
            } else {
                // "Wed, August 17, 22:46:54 CEST 2011"
                return DATE_FORMAT_ALTERNATIVE.parseDateTime(dateText);
            }
        }
    }

    /**
     * @return The seat with the button.
     */
    private int buttonDeclaration() {
        // The button line may come one line late, so a line without "is the" is skipped first; the
        // method returns the seat number and leaves the following line current.
        String text = getNextToken().getText();
        if (!text.contains("is the")) {
            readNextToken();
            text = getNextToken().getText();
        }
        int button = Integer.parseInt(StringUtils.substringBetween(text, "Seat ", " is the button"));
        readNextToken();
        return button;
    }

    /**
     * Reads consecutive seat lines such as "Seat 3: name ( $1,000 )". The name is the text before
     * the last " ( ", the stack is the text between the opening marker and " USD )" or " )", and
     * each name is registered for token matching.
     */
    private List<SeatPlayer> playerDeclarations() {
        final List<SeatPlayer> playerDeclarations = new ArrayList<>();
        while (getNextToken().getType() == TokenType.SEAT) {
            final String text = getNextToken().getText();
            final int seatNumber = Integer.parseInt(StringUtils.substringBetween(text, "Seat", ":").trim());
            final String s = StringUtils.substringAfter(text, ": ");
            final String playerName = StringUtils.substringBeforeLast(s, " ( ");
            addPlayerNameToSymbolTable(playerName);
            String t;
            if (text.contains(" ( $")) {
                t = StringUtils.substringAfterLast(text, " ( $");
            } else {
                t = StringUtils.substringAfterLast(text, " ( ");
            }

            final String v;
            if (t.contains(" USD )")) {
                v = StringUtils.substringBefore(t, " USD )");
            } else {
                v = StringUtils.substringBefore(t, " )");
            }
            final long stackSize = _888PokerUtils.parseMoney(v);
            playerDeclarations.add(new SeatPlayer(seatNumber, new Player(POKER_NETWORK, playerName), stackSize, false));
            readNextToken();
        }
        return playerDeclarations;
    }

    /**
     * Adds text into the symbol table.
     *
     * @param playerName The symbol text.
     */
    private void addPlayerNameToSymbolTable(final String playerName) {
        // Null or empty names throw IllegalArgumentException, which parseNextHand catches when the
        // first seat list is read.
        Preconditions.checkArgument(playerName != null && playerName.length() > 0);
        symbolTable.add(playerName);
    }
}
