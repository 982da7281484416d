/*
 * Recognises one network's hand-history files and texts by their opening header and creates its
 * hand parser. Summaries are never reported, and both summary-parser factories throw. The file
 * check needs a readable .txt file and then tries the long header (version line, blank line, game
 * marker) before the bare game marker. The text check requires the text to begin with either one.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.barriere.BarrierePokerHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class BarrierePokerFileDetector extends FileDetector {
    /**
     * Both starts are needed because a text with the version preamble does not startsWith the
     * short marker, and a text without the preamble does not start with this one.
     */
    private static final String BARRIERE_POKER_FILE_START = "Version: 1.1\n\nBarrierePoker.fr Game #";
    private static final String BARRIERE_POKER_FILE_SHORT_START = "BarrierePoker.fr Game #";
    private static final List<String> FILE_START_LIST = Arrays.asList(BARRIERE_POKER_FILE_START, BARRIERE_POKER_FILE_SHORT_START);

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    /**
     * Returned by getFileFinder. The cheap readability and extension checks come first, so
     * MatchUtils.generousMatch, which is given the file and charset, runs only on candidate files.
     */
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
            // Unlike the file check, this tests only the exact start of the text, with no generous
            // matching.
            return handHistoryText.startsWith(BARRIERE_POKER_FILE_START)
                    || handHistoryText.startsWith(BARRIERE_POKER_FILE_SHORT_START);
        }
    };

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        return false;
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        return false;
    }

    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new BarrierePokerHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new RuntimeException("Not implemented");
    }
}
