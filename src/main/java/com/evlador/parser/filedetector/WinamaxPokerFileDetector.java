/*
 * Recognises Winamax and WamPoker hand histories and Winamax tournament summaries, and builds the
 * matching parsers. The file finder accepts a readable file whose name ends in .txt or _summary
 * when MatchUtils.generousMatch finds any of the four start markers, the summary marker included.
 * The text finder checks only the three hand history markers, but the second of them is also a
 * prefix of the summary header. isTournamentSummaryFile runs its own generous match and checks
 * neither readability nor the name.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.winamax.WinamaxPokerHandParser;
import com.evlador.parser.networks.winamax.WinamaxTournamentSummaryParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class WinamaxPokerFileDetector extends FileDetector {
    private static final String WINAMAX_POKER_FILE_START = "Winamax Poker Game #";
    /**
     * This marker is a prefix of the summary header, so text starting with "Winamax Poker -
     * Tournament summary" also passes the text finder through it.
     */
    private static final String WINAMAX_POKER_FILE_START_2 = "Winamax Poker -";
    private static final String WAM_POKER_FILE_START = "WamPoker Game #";
    private static final String WINAMAX_SUMMARY_START = "Winamax Poker - Tournament summary";
    /**
     * Markers tried in this order by the file finder, which stops at the first match.
     */
    private static final List<String> FILE_START_LIST = Arrays.asList(
        WINAMAX_POKER_FILE_START,
        WINAMAX_POKER_FILE_START_2,
        WAM_POKER_FILE_START,
        WINAMAX_SUMMARY_START
    );

    private final FileFinder fileFinder = new FileFinder() {

        @Override
        public boolean match(File file, Charset charset) throws IOException {
            if (!file.canRead()) {
                return false;
            }
            // The name test runs before any content scan, so only names ending in .txt or _summary
            // reach MatchUtils.
            if (!hasSupportedFilePrefixes(file)) {
                return false;
            }
            for (String fileStartText : FILE_START_LIST) {
                if (MatchUtils.generousMatch(file, fileStartText, charset)) {
                    return true;
                }
            }
            return false;
        }

        // Checks only name endings: "hh.txt" and "x_summary" pass, "hh.log" does not.
        private boolean hasSupportedFilePrefixes(File file) {
            return file.getName().endsWith(".txt") || file.getName().endsWith("_summary");
        }

        @Override
        public boolean match(String handHistoryText) {
            return handHistoryText.startsWith(WINAMAX_POKER_FILE_START) ||
                handHistoryText.startsWith(WINAMAX_POKER_FILE_START_2) ||
                handHistoryText.startsWith(WAM_POKER_FILE_START);
        }
    };

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        // Unlike the finder, this makes no readability or name check before matching.
        return MatchUtils.generousMatch(file, WINAMAX_SUMMARY_START, charset);
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // The header must open the text; a summary header later in the text is not detected.
        return handHistoryText.startsWith(WINAMAX_SUMMARY_START);
    }

    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new WinamaxPokerHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return new WinamaxTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        return new WinamaxTournamentSummaryParser(reader, null);
    }
}
