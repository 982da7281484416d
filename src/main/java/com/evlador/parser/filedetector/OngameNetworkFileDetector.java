/*
 * Recognises Ongame hand histories and hands them to OngameNetworkHandParser. A file is accepted
 * when it is readable, its name ends in .log, .txt or .txt.1, and MatchUtils.match finds the fixed
 * start marker under the given charset. Raw text is accepted only when it begins with that marker.
 * Tournament summaries are never reported, and both summary parser factories throw a
 * RuntimeException.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.ongamenetwork.OngameNetworkHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public final class OngameNetworkFileDetector extends FileDetector {
    private static final String ON_GAME_FILE_START = "***** History for hand ";
    /**
     * Static and shared by every instance, because it reads no instance state.
     */
    private static final FileFinder fileFinder = new FileFinder() {

        @Override
        public boolean match(File file, Charset charset) throws IOException {
            // The cheap readability and name checks run first, so MatchUtils is only called for
            // names that could match.
            return file.canRead() &&
                (file.getName().endsWith(".log") || file.getName().endsWith(".txt") || file.getName().endsWith(".txt.1")) &&
                MatchUtils.match(file, ON_GAME_FILE_START, charset);
        }

        @Override
        public boolean match(String handHistoryText) {
            return handHistoryText.startsWith(ON_GAME_FILE_START);
        }
    };

    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new OngameNetworkHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    /**
     * Always false, so nothing routed through this detector is treated as a summary.
     */
    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        return false;
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        return false;
    }
}
