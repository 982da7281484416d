/*
 * Turns PartyPoker hand history text into Hand objects, one hand per parseNextHand call.
 * readNextToken reads one line, splits off a second message where needed, and classifies it into a
 * token. It recognizes player lines by the longest seated player name at the line start.
 * parseNextHand then walks the tokens in a fixed order: declaration, description, table and
 * button, seats, blinds, hole cards, each street's actions, results, tournament finish lines and
 * bounties. The per-hand state (name table, board cards, shown cards, format flag) is shared by
 * these steps and reset at the start of each hand. Pot, rake and uncalled-bet returns are then
 * reconciled from the parsed actions against the amounts in the result lines.
 */
package com.evlador.parser.networks.partypoker;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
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
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Builds on HandParser's token cursor (getNextToken/setNextToken), line reader, hand history
 * buffer and skipUntil. parseNextHand expects the cursor on a game declaration token and returns
 * null otherwise. Most helpers read the current token and advance the cursor only past the lines
 * they consume, so they must be called in the order parseNextHand uses.
 */
public class PartyPokerHandParser extends HandParser {



    /**
     * Suffix that marks an action line as capped; parsePlayerAction tests it with endsWith, so it
     * only counts at the very end of the line.
     */
    private static final String AND_IS_CAPPED = ", and is capped";

    private static final PokerNetwork POKER_NETWORK = PokerNetwork.PARTY_POKER;

    /* Fully anonymized hands played before this date are skipped. */
    public static final DateTime PARTY_POKER_ANONYMIZED_CASH_TABLES_CUT_OFF_DATE = new LocalDate(2016, 10, 5).toDateTimeAtStartOfDay();

    /**
     * Phrases after which a raw line may carry a second message. readAndFixNextLine splits the
     * line at the first period after the phrase. The list is searched in order and the first
     * phrase found wins.
     */
    private static final List<String> MISC_LINES = Arrays.asList("from the side pot", "does not show cards", "If you do not want it to be used, please act now", "time bank for this hand");

    /**
     * Player names taken from the current hand's seat lines. findStartSymbol matches line starts
     * against these, so action, blind and result lines are only recognized after the seat lines
     * have been read. Cleared at the start of every hand.
     */
    private final Set<String> symbolTable = new HashSet<>();

    /**
     * Reports unsupported game type descriptions found by parseNextHand; that hand is then
     * skipped.
     */
    private final Warner invalidGameTypeWarner = new Warner();

    /**
     * Shown, mucked and hero cards per player for the current hand. It is replaced by a new map,
     * not cleared, at the start of each hand, so the map handed to the previous Hand is not
     * changed by later hands.
     */
    private Map<Player, Cards> cardsMap = new HashMap<>();

    // remainder of a line that held two messages, returned as the next line
    private String bufferedNextLine = null;

    // set per hand from the game declaration line
    private boolean isNew2020Format = false;

    // the only way to find the correct suits when only the rank is given in an Omaha Low hand in the Showdown lines...
    private List<Card> allCards = new ArrayList<>();

    /**
     * All reading goes through the HandParser base built from this reader. The file is only used
     * for warning text.
     */
    public PartyPokerHandParser(Reader reader, final File file) {
        super(reader, file);
    }

    /**
     * Multiline search for a line starting "Main Pot: ". Group 1 is the first run of digits,
     * periods and commas after "Rake: ", skipping any non-digit prefix such as a currency sign. It
     * is only used when some result is a cash out.
     */
    private static final Pattern STATED_RAKE = Pattern.compile(
            "(?m)^Main Pot: .*?\\bRake: \\D*([0-9][0-9.,]*)");

    /**
     * Every stack, action and result amount goes through this one CustomNumberParser call, so they
     * all share the same unit and can be added and compared directly.
     */
    private static long parseAmountInCents(final String amount) {
        return CustomNumberParser.parse(amount);
    }

