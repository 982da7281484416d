/*
 * Recognises SharkScope Poker Sim hand histories and tournament summaries and creates the matching
 * parsers. A readable .txt file is accepted if MatchUtils.generousMatch finds any hand history
 * header, or if MatchUtils.match finds the summary header. Text must start with one of those
 * headers. isTournamentSummaryText is looser and needs only the summary header and the finishing
 * phrase somewhere in the text.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.sharkscopepokersim.SharkScopePokerSimHandParser;
import com.evlador.parser.networks.sharkscopepokersim.SharkScopePokerSimTournamentSummaryParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class SharkScopePokerSimFileDetector extends FileDetector {

    /**
     * Any one of these prefixes marks a hand history; list order only sets the order of the file
     * scans.
     */
    public static final List<String> HAND_HISTORY_FILE_STARTS =
        Arrays.asList(
            "SharkScope Poker Sim Game #",
            "SharkScope Poker Sim Hand #",
            "SharkScope Poker Sim Home Game #",
            "SharkScope Poker Sim Home Game Hand #",
            "SharkScope Poker Sim Zoom Hand #"
        );

    public static final String SUMMARY_START = "SharkScope Poker Sim Tournament #";
    /**
     * The leading space is part of the match, so "You finished" qualifies but "finished" at the
     * start of the text does not.
     */
    public static final String SUMMARY_END = " finished";

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            // Hand history headers are checked first; the summary check runs only when none of
            // them matches.
            return file.canRead() &&
                file.getName().endsWith(".txt") &&
                (isHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            for (String fileStart : HAND_HISTORY_FILE_STARTS) {
                if (handHistoryText.startsWith(fileStart)) {
                    return true;
                }
            }
            // Here summary text is recognised by its header at the start alone, unlike
            // isTournamentSummaryText, which also needs the finishing phrase.
            return handHistoryText.startsWith(SUMMARY_START);
        }
    };

    private boolean isHandHistoryFile(File file, Charset charset) throws IOException {
        for (String fileStart : HAND_HISTORY_FILE_STARTS) {
            if (MatchUtils.generousMatch(file, fileStart, charset)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        return MatchUtils.match(file, SUMMARY_START, charset);
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // Both markers may sit anywhere: "x SharkScope Poker Sim Tournament #7 ... You finished"
        // passes, while the header without any " finished" fails.
        return handHistoryText.contains(SUMMARY_START) &&
                handHistoryText.contains(SUMMARY_END);
    }

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }


    /**
     * The narrowed return type avoids casts for callers.
     */
    @Override
    public SharkScopePokerSimHandParser createFileParser(Reader reader, File file) {
        return new SharkScopePokerSimHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) {
        return new SharkScopePokerSimTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        // There is no file behind the reader, so null is passed as the file.
        return new SharkScopePokerSimTournamentSummaryParser(reader, null);
    }
}
