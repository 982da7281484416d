/*
 * Parses an 888-family tournament summary into one TournamentSummary for the hero. readNextToken
 * reads the next non-blank line, classifies it into a TokenType, stores it in the shared nextToken
 * cursor and appends it to fileText; skipUntil advances that cursor until a wanted type appears.
 * summaryDeclaration then walks the text in a fixed order (header, ID line, buy-in, optional rebuy
 * and add-on lines, optional prize pool, hero result), so each step depends on where the previous
 * one left the cursor. Reading past the EOF token raises a ParserException.
 */
package com.evlador.parser.networks._888poker;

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

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;

public class _888PokerTournamentSummaryParser extends TournamentSummaryParser {

    private static final String EURO_SIGN = "€";
    private static final String DOLLAR_SIGN = "$";
    private final BufferedReader reader;
    /**
     * Collects every non-blank line read so far, each followed by a newline; it becomes the raw
     * text stored in the summary.
     */
    private final StringBuilder fileText = new StringBuilder();

    /**
     * Header lines that open a summary; a line counts as a header when it starts with any of
     * these.
     */
    private static final List<String> VALID_PREFIXES = Arrays.asList(
            "***** Tournament Summary *****",
            "***** Cassava Tournament Summary *****",
            "***** 888poker Tournament Summary *****",
            "***** 888Poker NJ Tournament Summary *****",
            "***** WSOP.com Tournament Summary *****"
    );
    private static final PokerNetwork POKER_NETWORK = PokerNetwork._888_POKER;

    public _888PokerTournamentSummaryParser(Reader reader, File file) {
        super(file);
        this.reader = new BufferedReader(reader);
    }

    /**
     * Starts as UNKNOWN with empty text so the first skipUntil is forced to read a line.
     */
    private Token nextToken = new Token(_888PokerTournamentSummaryParser.TokenType.UNKNOWN, "");

    @Override
    protected TournamentSummary summaryDeclaration() {
        // Without a header before the end of input there is no summary, signalled by null.
        skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);
        if (nextToken.getType() == TokenType.EOF) {
            return null;
        }

        // The line right after the header is taken as the ID line; the tournament number is
        // whatever follows "Tournament ID: ".
        readNextToken();
        String idLine = nextToken.getText();
        String tournamentNumber = getTournamentNumber(idLine);
        String description = "";
        GameType gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;

        // If the input ends before a buy-in line, buyInLine is empty and the later
        // skipUntil(BUYIN) fails with a ParserException, because reading past EOF is refused.
        skipUntil(TokenType.BUYIN, TokenType.EOF);

        String buyInLine = nextToken.getText();
        // Play money means neither currency sign appears and the line is not exactly "Buy-In:
        // Free"; for example "Buy-In: 1,000 + 100" is play money.
        boolean playMoney = !buyInLine.contains(DOLLAR_SIGN) && !buyInLine.contains(EURO_SIGN) && !buyInLine.equals("Buy-In: Free");
        String currency;
        boolean unknownCurrency = false;
        if (buyInLine.contains(DOLLAR_SIGN)) {
            currency = "USD";
        } else if (buyInLine.contains(EURO_SIGN)) {
            currency = "EUR";
        } else {
            Log.warning("Unknown currency in 888 poker summary " + getFile() + "; assuming USD: " + buyInLine);
            currency = "USD";
            unknownCurrency = true;
        }

        skipUntil(TokenType.BUYIN);

        String buyInText = StringUtils.substringAfter(nextToken.getText(), "Buy-In: ");
        long buyInExcludingRake = getBuyInExcludingRake(buyInText);
        long rake = getRake(buyInText);

        // Moves past the buy-in line. Each of the four parsers below inspects the current token
        // and consumes it only when it matches, so the optional lines are recognised only in this
        // order: rebuy cost, add-on cost, rebuy count, add-on count.
        readNextToken();
        long rebuyCost = parseRebuyCost();
        long addOnCost = parseAddOnCost();
        int rebuyCount = parseRebuyCount();
        int addOnCount = parseAddOnCount();

