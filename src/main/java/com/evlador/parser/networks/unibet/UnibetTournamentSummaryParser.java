/*
 * Reads a Unibet tournament summary line by line. Each trimmed line is classified into a token
 * type by its prefix, suffix or shape. The sections are walked in order: header, buy-in, entrant
 * count, optional prize pool, start time, ranking lines, then the hero's finishing line. One
 * lookahead token lives in nextToken; skipUntil and readNextToken advance it, and every line read
 * is appended to fileText, which becomes the summary's text. A missing header, buy-in, entrant
 * count or start line, or an empty ranking list, returns null. The hero is found by matching the
 * "You finished in" place against ranking positions. Failing that, an "Unknown" player is reported
 * with position and winnings of zero.
 */
package com.evlador.parser.networks.unibet;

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
import com.evlador.parser.util.SystemUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UnibetTournamentSummaryParser extends TournamentSummaryParser {

    public static final PokerNetwork UNIBET = PokerNetwork.UNIBET;
    /**
     * Placeholder player used when the hero cannot be identified and when a ranking line does not
     * match PLAYER_LINE_PATTERN.
     */
    private static final Player UNIBET_PLAYER_UNKNOWN = new Player(UNIBET, "Unknown");
    /**
     * Used as the currency when neither the buy-in nor the prize pool line reveals one.
     */
    public static final String UNKNOWN_CURRENCY = "EUR";

    /**
     * The start line's " UTC" suffix is stripped before parsing, and the zone is fixed to UTC here
     * instead.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat
            .forPattern("yyyy/MM/dd HH:mm:ss")
            .withZoneUTC();

    /**
     * Captures only the digits of the place, so "You finished in 3rd place" yields 3.
     */
    private static final Pattern HERO_PLACE_PATTERN = Pattern.compile("You finished in (\\d+)(?:st|nd|rd|th) place");
    
    // Regex for parsing player lines: "1: playerName[geographicalLocation] finished result"
    // Geographical location is in square brackets directly after the name and is optional
    private static final Pattern PLAYER_LINE_PATTERN = Pattern.compile("^(\\d+|-):\\s+([^\\[\\s]+(?:\\[[^\\]]+\\])?)\\s+(finished(?:\\s+[^\\n\\r]+)?|still_playing)$");

    private final BufferedReader reader;

    /**
     * Reset at the start of each summary, and appended to for every line read after that.
     */
    private StringBuilder fileText = new StringBuilder();

    private enum TokenType {
        SUMMARY_DECLARATION,
        BUYIN,
        ENTRIES,
        PRIZE_POOL,
        TOURNAMENT_STARTED,
        PLAYER_RANKING,
        HERO_RESULT,
        UNKNOWN,
        EOF
    }

    /**
     * Starts as UNKNOWN rather than EOF, so the first skipUntil reads a line instead of stopping
     * immediately.
     */
    private Token nextToken = new Token(TokenType.UNKNOWN, "");

    public UnibetTournamentSummaryParser(Reader reader, File file) {
        super(file);
        this.reader = new BufferedReader(reader);
    }

    /**
     * Only the €, $ and £ symbols are removed; currency codes such as "EUR" reach
     * CustomNumberParser unchanged.
     */
    private long parseAmountInCents(String amount) {
        // Remove currency symbols and whitespace
        String cleaned = amount.replace("€", "")
                              .replace("$", "")
                              .replace("£", "")
                              .trim();
        return CustomNumberParser.parse(cleaned);
    }

    /**
     * Checks run in the order euro, dollar, pound, and the first hit wins. Null means no currency
     * was found, which lets the caller try the prize pool line next.
     */
    private String detectCurrency(String text) {
        if (text.contains("€") || text.contains("EUR")) {
            return "EUR";
        } else if (text.contains("$") || text.contains("USD")) {
            return "USD";
        } else if (text.contains("£") || text.contains("GBP")) {
            return "GBP";
        }
        return null;
    }

    @Override
    protected TournamentSummary summaryDeclaration() {
        fileText = new StringBuilder();

        // Stops at the next header or at end of input. End of input here means there are no more
        // summaries, so null is returned without a warning.
        skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);
        if (nextToken.type == TokenType.EOF) {
            return null;
        }

        String header = nextToken.text;
        
        // Parse tournament number
        String tournamentNumber = getTournamentNumber(header);

        // Parse tournament description from the declaration line
        String gameTypeStr = header.substring(header.indexOf(",") + 1).trim();
        GameType gameType = parseGameType(gameTypeStr);

        skipUntil(TokenType.BUYIN, TokenType.EOF);
        if (nextToken.type == TokenType.EOF) {
            return null;
        }

        String rawBuyIn = nextToken.text;
        String currency = detectCurrency(rawBuyIn);
        long buyInExcludingRake = 0;
        long rake = 0;
        
        String buyInContent = StringUtils.removeStart(rawBuyIn, "Buy-In:").trim();
        
        // Check if this is the combined format (buy-in + rake)
        if (buyInContent.contains("+")) {
            String[] parts = buyInContent.split("\\+");
            buyInExcludingRake = parseAmountInCents(parts[0]);
            rake = parseAmountInCents(parts[1]);
        } else {
            // Single amount format
            buyInExcludingRake = parseAmountInCents(buyInContent);
        }
        
        // Stake is buy-in plus rake, and rake is 0 in the single-amount format.
        long stakePerBuyin = buyInExcludingRake + rake;
        
        skipUntil(TokenType.ENTRIES, TokenType.EOF);
        if (nextToken.type == TokenType.EOF) {
            Log.warning("Unable to parse tournament summary for " + getFile());
            return null;
        }

        // Parse total entrants
        int entries = Integer.parseInt(nextToken.text.split( " ")[0]);

        // The prize pool is optional, so the scan also stops at the start line. In that case
        // prizePool stays 0.
        skipUntil(TokenType.PRIZE_POOL, TokenType.TOURNAMENT_STARTED, TokenType.EOF);
        long prizePool = 0;
        if (nextToken.type == TokenType.PRIZE_POOL) {
            String prizePoolText = nextToken.text;
            if (currency == null) {
                currency = detectCurrency(prizePoolText);
            }
            prizePool = parseAmountInCents(StringUtils.removeStart(prizePoolText, "Total Prize Pool:"));
        }
        
        if (currency == null) {
            currency = UNKNOWN_CURRENCY;
        }

        // Returns immediately when the previous scan already stopped on the start line.
        skipUntil(TokenType.TOURNAMENT_STARTED, TokenType.EOF);
        if (nextToken.type == TokenType.EOF) {
            Log.warning("Unable to parse incomplete tournament summary: " + getFile());
            return null;
        }
        DateTime startDate = getStartDate();

        // Leaves nextToken on the first token after the ranking lines.
        List<PlayerResult> results = getPlayerRankings();
        
        if (results.isEmpty()) {
            Log.warning("No player results found for " + getFile());
            return null;
        }

        boolean heroUnknown = false;
        int heroPosition = 0;
        // Because the ranking loop stops at the first non-ranking line, the hero line is seen only
        // if it directly follows the rankings.
        if (nextToken.type == TokenType.HERO_RESULT) {
            heroPosition = getRanking();
        }
        // Zero means there was no hero line or no parsable place. The last position is used, for
        // example 6 when six ranking lines were read, and the hero is marked unknown.
        if (heroPosition == 0) {
            heroPosition = results.size(); // Set to last position as fallback
            heroUnknown = true;
        }
        
        // Find player result for the hero's position
        PlayerResult heroPlayerResult = null;
        // The first entry with that position wins. Rows with "-" carry position 0 and never match
        // a real place.
        for (PlayerResult res : results) {
            if (res.getPosition() == heroPosition) {
                heroPlayerResult = res;
                break;
            }
        }
        
        Player hero = (!heroUnknown && heroPlayerResult != null) ? heroPlayerResult.getPlayer() : UNIBET_PLAYER_UNKNOWN;

        long heroResult = 0;
        // "still_playing" and a bare "finished" leave the result at 0. "finished €5.00" is reduced
        // to "€5.00" and then parsed.
        if (heroPlayerResult != null && !heroPlayerResult.getResultString().equals("still_playing")) {
            String resultLine = heroPlayerResult.getResultString().replace("finished", "").trim();
            if (!resultLine.isEmpty()) {
                heroResult = parseAmountInCents(resultLine);
            }
        }
        // Cuts the name at "[Unibet", so "bob[UnibetX]" becomes "bob" and can equal the cleaned
        // names in the result list.
        if (hero.getName().contains("[Unibet")) {
            hero = new Player(hero.getPokerNetwork(), hero.getName().substring(0, hero.getName().indexOf("[Unibet")).trim());
        }
        List<TournamentPlayerResult> playerResults = prepareTournamentPlayerResults(results, heroPosition, heroResult, hero);

        // Report zero position and winnings when the hero could not be identified
        int finalHeroPosition = heroUnknown ? 0 : heroPosition;
        long finalHeroResult = heroUnknown ? 0 : heroResult;

        String tournamentText = fileText.toString();

        // Bounties won are always reported as 0, and play money, zoom and FPP are always false.
        return new TournamentSummary(
                tournamentNumber,           // tournamentNumber
                buyInExcludingRake,        // buyInExcludingRake
                rake,                      // rake
                stakePerBuyin,             // heroTotalStake
                entries,  // totalEntrants
                finalHeroPosition,    
                finalHeroResult,        
                0,
                hero,                      // hero
                startDate,                 // startDate
                currency,                  // currency
                UNIBET,                    // pokerNetwork
                gameType,                  // gameType
                gameTypeStr,               // typeDescription
                false,                     // playMoney
                false,                     // zoomPoker
                false,                     // FPP
                tournamentText,            // tournamentText
                playerResults,             // List of TournamentPlayerResult
                prizePool                  // prizePool
        );
    }

    /**
     * Each name is cleaned the same way as the hero's. The entry equal to the hero takes
     * heroPosition and heroResult, overriding its own values. Every other entry's winnings come
     * from the amount after "finished", and 0 is used for "still_playing", the empty fallback
     * string or a blank amount. The list is returned unmodifiable.
     */
    private List<TournamentPlayerResult> prepareTournamentPlayerResults(List<PlayerResult> results, int heroPosition, long heroResult, Player hero) {

        List<TournamentPlayerResult> list = new ArrayList<>();

        for(PlayerResult pr : results) {
            Player p = pr.getPlayer();
            int position = pr.getPosition();
            // Clean up player name if it contains geographical info
            if (p.getName().contains("[Unibet")) {
                p = new Player(p.getPokerNetwork(), p.getName().substring(0, p.getName().indexOf("[Unibet")).trim());
            }
            long winnings;
            if (p.equals(hero)) {
                winnings = heroResult;
                position = heroPosition;
            }
            else {
                String resStr = pr.getResultString();
                if (resStr.startsWith("finished")) {
                    String amountStr = resStr.replace("finished", "").trim();
                    winnings = StringUtils.isNotBlank(amountStr)
                            ? parseAmountInCents(amountStr)
                            : 0;
                } else {
                    winnings = 0;
                }
            }
            list.add(new TournamentPlayerResult(
                p,
                position,
                winnings,
                "Unspecified"
            ));
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * Matching ignores case. Any text that mentions neither Hold'em spelling nor pot limit omaha
     * is treated as No Limit Hold'em.
     */
    private GameType parseGameType(String gameTypeString) {
        String str = gameTypeString.trim().toLowerCase(Locale.ENGLISH);
        if (str.contains("no limit holdem") || str.contains("no limit hold'em")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        }
        if (str.contains("pot limit omaha")) {
            return GameType.POT_LIMIT_OMAHA;
        }
        return GameType.NO_LIMIT_TEXAS_HOLDEM; // Default fallback
    }

    /**
     * The text left after stripping must fit DATE_FORMATTER; otherwise Joda throws
     * IllegalArgumentException.
     */
    private DateTime getStartDate() {
        String s = nextToken.text.replace("Tournament started ", "")
                                .replace(" UTC", "")
                                .trim();
        return DATE_FORMATTER.parseDateTime(s);
    }

    private int getRanking() {
        String s = nextToken.text;
        Matcher matcher = HERO_PLACE_PATTERN.matcher(s);
        
        // find allows the phrase anywhere in the line. No match returns 0, which triggers the
        // unknown-hero fallback.
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        
        return 0;
    }

    /**
     * Takes the text between the first '#' and the first comma. A header without a comma there
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public String getTournamentNumber(String text) {
        int startPos = text.indexOf('#') + 1;
        int endPos = text.indexOf(',');
        return text.substring(startPos, endPos).trim();
    }

    private List<PlayerResult> getPlayerRankings() {
        // Also stops at the hero line. If that line comes before any ranking, the list stays empty
        // and the summary is dropped.
        skipUntil(TokenType.PLAYER_RANKING, TokenType.HERO_RESULT, TokenType.EOF);
        
        List<PlayerResult> results = new ArrayList<>();
        while (nextToken.type == TokenType.PLAYER_RANKING) {
            results.add(extractPlayerWithResultString());
            readNextToken();
        }
        return results;
    }

    private PlayerResult extractPlayerWithResultString() {
        String text = nextToken.text;
        
        Matcher matcher = PLAYER_LINE_PATTERN.matcher(text);
        if (matcher.matches()) {
            String posStr = matcher.group(1);
            // A "-" position is stored as 0. The name keeps its bracketed suffix, which later code
            // strips.
            int position = posStr.equals("-") ? 0 : Integer.parseInt(posStr);
            String playerName = matcher.group(2).trim();
            String result = matcher.group(3).trim();
            
            return new PlayerResult(
                new Player(UNIBET, playerName),
                position,
                result,
                "Unspecified"
            );
        }
        
        // Fallback for lines that don't match the pattern
        return new PlayerResult(UNIBET_PLAYER_UNKNOWN, 0, "", "Unspecified");
    }

    /**
     * Returns at once when the current token already has a wanted type. It also always stops at
     * EOF, even when EOF is not listed.
     */
    private void skipUntil(TokenType... tokenTypes) {
        while (!ArrayUtils.contains(tokenTypes, nextToken.type)
                && nextToken.type != TokenType.EOF) {
            readNextToken();
        }
    }

    private void readNextToken() {
        try {
            // Reading past end of input raises EOFException, which is reported as ParserException.
            if (nextToken.type == TokenType.EOF) {
                throw new EOFException();
            }
            String nextLine = reader.readLine();
            if (nextLine != null) {
                // Non-breaking spaces are removed outright rather than turned into spaces, and
                // then the line is trimmed.
                nextLine = nextLine.replace("\u00A0", "").trim();
            }
            
            // The first matching test wins. For example, a line ending in " players" is ENTRIES
            // even if it starts with "1:".
            final TokenType type;
            if (nextLine == null) {
                type = TokenType.EOF;
                // The empty text satisfies Token's non-null requirement.
                nextLine = "";
            }
            else if (nextLine.startsWith("Unibet Tournament #")) {
                type = TokenType.SUMMARY_DECLARATION;
            }
            else if (nextLine.startsWith("Buy-In:")) {
                type = TokenType.BUYIN;
            }
            else if (nextLine.endsWith(" players")) {
                type = TokenType.ENTRIES;
            }
            else if (nextLine.startsWith("Total Prize Pool:")) {
                type = TokenType.PRIZE_POOL;
            }
            else if (nextLine.startsWith("Tournament started ")) {
                type = TokenType.TOURNAMENT_STARTED;
            }
            else if (nextLine.startsWith("You finished in ")) {
                type = TokenType.HERO_RESULT;
            }
            else if (nextLine.matches("^(\\d+|-):\\s+.*")) {
                type = TokenType.PLAYER_RANKING;
            }
            else {
                type = TokenType.UNKNOWN;
            }

            nextToken = new Token(type, nextLine);
            // End of input also appends its empty text, which adds one trailing separator.
            fileText.append(nextLine).append(SystemUtils.LINE_SEPARATOR);
            incrementLineNumber();
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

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
    }

    /**
     * Holds one ranking line before names are cleaned and winnings are parsed. Every construction
     * in the parser passes "Unspecified" as the location.
     */
    private static class PlayerResult {
        private final Player player;
        private final String geographicalLocation;
        private final int position;
        private final String resultString;  // e.g. "finished", "finished €5.00" or "still_playing"

        public PlayerResult(Player player, int position, String resultString, String location) {
            this.player = player;
            this.position = position;
            this.resultString = resultString;
            this.geographicalLocation = location;
        }

        public Player getPlayer() { return player; }
        public int getPosition() { return position; }
        public String getResultString() { return resultString; }
        public String getGeographicalLocation() { return geographicalLocation; }
    }

}
