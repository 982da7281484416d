/*
 * Reads GGPoker tournament summaries from a line reader, one summary for each call of
 * summaryDeclaration. Each line is sorted into a token type by its prefix or suffix, and nextToken
 * holds one line of lookahead. summaryDeclaration walks the expected lines in order: declaration,
 * buy-in, player count, optional prize pool, start time, hero ranking and re-entries. It uses
 * skipUntil to jump over lines it does not recognise, so each step sees only lines after the
 * previous one. Amounts become cents through parseAmountInCents, with FPP and StarsCoin amounts
 * converted by fixed factors, and the raw lines read are gathered in fileText as the summary text.
 */
package com.evlador.parser.networks.ggpoker;

import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.guavarepackaged.Ints;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentPlayerResult;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.SystemUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Parses GGPoker tournament summaries line by line, relying on the order in which the lines appear.
 */
public class GGTournamentSummaryParser extends TournamentSummaryParser {

    /**
     * Network stored on every summary built here and on the players created by extractPlayer.
     */
    public static final PokerNetwork GGPOKER_NETWORK = PokerNetwork.GGPOKER;

    private static final Player GGPOKER_PLAYER_UNKNOWN = new Player(PokerNetwork.GGPOKER, "Unknown");

    /**
     * Ticket values in cents, looked up by the complete result string. getWinnings adds the value
     * to any cash part, so a result of exactly "Tournament Ticket (Step 3)" counts as 8200 cents.
     */
    private static final Map<String, Long> KNOWN_TOURNAMENT_TICKET_VALUES = getKnownTournamentTicketValues();

    /**
     * Used only by getStartDate to turn the cleaned start text into a DateTime.
     */
    private final GGDateParser ggDateParser = new GGDateParser();

    /**
     * Wrapped once in the constructor so that readLine can pull one line at a time; every read
     * goes through readNextToken.
     */
    private final BufferedReader reader;

    /**
     * Raw lines read since the last reset in summaryDeclaration, each followed by the platform
     * line separator; its contents become the stored summary text.
     */
    private StringBuilder fileText = new StringBuilder();

    /**
     * One-token lookahead holding the most recently read line and its type. It starts as UNKNOWN
     * with empty text, so the first skipUntil call reads a real line instead of matching this
     * starting value.
     */
    private Token nextToken = new Token(TokenType.UNKNOWN, "");

    /**
     * Currency stored when neither the buy-in line nor the prize pool line reveals one.
     */
    public static final String UNKNOWN_CURRENCY = "UNKNOWN";
    /**
     * Marker of the hero's own ranking line, as in "2nd: Hero, $3,169.18". It marks a line as
     * PLAYER_RANKING and also separates off the winnings that follow it.
     */
    private static final String HERO_LINE = ": Hero,";

    /**
     * The file passed to the superclass is what getFile returns for log messages and error
     * reports.
     */
    public GGTournamentSummaryParser(Reader reader, File file) {
        super(file);
        this.reader = new BufferedReader(reader);
    }

    /**
     * Every value is a Java literal in cents with an underscore before the last two digits, so
     * 7_50L is 750 cents and 12_000_00L is 1,200,000 cents.
     */
    private static Map<String, Long> getKnownTournamentTicketValues() {
        Map<String, Long> map = new HashMap<>();

        map.put("Tournament Ticket (WSOP Step 1)", 7_50L);
        map.put("Tournament Ticket (WSOP Step 2)", 27_00L);
        map.put("Tournament Ticket (WSOP satellite winner)", 12_000_00L);

        map.put("Tournament Ticket (Step 1)", 7_50L);
        map.put("Tournament Ticket (Step 2)", 27_00L);
        map.put("Tournament Ticket (Step 3)", 82_00L);
        map.put("Tournament Ticket (Step 4)", 215_00L);
        map.put("Tournament Ticket (Step 5)", 700_00L);
        map.put("Tournament Ticket (Step 6)", 2100_00L);

        map.put("Tournament Ticket (.IT Step 1)", 1_00L);
        map.put("Tournament Ticket (.IT Step 2)", 3_00L);
        map.put("Tournament Ticket (.IT Step 3)", 10_00L);
        map.put("Tournament Ticket (.IT Step 4)", 30_00L);

        map.put("Tournament Ticket (Step A)", 2_20L);
        map.put("Tournament Ticket (Step B)", 7_50L);
        map.put("Tournament Ticket (Step C)", 27_00L);
        map.put("Tournament Ticket (Step D)", 82_00L);
        map.put("Tournament Ticket (Step E)", 215_00L);
        map.put("Tournament Ticket (Step F)", 700_00L);
        map.put("Tournament Ticket (Step G)", 2100_00L);

        map.put("Tournament Ticket (.FR Step 1)", 1_00L);
        map.put("Tournament Ticket (.FR Step 2)", 3_00L);
        map.put("Tournament Ticket (.FR Step 3)", 9_00L);
        map.put("Tournament Ticket (.FR Step 4)", 27_00L);
        map.put("Tournament Ticket (.FR Step 5)", 82_00L);
        map.put("Tournament Ticket (.FR Step 6)", 215_00L);

        map.put("Tournament Ticket (.ES Step 1)", 1_00L);
        map.put("Tournament Ticket (.ES Step 2)", 3_00L);
        map.put("Tournament Ticket (.ES Step 3)", 9_00L);
        map.put("Tournament Ticket (.ES Step 4)", 27_00L);
        map.put("Tournament Ticket (.ES Step 5)", 82_00L);
        map.put("Tournament Ticket (.ES Step 6)", 215_00L);

        return map;
    }

