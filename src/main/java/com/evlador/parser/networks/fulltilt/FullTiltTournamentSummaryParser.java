/*
 * Reads a Full Tilt tournament summary text one non-blank line at a time and builds a
 * TournamentSummary from it. readNextToken sorts each line into a TokenType, keeps it in nextToken
 * and appends it to fileText, while skipUntil advances until the current token has one of the
 * wanted types. summaryDeclaration drives a single forward pass: declaration, buy-in, optional
 * add-on, rebuy and bounty lines, entries, prize pool, start time, ranking lines and finally the
 * hero line. Because the reader never goes back, the helpers must run in that order, and each
 * optional lookup stops at a later line type so a missing line gives 0 without consuming what
 * follows.
 */
package com.evlador.parser.networks.fulltilt;

import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentPlayerResult;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds per-input parsing state (reader position, current token, accumulated text) that is never
 * reset, so one instance serves one input.
 */
public class FullTiltTournamentSummaryParser extends TournamentSummaryParser {

    /**
     * Placeholder hero used when the summary ends after the ranking lines with no line naming the
     * hero.
     */
    private static final Player FULL_TILT_PLAYER_UNKNOWN = new Player(PokerNetwork.FULL_TILT_POKER, "Unknown");
    /**
     * Fields are parsed as if in UTC only to fix the wall-clock values; parseDate then
     * reinterprets them in FULL_TILT_TIMEZONE with withZoneRetainFields.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'ET'").withZone(DateTimeZone.UTC);
    /**
     * Longer format with weekday and month names, tried only when DATE_FORMAT rejects the text;
     * the US locale lets the English names parse whatever the JVM locale is.
     */
    private static final DateTimeFormatter ALTERNATIVE_DATE_FORMAT = DateTimeFormat.forPattern("E, MMM dd, yyyy HH:mm 'ET'").withLocale(Locale.US).withZone(DateTimeZone.UTC);
    private static final DateTimeZone FULL_TILT_TIMEZONE = DateTimeZone.forID("EST5EDT");
    /**
     * Used for start times ending in CET; the fields are later reinterpreted in
     * FRANCE_FULL_TILT_TIMEZONE.
     */
    private static final DateTimeFormatter FRANCE_DATE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'CET'").withLocale(Locale.US).withZone(DateTimeZone.UTC);
    private static final DateTimeZone FRANCE_FULL_TILT_TIMEZONE = DateTimeZone.forID("CET");


    /**
     * Ordered list of ways play chips can occur at the end of a summary.  Longer forms come before their shorter variants,
     * as the list is checked in order.
     */
    private static final List<String> playChipsInVariousLangauges =
            Arrays.asList("Play Money", "Play Chips", "Play Chip", "Spielchips", "Leikkipelimerkit", "Jetons d'arg. fict.", "Jeton d'arg. fict.", "\u0438\u0433\u0440. \u0444\u0438\u0448.");


    /**
     * Result string given to "Still Playing - " ranking lines; getWinnings turns it into -1.
     */
    public static final String STILL_PLAYING = "still playing";
    /**
     * Wrapped so readLine is available; it is only ever read forward.
     */
    private final BufferedReader reader;
    /**
     * Collects every token line read, without blank lines or a leading byte-order mark, each
     * followed by a newline; handed whole to the TournamentSummary.
     */
    private final StringBuilder fileText = new StringBuilder();

    public FullTiltTournamentSummaryParser(Reader reader, File file) {
        super(file);
        this.reader = new BufferedReader(reader);
    }

    /**
     * Starts as an empty UNKNOWN token so the first skipUntil call is forced to read the first
     * line.
     */
    private Token nextToken = new Token(TokenType.UNKNOWN, "");

    @Override
    protected TournamentSummary summaryDeclaration() {
        // Stopping on EOF lets an input with no declaration line return null instead of failing.
        skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);

        if (nextToken.getType() == TokenType.EOF) {
            return null;
        }

        String text = nextToken.getText();
        String tournamentNumber = getTournamentNumber(text);

        String prefix = text.startsWith("Full Tilt Poker.fr Tournament Summary") ?
                "Full Tilt Poker.fr Tournament Summary" :
                "Full Tilt Poker Tournament Summary";

