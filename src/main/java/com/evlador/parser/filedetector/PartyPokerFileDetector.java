/*
 * Recognises PartyPoker hand histories and creates PartyPokerHandParser instances for them. A file
 * is accepted when it is readable and MatchUtils.generousMatch finds the hand history marker;
 * there is no check on the name ending. Text is accepted when it contains the marker anywhere, not
 * only at the start. Summaries are never detected, and both summary factories return null.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.partypoker.PartyPokerHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public final class PartyPokerFileDetector extends FileDetector {
    private static final String HAND_HISTORY_START = "***** Hand History ";

    private final FileFinder fileFinder = new FileFinder() {

        @Override
        public boolean match(File file, Charset charset) throws IOException {
            if (!file.canRead()) {
                return false;
            }

            // With no file-name test, any readable file goes to the marker check.
            if (MatchUtils.generousMatch(file, HAND_HISTORY_START, charset)) {
                return true;
            }

            // This fallback yields false for every file, since isTournamentSummaryFile below
            // always returns false.
            return isTournamentSummaryFile(file, charset);
        }

        @Override
        public boolean match(String handHistoryText) {
            return handHistoryText.contains(HAND_HISTORY_START);
        }
    };

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        return false;
    }

    @Override
    public boolean isTournamentSummaryText(String text) {
        return false;
    }


    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new PartyPokerHandParser(reader, file);
    }

    /**
     * Returns null rather than a parser, so callers must check before using the result.
     */
    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return null;
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        return null;
    }
}