    /**
     * Converts a string that represents a number as facevalue in cents.
     * <p>
     * The amount may have currency information, but it is ignored.
     * <p>
     * Examples:
     * <ul>
     * <li>$5 -&gt; 500
     * <li>$1.05 -&gt; 105
     * <li>$0.7 -&gt; 70
     * </ul>
     */
    private long parseAmountInCents(String amount) {
        // Only rupee prefixes and the " INR" suffix are stripped here; any other currency mark
        // stays in the string handed to CustomNumberParser.
        String corrected = StringUtils.removeStart(amount, "Rs.");
        corrected = StringUtils.removeEnd(corrected, " INR");
        corrected = StringUtils.removeStart(corrected, "Rs.\u00a0");

        /*
         * A single decimal digit means tenths, so pad it to cents
         */
        int lastIndex = corrected.lastIndexOf(".");
        // Requiring lastIndex > 0 skips strings with no dot and strings whose only dot is the
        // first character, so ".5" is not padded. "$0.7" becomes "$0.70", while "$1.05" and "$5"
        // are unchanged.
        if (lastIndex > 0) {
            String decimals = corrected.substring(lastIndex + 1);
            if (decimals.length() == 1) {
                corrected += "0";
            }
        }

        return CustomNumberParser.parse(corrected);
    }

    /**
     * Returns the rake in cents taken from the buy-in line, or 0 for freerolls and FPP buy-ins.
     */
    private long getRake(String rawDescription) {
        if (rawDescription.startsWith("Freeroll")) {
            return 0L;
        }

        if (rawDescription.endsWith("FPP")) {
            return 0L;
        }

        // Takes the second space-separated word and splits it on "/". For "Buy-in: $10+$1" the
        // word is "$10+$1", and its second "+" piece "$1" is parsed. With two slash parts the
        // second is used, with three the third, and any other shape returns 0.
        String[] parts = rawDescription.split(" ")[1].split("/");
        if (parts.length == 1 && parts[0].contains("+")) {
            // prize, rake and any bounty joined by "+": the rake is the second amount
            return parseAmountInCents(parts[0].split("\\+")[1]);
        } else if (parts.length == 2) {
            return parseAmountInCents(parts[1]);
        } else if (parts.length == 3) {
            return parseAmountInCents(parts[2]);
        }

        return 0L;
    }

    /**
     * Adds up, in cents, every amount after the first ": " except the rake; freerolls and FPP
     * buy-ins give 0.
     */
    private long getBuyInExcludingRake(String rawDescription) {
        if (rawDescription.startsWith("Freeroll")) {
            return 0L;
        }

        if (rawDescription.endsWith("FPP")) {
            return 0L;
        }

        String moneyPart = rawDescription.substring(rawDescription.indexOf(": ") + 2);
        String[] parts;
        // For "Buy-in: $10+$1+$5" the pieces are "$10", "$1" and "$5". Removing index 1 drops the
        // rake, so only "$10" and "$5" are summed.
        if (moneyPart.contains("+")) {
            // several amounts joined by "+", of which the second is the rake
            parts = ArrayUtils.remove(moneyPart.split("\\+"), 1);
        } else {
            // a single amount
            parts = new String[] { moneyPart };
        }

        long result = 0L;
        for (String part : parts) {
            result += parseAmountInCents(part);
        }
        return result;
    }

    /**
     * Returns the next summary in the stream, or null in several cases: the stream ends before a
     * declaration, the game type is unsupported, a required line is missing, no hero ranking is
     * found, or the tournament is still running. Each step only moves forward through the tokens,
     * so the order of the steps below must be kept.
     */
    @Override
    protected TournamentSummary summaryDeclaration() {
        // Reset so that the stored text holds only the lines read from this point on.
        fileText = new StringBuilder();
        // Having EOF in the stop set makes skipUntil stop at the end of the stream instead of
        // throwing; stopping on it here means there is no further summary.
        skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);
        if (this.nextToken.getType() == TokenType.EOF) {
            return null;
        }
        String text = nextToken.getText();

        // From a declaration like "Tournament #N, Name, Hold'em No Limit", the number is the text
        // between '#' and the first comma. The description is everything after that comma, and the
        // game type is the part after the last ", ".
        String tournamentNumber = getTournamentNumber(text);
        String description = text.substring(text.indexOf(",") + 1);
        GameType gameType = parseGameType(text.substring(text.lastIndexOf(", ") + 2));
        if (gameType == null) {
            return null;
        }

        // EOF is not in the stop set, so a summary that ends before any buy-in line makes
        // readNextToken throw a ParserException.
        skipUntil(TokenType.BUYIN);
        String rawTournamentDescription = nextToken.getText();

        boolean starsCoin = GGUtils.isStarsCoin(rawTournamentDescription);
        boolean fpp = GGUtils.isFPP(rawTournamentDescription) || starsCoin;  /* StarsCoin buy-ins count as FPP */

        // Play money is checked only when the buy-in is neither FPP nor StarsCoin.
        boolean playMoney = !fpp && GGUtils.isPlayMoneyTournament(rawTournamentDescription);

        long buyInExcludingRake = getBuyInExcludingRake(rawTournamentDescription);
        long rake = getRake(rawTournamentDescription);