        // Example: "Full Tilt Poker Tournament Summary $10 Sit & Go (123456) No Limit Hold'em"
        // gives description "$10 Sit & Go"; the +1 skips the space after the prefix.
        String description = text.substring(prefix.length() + 1, text.indexOf(" ("));

        // Lines naming neither Hold'em nor Omaha give null, and the whole summary is dropped.
        GameType gameType = parseGameType(text);

        if (gameType == null) {
            return null;
        }

        // Play money is detected from play-chip wording anywhere in the description, not only at
        // its end.
        boolean playMoney = containsPlayMoney(description);

        // EOF is not in this set: reaching the end first makes readNextToken throw a
        // ParserException, as with the later mandatory skips.
        skipUntil(TokenType.BUYIN);


        String buyInText = nextToken.getText();

        String currency;

        // Currency comes only from the symbol in the buy-in line; an unrecognised one is logged
        // and treated as USD.
        if (buyInText.contains("$")) {
            currency = "USD";
        } else if (buyInText.contains("€")) {
            currency = "EUR";
        } else if (buyInText.contains("£")) {
            currency = "GBP";
        } else {
            Log.warning("Unable to detect Full Tilt tournament summary currency in " + buyInText + "; defaulting to USD");
            currency = "USD";
        }

        long buyInExcludingRake = getBuyInExcludingRake(buyInText);
        long rake = getRake(buyInText);
        long initialBuyIn = buyInExcludingRake + rake;
        // These six calls must stay in this order: each stop set names the line types expected
        // after its own line, so a lookup for an absent line parks on the next present one for the
        // following call to find. Example: with no Add-On line, getAddon stops on the Rebuy line
        // and getRebuy then reads it without advancing.
        long addonCost = getAddon();
        long rebuyCost = getRebuy();

        int addonsPerformed = getAddonsPerformed();
        int rebuysPerformed = getRebuysPerformed();
        long knockoutBountyAward = getKnockoutBountyAward();

        skipUntil(TokenType.ENTRIES);
        // "45 Entries" gives 45; the count is the first space-separated word.
        int entries = Integer.parseInt(nextToken.getText().split(" ")[0]);
        skipUntil(TokenType.PRIZE_POOL);
        long prizePool = getPrizePool();

        skipUntil(TokenType.TOURNAMENT_STARTED);
        // Drops the 20-character "Tournament started: " prefix, leaving only the date text for
        // parseDate.
        String part = nextToken.getText().substring(20);
        DateTime startDate = parseDate(part);

        // Reading the ranking lines leaves nextToken on the first line after them, which decides
        // below whether a hero line can follow.
        List<String> playerResultLines = getPlayerResultLines();

        List<PlayerResult> results = getPlayerResults(playerResultLines);

        // Bounty winnings count toward the hero's total before any placing prize is added.
        long heroResult = knockoutBountyAward;

        int heroPosition;

        int numberOfHeroEntries;

        Player hero;

        // EOF right after the rankings means no hero line: the summary is attributed to the
        // Unknown player at position 0 with only the bounty amount.
        if (nextToken.getType() == TokenType.EOF) {
            heroPosition = 0;
            numberOfHeroEntries = 1;

            hero = FULL_TILT_PLAYER_UNKNOWN;
        } else {
            skipUntil(TokenType.HERO_RESULT);

            hero = getHeroName();

            // A hero who entered several times has one place per entry; the first listed is
            // reported as the position and every one adds its prize.
            List<Integer> rankingList = getHeroRanking();

            numberOfHeroEntries = rankingList.size();
            heroPosition = rankingList.get(0);

            for (int aRanking : rankingList) {
                heroResult += getWinningsForSingleEntry(prizePool, results, aRanking);
            }

        }

        // Example: initial buy-in 1100 over 2 entries, 3 rebuys at 1000 and 1 add-on at 1000 give
        // 2200 + 3000 + 1000 = 6200.
        long totalBuyIn = (initialBuyIn * numberOfHeroEntries) + (rebuyCost * rebuysPerformed) + (addonCost * addonsPerformed);

        List<TournamentPlayerResult> playerResults = prepareTournamentPlayerResults(results, heroPosition, heroResult, hero, prizePool);