        // Stops at the prize pool line if it comes first; otherwise extractPrizePool reports -1.
        skipUntil(TokenType.PLAYER_RESULT, TokenType.PRIZE_POOL);

        long prizePool = extractPrizePool();

        String resultLine = nextToken.getText();

        // For "Hero finished 3/120 and won $50" this gives name "Hero", entries 120, position 3
        // and a result parsed from "$50". Without " and won ", the entries text is the whole tail
        // after "/" and the result is 0.
        String playerName = StringUtils.substringBeforeLast(resultLine, " finished ");
        Player hero = new Player(PokerNetwork._888_POKER, playerName);
        String entriesTail = StringUtils.substringAfterLast(nextToken.getText(), "/");
        String entriesText = StringUtils.substringBefore(entriesTail, " and won ");
        int entries = Integer.parseInt(entriesText);
        String positionTail = StringUtils.substringAfterLast(resultLine, " finished ");
        String positionText = StringUtils.substringBefore(positionTail, "/");
        int heroPosition = Integer.parseInt(positionText);
        String heroResultText = StringUtils.substringAfterLast(resultLine, " and won ");
        long heroResult = heroResultText.length() == 0 ? 0 : _888PokerUtils.parseMoney(heroResultText);
        long extraWeightGoldRush = 0;

        // When the buy-in line showed no sign, a euro sign in the result line switches the assumed
        // USD to EUR.
        if (unknownCurrency) {
            if (buyInLine.contains(DOLLAR_SIGN)) {
                currency = "USD";
            } else if (resultLine.contains(EURO_SIGN)) {
                currency = "EUR";
            }
            Log.info("Currency is: " + currency);
        }

        // The start date is not read from the text. It is the file's last-modified time, which
        // File reports as 0 for a missing file, or the current time when there is no file.
        DateTime startDate;
        if (getFile() != null) {
            startDate = new DateTime(getFile().lastModified());
        } else {
            startDate = new DateTime();
        }

        TournamentPlayerResult tournamentPlayerResult = new TournamentPlayerResult(hero, heroPosition, heroResult);
        // Only the hero's result is known, so the list holds a single entry.
        List<TournamentPlayerResult> playerResults = Collections.singletonList(tournamentPlayerResult);

        // For example, buy-in 1000, rake 100, 2 add-ons at 500 and 1 rebuy at 1000 give 1000 + 100
        // + 1000 + 1000 = 3100; the int counts are promoted to long.
        long heroTotalStake = buyInExcludingRake + rake + addOnCount * addOnCost + rebuyCount * rebuyCost;