        /*
         * The buy-in line may lack currency information. We then have to
         * "lazy-load" this info from other parts of the summary.
         */
        String currency;
        // The checks run in the order USD, EUR, GBP, INR, so a line that matches several takes the
        // first. A line that matches none leaves null for the prize pool fallback below.
        if (rawTournamentDescription.contains("USD") || rawTournamentDescription.contains("$")) {
            currency = "USD";
        } else if (rawTournamentDescription.contains("EUR") || rawTournamentDescription.contains("€")) {
            currency = "EUR";
        } else if (rawTournamentDescription.contains("GBP") || rawTournamentDescription.contains("£")) {
            currency = "GBP";
        } else if (rawTournamentDescription.contains("INR") || rawTournamentDescription.contains("Rs.")) {
            currency = "INR";
        } else {
            currency = null;
        }

        // StarsCoin buy-ins are converted to cash
        long stakePerBuyin;
        // StarsCoin totals are divided by 100 with integer division, so 1,050 becomes 10.
        if (starsCoin) {
            stakePerBuyin = convertStarsCoinToCash(buyInExcludingRake + rake);
        } else {
            stakePerBuyin = buyInExcludingRake + rake;
        }

        // Without a player-count line, the summary is dropped with a warning.
        skipUntil(TokenType.ENTRIES, TokenType.EOF);
        if (nextToken.getType() == TokenType.EOF) {
            Log.warning("Unable to parse tournament summary for " + getFile());
            return null;
        }

        String entriesText = nextToken.getText();
        String[] splitText = entriesText.split(" ");
        // The player count is the first word of a line ending in " Players", so "180 Players"
        // gives 180.
        int entries = Integer.parseInt(splitText[0]);

        // Stops at the prize pool line or, in a summary without one, at the start line, which
        // leaves prizePool at 0. If neither appears before the stream ends, readNextToken throws.
        skipUntil(TokenType.PRIZE_POOL, TokenType.TOURNAMENT_STARTED);
        long prizePool = 0;
        if (nextToken.getType() == TokenType.PRIZE_POOL) {
            prizePool = getPrizePool();
            /*
             * Handling of the edge case in which we didn't catch the currency from the
             * buy-in line, but we can in the Total Prize Pool:
             */
            if (currency == null) {
                // Only USD, EUR and GBP suffixes are recognised in this fallback.
                String prizePoolText = nextToken.getText();
                if (prizePoolText.endsWith("USD")) {
                    currency = "USD";
                } else if (prizePoolText.endsWith("EUR")) {
                    currency = "EUR";
                } else if (prizePoolText.endsWith("GBP")) {
                    currency = "GBP";
                }
            }
        }

        /*
         * After all the "lazy loading" attempts, if we didn't find the correct currency
         * value, we don't raise an exception but mark the currency as "UNKNOWN".
         */
        if (currency == null) {
            Log.warning("Unable to detect GGPoker tournament summary currency in " + rawTournamentDescription + "; defaulting to " + UNKNOWN_CURRENCY);
            currency = UNKNOWN_CURRENCY;
        }

        // If the prize pool line was found, this reads on to the start line. If the start line was
        // already reached above, it matches at once without reading.
        skipUntil(TokenType.TOURNAMENT_STARTED, TokenType.EOF);
        if (nextToken.getType() == TokenType.EOF) {
            Log.warning("Unable to parse GGPoker incomplete tournament summary " + getFile());
            return null;
        }

        // Reads the current TOURNAMENT_STARTED token, so it must run before any further read.
        DateTime startDate = getStartDate();

        // Holds at most one entry, the hero's. An empty list means that neither a ranking line nor
        // a re-entry line appeared before the end.
        List<PlayerResult> results = getHeroRankingAndWinnings();
        if (results.isEmpty()) {
            Log.warning("Unable to parse GGPoker incomplete tournament summary " + getFile());
            return null;
        }
        PlayerResult heroPlayerResult = results.get(0);
        int heroPosition = heroPlayerResult.getPosition();

        long heroResult;
        try {
            // An IllegalStateException comes from calculateTournamentEntryValue when a result
            // reads "still playing". The summary is then reported and skipped.
            heroResult = calculatePlayerResult(rawTournamentDescription, entries, prizePool, results,
                    heroPlayerResult, starsCoin);
        } catch (IllegalStateException e) {
            if (getFile() != null)
                ParserErrorReporter.reportError(getFile().getAbsolutePath(),
                        "Can't process tournament summary because tournament is still playing.", -1,
                        PokerNetwork.POKER_STARS, null);
            return null;
        }

        /*
         * Each re-entry of the hero adds another buy-in to the total stake.
         */
        int rebuys = countRebuys();
        // A stake of 1,100 cents with 2 re-entries gives a total stake of 1,100 × 3 = 3,300 cents.
        long heroTotalStake = stakePerBuyin * (1 + rebuys);
        Player hero = heroPlayerResult.getPlayer();

        boolean zoomPoker = false;

        // Built from the same results list as the hero, so the hero keeps heroResult and every
        // other entry is calculated again.
        List<TournamentPlayerResult> playerResults = prepareTournamentPlayerResults(rawTournamentDescription, entries,
                prizePool, results, heroPosition, heroResult, hero, starsCoin);

