/*
 * Recognises one network's hand histories and tournament summaries from a fixed set of opening
 * strings, and creates a parser for each kind. FILE_START_LIST mixes hand starts and summary
 * starts, so the FileFinder accepts either kind. isTournamentSummaryFile and
 * isTournamentSummaryText then separate the two, and each kind has its own factory.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.fulltilt.FullTiltHandParser;
import com.evlador.parser.networks.fulltilt.FullTiltTournamentSummaryParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class FullTiltFileDetector extends FileDetector {
    private static final String FULL_TILT_FILE_START = "Full Tilt Poker Game #";
    private static final String FULL_TILT_FILE_FRANCE_START = "Full Tilt Poker.fr Game #";
    private static final String FULL_TILT_FILE_START_OLD = "FullTiltPoker Game #";
    private static final String FULL_TILT_SUMMARY_START = "Full Tilt Poker Tournament Summary";
    private static final String FULL_TILT_SUMMARY_FRANCE_START = "Full Tilt Poker.fr Tournament Summary";
    /**
     * The list order is the test order, and both finder methods return on the first start that
     * matches.
     */
    private static final List<String> FILE_START_LIST = Arrays.asList(
            FULL_TILT_FILE_START, FULL_TILT_FILE_FRANCE_START, FULL_TILT_FILE_START_OLD,
            FULL_TILT_SUMMARY_START, FULL_TILT_SUMMARY_FRANCE_START);

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            if (!file.canRead()) {
                return false;
            }

            if (!file.getName().endsWith(".txt")) {
                return false;
            }

            for (String fileStartText : FILE_START_LIST) {
                if (MatchUtils.generousMatch(file, fileStartText, charset)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean match(String handHistoryText) {
            // The text must begin with one of the five starts. "Full Tilt Poker.fr Game #1" passes
            // through the .fr start, because it does not begin with "Full Tilt Poker Game #".
            for (String fileStartText : FILE_START_LIST) {
                if (handHistoryText.startsWith(fileStartText)) {
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        // Tests both summary starts through MatchUtils.generousMatch, with the plain start tried
        // first.
        return MatchUtils.generousMatch(file, FULL_TILT_SUMMARY_START, charset) ||
                MatchUtils.generousMatch(file, FULL_TILT_SUMMARY_FRANCE_START, charset);
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // Only the summary start without the .fr part is tested here, and it must sit at the very
        // beginning of the text.
        return handHistoryText.startsWith(FULL_TILT_SUMMARY_START);
    }

    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new FullTiltHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return new FullTiltTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        // With no file available, the parser receives null in place of one.
        return new FullTiltTournamentSummaryParser(reader, null);
    }
}