        return new TournamentSummary(
                tournamentNumber,
                buyInExcludingRake,
                rake,
                heroTotalStake,
                entries,
                heroPosition,
                heroResult,
                extraWeightGoldRush,
                hero,
                startDate,
                currency,
                POKER_NETWORK,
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
     * Returns -1 when the cursor is not on a prize pool line; otherwise it parses that line and
     * advances the cursor to the hero result line.
     */
    private long extractPrizePool() {
        if (nextToken.getType().equals(TokenType.PRIZE_POOL)) {
            long prizePool = parsePrizePool(nextToken.getText());
            skipUntil(TokenType.PLAYER_RESULT);
            return prizePool;
        }
        return -1;
    }

    /**
     * A prize pool line with a blank amount yields 0, which callers can tell apart from -1 for a
     * missing line.
     */
    private long parsePrizePool(String text) {
        final String amountString = StringUtils.substringAfter(text, "Prize pool: ");
        if (StringUtils.isBlank(amountString)) {
            return 0;
        }
        return _888PokerUtils.parseMoney(amountString);
    }

    /**
     * For "Hero performed 2 add-ons" the text between " performed " and " add-on" is "2"; the line
     * is consumed only on a match.
     */
    private int parseAddOnCount() {
        String text = nextToken.getText();
        if (text.contains(" performed ") && text.contains(" add-on")) {
            String addOnCountString = StringUtils.substringBetween(text, " performed ", " add-on");
            readNextToken();
            return Integer.parseInt(addOnCountString);
        }
        return 0;
    }

    /**
     * For "Add-On: $5", "$5" is passed to parseMoney and the cursor moves on; any other line
     * leaves the cursor in place and yields 0.
     */
    private long parseAddOnCost() {
        if (!nextToken.getText().startsWith("Add-On:")) {
            return 0;
        }
        String addOnCostString = StringUtils.substringAfter(nextToken.getText(), "Add-On:").trim();
        long amountInCents = _888PokerUtils.parseMoney(addOnCostString);
        readNextToken();
        return amountInCents;
    }

    /**
     * Same pattern as the add-on count, keyed on " rebuy".
     */
    private int parseRebuyCount() {
        String text = nextToken.getText();
        if (text.contains(" performed ") && text.contains(" rebuy")) {
            String rebuyCountString = StringUtils.substringBetween(text, " performed ", " rebuy");
            readNextToken();
            return Integer.parseInt(rebuyCountString);
        }
        return 0;
    }

    private long parseRebuyCost() {
        if (!nextToken.getText().startsWith("Rebuy:")) {
            return 0;
        }
        String rebuyCostString = StringUtils.substringAfter(nextToken.getText(), "Rebuy:").trim();
        long amountInCents = _888PokerUtils.parseMoney(rebuyCostString);
        readNextToken();
        return amountInCents;
    }


    /**
     * Free-entry wording in several languages yields 0; otherwise the part before " + " is the
     * buy-in, so "$10 + $1" gives parseMoney("$10").
     */
    private long getBuyInExcludingRake(String buyInText) {
        if (buyInText.equals("Free")
                || buyInText.contains("Gratis") || buyInText.contains("Grátis")
                || buyInText.contains("Бесплатно") ||
                buyInText.contains("Gratuit") ||
                buyInText.toLowerCase(Locale.ENGLISH).contains("kostenlos")) {
            return 0;
        }
        String[] parts = buyInText.split(" \\+ ");
        return _888PokerUtils.parseMoney(parts[0]);
    }

    /**
     * The part after " + " is the rake; with no " + " separator the rake is 0.
     */
    private long getRake(String buyInText) {
        if (buyInText.equals("Free"))
            return 0;
        String[] parts = buyInText.split(" \\+ ");
        if (parts.length == 1)
            return 0;
        return _888PokerUtils.parseMoney(parts[1]);
    }

    private String getTournamentNumber(String idLine) {
        return StringUtils.substringAfter(idLine, "Tournament ID: ");
    }

    /**
     * Does not read when the current token already matches. If EOF is reached and is not among the
     * wanted types, the next read throws.
     */
    private void skipUntil(TokenType... tokenTypes) {
        while (!ArrayUtils.contains(tokenTypes, nextToken.getType())) {
            readNextToken();
        }
    }

    /**
     * The EOF token carries empty text and still gets a newline in fileText. incrementLineNumber
     * counts only non-blank lines and the EOF token.
     */
    private void readNextToken() {
        try {
            if (nextToken.getType() == TokenType.EOF) {
                throw new EOFException();
            }
            String nextLine;
            do {
                nextLine = reader.readLine();
            } while (nextLine != null && StringUtils.isBlank(nextLine));

            TokenType type;
            if (nextLine == null) {
                type = TokenType.EOF;
                nextLine = "";
            } else if (startsWithValidPrefix(nextLine)) {
                type = TokenType.SUMMARY_DECLARATION;
            } else if (nextLine.startsWith("Buy-In:")) {
                type = TokenType.BUYIN;
            } else if (nextLine.startsWith("Prize pool:")) {
                type = TokenType.PRIZE_POOL;
            } else if (nextLine.contains(" finished ")) {
                type = TokenType.PLAYER_RESULT;
            } else {
                type = TokenType.UNKNOWN;
            }

            nextToken = new Token(type, nextLine);
            fileText.append(nextLine).append("\n");
            incrementLineNumber();
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    private boolean startsWithValidPrefix(String line) {
        for (String prefix : VALID_PREFIXES) {

            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Immutable pairing of a line's classification and its text; neither may be null.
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

    private enum TokenType {
        SUMMARY_DECLARATION,
        BUYIN,
        UNKNOWN,
        PLAYER_RESULT,
        PRIZE_POOL,
        EOF;
    }

}