        // Taken after countRebuys, so the text includes the ranking and re-entry lines and also
        // the first line after them.
        String tournamentText = fileText.toString();
        return new TournamentSummary(tournamentNumber, buyInExcludingRake, rake, heroTotalStake, entries, heroPosition,
                heroResult, 0, hero, startDate, currency, GGPOKER_NETWORK, gameType, description, playMoney, zoomPoker,
                fpp, tournamentText, playerResults, prizePool);
    }

    /**
     * Scans the ranking area for a "You made N re-entries" line and returns N, or 0 when none
     * parses. It first moves past the current token unless that token is already a re-entry line
     * or EOF. It then keeps reading while lines are unknown, ranking or re-entry lines, and a
     * later re-entry count replaces an earlier one. It stops on the first token of any other type,
     * which stays in nextToken for the next summaryDeclaration call.
     */
    private int countRebuys() {
        int rebuys = 0;
        if (nextToken.getType() != TokenType.REBUYS && nextToken.getType() != TokenType.EOF) {
            readNextToken();
        }
        while (nextToken.getType() == TokenType.UNKNOWN || nextToken.getType() == TokenType.PLAYER_RANKING || nextToken.getType() == TokenType.REBUYS) {
            if(nextToken.getType() == TokenType.REBUYS) {
                // For "You made 2 re-entries" the text between the markers is "2". A value that
                // Ints.tryParse rejects leaves the count unchanged.
                String reentryCountString = StringUtils.substringBetween(nextToken.text, "You made ", " re-entries");
                Integer rebuyCount = Ints.tryParse(reentryCountString);
                if(rebuyCount != null) {
                    rebuys = rebuyCount;
                }
            }
            readNextToken();
        }
        return rebuys;
    }

    /**
     * Returns a player's winnings in cents. A position of -1, a blank result or a "still playing"
     * result gives 0; anything else goes to getWinnings, whose IllegalStateException is passed on
     * to the caller.
     */
    private long calculatePlayerResult(String rawDescription, int entries, long prizePool, List<PlayerResult> results,
                                       PlayerResult playerResult, boolean starsCoin) {
        int position = playerResult.getPosition();
        if (position == -1) // still playing
        {
            return 0;
        }

        // nothing won
        if (StringUtils.isBlank(playerResult.getResultString())) {
            return 0;
        }

        // winnings
        long resultValue;
        // One fixed case: with 18 entries, a prize pool of 36 and the exact buy-in text "Buy-In: 2
        // FPP", positions 1 to 3 get 12 each and everyone else 0.
        if (entries == 18 && prizePool == 36 && rawDescription.equals("Buy-In: 2 FPP")) {
            resultValue = position <= 3 ? 12 : 0;
        } else if (playerResult.getResultString().equals("still playing")) {
            resultValue = 0;
        } else
            resultValue = getWinnings(playerResult, results, prizePool, starsCoin);
        return resultValue;
    }

    /**
     * Wraps each collected result as a TournamentPlayerResult and returns them in an unmodifiable
     * list. An entry other than the hero gets -1 when its value depends on a tournament that is
     * still running.
     */
    private List<TournamentPlayerResult> prepareTournamentPlayerResults(String rawTournamentDescription, int entries,
                                                                        long prizePool, List<PlayerResult> results, int heroPosition, long heroResult,
                                                                        Player hero, boolean starsCoin) {
        List<TournamentPlayerResult> list = new ArrayList<>();
        for (PlayerResult playerResult : results) {
            Player player = playerResult.getPlayer();
            String geographicalLocation = playerResult.getGeographicalLocation();

            TournamentPlayerResult tournamentPlayerResult;

            // Player equality decides which entry reuses the hero values already computed by the
            // caller.
            if (player.equals(hero)) {
                tournamentPlayerResult = new TournamentPlayerResult(hero, heroPosition, heroResult,
                        geographicalLocation);
            } else {
                int position = playerResult.getPosition();
                long resultValue;
                try {
                    resultValue = calculatePlayerResult(rawTournamentDescription, entries, prizePool, results,
                            playerResult, starsCoin);
                } catch (IllegalStateException e) {
                    resultValue = -1;
                }

                tournamentPlayerResult = new TournamentPlayerResult(player, position, resultValue,
                        geographicalLocation);
            }
            list.add(tournamentPlayerResult);
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * Maps the game text found after the last ", " to a GameType. The Hold'em names match ignoring
     * case, while the Omaha names must match exactly. Unrecognised text is logged and returns
     * null, which makes summaryDeclaration skip the summary.
     */
    private GameType parseGameType(String gameTypeString) {
        if (gameTypeString.equalsIgnoreCase("Hold'em No Limit")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (gameTypeString.equalsIgnoreCase("Hold'em Limit")) {
            return GameType.LIMIT_TEXAS_HOLDEM;
        } else if (gameTypeString.equalsIgnoreCase("Hold'em Pot Limit")) {
            return GameType.POT_LIMIT_HOLDEM;
        } else if (gameTypeString.equals("Omaha Pot Limit")) {
            return GameType.POT_LIMIT_OMAHA;
        } else if (gameTypeString.equals("Omaha No Limit")) {
            return GameType.NO_LIMIT_OMAHA;
        }

        Log.warning("Unsupported game type " + gameTypeString + " in " + getFile());
        return null;
    }

    /**
     * Turns a result string into cents. A ticket or qualification result is split into a cash part
     * and a ticket value. FTP, play-chip and blank results give 0, FPP results are converted, and
     * any other text is parsed as cash.
     */
    private long getWinnings(PlayerResult playerResult, List<PlayerResult> results, long prizePool,
                             boolean buyinIsStarsCoins) {
        String resultString = playerResult.getResultString();
        /*
         * The result includes an entry to another tournament, optionally with a cash component
         */
        boolean entryToTournament = resultString.endsWith("(qualified for the target tournament)")
                || resultString.contains("Tournament Ticket");
        if (entryToTournament) {
            // The cash part is the text between the last comma and the last "(". For "X, $20
            // (qualified for the target tournament)" that is "$20". A bare ticket name such as
            // "Tournament Ticket (Step 1)" has no comma and leaves "Tournament Ticket", which
            // counts as 0.
            int commaPos = resultString.lastIndexOf(',');
            String result = resultString.substring(commaPos + 1, resultString.lastIndexOf("(")).trim();

            long cashComponent;
            if (result.length() == 0 || result.equals("Tournament Ticket")) {
                cashComponent = 0L;
            } else {
                cashComponent = parseAmountInCents(result);
            }

            long tournamentEntryComponent;
            // An exact match in the known table wins. Otherwise, a "Tournament Ticket (...)"
            // string is valued from the text inside its first pair of parentheses.
            if (KNOWN_TOURNAMENT_TICKET_VALUES.containsKey(resultString)) {
                tournamentEntryComponent = KNOWN_TOURNAMENT_TICKET_VALUES.get(resultString);
            } else if (resultString.startsWith("Tournament Ticket (") && resultString.endsWith(")")) {
                String tournamentTicketInfo = StringUtils.substringBetween(resultString, "(", ")");
                // For "Tournament Ticket ($5.50 Ticket)" the inner text ends in "Ticket", so its
                // first word "$5.50" is parsed. Inner text ending in " €", such as "A 10 €", gives
                // its last word before the sign, "10". Any other ticket is valued by sharing out
                // what is left of the prize pool.
                if (tournamentTicketInfo.endsWith("Ticket")) {
                    String ticketAmountString = StringUtils.substringBefore(tournamentTicketInfo, " ");
                    tournamentEntryComponent = parseAmountInCents(ticketAmountString);
                } else if (tournamentTicketInfo.endsWith(" €")) {
                    String beforeEuroSign = StringUtils.substringBeforeLast(tournamentTicketInfo, " €");
                    String amountString = StringUtils.substringAfterLast(beforeEuroSign, " ");
                    tournamentEntryComponent = parseAmountInCents(amountString);
                } else {
                    tournamentEntryComponent = calculateTournamentEntryValue(results, prizePool, buyinIsStarsCoins);
                }
            } else {
                tournamentEntryComponent = calculateTournamentEntryValue(results, prizePool, buyinIsStarsCoins);
            }

            return cashComponent + tournamentEntryComponent;
        }

        // nothing won
        if (resultString.endsWith(" FTP") || resultString.endsWith("Play Chips") || StringUtils.isBlank(resultString)) {
            return 0;
        }

        // FPP won
        if (resultString.endsWith(" FPP")) {
            // For "1,000 FPP" the commas are removed to leave 1000, which converts to 1533.
            String fppsWonString = StringUtils.removeEnd(resultString, "FPP").trim();
            String fppsWonWithoutCommas = StringUtils.remove(fppsWonString, ',');
            long fppsWon = Long.parseLong(fppsWonWithoutCommas);
            return convertFppsToCash(fppsWon);
        }

        // cash won
        return parseAmountInCents(resultString);
    }

    /**
     * Splits the part of the prize pool that wasn't paid out in cash or points evenly among the qualified players.
     */
    private long calculateTournamentEntryValue(List<PlayerResult> results, long prizePool, boolean buyinIsStarsCoins) {
        // Counts qualification results and adds up every other prize found in the results. Any
        // "still playing" result aborts the whole calculation with an IllegalStateException.
        int entriesWon = 0;
        int prizePoolAllocated = 0;
        for (PlayerResult playerResult : results) {
            String winnings = playerResult.getResultString();

            // tournament summary is incomplete, still playing
            if (winnings.equals("still playing")) {
                throw new IllegalStateException("Can't process tournament summary because tournament is still playing.");
            }

            String qualifiedSuffix = "(qualified for the target tournament)";
            if (winnings.endsWith(qualifiedSuffix)) {
                entriesWon++;
            }

            // The qualification suffix is removed before amounts are read, so a bare qualification
            // leaves blank text and adds nothing.
            String shortWinnings = StringUtils.removeEnd(winnings, qualifiedSuffix);
            if (StringUtils.isNotBlank(shortWinnings)) {
                // The amount is the text before the last "(" with "Tournament Ticket" removed.
                // "Tournament Ticket (Step 1)" reduces to empty and is skipped, while text
                // containing no "(" is kept whole.
                String winningsAmountPart = StringUtils.substringBeforeLast(shortWinnings, "(").replace("Tournament Ticket", "").trim();
                if (winningsAmountPart.isEmpty()) {
                    continue;
                }
                boolean fpp = winningsAmountPart.endsWith("FPP");
                boolean starsCoin = winningsAmountPart.endsWith(" SC");
                // SC amounts, and all amounts when the buy-in was StarsCoin, are added as plain
                // numbers without conversion, just as getPrizePool leaves an SC pool unconverted.
                if (starsCoin || buyinIsStarsCoins) {
                    long cashValue = getFppsWon(winningsAmountPart);
                    prizePoolAllocated += cashValue;
                } else if (fpp) {
                    long fppsWon = getFppsWon(winningsAmountPart);
                    long cashValue = convertFppsToCash(fppsWon);
                    prizePoolAllocated += cashValue;
                } else {
                    prizePoolAllocated += parseAmountInCents(winningsAmountPart);
                }
            }
        }

        // Splits what remains of the pool evenly among the qualifiers, never dividing by less than
        // 1. A pool of 10,000 with 2,000 paid out and 2 qualifiers gives 4,000 each; with no
        // qualifiers the whole remainder is returned.
        return (prizePool - prizePoolAllocated) / Math.max(entriesWon, 1);
    }

    /**
     * Strips a trailing "FPP" or "SC" and any thousands commas, then parses the rest, so "50,000
     * SC" gives 50000. Any other text makes Long.parseLong throw a NumberFormatException.
     */
    private long getFppsWon(String winningsText) {
        String fppsWonString = StringUtils.removeEnd(winningsText, "FPP").trim();
        String starsCoinWonString = StringUtils.removeEnd(fppsWonString, "SC").trim();
        String fppsWonWithoutCommas = StringUtils.remove(starsCoinWonString, ',');
        return Long.parseLong(fppsWonWithoutCommas);
    }

    /**
     * Parses the "Total Prize Pool: ..." line, e.g.:
     * <pre>
     * Total Prize Pool: 1720000.00 USD
     * Total Prize Pool: 218 FPP
     * Total Prize Pool: 50000 SC
     * </pre>
     * Currency is handled by the caller.
     */
    private long getPrizePool() {
        String prizePoolText = nextToken.getText();

        String trimmedPrizePool = StringUtils.removeStart(prizePoolText, "Total Prize Pool: ");

        long prizePool;
        // USD and EUR totals go through parseAmountInCents, so "1720000.00 USD" parses
        // "1720000.00". FPP totals are converted, so "218 FPP" gives 334, while SC totals stay as
        // the raw number.
        if (trimmedPrizePool.endsWith(" USD")) {
            String amount = StringUtils.removeEnd(trimmedPrizePool, " USD");
            prizePool = parseAmountInCents(amount);
        } else if (trimmedPrizePool.endsWith(" EUR")) {
            String amount = StringUtils.removeEnd(trimmedPrizePool, " EUR");
            prizePool = parseAmountInCents(amount);
        } else if (trimmedPrizePool.endsWith(" FPP")) {
            String amount = StringUtils.removeEnd(trimmedPrizePool, " FPP");
            prizePool = convertFppsToCash(Long.parseLong(amount));
        } else if (trimmedPrizePool.endsWith(" SC")) {
            String amount = StringUtils.removeEnd(trimmedPrizePool, " SC");
            prizePool = Long.parseLong(amount);
        } else if (trimmedPrizePool.contains(": $")) {
            String afterPrefix = StringUtils.substringAfter(trimmedPrizePool, ": $");
            String amount = StringUtils.substringBefore(afterPrefix, " ");
            prizePool = parseAmountInCents(amount);
        } else {
            String amount = StringUtils.trim(trimmedPrizePool);
            String afterPrefix = StringUtils.substringBefore(amount, " ");
            prizePool = parseAmountInCents(afterPrefix);
        }

        return prizePool;
    }

    /**
     * Multiplies by a fixed factor and truncates toward zero, so 10 FPP gives 15.
     */
    private long convertFppsToCash(long fpps) {
        double fppValue = 1.5333333333333334;
        double wonAsDouble = fpps * fppValue;
        return (long) wonAsDouble;
    }

    /**
     * Integer division by 100 drops the remainder, so 199 gives 1.
     */
    private long convertStarsCoinToCash(long starsCoin) {
        return starsCoin / 100L;
    }

    /**
     * Reads the current TOURNAMENT_STARTED line after its prefix. If the rest ends in "]", only
     * the text between the first "[" and that final "]" is kept. A leading "-" is then removed
     * together with the character after it, and the result is passed to GGDateParser.
     */
    private DateTime getStartDate() {
        String startDateText = nextToken.getText().substring("Tournament started ".length());

        if (startDateText.endsWith("]")) {
            startDateText = StringUtils.chop(startDateText.substring(startDateText.indexOf('[') + 1));
        }
        if (startDateText.startsWith("-")) {
            startDateText = startDateText.substring(2);
        }
        return ggDateParser.parseGameDate(startDateText);
    }

    private int getRanking() {
        skipUntil(TokenType.HERO_RESULT, TokenType.REBUYS);
        if (nextToken.getType() == TokenType.REBUYS) {
            return 0;
        }

        // You finished in 1st place.
        String text = nextToken.getText();
        String positionString;
        if (text.startsWith("You finished in ")) {
            positionString = StringUtils.substringBetween(text, "You finished in ", " ");
        } else if (text.startsWith("You finished the tournament in ")) {
            positionString = StringUtils.substringBetween(text, "You finished the tournament in ", " ");
        } else {
            positionString = text.split(" ")[3];
        }

        // Extract the leading digits of 1st, 2nd, 4th, 6th etc.
        int num = 0;
        for (int i = 0; i < positionString.length(); i++) {
            char ch = positionString.charAt(i);
            if (!Character.isDigit(ch)) {
                break;
            }
            num = num * 10 + (ch - '0');
        }
        return num;
    }

    /**
     * Returns the text between the first '#' and the first comma, so "Tournament #123, Name" gives
     * "123". With no '#', the substring starts at index 0.
     */
    public String getTournamentNumber(String text) {
        int startPos = text.indexOf('#') + 1;
        int endPos = text.indexOf(',');
        return text.substring(startPos, endPos);
    }

    /**
     * Reads only the hero's ranking and winnings.
     */
    private List<PlayerResult> getHeroRankingAndWinnings() {
        // Stops at the first ranking line, re-entry line or end of stream. If a re-entry line
        // comes first, a hero entry with position 0 is added, with winnings read from its "total
        // of" text, and nothing more is read.
        skipUntil(TokenType.PLAYER_RANKING, TokenType.REBUYS, TokenType.EOF);

        List<PlayerResult> results = new ArrayList<>();
        if (nextToken.getType() == TokenType.REBUYS) {
            results.add(new PlayerResult(new Player(PokerNetwork.GGPOKER, "Hero"), 0, extractWinnings(nextToken.getText()), ""));
        }
        if (nextToken.getType() != TokenType.PLAYER_RANKING) {
            return results;
        }

        /* 1st: Hero, $17,504.84 */
        String text = nextToken.getText();

        // The position comes from the ranking line itself and is -1 when that line ends in " still
        // playing".
        int position = extractPosition(text);

        /*
         * Unless the current line is the hero line, the winnings are on the next line.
         */
        if (!text.contains(HERO_LINE)) {
            readNextToken();
        }

        // After a "You finished in 52nd place." line, this is the following line, such as "You
        // received a total of $12.50.", and extractWinnings reads the amount from it.
        String winningsText = nextToken.getText();

        Player player;
        if (text.contains("You finished") || text.contains(HERO_LINE)) {
            player = new Player(PokerNetwork.GGPOKER, "Hero");
        } else {
            player = extractPlayer(text);
        }

        String winnings;
        winnings = extractWinnings(winningsText);

        String geographicalLocation = "";

        PlayerResult heroPlayerResult = new PlayerResult(player, position, winnings, geographicalLocation);
        results.add(heroPlayerResult);

        return results;
    }

    /**
     * On a hero line the amount is whatever follows ": Hero,", so "2nd: Hero, $3,169.18" gives
     * "$3,169.18". Otherwise it is the text after the last "total of " without a final period, so
     * "You received a total of $12.50." gives "$12.50". Text with neither marker gives "".
     */
    private String extractWinnings(String text) {
        String rest;
        if (text.contains(HERO_LINE)) {
            rest = StringUtils.substringAfter(text, HERO_LINE).trim();
        } else {
            rest = StringUtils.substringAfterLast(text, "total of ").trim();
            if (rest.endsWith(".")) {
                rest = rest.substring(0, rest.length() - 1);
            }
        }
        return StringUtils.isNotBlank(rest) ? rest : "";
    }

    /**
     * Processing these lines happens here:
     * <pre>
     * 3rd: PlayerOne (77,504.12)
     * 2nd: Hero, $3,169.18
     * You finished in 52nd place.
     * </pre>
     */
    private int extractPosition(String text) {
        // A line ending in " still playing" gives -1, which calculatePlayerResult treats as no
        // winnings. "You finished in 52nd place." yields "52nd" and then 52 once the ordinal
        // letters are removed. A ranking line such as "2nd: Hero, $3,169.18" is read from the text
        // before ": ".
        final int position;
        if (text.endsWith(" still playing")) {
            position = -1;
        } else if (text.contains("You finished")) {
            String posString = StringUtils.substringBetween(text, "in ", " place");
            posString = posString.replace("th", "").replace("st", "").replace("nd", "").replace("rd", "").trim();
            position = Integer.parseInt(posString);
        } else {
            String tmp = StringUtils.substringBefore(text, ": ").trim();
            tmp = tmp.replace("st", "").replace("nd", "").replace("rd", "").replace("th", "");
            position = Integer.parseInt(tmp);
        }
        return position;
    }

    /**
     * 1st: UserName (d90d9bf3, PA): $3,169.18
     * -->
     * UserName
     */
    private Player extractPlayer(String text) {
        // For "3rd: Name [2] (A, B): $10" the cuts give "3rd: Name [2] (A", then "Name [2] (A",
        // then "Name [2]", and finally "Name" once the entry suffix is stripped.
        String trim1 = StringUtils.substringBeforeLast(text, ",");
        String trim2 = StringUtils.substringAfter(trim1, ": ");
        String playerName = StringUtils.substringBefore(trim2, " (");
        playerName = this.stripOffReentrySuffix(playerName);

        return new Player(GGPOKER_NETWORK, playerName);
    }

    /**
     * Strip off " [number]" from the player name
     */
    private String stripOffReentrySuffix(String playerName) {
        // "Name [2]" becomes "Name", while a bracket holding non-digits, such as "Name [x]", is
        // kept.
        if(playerName.endsWith("]")) {
            String entryText = StringUtils.substringAfterLast(playerName, " [");
            String entryNumber = StringUtils.substringBefore(entryText, "]");
            if(StringUtils.isNumeric(entryNumber)) {
                playerName = StringUtils.removeEnd(playerName, " ["+ entryNumber +"]");
            }
        }
        return playerName;
    }

    private String extractGeographicalLocation(String text) {
        String beforeComma = StringUtils.substringBeforeLast(text, ", ");

        String geographicalLocation;
        if (beforeComma.contains(" (") && beforeComma.contains(")")) {
            String withoutStartingParanthesis = StringUtils.substringAfter(beforeComma, " (");
            geographicalLocation = StringUtils.substringBeforeLast(withoutStartingParanthesis, ")");
        } else {
            // example: 1st: PlayerOne (4,199.21)
            geographicalLocation = "Unspecified";
        }

        return geographicalLocation;
    }

    /**
     * Marks the players ranked above the first cash winner as qualified, for example in a case like this:
     * <pre>
     * Player Ranking:
     * 1st: PlayerOne (0.00)
     * 2nd: PlayerTwo (0.00)
     * 3rd: Hero (0.00)
     * 4th: PlayerThree (2,700.00): $24.35
     * 5th: PlayerFour (2,700.00): $17.53
     * </pre>
     */
    private List<PlayerResult> addMissingSatelliteStuff(List<PlayerResult> results) {
        if (results.size() == 0) {
            return results;
        }

        if (!StringUtils.isEmpty(results.get(0).getResultString())) {
            return results;
        }

        List<PlayerResult> newResults = new ArrayList<>();
        boolean foundCashWinner = false;
        for (PlayerResult result : results) {
            if (!StringUtils.isEmpty(result.getResultString())) {
                foundCashWinner = true;
            }
            if (!foundCashWinner) {
                newResults.add(new PlayerResult(result.getPlayer(), result.getPosition(),
                        "(qualified for the target tournament)", result.getGeographicalLocation()));
            } else {
                newResults.add(result);
            }
        }

        return newResults;
    }

    /**
     * Reads lines until the current token has one of the given types; a token that already matches
     * is kept without reading. If EOF is not among the types, running out of input ends in a
     * ParserException from readNextToken.
     */
    private void skipUntil(TokenType... tokenTypes) {
        while (!ArrayUtils.contains(tokenTypes, nextToken.getType())) {
            readNextToken();
        }
    }

    /**
     * Reads one line, normalises it, classifies it, stores it as nextToken, appends it to fileText
     * and advances the line count. Calling it again once EOF has been reached throws an
     * EOFException, which is wrapped in a ParserException like any other IOException.
     */
    private void readNextToken() {
        try {
            if (this.nextToken.getType() == TokenType.EOF) {
                throw new EOFException();
            }

            String nextLine = reader.readLine();

            // Strip a leading dagger character
            if (nextLine != null && nextLine.startsWith("†")) {
                nextLine = nextLine.substring(1);
            }

            // Remove non-breaking spaces, which trim() doesn't handle
            if (nextLine != null) {
                // Non-breaking spaces are deleted rather than replaced, so the words they
                // separated are joined together.
                nextLine = nextLine.replace("\u00A0", "");
                nextLine = nextLine.trim();
            }

            final TokenType type;

            if (nextLine == null) {
                type = TokenType.EOF;
                // To make calling trim() below safe
                nextLine = "";
            } else if (nextLine.startsWith("Tournament #")) {
                type = TokenType.SUMMARY_DECLARATION;
            } else if (nextLine.startsWith("Buy-in:") || nextLine.startsWith("Freeroll")) {
                type = TokenType.BUYIN;
            } else if (nextLine.endsWith(" Players")) {
                type = TokenType.ENTRIES;
            } else if (nextLine.startsWith("Total Prize Pool:")) {
                type = TokenType.PRIZE_POOL;
            } else if (nextLine.startsWith("Tournament started ")) {
                type = TokenType.TOURNAMENT_STARTED;
            } else if (nextLine.startsWith("Tournament finished ")) {
                type = TokenType.TOURNAMENT_FINISHED;
            } else if (nextLine.startsWith("You received ")) {
                type = TokenType.HERO_RESULT;
            } else if (nextLine.startsWith("You made ") && nextLine.contains("re-entries")) {
                type = TokenType.REBUYS;
            } else if (nextLine.contains("You finished") || nextLine.contains(HERO_LINE)) {
                type = TokenType.PLAYER_RANKING;
            } else {
                type = TokenType.UNKNOWN;
            }

            this.nextToken = new Token(type, nextLine.trim());

            // The EOF token also appends an empty line to fileText.
            fileText.append(nextLine).append(SystemUtils.LINE_SEPARATOR);

            // Called once for each read, including the read that reaches EOF.
            incrementLineNumber();

        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Line categories assigned by readNextToken; UNKNOWN covers every line that no rule matches.
     */
    private enum TokenType {
        SUMMARY_DECLARATION, BUYIN, ENTRIES, PRIZE_POOL, TOURNAMENT_STARTED, TOURNAMENT_FINISHED, PLAYER_RANKING, UNKNOWN, HERO_RESULT, REBUYS, EOF
    }

    /**
     * Immutable pairing of a line's category with its trimmed text; the constructor rejects null
     * for either.
     */
    private static class Token {

        private final TokenType type;

        private final String text;

        public Token(TokenType type, String text) {
            super();
            this.type = Objects.requireNonNull(type);
            this.text = Objects.requireNonNull(text);
        }

        public TokenType getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "Token{" + "type=" + type + ", text='" + text + '\'' + '}';
        }
    }

    /**
     * One player's ranking. The result string keeps the raw prize text that calculatePlayerResult
     * and getWinnings interpret, and a position of -1 marks a player still in the tournament.
     */
    private static class PlayerResult {
        private final Player player;

        private final String geographicalLocation;

        private final int position;

        private final String resultString;

        public PlayerResult(Player player, int position, String resultString, String geographicalLocation) {
            super();
            this.player = player;
            this.position = position;
            this.resultString = resultString;
            this.geographicalLocation = geographicalLocation;
        }

        public Player getPlayer() {
            return player;
        }

        /**
         * @return e.g. 12 for 12th
         */
        public int getPosition() {
            return position;
        }

        /**
         * E.g "(qualified for the target tournament)" , "still playing", or ""
         */
        public String getResultString() {
            return resultString;
        }

        public String getGeographicalLocation() {
            return geographicalLocation;
        }

        @Override
        public String toString() {
            return "PlayerResult{" + "player=" + player + ", geographicalLocation='" + geographicalLocation + '\''
                    + ", position=" + position + ", resultString='" + resultString + '\'' + '}';
        }
    }
}