    /**
     * Advances the cursor by one line. Player-prefixed lines are matched first on the text after
     * the name, then whole-line patterns are tried, and anything left becomes UNKNOWN. The line is
     * appended to the hand history and the line counter increases, whatever type it gets.
     */
    @Override
    public void readNextToken() {
        try {
            // Reading again after EOF raises an EOFException, which the catch below turns into a
            // ParserException.
            if (getNextToken().getType() == TokenType.EOF) {
                throw new EOFException();
            }

            String nextLine = readAndFixNextLine();






            TokenType type = null;



            // In the 2020 format one blank line is skipped, so a single blank separator does not
            // reach the action loops as an empty token. Two blank lines in a row still give an
            // empty token.
            if (isNew2020Format && "".equals(nextLine)) {
                   nextLine = readAndFixNextLine();
            }

            // The reader returning null ends the input: the token becomes EOF with empty text,
            // which the loops that check for "" or EOF use to stop.
            if (nextLine == null) {
                type = TokenType.EOF;
                nextLine = "";
            } else {
                // The longest seated name wins, and the tests below run on the trimmed rest in
                // order, first match wins. For example "Bob calls [ 0.20 ]" gives a remainder
                // starting "calls", so PLAYER_CALLS. An all-in line counts as a raise.
                String startSymbol = findStartSymbol(nextLine);
                if (startSymbol != null) {
                    String s = StringUtils.substringAfter(nextLine, startSymbol).trim();
                    if (s.equals("folds")) {
                        type = TokenType.PLAYER_FOLDS;
                    } else if (s.equals("checks")) {
                        type = TokenType.PLAYER_CHECKS;
                    } else if (s.startsWith("posts small blind ")) {
                        type = TokenType.SMALL_BLIND;
                    } else if (s.startsWith("posts big blind ")) {
                        type = TokenType.BIG_BLIND;
                    } else if (s.startsWith("posts ante ")) {
                        type = TokenType.ANTE;
                    } else if (s.startsWith("calls")) {
                        type = TokenType.PLAYER_CALLS;
                    } else if (s.startsWith("bets")) {
                        type = TokenType.PLAYER_BETS;
                    } else if (s.startsWith("raises")) {
                        type = TokenType.PLAYER_RAISES;
                    } else if (s.startsWith("is all-In")) {
                        type = TokenType.PLAYER_RAISES;
                    } else if (s.startsWith("shows")) {
                        type = TokenType.PLAYER_SHOWS;
                    } else if (s.startsWith("doesn't show")) {
                        type = TokenType.PLAYER_MUCKS;
                    } else if (s.startsWith("wins") || s.indexOf(" collected ") > 0) {
                        type = TokenType.PLAYER_WINS;
                    } else if (isNew2020Format && s.contains("balance ") && s.contains("[ ")) {
                        type = TokenType.PLAYER_SHOWS;
                    } else if (s.startsWith("antes ")) {
                        type = TokenType.ANTE;
                    } else if (s.startsWith(": ")) {
                        type = TokenType.IGNORE;
                    }

                }

                // This is reached for lines with no known name at the start, and also for player
                // lines whose remainder matched nothing above.
                if (type == null) {
                    if (nextLine.toLowerCase(Locale.ENGLISH).contains("hand history for game ")) {
                        type = TokenType.GAME_DECLARATION;
                    } else if (StringUtils.startsWithIgnoreCase(nextLine, "seat") && nextLine.contains(": ")) {
                        type = TokenType.SEAT;
                    } else if (nextLine.contains("Seat ") && nextLine.contains(" is the button")) {
                        type = TokenType.BUTTON;
                    } else if (nextLine.equals("** Dealing down cards **")) {
                        type = TokenType.DEALING_DOWN_CARDS;
                    } else if (nextLine.startsWith("** Dealing Flop **")) {
                        type = TokenType.DEALING_FLOP;
                    } else if (nextLine.startsWith("** Dealing Turn **")) {
                        type = TokenType.DEALING_TURN;
                    } else if (nextLine.startsWith("** Dealing River **")) {
                        type = TokenType.DEALING_RIVER;
                    } else if (nextLine.startsWith("*** SHOW DOWN ")) {
                        type = TokenType.SHOWDOWN;
                    } else if (nextLine.startsWith("Dealt to ")) {
                        type = TokenType.DEALT_TO_PLAYER;
                    } else if (nextLine.endsWith(" has joined the table.")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.endsWith(" has left the table.")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.contains(" has been moved from table ")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.startsWith("Your time bank will be activated in")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.startsWith("Your timebank will ")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.endsWith("will be using their time bank for this hand.")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.startsWith("There will be a break ")) {
                        type = TokenType.IGNORE;
                    } else if (nextLine.startsWith("Currently you do not have any time left in your Time Bank and your hand has been checked.")) {
                        type = TokenType.IGNORE;
                    } else if ((nextLine.indexOf("not respond in time") > 1) ||
                            nextLine.indexOf("has been reconnected and") > 1 ||
                            nextLine.startsWith("Total number of players") ||
                            nextLine.contains(" is disconnected. We will wait for ")) {
                        type = TokenType.IGNORE;
                    } else if (isNew2020Format) {



                        if (nextLine.endsWith(" is the button")) {
                            type = TokenType.BUTTON;
                        } else {
                            type = TokenType.UNKNOWN;
                        }

                    } else {
                        type = TokenType.UNKNOWN;
                    }
                }
            }
            setNextToken(new Token(type, nextLine));
            appendToHandHistory(nextLine);

            incrementLineNumber();
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }


    /**
     * Returns a remainder buffered by the previous call first, as is. Otherwise it reads a line
     * and, if a MISC_LINES phrase is present, cuts after the first period that follows the phrase.
     * Example: "X is sitting out from the side pot, due to missing a blind. Y folds" returns the
     * text up to "blind." and buffers " Y folds".
     */
    private String readAndFixNextLine() {
        // A blank remainder is not returned; a new line is read instead.
        if (StringUtils.isNotBlank(bufferedNextLine)) {
            String result = bufferedNextLine;
            bufferedNextLine = null;
            return result;
        }

        String s = readNextLine();

        if (s == null)
            return null;

        String match = null;

        for (String miscLine : MISC_LINES) {
            if (StringUtils.contains(s, miscLine)) {
                match = miscLine;
                break;
            }
        }


        if (match == null) {
            return s;
        } else {
            // full text = '<player> is sitting out from the side pot, due to missing a blind. If you do not want it to be used, please act now.'
            String partial = StringUtils.substringAfter(s, match);
            // StringUtils gives "" when no period follows the phrase, so the whole line is
            // returned and nothing is buffered.
            bufferedNextLine = StringUtils.substringAfter(partial, ".");
            if (StringUtils.isNotBlank(bufferedNextLine)) {

                return StringUtils.substringBefore(s, bufferedNextLine);
            }


            return s;
        }
    }

    /**
     * Picks the longest seated name that prefixes the line, so "Bobby calls" matches "Bobby"
     * rather than "Bob". Two different names of equal length cannot both be prefixes, so the set's
     * iteration order does not affect the result. Returns null when nothing matches.
     */
    private String findStartSymbol(final String s) {
        String best = null;
        for (String symbol : symbolTable) {
            if (s.startsWith(symbol) && (best == null || symbol.length() > best.length())) {
                best = symbol;
            }
        }
        return best;
    }

    /**
     * Parses one hand from the current GAME_DECLARATION token. Returns null when the token is
     * something else, the description has no date part, the game type is unsupported, an
     * old-format hand is anonymized as tested below, or no hero name is found.
     */
    @Override
    public Hand parseNextHand() throws CardsUnknownException {
        // Per-hand state is reset here. isNew2020Format is set by checkAndSetFormat just below,
        // and the buffered line is left as is.
        symbolTable.clear();
        allCards.clear();
        cardsMap = new HashMap<>();
        if (getNextToken().getType() != TokenType.GAME_DECLARATION) {
            return null;
        }

        String text = getNextToken().getText();
        // The format flag has to be set before the next readNextToken, because tokenizing blank
        // lines and button lines depends on it.
        checkAndSetFormat(text);
        long gameNumber = parseGameNumber(text);
        readNextToken();

        String handDescriptionText = getNextToken().getText();
        String knockedOutText = null;

        // A knockout line may sit between the declaration and the description. It is kept for
        // extractBountiesWon, and the description is read from the following line.
        if (handDescriptionText.contains("has knocked out")) {
            knockedOutText = getNextToken().getText();
            readNextToken();
            handDescriptionText = getNextToken().getText();
        }

        // The date is the text after the last "-" of the description line.
        String dateSection = StringUtils.substringAfterLast(handDescriptionText, "-").trim();

        if (StringUtils.isBlank(dateSection)) {
            return null;
        }

        DateTime gameDate = new PartyPokerDateParser().parseGameDate(dateSection);
        // A hand is a tournament hand when the description contains any of these three words.
        boolean isTournament = handDescriptionText.contains("Tourney") || handDescriptionText.contains("Trny") || handDescriptionText.contains("Buy-in");
        GameType gameType = parseGameType(handDescriptionText);
        if (gameType == null) {
            String e = "Unsupported game type " + handDescriptionText;

            invalidGameTypeWarner.warn(e + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
            return null;
        }

        // For tournaments this can be null when the description names no Blinds, Blinds-Antes or
        // Stakes. It is then filled later from a "Blinds" line or, in the 2020 format, from the
        // posted blinds.
        BlindStructure blindStructure;
        if (isTournament) {

            blindStructure = getTournamentBlindStructure(handDescriptionText, gameType);
        } else {
            blindStructure = getRingGameBlindStructure(handDescriptionText, gameType);
        }
        boolean playMoney = false;
        readNextToken();
        String tableName;
        String tournamentNumber;
        String tournamentDescription;




        // Builds the tournament table line. The old format joins every line up to the button line
        // with no separator. The 2020 format takes only the current line.
        if (isTournament) {
            StringBuilder sb = new StringBuilder();
            if (isNew2020Format) {

                sb.append(getNextToken().getText());
            } else {
                boolean readLines = false;
                while (getNextToken().getType() != TokenType.BUTTON && getNextToken().getType() != TokenType.EOF) {
                    sb.append(getNextToken().getText());
                    readNextToken();
                    readLines = true;
                }


                // nothing read before the button line: treat as 2020 format and combine the description with the next line
                if (!readLines) {
                    sb.append(handDescriptionText);
                    sb.append(" ");
                    sb.append(getNextToken().getText());
                    isNew2020Format = true;
                }
            }



            // e.g. Table  Some Tourney (520326812) #474
            String tableDescriptionLine = sb.toString();
            // Holding the table line in text lets buttonDeclaration read "Seat N is the button"
            // from it in the 2020 format. In the fallback above, text is the description plus the
            // button line.
            text = tableDescriptionLine;
            // The tournament number is the first numeric parenthesized value. The description is
            // the text between "Table " and " (number", keeping any extra leading space. For "...
            // (520326812) #474 Seat 3 ..." the table number is "474" and the name is
            // "520326812-474".
            tournamentNumber = findTournamentNumberInString(tableDescriptionLine);
            tournamentDescription = StringUtils.substringBetween(tableDescriptionLine, "Table ", " (" + tournamentNumber);
            String substring = StringUtils.substringAfter(tableDescriptionLine, tournamentNumber);

            String tableNumber = StringUtils.substringBetween(substring, "#", " ");
            //Note: use combo with table number included to ensure a unique string
            tableName = tournamentNumber + "-" + tableNumber;


        } else {
            // For ring games the current line holds the table name. The old format then steps to
            // the separate button line, while in the 2020 format this same line also carries the
            // button text.
            text = getNextToken().getText();
            tableName = parseRingGameTableName(text);
            tournamentDescription = null;
            tournamentNumber = null;
            if (!isNew2020Format) {
                readNextToken();
            }
        }

        // Reads the button seat either from the current token (old format) or from the saved table
        // text (2020 format), then moves one token on.
        int button = buttonDeclaration(isNew2020Format ? text : null);
        // The table size is the integer after the last "/" of the current line, so a line ending
        // in "6/9" gives size 9.
        TableSize tableSize = getTableSize();

        final Tournament tournament;
        if (isTournament) {

            tournament = new Tournament(gameDate, tournamentDescription, tournamentNumber, gameType, tableSize);

        } else {

            tournament = Tournament.NULL_TOURNAMENT;
        }


        TableType tableType = isTournament ? TableType.TOURNAMENTS : TableType.RING_GAMES;

        // Steps past the table size line so the cursor is on the first seat line.
        readNextToken();

        // Reading the seat lines also fills symbolTable, which every later player line depends on.
        List<SeatPlayer> initialSeatDeclarations = playerDeclarations();

        // The anonymization checks only run for the old format. Partly anonymized hands are
        // skipped whatever their date; fully anonymized ones only before the cut-off.
        if (!isNew2020Format) {

            if (isPartlyAnonymizedHand(initialSeatDeclarations)) {
                Log.info("Skipping PartyPoker partly anonymized hand #" + gameNumber);
                return null;
            }

            // Skip fully anonymized hands played before the cut-off date
            if (isFullyAnonymizedHand(initialSeatDeclarations) &&
                    gameDate.isBefore(PARTY_POKER_ANONYMIZED_CASH_TABLES_CUT_OFF_DATE)) {
                Log.info("Skipping PartyPoker anonymized hand #" + gameNumber);
                return null;
            }
        }






        // An optional "Trny:" line before the blinds is skipped.
        if (getNextToken().getText().startsWith("Trny:")) {
            readNextToken();
        }

        // A "Blinds" line is consumed here. Its Blinds-Antes, Blinds or Stakes values are only
        // used when the structure is still unknown.
        if (getNextToken().getText().startsWith("Blinds")) {
            if (blindStructure == null) {
                // Blinds-Antes(40/80-10)
                blindStructure = getTournamentBlindStructure(getNextToken().getText(), gameType);
            }
            readNextToken();
        }
        List<PlayerAction> blinds = blindDeclarations();

        // 2020 fallback taken from the posted amounts, with both bets equal to the blinds. Example
        // for a tournament: small blind 10 then big blind 0 gives bb 20. Big blind 20 then small
        // blind 0 gives sb 10. A zero big blind posted before any small blind stays 0.
        if (isNew2020Format && blindStructure == null) {
            long bb = 0L, sb = 0L, ante = 0L;
            for (PlayerAction pa : blinds) {
                if (pa instanceof BigBlind) {
                    bb = pa.getAmount();
                    if (isTournament && bb == 0) {
                        bb = sb * 2L;
                    }
                } else if (pa instanceof SmallBlind) {
                    sb = pa.getAmount();
                    if (isTournament && sb == 0 && bb > 0) {
                        sb = bb / 2L;
                    }
                } else if (pa.getActionType() == PlayerActionType.POSTS_ANTE) {
                    ante = pa.getAmount();
                }
            }
            if (bb > 0 || sb > 0) {
                blindStructure = new BlindStructure(bb, sb, bb, sb, ante);
            }
        }


        // Goes to the "** Dealing down cards **" token and steps past it, so the next search
        // starts after that header.
        dealingDownCards();
        // If the flop or summary comes before any "Dealt to" line, there is no hero and the hand
        // is skipped.
        String heroPlayerName = playerName();
        if (heroPlayerName == null) {
            Log.info("Skipping hand #" + gameNumber + " due to missing hero player name");
            return null;
        }
        // The cursor is already on the "Dealt to" line, so this reads the hero's cards and moves
        // on.
        Card[] heroHoleCards = heroHoleCards();
        // The blinds list is passed in and extended in place by any blind lines found during
        // preflop. Those later blinds therefore also appear in the Hand and in the pot total.
        List<PlayerAction> preflopActions = preFlopPlayerActions(blinds);
        Set<Player> playersWhoMadePreFlopAction = new HashSet<>();
        for (PlayerAction preflopAction : preflopActions) {
            playersWhoMadePreFlopAction.add(preflopAction.getPlayer());
        }

        // Picks up any seat lines at the cursor (none unless seat lines follow the preflop
        // actions). The list then collects the rebuilt initial seats.
        List<SeatPlayer> alteredSeatDeclarations = playerDeclarations();

        for (SeatPlayer initialSeatDeclaration : initialSeatDeclarations) {
            // A seated player with no entry in the preflop action list is flagged as sitting out.
            // Blinds posted before the action lines are not in that list, so they do not count.
            boolean sittingOut = !playersWhoMadePreFlopAction.contains(initialSeatDeclaration.getPlayer());
            SeatPlayer altered = new SeatPlayer(initialSeatDeclaration.getSeatNumber(), initialSeatDeclaration.getPlayer(), initialSeatDeclaration.getStackSize(), sittingOut);
            alteredSeatDeclarations.add(altered);
        }

        SeatPlayer[] seatDeclarations = alteredSeatDeclarations.toArray(new SeatPlayer[0]);

        // Positions are derived from the seats, the blinds and the button seat number.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        Street latestStreet = Street.PREFLOP;

        final Card[] flop;
        final List<PlayerAction> flopActions;
        // Each street is parsed only if its dealing token is next. latestStreet ends on the last
        // street reached, which decides where showdown lines are recorded.
        if (getNextToken().getType() == TokenType.DEALING_FLOP) {
            flop = flop();
            // Board cards are kept so extractCards can find suits for Omaha low hands that give
            // only ranks.
            addToAllCards(flop);
            flopActions = flopPlayerActions();
            latestStreet = Street.FLOP;
        } else {
            flop = null;
            flopActions = Collections.emptyList();
        }

        final List<PlayerAction> turnActions;
        Card turn;
        if (getNextToken().getType() == TokenType.DEALING_TURN) {
            turn = turn();
            addToAllCards(new Card[]{turn});

            turnActions = turnPlayerActions();
            latestStreet = Street.TURN;
        } else {
            turnActions = Collections.emptyList();
            turn = null;
        }


        final List<PlayerAction> riverActions;
        Card river;
        if (getNextToken().getType() == TokenType.DEALING_RIVER) {
            river = river();
            addToAllCards(new Card[]{river});
            riverActions = riverPlayerActions();
            latestStreet = Street.RIVER;
        } else {
            river = null;
            riverActions = Collections.emptyList();
        }

        // latestActions is always a list returned by collectPlayerActionsUntil, because
        // latestStreet only advances when that street was parsed. So resultLines can add showdown
        // actions to it.
        List<PlayerAction> latestActions = null;
        switch (latestStreet) {
            case PREFLOP:
                latestActions = preflopActions;
                break;
            case FLOP:
                latestActions = flopActions;
                break;
            case TURN:
                latestActions = turnActions;
                break;
            case RIVER:
                latestActions = riverActions;
                break;
            default:
                break;
        }
        // Collects win and show lines until a blank line, a tournament finish line, the next
        // declaration or EOF.
        List<String> resultLines = resultLines(heroPlayerName, latestStreet, latestActions);






        // The last negative-amount action across all four streets, or null when there is none.
        PlayerAction uncalledBetReturned = findUncalledBetReturned(preflopActions, flopActions, turnActions, riverActions);
        List<Result> resultDeclarations = resultDeclarations(resultLines, uncalledBetReturned);
        Set<Player> winners = new HashSet<>();
        final Map<Player, Long> winnings = new HashMap<>();
        // winners and winnings only count positive results; one player's several collects are
        // summed.
        for (Result result : resultDeclarations) {
            if (result.getAmount() > 0) {
                winners.add(result.getPlayer());
                winnings.merge(result.getPlayer(), result.getAmount(), Long::sum);
            }
        }

        // First pass with the unpaid amount unknown (-1). Only a lone bettor who is not a winner
        // can be repaid in this pass.
        returnLoneBetsFacingAnAllIn(preflopActions, flopActions, turnActions, riverActions, winners, winnings, -1);





        // The pot is the antes plus each seated player's total for each street. Return bets added
        // by the pass above reduce it.
        long totalPot = calculateTotalPot(seatDeclarations, blinds, preflopActions, flopActions, turnActions, riverActions);
        long potAfterRake = calculatePotAfterRake(resultDeclarations);
        // When payouts fall short of the pot, the gap is offered to a second pass. The pot is then
        // recounted because that pass may add more return bets.
        if (totalPot > potAfterRake) {
            returnLoneBetsFacingAnAllIn(preflopActions, flopActions, turnActions, riverActions,
                    winners, winnings, totalPot - potAfterRake);
            totalPot = calculateTotalPot(seatDeclarations, blinds, preflopActions, flopActions, turnActions, riverActions);
        }
        // Rake is whatever the pot holds beyond the declared payouts. It can be negative when
        // payouts exceed the counted pot.
        long rake = totalPot - potAfterRake;

        // Low halves skipped by resultDeclarations are added only if their sum fits inside the
        // rake. Pot 1000 and results 700 give rake 300; low halves of 250 are added, leaving rake
        // 50, while low halves of 400 are not added.
        if (rake > 0) {
            List<Result> lowHalves = lowHalfResults(resultLines);
            long lowTotal = calculatePotAfterRake(lowHalves);
            if (lowTotal > 0 && lowTotal <= rake) {
                resultDeclarations.addAll(lowHalves);




                potAfterRake = calculatePotAfterRake(resultDeclarations);
                rake = totalPot - potAfterRake;
            }
        }

        // Another unmatched bet!
        if (rake < 0 && uncalledBetReturned != null && (rake - uncalledBetReturned.getAmount()) >= 0) {

            // Converts the negative returned amount to a positive chip count.
            long returnedChips = -uncalledBetReturned.getAmount();

            for (int i = 0; i < resultDeclarations.size(); i++) {
                Result result = resultDeclarations.get(i);
                if (result.getPlayer().equals(uncalledBetReturned.getPlayer()) &&
                        result.getAmount() >= returnedChips) {
                    resultDeclarations.set(i, new Result(result.getPlayer(),
                            result.getAmount() - returnedChips, result.getDescription()));
                    potAfterRake = calculatePotAfterRake(resultDeclarations);
                    rake = totalPot - potAfterRake;
                    break;
                }
            }
        }

        // Tournament whose rake equals the returned uncalled bet
        if (isTournament && uncalledBetReturned != null &&
                rake == -uncalledBetReturned.getAmount()) {
            // add the returned chips back to that player's result
            for (int i = 0; i < resultDeclarations.size(); i++) {
                Result result = resultDeclarations.get(i);
                if (result.getPlayer().equals(uncalledBetReturned.getPlayer())) {
                    resultDeclarations.set(i, new Result(result.getPlayer(),
                            result.getAmount() + rake, result.getDescription()));
                    potAfterRake = calculatePotAfterRake(resultDeclarations);
                    rake = totalPot - potAfterRake;
                    break;
                }
            }
        }

        // For cash outs the rake is taken from the stated "Main Pot: ... Rake:" line in the hand
        // history, if there is one.
        if (resultDeclarations.stream().anyMatch(Result::isCashOut)) {

            Matcher statedRake = STATED_RAKE.matcher(getHandHistoryText());
            if (statedRake.find()) {
                rake = parseAmountInCents(statedRake.group(1));
            }
        }


        // Sums the collected amounts per pot name. The returned chips are removed once, from the
        // first collect of that player that is not a main-pot line and covers them.
        final Map<String, Long> potMap = new HashMap<>();
        long unmatchedChipsLeft = uncalledBetReturned == null ? 0 : -uncalledBetReturned.getAmount();






        for (String resultLine : resultLines) {

            // # Seat 4: <player> collected (25) from pot
            // # Seat 4: <player> collected (10LP) from pot
            // # Seat 8: <player> has cashed out for (134) from pot
            String potName;
            // For a regular line the pot name sits between " from the " and " with ": "Bob
            // collected $10 from the main pot with a pair" gives "main pot". A line without " from
            // the " gives an empty name.
            if (!resultLine.contains("ashed out collected")) {
                // regular result line
                String s = StringUtils.substringAfter(resultLine, " from the ");
                potName = StringUtils.substringBefore(s, " with ");
            } else {
                // cashed out
                StringUtils.substringAfter(resultLine, " collected ");
                potName = "cashed out";
            }
            long amount = extractAmountWon(resultLine);

            // Uncalled bet returned
            if (unmatchedChipsLeft > 0 &&
                    uncalledBetReturned.getPlayer().getName().equals(findStartSymbol(resultLine)) &&
                    // from the main pot doesn't name the full collected amount, so the uncalled
                    // bet can't be returned there.  However, there could be multiple collects
                    // from this player with the full amount, and it's not easy to tell which
                    // one should have the unmatched chips removed!  Most likely it's the first,
                    // so go with that.
                    !namesTheMainPotAlone(resultLine) &&
                    amount >= unmatchedChipsLeft) {

                amount -= unmatchedChipsLeft;
                unmatchedChipsLeft = 0;
            }

            long newAmount;
            if (potMap.containsKey(potName)) {
                long existingAmount = potMap.get(potName);
                newAmount = existingAmount + amount;
            } else {
                newAmount = amount;
            }
            potMap.put(potName, newAmount);
        }

        // The pot order follows HashMap iteration, not the order of the result lines.
        List<Long> pots = new ArrayList<>(potMap.values());
        // The 2020 format reports a single pot equal to the sum of all results.
        if (isNew2020Format && !resultDeclarations.isEmpty()) {
            // simplify and create a pot with all results!
            pots = new ArrayList<>(Collections.singletonList(calculatePotAfterRake(resultDeclarations)));
        }

        long comparison = 0;
        for (Long pot : pots) {
            comparison += pot;
        }

        if (comparison + rake != totalPot && !resultDeclarations.isEmpty()) {

        }

        // The hero's cards are stored under a new Player built from the hero name, after any
        // showdown entries.
        Player heroPlayer = new Player(POKER_NETWORK, heroPlayerName);
        cardsMap.put(heroPlayer, new Cards(heroHoleCards));
        assert blindStructure != null;
        // The big bet is passed from getBetBet and the small bet from getSmallBet, in the order
        // TableDeclaration takes them.
        TableDeclaration tableDeclaration = new TableDeclaration(gameType,
                blindStructure.getBigBlind(), blindStructure.getSmallBlind(), blindStructure.getBetBet(),
                blindStructure.getSmallBet(), blindStructure.getAnte(), tableSize);

        GameProperties properties = new GameProperties();

        // This must run before extractBountiesWon: it consumes the "Player ... finished in" lines,
        // and the bounty lines are read from the token it stops on.
        GameProperties tournamentResults = extractTournamentResults(handDescriptionText, heroPlayerName);

        properties.putAll(tournamentResults);

        List<HandBountyInfo> bounties = extractBountiesWon(knockedOutText);

        return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, false, tableDeclaration, gameDate, tableName,
                seatDeclarations, blinds, heroHoleCards, preflopActions, flop, flopActions, turn, turnActions, river,
                riverActions, resultDeclarations, heroPlayer, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(), properties, bounties, false);
    }

    /**
     * Skips a null array or one whose first card is null, as turn or river can give when a card is
     * missing.
     */
    private void addToAllCards(Card[] cards) {
        if (cards == null || cards[0] == null) {
            return;
        }

        for (Card card : cards) {
            allCards.add(card);
        }
    }

    /**
     * The old format has a plain number between "***** hand history for game " and " *****".
     * Anything else, including missing markers that leave an empty string, marks the hand as 2020
     * format. "***** Hand History for Game 3190684906 *****" parses, so it is old format.
     */
    private void checkAndSetFormat(String text) {
        String s = StringUtils.substringAfter(text.toLowerCase(Locale.ENGLISH), "***** hand history for game ");
        String s2 = StringUtils.substringBefore(s, " *****");
        try {
            // Example: ***** Hand History for Game 3190684906 *****
            Long.parseLong(s2);
            isNew2020Format = false;
        } catch (NumberFormatException e) {
            isNew2020Format = true;
        }
    }

    /**
     * Gathers bounties from the knockout line found before the description, then from each
     * following " Bounty Won! " line, consuming those tokens.
     */
    private List<HandBountyInfo> extractBountiesWon(String knockedOutText) {

        // Examples:
        // <winner> has knocked out <eliminated>! and won a $1 bounty !
        // <amount> Bounty Won! <winner> knocked out <eliminated>

        ArrayList<HandBountyInfo> bounties = new ArrayList<>();

        if (knockedOutText != null) {
            // Winner is the text before " has knocked", the eliminated player the text between "
            // knocked out " and " and won". The amount comes from between "and won a" and " bounty
            // ", without a leading "$".
            Player bountyWinner = new Player(POKER_NETWORK, StringUtils.substringBefore(knockedOutText, " has knocked"));
            Player eliminatedPlayer = new Player(POKER_NETWORK, StringUtils.substringBetween(knockedOutText, " knocked out ", " and won"));
            String amountWonSection = StringUtils.substringBetween(knockedOutText, "and won a", " bounty ").trim();
            amountWonSection = StringUtils.removeStart(amountWonSection, "$");
            // A single decimal digit is padded, so "2.5" becomes "2.50" before parsing.
            if (amountWonSection.contains(".")) {
                String [] split = amountWonSection.split("\\.");
                if (split[split.length-1].length() == 1) {
                    amountWonSection += "0";
                }
            }
            long amountWon = CustomNumberParser.parse(amountWonSection);
            bounties.add(new HandBountyInfo(bountyWinner, amountWon, eliminatedPlayer));
        }

        // In these lines the amount is the first word (leading "$" dropped), the winner sits
        // between " Bounty Won! " and " knocked out ", and the eliminated player follows the last
        // " knocked out ".
        while (StringUtils.contains(getNextToken().getText(), " Bounty Won! ")) {
            String text = getNextToken().getText();
            Player bountyWinner = new Player(POKER_NETWORK, StringUtils.substringBetween(text, " Bounty Won! ", " knocked out "));
            Player eliminatedPlayer = new Player(POKER_NETWORK, StringUtils.substringAfterLast(text, " knocked out "));
            String amountWonSection = StringUtils.substringBefore(text, " ");
            amountWonSection = StringUtils.removeStart(amountWonSection, "$");
            long amountWon = CustomNumberParser.parse(amountWonSection);
            bounties.add(new HandBountyInfo(bountyWinner, amountWon, eliminatedPlayer));
            readNextToken();
        }

        return bounties;
    }

    /**
     * Buy-in is the text between the first "$" and " USD Buy-in", or between "€" and " EUR
     * Buy-in", and 0 when neither is present. Every finish line is consumed, but only the hero's
     * line sets the position and winnings.
     */
    private GameProperties extractTournamentResults(String handDescriptionText, String heroPlayerName) {

        GameProperties properties = new GameProperties();

        boolean foundBuyIn = false;
        if (handDescriptionText.contains("$") && handDescriptionText.contains(" USD Buy-in")) {
            String s = StringUtils.substringBetween(handDescriptionText, "$", " USD Buy-in");
            properties.put(GameProperties.Key.TOURNAMENT_BUY_IN, CustomNumberParser.parse(s));
            foundBuyIn = true;
        } else if (handDescriptionText.contains("€") && handDescriptionText.contains(" EUR Buy-in")) {
            String s = StringUtils.substringBetween(handDescriptionText, "€", " EUR Buy-in");
            properties.put(GameProperties.Key.TOURNAMENT_BUY_IN, CustomNumberParser.parse(s));
            foundBuyIn = true;
        }

        // Tourney summary
        while (isTournamentResultLine(getNextToken().getText())) {
            String text = getNextToken().getText();
            String resultPlayerName = StringUtils.substringBetween(text, "Player ", " finished in ");
            boolean isHero = resultPlayerName.equals(heroPlayerName);
            if (isHero) {
                properties.put(GameProperties.Key.TOURNAMENT_HERO_POSITION, extractHeroTournamentPosition(text));
                properties.put(GameProperties.Key.TOURNAMENT_HERO_AMOUNT_WON, extractHeroTournamentWinnings(text));

            }
            readNextToken();
        }

        if (!foundBuyIn) {
            // no buy-in given
            properties.put(GameProperties.Key.TOURNAMENT_BUY_IN, 0l);
        }

        return properties;
    }

    /**
     * Text after " and received "; example 3 has none, so it gives 0. Without "Package" the first
     * word is parsed after stripping "$" and "€"; a lone symbol makes the next word be used, so "$
     * 18.16 ..." parses "18.16". If that fails, or "Package" is present, the value inside the
     * first parentheses is tried.
     */
    private long extractHeroTournamentWinnings(String text) {
        /* example 1 (new format with round brackets)
           Player <player> finished in 1st and received $183.25 (Package).

           example 2 (heroplayer)
           Player <player> finished in 3rd and received $115 (Package) and qualified to
           Tourney #519908506.

           example 3
           Player <player> won $0 and there are 2 other players still in the tournament.
         */
        String s = StringUtils.substringAfter(text, " and received ");
        if (s.isEmpty()) return 0L;

        boolean error = false;
        if (!s.contains("Package")) {
            String s1 = StringUtils.substringBefore(s, " ");
            if ("$".equals(s1) || "€".equals(s1)) {
                // currency symbol followed by a space, e.g. "$ 18.16 ..."
                s1 = StringUtils.substringBefore(StringUtils.substringAfter(s, s1 + " ").trim(), " ");
            }
            String s2 = StringUtils.strip(s1, "$€");
            try {
                return CustomNumberParser.parse(s2);
            } catch (NumberFormatException e) {
                Log.warning("Cannot parse hero tournament winnings from " + s +
                        ", could be a trip or package instead: " + text);
                error = true;
            }

        }

        String s1 = StringUtils.substringAfter(s, "(");
        String s2 = StringUtils.substringBefore(s1, ")");
        long result = 0;
        try {
            result = CustomNumberParser.parse(s2);
            if (error) {
                Log.info("Parsed instead from inside parenthesis (in cents): " + result);
            }
        } catch (NumberFormatException e) {
            // Example: $ 18.16 ($9.08 via Bounty) and qualified to Tourney
            String[] split = s.split(" ");
            for (String part : split) {
                if (part.contains("$") || part.contains("€")) {
                    result = CustomNumberParser.parse(part.trim());
                    Log.info("Parsed by searching for a currency symbol.");
                    return result;
                }
            }
        }
        return result;

    }

    /**
     * For "finished in 3rd and received $115 ..." the text before the first "." and then before
     * the first space is "3rd". NumberFormat parses the leading digits and stops at "rd", giving
     * 3. A text with no leading number ends in a RuntimeException.
     */
    private int extractHeroTournamentPosition(String text) {
        String s = StringUtils.substringAfter(text, " finished in ");
        String s1 = StringUtils.substringBefore(s, ".");
        String s2 = StringUtils.substringBefore(s1, " ");
        try {
            return NumberFormat.getInstance(Locale.US).parse(s2).intValue();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ring game stakes come from the currency part of the description. Without a currency the
     * first and third words are joined, so a text beginning "A x B" gives "A/B". Game types other
     * than the hold'em and Omaha kinds listed throw IllegalStateException.
     */
    private BlindStructure getRingGameBlindStructure(String text, final GameType gameType) {

        String moneyBit = extractMoneyBit(text);

        if (moneyBit == null) {
            String s = StringUtils.substringBefore(text, " ");
            String s2 = StringUtils.substringAfter(text, " ");
            String s3 = StringUtils.substringAfter(s2, " ");
            String s4 = StringUtils.substringBefore(s3, " ");
            moneyBit = s + "/" + s4;
        }

        long ante = 0;

        long smallBlind, bigBlind, smallBet, bigBet;




        if (gameType == GameType.NO_LIMIT_TEXAS_HOLDEM || gameType == GameType.POT_LIMIT_HOLDEM) {

            if (moneyBit.contains("/")) {

                String[] split = moneyBit.split("/");
                smallBlind = CustomNumberParser.parse(split[0]);
                bigBlind = CustomNumberParser.parse(split[1]);
                smallBet = bigBet = 0;
            } else {
                // A single amount gives the blinds by integer division: 1000 gives bb 10 and sb 5,
                // while exactly 2500 is mapped to bb 25 and sb 10.
                long amount = CustomNumberParser.parse(moneyBit);
                if (amount == 2500) {
                    bigBlind = 25L;
                    smallBlind = 10L;
                } else {
                    bigBlind = amount / 100;
                    smallBlind = amount / 200;
                }
                smallBet = bigBet = 0;
            }
        } else if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {

            // Limit hold'em reads "small/big" as bets. The big blind equals the small bet and the
            // small blind is 0.
            String[] bits = StringUtils.split(moneyBit, "/");
            smallBet = CustomNumberParser.parse(bits[0]);
            bigBet = CustomNumberParser.parse(bits[1]);
            bigBlind = smallBet;
            smallBlind = 0L;



        } else if (gameType == GameType.POT_LIMIT_OMAHA || gameType == GameType.HI_LO_LIMIT_OMAHA) {

            if (isNew2020Format) {
                String[] bits = StringUtils.split(moneyBit, "/");
                smallBet = CustomNumberParser.parse(bits[0]);
                bigBet = CustomNumberParser.parse(bits[1]);
                bigBlind = bigBet;
                smallBlind = smallBet;
            } else {
                // The old Omaha format derives the blinds from the first word of the text after
                // folding "$ " into "$". A value of 5000 gives sb 25 and bb 50.
                if (text.startsWith("$ ")) {
                    text = "$" + text.substring(2);
                }
                String amount = StringUtils.substringBefore(text, " ");
                long buyIn = CustomNumberParser.parse(amount);

                smallBlind = buyIn / 200;
                bigBlind = buyIn / 100;
                smallBet = bigBet = 0;
            }

        } else {
            throw new IllegalStateException("Can't handle " + gameType);
        }

        return new BlindStructure(bigBlind, smallBlind, bigBet, smallBet, ante);
    }

    /**
     * Accepts "Blinds-Antes(sb/bb-ante)", "Blinds(sb/bb)" or "Stakes(a/b)" and returns null when
     * none is present. "Blinds-Antes(40/80-10)" gives the pair "40/80" and ante "10". Each part
     * goes through toCents, so the values are 4000, 8000 and 1000.
     */
    private BlindStructure getTournamentBlindStructure(String text, GameType gameType) {

        String moneyBit;
        long ante = 0L;
        // Blinds-Antes(40/80-10)
        if (text.contains("Blinds-Antes(")) {
            String s = StringUtils.substringAfter(text, "Blinds-Antes(");
            String withinBrackets = StringUtils.substringBefore(s, ")");
            moneyBit = StringUtils.substringBeforeLast(withinBrackets, "-");
            String anteString = StringUtils.substringAfterLast(withinBrackets, "-");
            ante = toCents(anteString);
        } else if (text.contains("Blinds(")) {
            moneyBit = StringUtils.substringBetween(text, "Blinds(", ")");
            ante = 0L;
        } else if (text.contains("Stakes(")) {
            moneyBit = StringUtils.substringBetween(text, "Stakes(", ")");
            ante = 0L;
        } else {
            // no blinds given in this line
            return null;
        }


        String[] split = moneyBit.split("/");
        long bit1Long = toCents(split[0]);
        long bit2Long = toCents(split[1]);

        long smallBlind, bigBlind, smallBet, bigBet;
        if (gameType == GameType.NO_LIMIT_TEXAS_HOLDEM || gameType == GameType.POT_LIMIT_HOLDEM) {
            smallBlind = bit1Long;
            bigBlind = bit2Long;
            smallBet = bigBet = 0L;
        } else {

            // Games other than NL and PL hold'em treat the pair as small and big bet; the big
            // blind equals the small bet and the small blind is 0.
            smallBet = bit1Long;
            bigBet = bit2Long;
            bigBlind = smallBet;
            smallBlind = 0L;
        }

        return new BlindStructure(bigBlind, smallBlind, bigBet, smallBet, ante);
    }

    /**
     * Strips commas, apostrophes and spaces, scales an M or K suffix, then multiplies by 100.
     * "1,500" gives 150000. "2.5K" has one decimal, so two zeros are added: "2500" then 250000.
     * Without a suffix the periods are simply removed, so "12.50" becomes 1250 before the
     * multiplication.
     */
    private long toCents(String numberString) {
        String withoutCommas = StringUtils.remove(numberString, ',');
        String withoutApostrophes = StringUtils.remove(withoutCommas, '\'');
        String withoutSpaces = StringUtils.remove(withoutApostrophes, ' ');
        boolean isM = withoutSpaces.endsWith("M");
        String withoutMorK = StringUtils.removeEnd(withoutSpaces, "M");
        boolean isK = withoutMorK.endsWith("K");
        withoutMorK = StringUtils.removeEnd(withoutMorK, "K");

        String withoutPeriods;
        if (!isM && !isK) {
            withoutPeriods = StringUtils.remove(withoutMorK, '.');
        } else {
            int decimalsLength = StringUtils.substringAfterLast(withoutMorK, ".").length();
            int zeroCount;
            if (isM) {
                // 1.2M = 1 200 000 00 cents
                zeroCount = 6 - decimalsLength;
            } else {
                // K!
                zeroCount = 3 - decimalsLength;
            }
            withoutPeriods = StringUtils.remove(withoutMorK, '.') + StringUtils.repeat('0', zeroCount);
        }
        return Long.parseLong(withoutPeriods) * 100;
    }

    /**
     * Returns the first parenthesized group that is numeric, or the numeric part after a "#"
     * inside a group: "(Tourney #123)" gives "123". Throws ParserException when no group
     * qualifies.
     */
    private String findTournamentNumberInString(String text) {
        String[] candidates = StringUtils.substringsBetween(text, "(", ")");
        if (candidates != null) {
            for (String candidate : candidates) {
                if (StringUtils.isNumeric(candidate)) {

                    return candidate;
                } else if (candidate.contains("#")) {
                    // strip off everything up to the # and check for a number
                    candidate = candidate.substring(candidate.indexOf("#") + 1).trim();
                    if (StringUtils.isNumeric(candidate)) {
                        return candidate;
                    }
                }
            }
        }

        throw new ParserException(
                "Unable to determine tournament number in text: \"" + text + "\"");
    }


    /**
     * The last action with a negative amount across the streets, or null when there is none.
     */
    private PlayerAction findUncalledBetReturned(List<PlayerAction> preflopActions,
                                                 List<PlayerAction> flopActions,
                                                 List<PlayerAction> turnActions,
                                                 List<PlayerAction> riverActions) {
        PlayerAction uncalledBetReturned = null;

        List<PlayerAction> allActions = new ArrayList<>();
        allActions.addAll(preflopActions);
        allActions.addAll(flopActions);
        allActions.addAll(turnActions);
        allActions.addAll(riverActions);

        for (PlayerAction playerAction : allActions) {
            if (playerAction.getAmount() < 0) {
                uncalledBetReturned = playerAction;
            }
        }
        return uncalledBetReturned;
    }

    /**
     * A name counts when it starts with "Player" and the seventh character is a digit, as in
     * "Player12". "Player" alone or "PlayerX" does not count.
     */
    private int countAnonymizedPlayers(List<SeatPlayer> initialSeatDeclarations) {
        int countPlayerNamesThatMatchAnonymous = 0;
        for (SeatPlayer initialSeatDeclaration : initialSeatDeclarations) {
            String name = initialSeatDeclaration.getPlayer().getName();
            if (name.startsWith("Player") && name.length() > 6 && Character.isDigit(name.charAt(6))) {
                countPlayerNamesThatMatchAnonymous++;
            }
        }
        return countPlayerNamesThatMatchAnonymous;
    }

    private boolean isFullyAnonymizedHand(List<SeatPlayer> initialSeatDeclarations) {
        // An empty seat list gives 0 == 0, so it counts as fully anonymized.
        return countAnonymizedPlayers(initialSeatDeclarations) == initialSeatDeclarations.size();
    }

    /**
     * All players but one (the hero) are anonymized.
     */
    private boolean isPartlyAnonymizedHand(List<SeatPlayer> initialSeatDeclarations) {
        // Holds when exactly one seated name is not anonymized; a single ordinary seat gives 0 ==
        // 0 and counts.
        return countAnonymizedPlayers(initialSeatDeclarations) == initialSeatDeclarations.size() - 1;
    }

    /* example: 25 + 5 USD */
    private String extractMoneyBit(final String text) {
        // USD is checked before EUR. The result is the trimmed text between the currency symbol
        // and the code, in whichever order they appear, or null if either is missing. "$0.50/$1
        // USD" gives "0.50/$1".
        String s1, s2;
        if (text.contains("USD")) {
            s1 = "$";
            s2 = "USD";
        } else if (text.contains("EUR")) {
            s1 = "€";
            s2 = "EUR";
        } else {
            return null;
        }
        int index1 = StringUtils.indexOf(text, s1);
        int index2 = StringUtils.indexOf(text, s2);
        String moneyBit;
        if (index1 == -1 || index2 == -1) {
            moneyBit = null;
        } else {
            if (index1 < index2) {
                moneyBit = StringUtils.substringBetween(text, s1, s2).trim();
            } else {
                moneyBit = StringUtils.substringBetween(text, s2, s1).trim();
            }
        }
        return moneyBit;
    }

    /**
     * The test order matters: NL is checked before PL, and Hi-Lo before PL for Omaha. Hold'em text
     * with none of NL, PL, Limit or FL, and Omaha without Hi-Lo or PL, give null, which makes the
     * hand be skipped.
     */
    private GameType parseGameType(final String text) {
        if (text.startsWith("NL Texas Hold'em")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("Texas Holdem Game Table (NL)")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("Hold'em")) {
            if (text.contains("NL")) {
                return GameType.NO_LIMIT_TEXAS_HOLDEM;
            }
            if (text.contains("PL")) {
                return GameType.POT_LIMIT_HOLDEM;
            }
            if (text.contains("Limit") || text.contains("FL")) {
                return GameType.LIMIT_TEXAS_HOLDEM;
            }
        } else if (text.contains("Omaha")) {
            if (text.contains("Hi-Lo")) {
                return GameType.HI_LO_LIMIT_OMAHA;
            }
            if (text.contains("PL")) {
                return GameType.POT_LIMIT_OMAHA;
            }

        }
        return null;
    }

    /**
     * Sum of all result amounts, including any reduced by removing returned chips.
     */
    private long calculatePotAfterRake(final List<Result> resultDeclarations) {
        long total = 0;
        for (Result resultDeclaration : resultDeclarations) {
            total += resultDeclaration.getAmount();
        }
        return total;
    }

    /**
     * Antes are summed over all posters first. The other blinds are joined to the preflop actions
     * so a later raise-to replaces them instead of adding to them. Only players in the seat array
     * are counted.
     */
    private long calculateTotalPot(final SeatPlayer[] seatPlayers,
                                   List<PlayerAction> blinds,
                                   final List<PlayerAction> preflopActions,
                                   final List<PlayerAction> flopActions,
                                   final List<PlayerAction> turnActions,
                                   final List<PlayerAction> riverActions) {
        long pot = calculateAntes(blinds);
        List<PlayerAction> blindPlusPreflopActions = new ArrayList<>();

        for (PlayerAction blind : blinds) {
            if (blind.getActionType() != PlayerActionType.POSTS_ANTE) {
                blindPlusPreflopActions.add(blind);
            }
        }

        blindPlusPreflopActions.addAll(preflopActions);
        for (SeatPlayer seatPlayer : seatPlayers) {
            Player player = seatPlayer.getPlayer();
            pot += calculatePlayerBet(player, blindPlusPreflopActions) +
                    calculatePlayerBet(player, flopActions) +
                    calculatePlayerBet(player, turnActions) +
                    calculatePlayerBet(player, riverActions);
        }
        return pot;
    }

    /**
     * A raise-to replaces the running total and anything else adds to it, returns included.
     * Example: small blind 10, raise to 60, call 40 gives 100; a later return of -30 leaves 70.
     */
    private long calculatePlayerBet(final Player player, final List<PlayerAction> actions) {
        long amount = 0;
        for (PlayerAction action : actions) {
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

    private long calculateAntes(List<PlayerAction> blinds) {
        long amount = 0;
        for (PlayerAction action : blinds) {
            if (action.getActionType() == PlayerActionType.POSTS_ANTE) {
                amount += action.getAmount();
            }
        }
        return amount;
    }

    /**
     * Parses the integer after the last "/" of the current token. A non-integer tail gives a
     * NumberFormatException.
     */
    private TableSize getTableSize() {


        final String s = StringUtils.substringAfterLast(getNextToken().getText(), "/").trim();
        return TableSize.valueOf(Integer.parseInt(s));
    }

    /**
     * Takes the text between the first "Table " and the next " (". For the first example that is
     * "Table  Budyn - 10/20", which becomes "Table Budyn - 10/20". "Speed #" and "Jackpot #"
     * prefixes are replaced by "Table ".
     */
    private String parseRingGameTableName(String text) {
        // #777045936: NL Hold'em (Play Money) - $10/$20 - Limit - 01-01 3:35:21 ET (Table Table  Budyn - 10/20 (670255409))
        String s = StringUtils.substringBetween(text, "Table ", " (");

        // Corresponding to
        //#817746991: $ 1 + $ 0.10 Jackpot SnG (1d), 9 max (Play Money) - 01-10 12:47:13 ET (Table Table  Gardoun (475327490))
        if (s.startsWith("Table  ")) {
            return "Table " + StringUtils.substringAfter(s, "Table  ");
        } else if (s.startsWith("Speed #")) {
            return "Table " + StringUtils.substringAfter(s, "Speed #");
        } else if (s.startsWith("Jackpot #")) {
            return "Table " + StringUtils.substringAfter(s, "Jackpot #");
        }

        return s;
    }

    /**
     * Uses the number between the markers if it parses, otherwise the first 13 characters after
     * the marker. When the marker is missing the remaining text is empty and substring(0, 13)
     * throws.
     */
    private long parseGameNumber(final String s) {
        String s1 = StringUtils.substringAfter(s.toLowerCase(Locale.ENGLISH), "***** hand history for game ");
        String s2 = StringUtils.substringBefore(s1, " *****");
        long val = 0L;
        try {
            val = Long.parseLong(s2);
        } catch (NumberFormatException e) {
            // otherwise the game number is taken from the first 13 characters
            String s3 = s1.trim().substring(0, 13);
            val = Long.parseLong(s3);
        }
        return val;
    }

    /**
     * Reads three cards from between "[ " and " ]", separated by ", ". Blank text or a "%1s" first
     * card raises CardsUnknownException. The cursor only moves on when the cards were read.
     */
    private Card[] flop() throws CardsUnknownException {

        /*  [ %1s, %2s, %3s ] */

        String text = StringUtils.substringBetween(getNextToken().getText(), "[ ", " ]");

        if (StringUtils.isBlank(text)) {
            throw new CardsUnknownException("Cards not given in line: " + getNextToken().getText());
        }

        String[] strings = text.split(", ");

        if (strings[0].trim().equals("%1s")) {

            throw new CardsUnknownException("Cards not given ('%1s', '%2s',...)");
        }

        Card card1 = CardUtils.toCard(strings[0]);
        Card card2 = CardUtils.toCard(strings[1]);
        Card card3 = CardUtils.toCard(strings[2]);
        readNextToken();
        return new Card[]{card1, card2, card3};
    }

    private Card turn() {


        /* [ %4s ] */

        String text = StringUtils.substringBetween(getNextToken().getText(), "[ ", " ]");
        // One card from between "[ " and " ]"; the cursor then moves past the turn line.
        Card card = CardUtils.toCard(text);
        readNextToken();
        return card;
    }

    private Card river() {
        /* [ %5s ] */
        String text = StringUtils.substringBetween(getNextToken().getText(), "[ ", " ]");
        // Same as turn: one card from the brackets, then the cursor moves on.
        Card card = CardUtils.toCard(text);
        readNextToken();
        return card;
    }

    private List<PlayerAction> preFlopPlayerActions(final List<PlayerAction> blinds)
            throws CardsUnknownException {
        // Passing the blinds lets a raise count what the player has already posted; blind lines
        // met during preflop are added to that list.
        return collectPlayerActionsUntil(Street.PREFLOP, blinds, TokenType.DEALING_FLOP);
    }

    private List<PlayerAction> flopPlayerActions() throws CardsUnknownException {
        // The flop stops at the turn, or at the river if no turn line comes first.
        return collectPlayerActionsUntil(Street.FLOP, Collections.emptyList(), TokenType.DEALING_TURN, TokenType.DEALING_RIVER);
    }

    private List<PlayerAction> turnPlayerActions() throws CardsUnknownException {
        return collectPlayerActionsUntil(Street.TURN, Collections.emptyList(), TokenType.DEALING_RIVER);
    }

    private List<PlayerAction> riverPlayerActions() throws CardsUnknownException {
        // The river stops only at the shared end conditions of the loop.
        return collectPlayerActionsUntil(Street.RIVER, Collections.emptyList());
    }

    /**
     * Collects one street's actions until one of the given types, a result token, a new
     * declaration or EOF. The old format also stops at SUMMARY or a blank UNKNOWN line.
     * previousActionList holds prior blinds plus this street's actions for raise totals. At the
     * end, an uncalled-bet return is added when the top committer exceeds everyone else.
     */
    private List<PlayerAction> collectPlayerActionsUntil(Street street, List<PlayerAction> previousActions, TokenType... tokenType)
            throws CardsUnknownException {
        List<PlayerAction> playerActions = new ArrayList<>();
        List<PlayerAction> previousActionList = new ArrayList<>(previousActions);
        while (!getNextToken().getType().isResult()
                && !ArrayUtils.contains(tokenType, getNextToken().getType())
                && getNextToken().getType() != TokenType.GAME_DECLARATION
                && getNextToken().getType() != TokenType.EOF
                && !(!isNew2020Format && getNextToken().getType() == TokenType.SUMMARY)
                && !(!isNew2020Format && getNextToken().getType() == TokenType.UNKNOWN && StringUtils.isBlank(getNextToken().getText()))) {

            // A blind line inside preflop is added to the caller's blinds list and to the running
            // list, but not to the street's actions.
            if (street == Street.PREFLOP && (getNextToken().getType() == TokenType.BIG_BLIND || getNextToken().getType() == TokenType.SMALL_BLIND)) {

                String text = getNextToken().getText();
                Player player = new Player(POKER_NETWORK, findStartSymbol(text));
                long amount = extractAmountFromPlayerAction(text);
                PlayerAction blind = getNextToken().getType() == TokenType.BIG_BLIND
                        ? new BigBlind(player, amount, false) : new SmallBlind(player, amount, false);
                previousActions.add(blind);
                previousActionList.add(blind);
            } else if (getNextToken().isPlayerAction()) {

                PlayerAction action = parsePlayerAction(getNextToken(), street, previousActionList);

                // The 2020 format gives an all-in on its own line, and parsePlayerAction returns
                // it as a zero raise. It is merged into the player's previous action, which keeps
                // its type and amount and gains the all-in flag. "raises (120)" followed by "is
                // all-In (120)" becomes one all-in raise of 120. If the previous action belongs to
                // someone else, it is kept and the all-in line is dropped.
                if (isNew2020Format && action.isAllIn() && !playerActions.isEmpty()) {
                    // combine the prev actions instead as new format enforces a different line for each action

                    PlayerAction formerAction = playerActions.remove(playerActions.size() - 1);
                    // The running list loses its last entry too, so the merged action is added
                    // only once at the end of this branch.
                    previousActionList.remove(previousActionList.size() - 1);

                    if (formerAction.getPlayer().getName().equals(action.getPlayer().getName())) {
                        action = new PlayerAction(formerAction.getPlayer(),
                                formerAction.getActionType(),
                                formerAction.getAmount(),
                                street,
                                true,
                                formerAction.isCapped());
                    } else {
                        action = formerAction;
                        Log.warning("Previous action not the same player, skipping all in setting.");
                    }
                }

                playerActions.add(action);
                previousActionList.add(action);
            }
            readNextToken();
        }

        // Per-player totals for the street: calls add, while bets, raises-to and posted blinds set
        // the total.
        Map<Player, Long> playerBetTotal = new HashMap<>();
        for (PlayerAction playerAction : previousActionList) {
            Player player = playerAction.getPlayer();
            long amount = playerAction.getAmount();
            PlayerActionType actionType = playerAction.getActionType();

            switch (actionType) {
                case CALLS:
                    long currentBet = playerBetTotal.getOrDefault(player, 0L);
                    playerBetTotal.put(player, currentBet + amount);
                    break;
                case BETS:
                case RAISES_TO:
                case POSTS_BIG_BLIND:
                case POSTS_SMALL_BLIND:
                    playerBetTotal.put(player, amount);
                    break;
                default:
                    // Ignore any other action types
                    break;
            }
        }

        // A is at 100 and B called 40 all-in, so A gets a BETS action of -60 for the gap.
        PlayerAction uncalledBetReturnedAction = createUncalledBetReturnedAction(street, playerBetTotal);
        if (uncalledBetReturnedAction != null) {
            playerActions.add(uncalledBetReturnedAction);
        }

        return playerActions;
    }


    /**
     * On each postflop street where exactly one player put chips in and nothing was returned yet,
     * adds a negative bet that returns that player's stake, provided the player faced an all-in
     * from another player who hadn't folded and the winnings show the chips were paid back.
     * <p>
     * unpaidByWinners is the part of the pot not paid out in the results, or negative when not known.
     */
    private static void returnLoneBetsFacingAnAllIn(final List<PlayerAction> preflop,
                                                    final List<PlayerAction> flop, final List<PlayerAction> turn,
                                                    final List<PlayerAction> river, final Set<Player> winners,
                                                    final Map<Player, Long> winnings, final long unpaidByWinners) {
        // Preflop all-ins and folds seed these sets. Each later street is checked against the
        // earlier streets only, because its own all-ins and folds are noted after its check.
        Set<Player> allIn = new HashSet<>();
        Set<Player> folded = new HashSet<>();
        noteAllInsAndFolds(preflop, allIn, folded);
        // Empty street lists are skipped. This also keeps the add below off the immutable empty
        // lists used for streets not dealt.
        for (List<PlayerAction> street : Arrays.asList(flop, turn, river)) {
            if (street.isEmpty()) {
                continue;
            }

            // Calls and positive bets add and raises-to set the stake. A negative bet means a
            // return is already on this street, and nothing more is added.
            Map<Player, Long> stake = new HashMap<>();
            boolean returnedAlready = false;
            for (PlayerAction action : street) {
                Player player = action.getPlayer();
                switch (action.getActionType()) {
                    case CALLS:
                        stake.merge(player, action.getAmount(), Long::sum);
                        break;
                    case RAISES_TO:
                        stake.put(player, action.getAmount());
                        break;
                    case BETS:
                        if (action.getAmount() < 0) {
                            returnedAlready = true;
                        } else {
                            stake.merge(player, action.getAmount(), Long::sum);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (stake.size() == 1 && !returnedAlready) {
                Map.Entry<Player, Long> lone = stake.entrySet().iterator().next();
                boolean facesAnAllIn = allIn.stream()
                        .anyMatch(p -> !p.equals(lone.getKey()) && !folded.contains(p));
                boolean bettorAllIn = street.stream()
                        .anyMatch(a -> a.getPlayer().equals(lone.getKey()) && a.isAllIn());
                // For a stake of 50 when the bettor is a winner: repaid if unpaid is exactly 50,
                // or unpaid >= 0 and the player's winnings <= 50 <= unpaid. When the bettor is not
                // a winner: repaid if unpaid is unknown (< 0) or 50 <= unpaid.
                boolean repaid = winners.contains(lone.getKey()) ?
                        // parser might not know the correct collected amount from the main pot
                        (lone.getValue() == unpaidByWinners || unpaidByWinners >= 0
                                && winnings.getOrDefault(lone.getKey(), 0L) <= lone.getValue()
                                && lone.getValue() <= unpaidByWinners) :
                        unpaidByWinners < 0 || lone.getValue() <= unpaidByWinners;
                // A bettor who was all in themselves is only handled in the second pass, where the
                // unpaid amount is known. The negative bet is added to the street list the caller
                // passed in, so the Hand sees it.
                if (facesAnAllIn && (!bettorAllIn || unpaidByWinners >= 0) &&
                        lone.getValue() > 0 && repaid) {
                    street.add(new PlayerAction(lone.getKey(), PlayerActionType.BETS,
                            -lone.getValue(), street.get(0).getStreet(), false, false));
                }
            }
            noteAllInsAndFolds(street, allIn, folded);
        }



    }

    /**
     * Adds every all-in player and every folder in the list to the shared sets, which carry over
     * to the later streets.
     */
    private static void noteAllInsAndFolds(final List<PlayerAction> street, final Set<Player> allIn,
                                           final Set<Player> folded) {
        for (PlayerAction action : street) {
            if (action.isAllIn()) {
                allIn.add(action.getPlayer());
            }
            if (action.getActionType() == PlayerActionType.FOLDS) {
                folded.add(action.getPlayer());
            }
        }
    }

    /**
     * Returns null with fewer than two committers, or when the two largest totals are equal. An
     * entry equal to the current largest pushes the old largest to second place, so a tie ends
     * with equal values.
     */
    private PlayerAction createUncalledBetReturnedAction(Street street, Map<Player, Long> playerBetTotal) {
        if (playerBetTotal.size() <= 1) {
            return null;
        }

        Map.Entry<Player, Long> largest = null;
        Map.Entry<Player, Long> secondLargest = null;

        // find the two largest bet totals
        for (Map.Entry<Player, Long> entry : playerBetTotal.entrySet()) {
            if (largest == null) {
                largest = entry;
             } else if (entry.getValue() >= largest.getValue()) {
                secondLargest = largest;
                largest = entry;
            } else if (secondLargest == null) {
                secondLargest = entry;
            } else if (entry.getValue() > secondLargest.getValue()) {
                secondLargest = entry;
            }

        }

        if (largest != null && secondLargest != null &&
                secondLargest.getValue() < largest.getValue()) {
            long uncalledAmount = largest.getValue() - secondLargest.getValue();
            return new PlayerAction(largest.getKey(), PlayerActionType.BETS, -uncalledAmount, street, false, false);
        } else {
            return null;
        }
    }

    /**
     * Collects the "wins Lo" lines for a side or main pot that name no hand.
     */
    private List<Result> lowHalfResults(List<String> resultLines) {
        List<Result> lowHalves = new ArrayList<>();
        // A single result line is never a pot breakdown, so no low half is taken.
        if (resultLines.size() < 2) {
            return lowHalves;
        }
        for (String resultLine : resultLines) {
            if (resultLine.contains(" wins Lo ") &&
                    (resultLine.contains("side pot") || resultLine.contains("main pot")) &&
                    !resultLine.contains("with")) {
                // these low halves are skipped by resultDeclarations and are only
                // added when they account for the missing part of the pot
                try {
                    // The amount is read with extractAmountWon; a line that fails is logged and
                    // left out.
                    lowHalves.add(new Result(new Player(POKER_NETWORK, findStartSymbol(resultLine)), extractAmountWon(resultLine), "wins Lo"));
                } catch (Exception e) {

                    Log.error("Error while getting the low half won: " + e.getMessage());
                }
            }
        }
        return lowHalves;
    }

    /**
     * With more than one result line, pot lines without "with" are skipped as breakdowns of an
     * aggregate. A failed amount is logged and counts as 0. The returned chips are removed once,
     * from the first line of that player that is not a main-pot line and covers them: a return of
     * -30 and a collect of 100 give 70.
     */
    private List<Result> resultDeclarations(List<String> resultLines, final PlayerAction uncalledBetReturned) {
        List<Result> resultDeclarations = new ArrayList<>();
        boolean unmatchedChipsRemoved = false;

        for (String resultLine : resultLines) {
            if (resultLines.size() > 1) {
                // Ok this sucks a bit but we have no way of differentiating aggregate
                // also calculated side / main pot(s)!
                if ((resultLine.contains("side pot") || resultLine.contains("main pot")) && !resultLine.contains("with")) {

                    // in case of split pot we will sometimes get the split pot plus the breakdown of it into the main and the side pot
                    // if having more than 1 pot, we are interested in these only
                    continue;
                }
            }
            Player player = new Player(POKER_NETWORK, findStartSymbol(resultLine));

            long amount = 0;
            try {
                amount = extractAmountWon(resultLine);
            } catch (Exception e) {

                Log.error("Error while getting amount won: " + e.getMessage());
            }

            long amountWithoutUncalledBet = amount;
            if (!unmatchedChipsRemoved && uncalledBetReturned != null &&
                    player.equals(uncalledBetReturned.getPlayer()) && !namesTheMainPotAlone(resultLine)) {
                long withoutUnmatchedChips = amount - (-uncalledBetReturned.getAmount());
                if (withoutUnmatchedChips >= 0) {
                    amountWithoutUncalledBet = withoutUnmatchedChips;
                    unmatchedChipsRemoved = true;
                }
            }

            // The description is the text after the last " with ", without its final period.
            // Cash-out lines, matched case-free through "ashed out", get a fixed description.
            String s = StringUtils.substringAfterLast(resultLine, " with ");
            String description;
            if (!resultLine.contains("ashed out")) {
                description = StringUtils.removeEnd(s, ".");
            } else {
                description = "cashed out the hand";
            }
            resultDeclarations.add(new Result(player, amountWithoutUncalledBet, description));
        }
        return resultDeclarations;
    }

    /**
     * True when the line collects from the main pot, which does not name the full collected
     * amount.
     */
    private static boolean namesTheMainPotAlone(String resultLine) {
        return resultLine.contains(" from the main pot");
    }

    /**
     * " collected " is preferred over " wins ". "Bob collected $12.40 USD from the main pot" gives
     * "$12.40 USD from...", cut at " USD" to "$12.40", then the "$" goes, leaving "12.40". A line
     * with neither word gives 0.
     */
    private long extractAmountWon(String resultLine) {
        String s1;
        if (resultLine.contains(" collected ")) {
            s1 = StringUtils.substringAfterLast(resultLine, " collected ");
            // in case of more info as in <player> wins main pot 52.40 USD with three of a kind TJT,high hand 2S, low hand JC,TC,6D,3C,2D,
            // Todo: more elegant - the substring is not good.
            if ( s1.contains(",")) {
                // Splits at the first comma not preceded by a digit, or not followed by three
                // digits, so "1,234.00" stays whole. "52.40 USD with three of a kind TJT,high ..."
                // is cut at "TJT," before the currency is stripped.
                s1 = s1.split("(?<!\\d),|,(?!\\d{3})", 2)[0];
            }
        } else if (resultLine.contains(" wins ")) {
            s1 = StringUtils.substringAfterLast(resultLine, " wins ");
        } else {
            return 0L;
        }

        String s2 = StringUtils.removeStart(s1, "USD ");
        s2 = StringUtils.removeStart(s2, "EUR ");


        if (s2.contains(" USD")) {
           s2 = StringUtils.substringBefore(s2, " USD");
        } else if (s2.contains(" $")) {
           s2 = StringUtils.substringBefore(s2, " $");
        } else if (s2.contains(" EUR")) {
           s2 = StringUtils.substringBefore(s2, " EUR");
        } else if (s2.contains(" €")) {
           s2 = StringUtils.substringBefore(s2, " €");
        } else {
            // Without any currency marker the amount ends before " chips"; if that is missing too,
            // StringUtils returns the whole text.
            s2 = StringUtils.substringBefore(s2, " chips");
        }



        String s3 = StringUtils.removeStart(s2, "$");
        String s4 = StringUtils.removeStart(s3, "€");
        return parseAmountInCents(s4);
    }

    /**
     * Keeps win lines, plus 2020 show lines, and consumes all other lines up to the end
     * conditions. In the 2020 format a bracketed card list on those lines also becomes a SHOWS
     * action on the last street, except for the hero, whose name is compared ignoring case.
     */
    private List<String> resultLines(String heroPlayerName, Street street, List<PlayerAction> latestActions) {
        List<String> resultLines = new ArrayList<>();
        while (!isEOF() && !getNextToken().getText().equals("") && !isTournamentResultLine(getNextToken().getText()) && getNextToken().getType() != TokenType.GAME_DECLARATION) {
            String text = getNextToken().getText();
            TokenType tokenType = getNextToken().getType();
            if (tokenType == TokenType.PLAYER_WINS) {
                if (isNew2020Format && text.contains("[")) {
                    // a showdown in reality, so record the shown cards
                    PlayerAction action = createPlayerShows(street, text);
                    if (action != null && !action.getPlayer().getName().equalsIgnoreCase(heroPlayerName)) {
                        latestActions.add(action);
                    }
                }
                resultLines.add(text);
            }
            if (isNew2020Format && tokenType == TokenType.PLAYER_SHOWS) {
                // a showdown in reality, so record the shown cards
                if (text.contains("[")) {
                    PlayerAction action = createPlayerShows(street, text);
                    if (action != null && !action.getPlayer().getName().equalsIgnoreCase(heroPlayerName)) {
                        latestActions.add(action);
                    }
                }
                resultLines.add(text);
            }
            readNextToken();
        }
        return resultLines;
    }

    private boolean isTournamentResultLine(final String text) {
        // Finish lines look like "Player <name> finished in ..."; null text returns false.
        return text != null && text.startsWith("Player ") && text.contains(" finished in ");
    }

    private boolean isEOF() {
        return TokenType.EOF == getNextToken().getType();
    }

    /**
     * Turns one action token into a PlayerAction. A raise is stored as the player's street total
     * so far plus the amount on the line: posted 20 and a raise line of 60 give RAISES_TO 80. Muck
     * lines fall out of the switch, store their cards and return a MUCKS action; unknown types
     * throw IllegalStateException.
     */
    private PlayerAction parsePlayerAction(Token nextToken, final Street street,
                                           List<PlayerAction> playerActions) throws CardsUnknownException {
        String text = nextToken.getText();
        TokenType tokenType = nextToken.getType();
        boolean capped = text.endsWith(AND_IS_CAPPED);
        switch (tokenType) {
            case PLAYER_FOLDS:
                // Removes the 6 characters of " folds", so "Bob folds" gives "Bob".
                String playerName = text.substring(0, text.length() - 6);
                Player player = new Player(POKER_NETWORK, playerName);
                return new PlayerAction(player, PlayerActionType.FOLDS, 0, street, false, capped);
            case PLAYER_CALLS: {
                player = new Player(POKER_NETWORK, findStartSymbol(text));
                long amount = extractAmountFromPlayerAction(text);
                return new PlayerAction(player, PlayerActionType.CALLS, amount, street, false, capped);
            }
            case PLAYER_CHECKS:
                player = new Player(POKER_NETWORK, findStartSymbol(text));
                return new PlayerAction(player, PlayerActionType.CHECKS, 0, street, false, capped);
            case PLAYER_BETS: {

                player = new Player(POKER_NETWORK, findStartSymbol(text));
                long amount = extractAmountFromPlayerAction(text);
                return new PlayerAction(player, PlayerActionType.BETS, amount, street, false, capped);
            }
            case PLAYER_RAISES: {

                player = new Player(POKER_NETWORK, findStartSymbol(text));

                long amountSoFar = 0;
                for (PlayerAction playerAction : playerActions) {
                    if (playerAction.getPlayer().equals(player)) {
                        switch (playerAction.getActionType()) {
                            case CALLS:
                                amountSoFar += playerAction.getAmount();
                                break;
                            case BETS:
                            case RAISES_TO:
                            case POSTS_BIG_BLIND:
                            case POSTS_SMALL_BLIND:
                                amountSoFar = playerAction.getAmount();
                                break;
                            default:
                                break;
                        }
                    }
                }

                /*

                is all-In, raises [ 7.10 ] to [ 9.50 ]
                 */

                String s = StringUtils.substringAfter(text, player.getName()).trim();
                boolean allIn = s.startsWith("is all-In");

                // In the 2020 format the all-in line becomes a zero-amount all-in raise.
                // collectPlayerActionsUntil then merges it into the player's previous action.
                if (isNew2020Format && allIn) {
                    /* no full raise total included in this hand history - the all-in is merged
                       into the player's previous action:

                    <player>: raises (120), and is all-in (1)
                    ...
                    <player>: is all-In (120), Shows:  [ AH AJ 9H TD ]
                     */

                    long amount = 0L;
                    return new PlayerAction(player, PlayerActionType.RAISES_TO, 0,
                            street, allIn, capped);
                }
                long amount = amountSoFar + extractAmountFromPlayerAction(text);
                return new PlayerAction(player, PlayerActionType.RAISES_TO, amount,
                        street, allIn, capped);
            }
            case PLAYER_SHOWS:
                /* :       <player>: shows  [ Js, 6s ] for 2 plAlNAmNbmNesls
                 <player>: shows [ Ad, 2c ] for plnnNNncNGtv ($8.4)
                 */

                return createPlayerShows(street, text);
            case PLAYER_MUCKS:
                break;
            default:
                throw new IllegalStateException("Don't know how to parse player action " + tokenType);
        }
        Player player = new Player(POKER_NETWORK, findStartSymbol(text));
        cardsMap.put(player, new Cards(extractCards(text)));
        return new PlayerAction(player, PlayerActionType.MUCKS, 0, street, false, capped);
    }

    /**
     * The description is the text after the last "]" without its final period, or from the first
     * "[" on when that is blank. "Bob shows [ Ad, 2c ] for a pair." gives " for a pair". Any
     * failure is logged and null is returned.
     */
    private PlayerAction createPlayerShows(final Street street, final String text) {
        try {
            Player player = new Player(POKER_NETWORK, findStartSymbol(text));
            String description = StringUtils.removeEnd(StringUtils.substringAfterLast(text, "]"), ".");
            if (StringUtils.isBlank(description)) {
                description = StringUtils.substringAfter(text, "[");
                description = "[" + description;
            }
            Cards cards = new Cards(extractCards(text));
            if (cards == null || cards.getCards() == null || cards.getCards().length == 0) {
                Log.warning("Cannot extract cards from '" + text + "'");
            }
            cardsMap.put(player, cards);
            return new PlayerAction(player, PlayerActionType.SHOWS, 0, street,
                    description, false, false);
        } catch (Exception e) {
            Log.error("Cannot parse player cards from '" + text + "', ignoring");
            return null;
        }
    }

    /**
     * 2020 raise lines use the text between the last " raises " and the last " to ". Other 2020
     * lines use the text inside the last parentheses: "Bob calls (40)" gives "40". The old format
     * uses the text inside the last brackets. "USD" and "$" are removed before parsing.
     */
    private long extractAmountFromPlayerAction(final String text) {
        /* <player> calls [ 0.20 ] */
        String s1;
        if (isNew2020Format) {
            if (text.contains(" raises ")) {
                // amount between the last " raises " and the last " to "
                String s2 = StringUtils.substringBeforeLast(text, " to ").trim();
                s1 = StringUtils.substringAfterLast(s2, " raises ").trim();
            } else {
                // <player>: raises (120), and is all-in (1), Shows:  [ 6S 6H 7H 9H ]
                String s2 = StringUtils.substringAfterLast(text, "(").trim();
                s1 = StringUtils.substringBefore(s2, ")").trim();
            }

        } else {
            String s2 = StringUtils.substringAfterLast(text, "[").trim();
            s1 = StringUtils.substringBefore(s2, "]").trim();
            // After this swap, "1,50" in a "+ dead" line parses as "1.50".
            if (text.contains("+ dead ")) {
                // amounts with dead money use a comma as decimal separator
                s1 = s1.replace(",", ".");
            }

        }
        // strip the currency
        String s3 = StringUtils.remove(s1, "USD").trim();
        String s4 = StringUtils.remove(s3, "$").trim();
        return parseAmountInCents(s4);
    }

    private void dealingDownCards() {
        // Calls skipUntil with the dealing-down-cards type, then reads one more token so the next
        // search starts after that header.
        skipUntil(TokenType.DEALING_DOWN_CARDS);
        readNextToken();
    }

    private String playerName() {
        // Stops on the hero line, the flop or the summary. The cursor stays on the "Dealt to" line
        // so heroHoleCards can read it.
        skipUntil(TokenType.DEALT_TO_PLAYER, TokenType.DEALING_FLOP, TokenType.SUMMARY);
        if (getNextToken().getType() == TokenType.DEALT_TO_PLAYER) {
            String s = getNextToken().getText();
            // The hero is the longest seated name that starts the text after "Dealt to ", so the
            // name must already be in symbolTable from the seat lines.
            return findStartSymbol(StringUtils.substringAfter(s, "Dealt to "));
        }


        return null;
    }

    private Card[] heroHoleCards() throws CardsUnknownException {
        // The cursor is already on the "Dealt to" line when called from parseNextHand. The cards
        // are read and the cursor moves past the line.
        skipUntil(TokenType.DEALT_TO_PLAYER);
        Card[] cards = extractCards(getNextToken().getText());
        readNextToken();
        return cards;
    }

    /* Dealt to <player> [ 6s 2h ] */
    private Card[] extractCards(final String s) throws CardsUnknownException {

        boolean isOmahaLowBug = false;

        String s1;
        if (isNew2020Format) {
            if (StringUtils.countMatches(s, "[") == 2) {
                // two bracketed groups: take the first one
                s1 = StringUtils.substringAfter(s, "[").trim();
            } else {
                s1 = StringUtils.substringAfterLast(s, "[").trim();
            }
        } else {
            s1 = StringUtils.substringAfterLast(s, "[").trim();
        }

        String s2 = StringUtils.substringBefore(s1, "]").trim();


        String[] split;
        if (StringUtils.isNotBlank(s2)) {
            split = StringUtils.split(s2, s2.contains(",") ? ", " : " ");
        } else {
            // no cards in brackets: read the comma separated list after "shows"
            String tmp = StringUtils.substringAfter(s, "shows");
            tmp = StringUtils.substringBefore(tmp, " for low").trim();
            isOmahaLowBug = true;
            split = StringUtils.split(tmp, ",");

        }



        if (split.length > 0 && "XX".equalsIgnoreCase(split[0])) {

            throw new CardsUnknownException(s2);
        }

        Card[] cards = new Card[split.length];
        for (int i = 0; i < split.length; i++) {

            String cardString = "";
            // A one-character entry takes its suit from the first board card whose rank string
            // matches, ignoring case. If no board card matches, clubs is used and a warning is
            // logged.
            if (isOmahaLowBug && split[i].length() == 1) {
                // only the rank is given: take the suit from a board card of that rank
                for (Card card : allCards) {
                    String rank = card.rank().toString();
                    if (split[i].equalsIgnoreCase(rank)) {
                        cardString = card.toString();
                        break;
                    }
                }
                if (StringUtils.isBlank(cardString)) {

                    Log.warning("Omaha Low hand without a suit: '" + s + "', putting it to C.");
                    cardString = split[i] + "c";
                }
            }

            if (StringUtils.isBlank(cardString)) {
                cardString = split[i];
            }

            cards[i] = CardUtils.toCard(cardString);
        }

        return cards;
    }

    private static boolean isNoSmallBlindNotice(String line) {
        // Matches lines that start, after trimming, with the no-small-blind notice; null is false.
        return line != null && line.trim().startsWith("There is no Small Blind in this hand");
    }

    /**
     * Consumes consecutive small blind, big blind and ante lines, skipping no-small-blind notices
     * between them. Antes are built with PlayerAction.ante and not marked all-in. The loop ends at
     * the first other token.
     */
    private List<PlayerAction> blindDeclarations() {
        List<PlayerAction> blinds = new ArrayList<>();
        while (EnumSet.of(TokenType.SMALL_BLIND, TokenType.BIG_BLIND, TokenType.ANTE).contains(getNextToken().getType())
                || isNoSmallBlindNotice(getNextToken().getText())) {

            if (isNoSmallBlindNotice(getNextToken().getText())) {

                readNextToken();
                continue;
            }
            String text = getNextToken().getText();
            Player player = new Player(POKER_NETWORK, findStartSymbol(text));
            long amount = extractAmountFromPlayerAction(text);
            boolean allIn = false;

            if (getNextToken().getType() == TokenType.BIG_BLIND) {
                blinds.add(new BigBlind(player, amount, false));
            } else if (getNextToken().getType() == TokenType.SMALL_BLIND) {
                blinds.add(new SmallBlind(player, amount, false));
            } else if (getNextToken().getType() == TokenType.ANTE) {
                blinds.add(PlayerAction.ante(player, amount, allIn));
            }
            readNextToken();
        }
        return blinds;
    }

    private int buttonDeclaration(String tableName) {
        String text;
        if (isNew2020Format) {
            text = tableName;
        } else {
            text = getNextToken().getText();
        }
        // The button seat is the integer between "Seat " and " is the button": "Seat 3 is the
        // button" gives 3. The cursor then moves past the current token.
        int button = Integer.parseInt(StringUtils.substringBetween(text, "Seat ", " is the button"));
        readNextToken();
        return button;
    }

    /**
     * Reads consecutive seat lines. Each name is added to symbolTable for line recognition and
     * each stack is parsed with the format's own pattern. The seat number is the text between
     * "seat" and ":", found ignoring case.
     */
    private List<SeatPlayer> playerDeclarations() {
        List<SeatPlayer> playerDeclarations = new ArrayList<>();
        while (getNextToken().getType() == TokenType.SEAT) {

            String text = getNextToken().getText();

            // seat 1: <player> ($150 in chips)
            int seatNumber = Integer.parseInt(StringUtils.substringBetween(text.toLowerCase(Locale.ENGLISH), "seat", ":").trim());
            String s = StringUtils.substringAfter(text, ": ");
            // The name is taken before the last " (", so a name that itself contains " (" stays
            // whole.
            String playerName = StringUtils.substringBeforeLast(s, " (");
            symbolTable.add(playerName);
            String t;

            if (isNew2020Format) {
                // Seat 1: <player> ($ 9,956.84 USD)
                t = StringUtils.substringAfterLast(text, "(");
                // "Seat 1: Bob ($ 9,956.84 USD)" gives " 9,956.84 USD)" here and " 9,956.84" after
                // the cut below.
                t = t.replace("$", "");
            } else if (text.contains(" ( $")) {
                // Seat 4: <player> ( $ 2,877.72 USD  )
                t = StringUtils.substringAfterLast(text, " ( $");
            } else {
                // Seat 5: <player> ( 60.00 USD  )
                t = StringUtils.substringAfterLast(text, " ( ");
            }

            String v;
            if (isNew2020Format) {
                if (t.contains(" USD)")) {
                    // Seat 1: <player> ($ 9,956.84 USD)
                    v = StringUtils.substringBefore(t, " USD)");
                } else {
                    // other currencies, e.g. <player> (462 silver)
                    v = StringUtils.substringBefore(t, ")").trim();
                }
            } else if (t.contains(" USD )")) {
                // Seat 5: <player> ( 60.00 USD  )
                v = StringUtils.substringBefore(t, " USD )");
            } else {
                // Seat 4: <player> ( $ 10 )
                v = StringUtils.substringBefore(t, " )");
            }
            long stackSize = parseAmountInCents(v);
            playerDeclarations.add(new SeatPlayer(seatNumber, new Player(POKER_NETWORK, playerName), stackSize, false));
            readNextToken();
        }
        return playerDeclarations;
    }

    /**
     * Holds the blinds, bets and ante of one hand, in the same units as the amounts they were
     * parsed from. Its values are set once in the constructor and cannot change.
     */
    public static class BlindStructure {

        private final long bigBlind;
        private final long smallBlind;
        /**
         * Holds the big bet; the constructor takes big blind, small blind, big bet, small bet,
         * ante in that order, and every caller here passes them in that order.
         */
        private final long betBet;
        private final long smallBet;
        private final long ante;

        public BlindStructure(long bigBlind, long smallBlind, long betBet, long smallBet, long ante) {
            this.bigBlind = bigBlind;
            this.smallBlind = smallBlind;
            this.betBet = betBet;
            this.smallBet = smallBet;
            this.ante = ante;
        }

        public long getBigBlind() {
            return bigBlind;
        }

        public long getSmallBlind() {
            return smallBlind;
        }

        public long getBetBet() {
            return betBet;
        }

        public long getSmallBet() {
            return smallBet;
        }

        public long getAnte() {
            return ante;
        }
    }
}
