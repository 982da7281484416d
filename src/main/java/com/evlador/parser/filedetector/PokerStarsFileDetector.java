/*
 * Recognises hand histories and tournament summaries whose headers begin with the PokerStars, Full
 * Tilt, Sisal or Betfair prefixes listed here, and creates PokerStars parsers for both. The file
 * finder requires a readable .txt file. It then tries each hand history header with
 * MatchUtils.generousMatch and, if none matches, each summary header with MatchUtils.match. The
 * text finder checks the same two lists with startsWith, while isTournamentSummaryText applies its
 * own contains-based rule.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.pokerstars.PokerStarsHandParser;
import com.evlador.parser.networks.pokerstars.PokerStarsTournamentSummaryParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class PokerStarsFileDetector extends FileDetector {

    /**
     * Any one prefix marks a hand history; the order only decides which is scanned first, since
     * the first match returns true.
     */
    public static final List<String> HAND_HISTORY_FILE_STARTS =
        Arrays.asList(
            "PokerStars Game #",
            "PokerStars Hand #",
            "Full Tilt Hand #",
            "PokerStars Home Game #",
            "PokerStars Home Game Hand #",
            "PokerStars Zoom Hand #",
            "Sisal Hand #",
            "Betfair Hand #",
            "Betfair Zoom Hand #"
        );

    public static final String POKER_STARS_SUMMARY_START_1 = "PokerStars Tournament #";
    public static final String POKER_STARS_SUMMARY_START_2 = "Full Tilt Tournament #";
    public static final String POKER_STARS_SUMMARY_START_3 = "Betfair Tournament #";
    public static final String POKER_STARS_SUMMARY_START_4 = "Sisal Tournament #";

    public static final List<String> TOURNAMENT_SUMMARY_STARTS =
        Arrays.asList(
            POKER_STARS_SUMMARY_START_1,
            POKER_STARS_SUMMARY_START_2,
            POKER_STARS_SUMMARY_START_3,
            POKER_STARS_SUMMARY_START_4
        );

    public static final String POKER_STARS_SUMMARY_END_1 = "You finished";
    public static final String POKER_STARS_SUMMARY_END_2 = "Tournament finished";
    /**
     * The leading space is part of the match, so both "You finished" and "Tournament finished"
     * contain it, but "finished" at the very start of the text does not.
     */
    public static final String POKER_STARS_SUMMARY_END_3 = " finished";



    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            // Hand history headers are tested before summary headers, so a file that matches both
            // is accepted through the first branch.
            return file.canRead() &&
                file.getName().endsWith(".txt") &&
                (isPokerStarsHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            for (String fileStart : HAND_HISTORY_FILE_STARTS) {
                if (handHistoryText.startsWith(fileStart)) {
                    return true;
                }
            }
            for (String summaryStart : TOURNAMENT_SUMMARY_STARTS) {
                if (handHistoryText.startsWith(summaryStart)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Returns true on the first header found by MatchUtils.generousMatch and false when the list
     * is exhausted.
     */
    private boolean isPokerStarsHandHistoryFile(File file, Charset charset) throws IOException {
        for (String fileStart : HAND_HISTORY_FILE_STARTS) {
            if (MatchUtils.generousMatch(file, fileStart, charset)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        // Uses MatchUtils.match rather than the generousMatch used for hand histories, so
        // summaries follow that method's stricter or different rules.
        for (String summaryStart : TOURNAMENT_SUMMARY_STARTS) {
            if (MatchUtils.match(file, summaryStart, charset)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // A Full Tilt summary header at position zero is enough on its own; anywhere else it does
        // not count, because the stream below filters it out. For example, "PokerStars Tournament
        // #5 ... You finished" passes, while a Full Tilt header in mid-text fails.
        if (handHistoryText.startsWith(POKER_STARS_SUMMARY_START_2)) {
            return true;
        }
        // Other summaries only count when they also contain " finished"
        return handHistoryText.contains(POKER_STARS_SUMMARY_END_3) &&
            TOURNAMENT_SUMMARY_STARTS.stream()
            .filter(start -> !start.equals(POKER_STARS_SUMMARY_START_2)).anyMatch(handHistoryText::contains);
    }

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    /**
     * The narrowed return type gives callers a PokerStarsHandParser without a cast.
     */
    @Override
    public PokerStarsHandParser createFileParser(Reader reader, File file) {
        return new PokerStarsHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        // Note the parameter order: the reader is passed to the parser first and the file second.
        return new PokerStarsTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        // Text-only input has no file behind it, so null is passed as the file.
        return new PokerStarsTournamentSummaryParser(reader, null);
    }
}
