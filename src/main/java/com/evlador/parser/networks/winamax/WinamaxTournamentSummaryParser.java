/*
 * Reads a Winamax tournament-summary text line by line, sorts each non-blank line into a token by
 * its prefix, and builds TournamentSummary objects from those tokens. summaryDeclaration drives
 * the work: it skips to each summary header and calls parseNextTournament, which gathers the
 * fields by skipping forward to each expected token type. When the input holds more than one
 * summary, the results are merged into one. The reader only moves forward and every method shares
 * the single current token in nextToken, so the field lines must come in the order the parsing
 * methods ask for them. Each line read is also appended to fileText, which becomes the summary's
 * text.
 */
package com.evlador.parser.networks.winamax;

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
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WinamaxTournamentSummaryParser extends TournamentSummaryParser {
    public static final String EURO_SIGN = "\u20AC";
    
    /**
     * Every summary built here uses this one player as hero, because no hero name is read from the
     * input.
     */
    private static final Player WINAMAX_PLAYER_UNKNOWN = new Player(PokerNetwork.WINAMAX_POKER,
            "Unknown");
    /**
     * A line that starts with this prefix opens a new summary; parseNextTournament also cuts it
     * off to get the description.
     */
    private static final String PREFIX = "Winamax Poker - Tournament summary : ";
    private static final PokerNetwork POKER_NETWORK = PokerNetwork.WINAMAX_POKER;
    /**
     * Start-date text must match this pattern exactly, including the literal UTC suffix, and is
     * read in the UTC zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'UTC'")
            .withZone(DateTimeZone.UTC);

    private final BufferedReader reader;
    /**
     * Grows with every non-blank line read and is never cleared, so a summary's text holds all
     * lines read up to the point it was built.
     */
    private final StringBuilder fileText = new StringBuilder();
    /**
     * Starts as UNKNOWN with empty text, so the first skipUntil always reads at least one line
     * before it matches.
     */
    private Token nextToken = new Token(TokenType.UNKNOWN, "");

    public WinamaxTournamentSummaryParser(final Reader reader, final File file) {
        super(file);
        this.reader = new BufferedReader(reader);
    }

    /**
     * Returns null when no header is found, the single summary when there is one, and a merged
     * summary otherwise. After each tournament it skips to the next header or to EOF.
     */
    @Override
    protected TournamentSummary summaryDeclaration() {
        List<TournamentSummary> summaries = new ArrayList<>();
        skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);

        while (nextToken.getType() != TokenType.EOF && nextToken.getType() != TokenType.EOF) {
            summaries.add(parseNextTournament());
            skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);
        }
        if (summaries.size() == 0) {
            return null;
        } else if (summaries.size() == 1) {
            return summaries.get(0);
        } else {
            return merge(summaries);
        }
    }

    // merges multiple summaries!
    private TournamentSummary merge(List<TournamentSummary> summaries) {
        // Hero position takes the lowest value, entrants the largest, and stakes, buy-ins, rake,
        // bounties and winnings are summed. For example, positions 5 and 2 with entrants 100 and
        // 120 give position 2 and 120 entrants.
        int minHeroPosition = Integer.MAX_VALUE;
        int totalEntrants = 0;
        long heroTotalStake = 0;
        long buyInExcludingRake = 0;
        long heroBountiesWon = 0;
        long heroWinningsExcludingBounties = 0;
        long rake = 0;
        StringBuilder combinedText = new StringBuilder();
        for (TournamentSummary summary : summaries) {
            minHeroPosition = Math.min(minHeroPosition, summary.getHeroPosition());
            totalEntrants = Math.max(totalEntrants, summary.getTotalEntrants());
            heroTotalStake += summary.getHeroTotalStake();
            buyInExcludingRake += summary.getBuyInExcludingRake();
            rake += summary.getRake();
            heroBountiesWon += summary.getHeroBountiesWon();
            heroWinningsExcludingBounties += summary.getHeroWinningsExcludingBounties();
            combinedText.append(summary.getText());
        }
        // Tournament number, hero, date, currency, flags, player results and prize pool all come
        // from the first summary only.
        TournamentSummary summary = summaries.get(0);
        summary = new TournamentSummary(summary.getTournamentNumber(), buyInExcludingRake, rake,
                heroTotalStake, totalEntrants, minHeroPosition, heroWinningsExcludingBounties,
                heroBountiesWon, summary.getHero(), summary.getStartDate(),
                summary.getCurrency(), summary.getPokerNetwork(),
                summary.getGameType(), summary.getDescription(), summary.isPlayMoney(),
                summary.isZoomPoker(), summary.isFpp(), combinedText.toString(),
                summary.getPlayerResults(), summary.getPrizePool());
        return summary;
    }

    /**
     * Expects nextToken to be a summary header. The order of the skipUntil calls below follows the
     * order of lines in the file, since a skip never goes back.
     */
    private TournamentSummary parseNextTournament() {
        String text = nextToken.getText();
        String tournamentNumber = getTournamentNumber(text);
        String description;
        // The description is the header text between the prefix and the first "(", trimmed;
        // without a "(" it is everything after the prefix.
        if (text.contains("(")) {
            description = text.substring(PREFIX.length(), text.indexOf("(")).trim();
        } else {
            description = text.substring(PREFIX.length()).trim();
        }
        // Any header that does not mention Pot Limit Omaha is treated as No Limit Hold'em.
        GameType gameType = text.contains("Pot Limit Omaha") ? GameType.POT_LIMIT_OMAHA
                : GameType.NO_LIMIT_TEXAS_HOLDEM;

        skipUntil(TokenType.BUYIN, TokenType.EOF);
        String s = nextToken.getText();
        // A buy-in that names neither a ticket nor the euro sign is treated as play money.
        boolean playMoney = !s.contains("Ticket") && !s.contains(EURO_SIGN);

        // If the previous skip stopped at EOF, this call reads past EOF, and readNextToken throws
        // a ParserException.
        skipUntil(TokenType.BUYIN);
        // Parts are split on " + ". For "Buy-In : 9€ + 1€" the parts are "9€" and "1€", giving
        // buy-in 9€ plus rake 1€.
        String[] parts = StringUtils.substringAfter(nextToken.getText(), "Buy-In : ").split(" \\+ ");
        long buyInExcludingRake;
        // A ticket buy-in counts as zero, although any rake part is still parsed.
        if (!parts[0].contains("Ticket")) {
            buyInExcludingRake = parseAmountInCents(parts[0]);
        } else {
            buyInExcludingRake = 0;
        }
        long rake = parts.length > 1 ? parseAmountInCents(parts[1]) : 0;
        long buyIn = buyInExcludingRake + rake;
        
        // Parts after the second are added to the hero's buy-in only, not to buyInExcludingRake or
        // rake.
        if (parts.length > 2) {
            for (int i = 2; i < parts.length; i++) {
                buyIn += parseAmountInCents(parts[i]);
            }
        }
        
        // Reads the rebuy and addon lines here, before entries, because they sit above the
        // "Registered players" line.
        long heroTotalStake = getTotalBuyIn(buyIn);
        // The rebuy and addon lookups stop at ENTRIES, so this skip normally reads nothing new.
        skipUntil(TokenType.ENTRIES);
        int entries = Integer
                .parseInt(StringUtils.substringAfter(nextToken.getText(), "Registered players : "));
        skipUntil(TokenType.PRIZE_POOL);
        long prizePool = parseAmountInCents(
                StringUtils.substringAfter(nextToken.getText(), "Prizepool : "));
        skipUntil(TokenType.TOURNAMENT_STARTED);
        DateTime startDate = parseStartDate();
        skipUntil(TokenType.HERO_RANKING);
        int heroPosition = parseRanking();
        // Moves past the ranking line; the next line is a "You won" line only when the hero won
        // something.
        readNextToken();
        long heroResult = parseWinnings();
        // parseWinnings and parseHeroBounties do not advance the reader, so both inspect the same
        // token.
        long heroBountiesWon = parseHeroBounties();
        Player hero = WINAMAX_PLAYER_UNKNOWN;
        String currency = "EUR";
        List<TournamentPlayerResult> playerResults = Collections
                .singletonList(new TournamentPlayerResult(hero, heroPosition, heroResult));
        return new TournamentSummary(tournamentNumber, buyInExcludingRake, rake, heroTotalStake,
                entries, heroPosition, heroResult, heroBountiesWon, hero, startDate, currency,
                POKER_NETWORK, gameType, description, playMoney, false, false, fileText.toString(),
                playerResults, prizePool);
    }

    /**
     * Returns zero when the current token is not a "You won" line. Any bounty part is cut off
     * first: for "You won 10€ + Bounty 5€" the text becomes "10€ + Bounty 5€", "+ Bounty" sits at
     * index 4, and substring(0, 3) keeps "10€" without the trailing space.
     */
    private long parseWinnings() {
        if (nextToken.getType() != TokenType.HERO_AMOUNT_WON) {
            return 0;
        }
        String s = StringUtils.removeStartIgnoreCase(nextToken.getText(), "You won ");
        int i = s.indexOf("+ Bounty");
        if (i > 0) {
            s = s.substring(0, i-1); 
        }
        // A cash prize plus ticket, such as "50€ + Ticket 10€", is valued as the sum of both
        // amounts.
        String ticketTag = " + Ticket ";
        if (s.contains(ticketTag)) {
            String ticketValueString = StringUtils.substringAfter(s, ticketTag);
            long ticketValue = parseAmountInCents(ticketValueString);
            String cashPrizeString = StringUtils.substringBefore(s, ticketTag);
            long cashPrize = parseAmountInCents(cashPrizeString);
            return cashPrize + ticketValue;
        } else {
            if (s.startsWith("Ticket ")) {
                // a prize that is only a ticket is valued at the ticket's amount
                String amount = StringUtils.removeStartIgnoreCase(s, "Ticket ");
                try {
                    return parseAmountInCents(amount);
                } catch (NumberFormatException e) {
                    Log.error("Cannot parse winnings from '" + nextToken.getText() + "', returning zero.");
                    return 0;
                }
            }
            // Super Freeroll prizes are given no value.
            if (s.startsWith("Super Freeroll ")) {
                return 0;
            }
            try {
                return parseAmountInCents(s);
            } catch (Exception e) {
                Log.error("Cannot parse: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Bounty amount is the text after "+ Bounty", which is eight characters long. "You won 10€ +
     * Bounty 5€" yields "5€". A parse failure is logged and yields zero.
     */
    private long parseHeroBounties() {
        if (nextToken.getType() != TokenType.HERO_AMOUNT_WON) {
            return 0;
        }
        String s = StringUtils.removeStartIgnoreCase(nextToken.getText(), "You won ");
        int i = s.indexOf("+ Bounty");
        if (i > 0) {
            s = s.substring(i + 8).trim();
            try {
                return parseAmountInCents(s);
            } catch (Exception e) {
                Log.error("Cannot parse: " + e.getMessage());
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Collects the leading digits after "You finished in ", so "12th" gives 12. If no digit
     * follows, parseInt gets an empty string and throws NumberFormatException.
     */
    private int parseRanking() {
        String s = StringUtils.substringAfter(nextToken.getText(), "You finished in ");
        String s2 = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                s2 += c;
            } else {
                break;
            }
        }
        return Integer.parseInt(s2);
    }

    private DateTime parseStartDate() {
        String s = StringUtils.substringAfter(nextToken.getText(), "Tournament started ");
        return DATE_FORMAT.parseDateTime(s);
    }

    /**
     * Calls the four lookups in a fixed order, rebuy cost, addon cost, rebuys and addons, because
     * each one skips forward. A line that appears out of that order is skipped and counted as
     * zero.
     */
    private long getTotalBuyIn(long buyIn) {
        long rebuyCost = getRebuyCost();
        long addonCost = getAddonCost();
        int rebuysPerformed = getRebuysPerformed();
        int addonsPerformed = getAddonsPerformed();
        return buyIn + totalRebuysAndAddons(rebuyCost, addonCost, rebuysPerformed, addonsPerformed);
    }

    private long totalRebuysAndAddons(long rebuyCost, long addonCost, int rebuysPerformed,
            int addonsPerformed) {
        // With a rebuy cost of 10€, 3 rebuys, an addon cost of 5€ and 1 addon, the total is 35€ on
        // top of the buy-in.
        return (rebuyCost * rebuysPerformed) + (addonCost * addonsPerformed);
    }

    private long parseAmountInCents(String amount) {
        return CustomNumberParser.parse(amount);
    }
    
    /**
     * Stops at ENTRIES, so a missing rebuy line yields zero and leaves nextToken on ENTRIES for
     * the lookups that follow. A cost given as two parts is summed.
     */
    private long getRebuyCost() {
        skipUntil(TokenType.REBUY_COST, TokenType.ENTRIES);
        if (nextToken.getType() != TokenType.REBUY_COST) {
            return 0;
        }
        String[] parts = StringUtils.substringAfter(nextToken.getText(), "Rebuy cost : ").split(" \\+ ");
        if (parts.length > 1) {
            return parseAmountInCents(parts[0]) + parseAmountInCents(parts[1]);
        } else {
            return parseAmountInCents(parts[0]);
        }
    }

    /**
     * Works like getRebuyCost but for the addon line; a two-part cost is summed and a missing line
     * gives zero.
     */
    private long getAddonCost() {
        skipUntil(TokenType.ADDON_COST, TokenType.ENTRIES);
        if (nextToken.getType() != TokenType.ADDON_COST) {
            return 0;
        }
        String[] parts = StringUtils.substringAfter(nextToken.getText(), "Addon cost : ").split(" \\+ ");
        if (parts.length > 1) {
            return parseAmountInCents(parts[0]) + parseAmountInCents(parts[1]);
        } else {
            return parseAmountInCents(parts[0]);
        }
    }

    /**
     * Parses the count after the first colon. A missing line gives zero and stops the skip at
     * ENTRIES.
     */
    private int getRebuysPerformed() {
        skipUntil(TokenType.REBUYS_PERFORMED, TokenType.ENTRIES);
        if (nextToken.getType() != TokenType.REBUYS_PERFORMED) {
            return 0;
        }
        String s = nextToken.getText();
        String trim = StringUtils.substringAfter(s, ":").trim();
        return Integer.parseInt(trim);
    }

    /**
     * Counts addons the same way getRebuysPerformed counts rebuys, reading the number after the
     * first colon.
     */
    private int getAddonsPerformed() {
        skipUntil(TokenType.ADDONS_PERFORMED, TokenType.ENTRIES);
        if (nextToken.getType() != TokenType.ADDONS_PERFORMED) {
            return 0;
        }
        String s = nextToken.getText();
        String trim = StringUtils.substringAfter(s, ":").trim();
        return Integer.parseInt(trim);
    }

    /**
     * Takes the text between the first "(" and the next ")" of the header.
     */
    public String getTournamentNumber(final String text) {
        return StringUtils.substringBetween(text, "(", ")");
    }

    /**
     * Does nothing when the current token already matches. A list without EOF that reaches the end
     * of input ends in a ParserException from readNextToken.
     */
    private void skipUntil(final TokenType... tokenTypes) {
        while (!ArrayUtils.contains(tokenTypes, nextToken.getType())) {
            readNextToken();
        }
    }

    private void readNextToken() {
        try {
            // Reading past EOF raises an exception here instead of producing EOF tokens again, so
            // a skip that cannot match fails rather than looping.
            if (nextToken.getType() == TokenType.EOF) {
                throw new EOFException();
            }
            String nextLine;
            // Blank lines are skipped entirely, so they get no token, are not added to fileText,
            // and do not advance the line count.
            do {
                nextLine = reader.readLine();
            } while (nextLine != null && StringUtils.isBlank(nextLine));


            // Strips a leading byte-order mark, in either byte order, so the prefix checks below
            // can match the first line.
            if (nextLine != null && nextLine.length() > 0 && (nextLine.charAt(0) == '\uFEFF' || nextLine.charAt(0) == 0xfffe)) {
                nextLine = nextLine.substring(1);
            }
            TokenType type;
            if (nextLine == null) {
                type = TokenType.EOF;
                nextLine = "";
            } else if (nextLine.startsWith(PREFIX )) {
                type = TokenType.SUMMARY_DECLARATION;
            } else if (nextLine.startsWith("Buy-In :")) {
                type = TokenType.BUYIN;
            } else if (nextLine.startsWith("Your rebuys :")) {
                type = TokenType.REBUYS_PERFORMED;
            } else if (nextLine.startsWith("Your addons :")) {
                type = TokenType.ADDONS_PERFORMED;
            } else if (nextLine.startsWith("Rebuy cost :")) {
                type = TokenType.REBUY_COST;
            } else if (nextLine.startsWith("Addon cost :")) {
                type = TokenType.ADDON_COST;
            } else if (nextLine.startsWith("Registered players :")) {
                type = TokenType.ENTRIES;
            } else if (nextLine.startsWith("Prizepool :")) {
                type = TokenType.PRIZE_POOL;
            } else if (nextLine.startsWith("Tournament started ")) {
                type = TokenType.TOURNAMENT_STARTED;
            } else if (nextLine.startsWith("You finished in ")) {
                type = TokenType.HERO_RANKING;
            } else if (nextLine.startsWith("You won ")) {
                type = TokenType.HERO_AMOUNT_WON;
            } else {
                type = TokenType.UNKNOWN;
            }
            nextToken = new Token(type, nextLine);
            // Each stored line ends with a newline, and the EOF token adds an empty line.
            fileText.append(nextLine).append("\n");

            incrementLineNumber();
        } catch (final IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * UNKNOWN marks any line without a known prefix; skipUntil passes over such lines.
     */
    private enum TokenType {
        SUMMARY_DECLARATION, BUYIN, REBUY_COST, ADDON_COST, REBUYS_PERFORMED, ADDONS_PERFORMED,
        ENTRIES, PRIZE_POOL, TOURNAMENT_STARTED, HERO_RANKING, HERO_AMOUNT_WON, UNKNOWN, EOF
    }

    private static class Token {
        private final TokenType type;
        private final String text;

        /**
         * Neither field may be null, which is why EOF tokens carry empty text.
         */
        public Token(final TokenType type, final String text) {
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
}