        return new TournamentSummary(
                tournamentNumber,
                buyInExcludingRake,
                rake,
                totalBuyIn,
                entries,
                heroPosition,
                heroResult,
                0,
                hero,
                startDate,
                currency,
                PokerNetwork.FULL_TILT_POKER,
                gameType,
                description,
                playMoney,
                false,
                false,
                fileText.toString(),
                playerResults,
                prizePool);
    }

    /**
     * Builds one result per ranking line; the hero's row gets the combined hero position and
     * total, including bounties and every entry's prize, while others get the prize for their own
     * position. Non-hero players still playing carry position -1 and a -1 result. The returned
     * list is unmodifiable.
     */
    private List<TournamentPlayerResult> prepareTournamentPlayerResults(List<PlayerResult> results, int heroPosition, long heroResult, Player hero, long prizePool) {
        List<TournamentPlayerResult> tournamentPlayerResults = new ArrayList<>();

        for (PlayerResult result : results) {
            Player player = result.getPlayer();

            TournamentPlayerResult tournamentPlayerResult;
            if (player.equals(hero)) {
                tournamentPlayerResult = new TournamentPlayerResult(hero, heroPosition, heroResult);
            } else {
                int position = result.getPosition();
                long playerResult = getWinningsForSingleEntry(prizePool, results, position);
                tournamentPlayerResult = new TournamentPlayerResult(player, position, playerResult);
            }
            tournamentPlayerResults.add(tournamentPlayerResult);
        }

        return Collections.unmodifiableList(tournamentPlayerResults);
    }

    /**
     * Returns the prize of the first result at the given position, or 0 when none has it;
     * duplicate positions resolve to the earliest line.
     */
    private long getWinningsForSingleEntry(long prizePool, List<PlayerResult> results, int position) {
        long payout = 0;

        for (PlayerResult result : results) {
            boolean matchesPosition = result.getPosition() == position;

            if (matchesPosition) {
                payout = getWinnings(result, results, prizePool);
                break;
            }
        }

        return payout;
    }


    /**
     * Returns true on the first play-chip form found anywhere in the description; any match
     * suffices.
     */
    private static boolean containsPlayMoney(String description) {
        boolean playMoney = false;

        for (String s : playChipsInVariousLangauges) {
            if (description.contains(s)) {
                playMoney = true;
                break;
            }
        }
        return playMoney;
    }

    /**
     * Bounty value times number of awards; either lookup gives 0 when its line is missing, making
     * the product 0. The awards line is expected after the bounty line.
     */
    private long getKnockoutBountyAward() {
        long knockoutBountyValue = getKnockoutBounty();
        int knockoutBountyAwards = getKnockoutBountyAwards();

        return knockoutBountyValue * knockoutBountyAwards;
    }

    /**
     * Pools in FTP or play chips count as 0; a trailing " T$" is cut off before parsing, e.g.
     * "Total Prize Pool: 500 T$" parses "500".
     */
    private long getPrizePool() {
        String s = nextToken.getText();

        long prizePool;

        if (s.endsWith("FTP") || endsWithPlayChips(s)) {
            return 0;
        } else if (s.endsWith(" T$")) {
            prizePool = parseAmountInCents(s.substring("Total Prize Pool: ".length(), s.length() - 3));
        } else {
            prizePool = parseAmountInCents(s.substring("Total Prize Pool: ".length()));
        }
        return prizePool;
    }

    private GameType parseGameType(String gameTypeString) {
        GameType gameType;

        // Rejected lines are logged with the text after the last ") " and give null.
        if (!gameTypeString.contains("Hold'em") && !gameTypeString.contains("Omaha")) {
            Log.warning("Unsupported game type " + StringUtils.substringAfterLast(gameTypeString, ") ") + " in " + getFile());
            gameType = null;
        } else {
            // Checks run from most to least specific: "Omaha Hi Pot Limit" is tested before plain
            // "Pot Limit", and "Cap No Limit" before "No Limit", or those lines would land in the
            // broader type. Anything matching none becomes LIMIT_TEXAS_HOLDEM.
            if (gameTypeString.contains("Omaha Hi Pot Limit")) {
                gameType = GameType.POT_LIMIT_OMAHA;
            } else if (gameTypeString.contains("Pot Limit")) {
                gameType = GameType.POT_LIMIT_HOLDEM;
            } else if (gameTypeString.contains("Cap No Limit")) {
                gameType = GameType.CAP_NO_LIMIT_HOLDEM;
            } else if (gameTypeString.contains("No Limit")) {
                gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
            } else {
                gameType = GameType.LIMIT_TEXAS_HOLDEM;
            }
        }
        return gameType;
    }

    /**
     * Returns the string after removing the first suffix from {@link #playChipsInVariousLangauges} that it ends with.  Otherwise returns
     * the entire string.
     * @param s String to process.
     * @return String with suffix removed.
     */
    private static String stripPlayChips(String s) {
        String result = s;

        for (String text : playChipsInVariousLangauges) {
            if (s.endsWith(text)) {
                result = StringUtils.removeEnd(s, text);
                break;
            }
        }
        return result;
    }

    /**
     * Same suffix test as stripPlayChips, but only reports whether a suffix matched.
     */
    private static boolean endsWithPlayChips(String s) {
        boolean result = false;

        for (String text : playChipsInVariousLangauges) {
            if (s.endsWith(text)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Every branch fixes the parsed fields as wall-clock time in the summary's zone, then
     * expresses that instant in the JVM default zone. Example: "2010/05/01 20:00:00 ET" is 20:00
     * in EST5EDT, which in May is UTC-4, so 00:00 UTC on May 2.
     */
    private DateTime parseDate(String datePart) {

        if (datePart.endsWith("]")) {
            // TODO is this section dead code?
            String s = StringUtils.substringBetween(datePart, "[", "]");
            DateTime dateTime = DATE_FORMAT.parseDateTime(s);
            return dateTime.withZoneRetainFields(FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
        } else if (datePart.endsWith("CET")) {
            DateTime dateTime = FRANCE_DATE_FORMAT.parseDateTime(datePart);
            return dateTime.withZoneRetainFields(FRANCE_FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
        } else {
            // The numeric ET pattern is tried first; an IllegalArgumentException from it falls
            // through to the weekday form, whose own failure propagates.
            try {
                DateTime dateTime = DATE_FORMAT.parseDateTime(datePart);
                return dateTime.withZoneRetainFields(FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
            } catch (IllegalArgumentException e) {
                DateTime dateTime = ALTERNATIVE_DATE_FORMAT.parseDateTime(datePart);
                return dateTime.withZoneRetainFields(FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
            }
        }
    }

    /**
     * A null result gives 0. Checks run in order, and the fixed step-ticket cases must come before
     * isEntryToTournament, which would otherwise match them through "ticket" and share out the
     * leftover pool instead.
     */
    private long getWinnings(PlayerResult result, List<PlayerResult> results, long prizePool) {

        if (result == null) {
            return 0;
        }

        String resultString = result.getResultString();

        // -1 marks an unfinished player rather than an amount.
        if (resultString.equals(STILL_PLAYING)) {
            return -1;
        } else if (resultString.equals("Step 1 Ticket")) {
            // Step tickets return fixed values without any parsing.
            return 330;
        } else if (resultString.equals("Step 2 Ticket")) {
            return 870;
        } else if (resultString.equals("Step 3 Ticket")) {
            return 2600;
        } else if (resultString.equals("Step 4 Ticket")) {
            return 7500;
        } else if (resultString.equals("Step 5 Ticket")) {
            return 21600;
        } else if (resultString.equals("Step 6 Ticket")) {
            return 64000;
        } else if (resultString.equals("Step 7 Ticket")) {
            return 210000;
        } else if (isEntryToTournament(resultString)) {
            return calculateTournamentEntryValue(results, prizePool);
        } else if (resultString.endsWith(" FTP") || StringUtils.isBlank(resultString)) {
            return 0;
        } else {
            // Any other text is treated as an amount, with a trailing play-chip word removed
            // first.
            return parseAmountInCents(stripPlayChips(resultString));
        }

    }

    /**
     * Lower-cases with the English locale so the keyword test does not depend on the JVM locale;
     * any of the listed words marks the result as a tournament entry.
     */
    private boolean isEntryToTournament(String text) {
        String s = text.toLowerCase(Locale.ENGLISH);
        return s.contains("entry")
                || s.contains("platz")
                || s.contains("token")
                || s.contains("entrée")
                || s.contains("inschrijven")
                || s.contains("ticket");
    }

    /**
     * Values each entry prize as an equal share of the pool left after cash prizes. Example: pool
     * 10000 with cash prizes 2000 and 1000 and three entry winners gives (10000 - 3000) / 3 =
     * 2333, integer division dropping the remainder.
     */
    private long calculateTournamentEntryValue(List<PlayerResult> results, long prizePool) {
        int entriesWon = 0;
        int prizePoolAllocated = 0;

        for (PlayerResult result : results) {
            String winnings = result.getResultString();

            if (isEntryToTournament(winnings)) {
                entriesWon += 1;
            } else if (StringUtils.isBlank(winnings) || winnings.endsWith(" FTP") || winnings.equals(STILL_PLAYING)) {
                // no cash allocated from the prize pool
            } else {
                prizePoolAllocated += parseAmountInCents(winnings);
            }
        }

        return (prizePool - prizePoolAllocated) / entriesWon;
    }

    /**
     * Any parsing failure is rethrown with the offending text and the file, which stops the whole
     * summary.
     */
    private long parseAmountInCents(String amount) {
        try {
            return CustomNumberParser.parse(amount);
        } catch (Exception e) {
            throw new RuntimeException("Unable to parse '" + amount + "' in file " + getFile(), e);
        }
    }

    /**
     * Example: "Buy-In: $10 + $1" splits on " + " into "$10" and "$1"; the first part is the
     * amount excluding rake. FTP buy-ins count as 0.
     */
    private long getBuyInExcludingRake(String text) {
        String[] split = StringUtils.substringAfter(text, "Buy-In: ").split(" \\+ ");

        String potPortion = stripPlayChips(split[0]);

        if (potPortion.endsWith("FTP")) {
            return 0;
        } else {
            return parseAmountInCents(potPortion);
        }
    }

    /**
     * Reads the second part of the same split; when the first part is in FTP the rake is 0 and the
     * second part is never read.
     */
    private long getRake(String text) {
        String[] split = StringUtils.substringAfter(text, "Buy-In: ").split(" \\+ ");

        String potPortion = stripPlayChips(split[0]);

        if (potPortion.endsWith("FTP")) {
            return 0;
        } else {
            String housePortion = stripPlayChips(split[1]);
            return parseAmountInCents(housePortion);
        }
    }

    /**
     * Stops early at Entries or Knockout Bounty, so a summary without a rebuy line returns 0 and
     * leaves those lines for later calls.
     */
    private long getRebuy() {
        skipUntil(TokenType.REBUY_COST, TokenType.ENTRIES, TokenType.KNOCKOUT_BOUNTY);

        if (nextToken.getType() != TokenType.REBUY_COST) {
            return 0;
        }

        String s = StringUtils.substringAfter(nextToken.getText(), "Rebuy: ");
        return calculateSplitAmount(s);
    }

    /**
     * Sums every " + "-separated part, e.g. "$10 + $1" adds the parsed 10 and 1; a single amount
     * is parsed as is.
     */
    private long calculateSplitAmount(String s) {
        String[] split = s.split(" \\+ ");

        long amount = 0;
        for (String s1 : split) {
            amount += parseAmountInCents(s1);
        }
        return amount;
    }

    /**
     * Its stop set includes Rebuy, so an add-on line, when present, is expected before the rebuy
     * line.
     */
    private long getAddon() {
        skipUntil(TokenType.ADDON_COST, TokenType.REBUY_COST, TokenType.ENTRIES, TokenType.KNOCKOUT_BOUNTY);

        if (nextToken.getType() != TokenType.ADDON_COST) {
            return 0;
        } else {
            String s = StringUtils.substringAfter(nextToken.getText(), "Add-On: ");
            return calculateSplitAmount(s);
        }
    }

    private long getKnockoutBounty() {
        skipUntil(TokenType.KNOCKOUT_BOUNTY, TokenType.ENTRIES);

        if (nextToken.getType() != TokenType.KNOCKOUT_BOUNTY) {
            return 0;
        } else {
            String s = nextToken.getText();

            // "Knockout Bounty: " is 17 characters; the prefix and, for play chips, the suffix are
            // cut off before parsing.
            if (s.endsWith(" FTP")) {
                return 0;
            } else if (s.endsWith("Play Chips")) {

                // TODO consider how parseAmountInCents works w.r.t. this call
                return parseAmountInCents(s.substring("Knockout Bounty: ".length(), s.length() - " Play Chips".length()));

            } else {
                return parseAmountInCents(s.substring("Knockout Bounty: ".length()));
            }
        }
    }

    /**
     * Takes the second-to-last word, e.g. "PlayerA performed 3 Rebuys" gives 3.
     */
    private int getRebuysPerformed() {
        skipUntil(TokenType.REBUYS_PERFORMED, TokenType.ENTRIES, TokenType.KNOCKOUT_BOUNTY);

        if (nextToken.getType() != TokenType.REBUYS_PERFORMED) {
            return 0;
        } else {
            String s = nextToken.getText();

            String[] parts = s.split(" ");

            String bit = parts[parts.length - 2];
            return Integer.parseInt(bit);
        }
    }

    /**
     * Same layout as rebuys performed, e.g. a line ending "2 Add-Ons" gives 2; it also stops at a
     * rebuys-performed line, which is expected after it.
     */
    private int getAddonsPerformed() {
        skipUntil(TokenType.ADDONS_PERFORMED, TokenType.REBUYS_PERFORMED, TokenType.ENTRIES, TokenType.KNOCKOUT_BOUNTY);

        if (nextToken.getType() != TokenType.ADDONS_PERFORMED) {
            return 0;
        } else {
            String s = nextToken.getText();

            String[] parts = s.split(" ");

            String bit = parts[parts.length - 2];
            return Integer.parseInt(bit);
        }
    }

    /**
     * Takes the fourth word from the end, e.g. "PlayerA received 2 Knockout Bounty Awards" gives
     * 2.
     */
    private int getKnockoutBountyAwards() {
        skipUntil(TokenType.KNOCKOUT_BOUNTY_AWARD, TokenType.ENTRIES);

        if (nextToken.getType() != TokenType.KNOCKOUT_BOUNTY_AWARD) {
            return 0;
        } else {
            String s = nextToken.getText();

            String[] parts = s.split(" ");

            String bit = parts[parts.length - 4];
            return Integer.parseInt(bit);
        }
    }

    /**
     * The number is the text inside the first parentheses. Matrix match lines append "-" and the
     * single character after ") Match ", e.g. "(123) Match 2" gives "123-2". When the first
     * parentheses are not numeric the next pair is used, e.g. "Turbo (Step 1) (98765)" gives
     * "98765".
     */
    private String getTournamentNumber(String text) {
        if (isMatrixMatch(text)) {
            int startPos = text.indexOf('(') + 1;
            int endPos = text.indexOf(')');

            String tournamentId = text.substring(startPos, endPos);

            int pos = text.indexOf(") Match ");
            String matchId = text.substring(pos + 8, pos + 9);

            return tournamentId + "-" + matchId;

        } else {
            int startPos = text.indexOf('(') + 1;
            int endPos = text.indexOf(')');

            String tournamentId = text.substring(startPos, endPos);

            if (!StringUtils.isNumeric(tournamentId)) {
                tournamentId = text.substring(text.indexOf('(', startPos) + 1, text.indexOf(')', endPos + 1));
            }
            return tournamentId;
        }
    }

    private boolean isMatrixMatch(String text) {
        return isMatrix(text) && text.contains(") Match ");
    }

    private boolean isMatrix(String text) {
        return text.contains(" Matrix ");
    }

    /**
     * The hero's name is everything before " finished in " on the hero line.
     */
    private Player getHeroName() {
        String text = nextToken.getText();
        return new Player(PokerNetwork.FULL_TILT_POKER, text.substring(0, text.indexOf(" finished in ")));
    }

    /**
     * Example: "PlayerA finished in 3rd, 7th and 12th place" yields [3, 7, 12]; a single place
     * yields a one-element list.
     */
    private List<Integer> getHeroRanking() {
        String text = nextToken.getText();
        String place = StringUtils.substringBetween(text, " finished in ", " place");

        String[] split = place.split(" and ");

        String[] placesArray = split[0].split(", ");
        List<String> places = new ArrayList<String>(Arrays.asList(placesArray));
        if (split.length == 2) {
            places.add(split[1]);
        }

        List<Integer> list = new ArrayList<Integer>();
        for (String place1 : places) {
            list.add(getTheDigits(place1));
        }
        return list;
    }

    /**
     * One ranking line: player, finishing position (-1 for still playing) and the raw prize text
     * later valued by getWinnings.
     */
    private static class PlayerResult {
        private final Player player;
        private final int position;
        private final String resultString;

        public PlayerResult(Player player, int position, String resultString) {
            this.player = player;
            this.position = position;
            this.resultString = resultString;
        }

        public Player getPlayer() {
            return player;
        }

        public int getPosition() {
            return position;
        }

        public String getResultString() {
            return resultString;
        }
    }

    /**
     * Example: "1: PlayerA, $50" gives position 1, name "PlayerA" (text before the last comma) and
     * result "$50"; a line without ", " gets a blank result.
     */
    private List<PlayerResult> getPlayerResults(List<String> playerResultLines) {
        List<PlayerResult> results = new ArrayList<PlayerResult>();
        for (String line : playerResultLines) {
            if (line.startsWith("Still Playing - ")) {
                String playerName = StringUtils.substringAfter(line, "Still Playing - ");
                Player player = new Player(PokerNetwork.FULL_TILT_POKER, playerName);
                PlayerResult playerResult = new PlayerResult(player, -1, "still playing");
                results.add(playerResult);
            } else {
                int position = Integer.parseInt(StringUtils.substringBefore(line, ": "));
                String lineAfterPosition = StringUtils.substringAfter(line, ": ");
                String playerName = StringUtils.substringBeforeLast(lineAfterPosition, ",");

                String resultString;
                String[] parts = line.split(" ", 2);
                // A "$26 Satellite Token" prize written without a comma before it is recognised by
                // its suffix ahead of the comma split.
                if (parts[1].endsWith("$26 Satellite Token") && !parts[1].endsWith(", $26 Satellite Token")) {
                    resultString = "$26 Satellite Token";
                } else {
                    String[] bits = parts[1].split(", ");
                    if (bits.length == 2) {
                        resultString = bits[1];
                    } else {
                        resultString = "";
                    }
                }

                Player player = new Player(PokerNetwork.FULL_TILT_POKER, playerName);
                PlayerResult playerResult = new PlayerResult(player, position, resultString);
                results.add(playerResult);
            }

        }
        return results;
    }

    /**
     * Collects consecutive ranking lines and leaves nextToken on the first token after them: the
     * hero line, EOF or another line.
     */
    private List<String> getPlayerResultLines() {
        skipUntil(TokenType.PLAYER_RANKING, TokenType.HERO_RESULT, TokenType.EOF);

        List<String> list = new ArrayList<String>();
        while (nextToken.getType() == TokenType.PLAYER_RANKING) {
            list.add(nextToken.getText());
            readNextToken();
        }
        return list;
    }

    /**
     * Does not read when the current token already matches, so consecutive calls can share one
     * stop line. If EOF is not in the set and the input ends, readNextToken throws instead of
     * looping.
     */
    private void skipUntil(TokenType... tokenTypes) {
        while (!ArrayUtils.contains(tokenTypes, nextToken.getType())) {
            readNextToken();
        }
    }

    private void readNextToken() {
        try {
            String nextLine;
            TokenType type;

            // Reading again after EOF is an error, wrapped below as ParserException.
            if (nextToken.getType() == TokenType.EOF) {
                throw new EOFException();
            }

            // Blank and whitespace-only lines are skipped and never become tokens.
            do {
                nextLine = reader.readLine();

            } while (nextLine != null && StringUtils.isBlank(nextLine));

            // A leading byte-order mark character is removed so the prefix checks below still
            // match the first line.
            if (nextLine != null && nextLine.length() > 0 && (nextLine.charAt(0) == 0xfeff || nextLine.charAt(0) == 0xfffe)) {
                nextLine = nextLine.substring(1);
            }

            // The first matching test wins, so a line fitting several patterns takes the earliest
            // type listed; end of input becomes an EOF token with empty text.
            if (nextLine == null) {
                type = TokenType.EOF;
                nextLine = "";
            } else if (nextLine.startsWith("Full Tilt Poker Tournament Summary")
                    || nextLine.startsWith("Full Tilt Poker.fr Tournament Summary")) {
                type = TokenType.SUMMARY_DECLARATION;
            } else if (nextLine.startsWith("Buy-In:")) {
                type = TokenType.BUYIN;
            } else if (nextLine.startsWith("Knockout Bounty:")) {
                type = TokenType.KNOCKOUT_BOUNTY;
            } else if (nextLine.endsWith("Knockout Bounty Award") || nextLine.endsWith("Knockout Bounty Awards")) {
                type = TokenType.KNOCKOUT_BOUNTY_AWARD;
            } else if (nextLine.startsWith("Rebuy:")) {
                type = TokenType.REBUY_COST;
            } else if (nextLine.startsWith("Add-On:")) {
                type = TokenType.ADDON_COST;
            } else if (nextLine.contains(" performed ") && (nextLine.endsWith(" Rebuy") || nextLine.endsWith(" Rebuys"))) {
                type = TokenType.REBUYS_PERFORMED;
            } else if (nextLine.endsWith(" Add-On") || nextLine.endsWith(" Add-Ons")) {
                type = TokenType.ADDONS_PERFORMED;
            } else if (nextLine.startsWith("Buy-In Chips:")) {
                type = TokenType.BUYIN_CHIPS;
            } else if (nextLine.endsWith("Entries")) {
                type = TokenType.ENTRIES;
            } else if (nextLine.startsWith("Total Prize Pool:")) {
                type = TokenType.PRIZE_POOL;
            } else if (nextLine.startsWith("Tournament started:")) {
                type = TokenType.TOURNAMENT_STARTED;
            } else if (nextLine.equals("Tournament is still in progress")) {
                type = TokenType.STILL_IN_PROGRESS;
            } else if (nextLine.matches("^\\d+\\: .*")) {
                type = TokenType.PLAYER_RANKING;
            } else if (nextLine.startsWith("Still Playing - ")) {
                type = TokenType.PLAYER_RANKING;
            } else if (nextLine.contains(" finished in ")) {
                type = TokenType.HERO_RESULT;
            } else {
                type = TokenType.UNKNOWN;
            }

            nextToken = new Token(type, nextLine);

            fileText.append(nextLine).append("\n");

            // Called once per token, so skipped blank lines are not counted.
            incrementLineNumber();

        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Immutable classified line; both fields are non-null, so callers use the text without null
     * checks.
     */
    private static class Token {
        private final TokenType type;
        private final String text;

        public Token(TokenType type, String text) {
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
            return "Token{" +
                    "type=" + type +
                    ", text='" + text + '\'' +
                    '}';
        }
    }

    /**
     * Line categories assigned by readNextToken; EOF marks the end of input.
     */
    private enum TokenType {
        SUMMARY_DECLARATION,
        BUYIN,
        BUYIN_CHIPS,
        ENTRIES,
        PRIZE_POOL,
        TOURNAMENT_STARTED,
        PLAYER_RANKING,
        UNKNOWN,
        STILL_IN_PROGRESS,
        HERO_RESULT,
        REBUY_COST,
        REBUYS_PERFORMED,
        ADDON_COST,
        ADDONS_PERFORMED,
        KNOCKOUT_BOUNTY,
        KNOCKOUT_BOUNTY_AWARD,
        EOF;
    }


    /**
     * Collects leading digits only, e.g. "12th" gives 12; text starting with a non-digit leaves an
     * empty string, which Integer.parseInt rejects with NumberFormatException.
     */
    private static int getTheDigits(String place) {
        String digits = "";

        for (int i = 0; i < place.length() && Character.isDigit(place.charAt(i)); i++) {
            digits += place.charAt(i);
        }
        return Integer.parseInt(digits);
    }

}
