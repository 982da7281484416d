/*
 * Identifies one network's hand histories by a site marker and builds the matching hand parser.
 * Summary detection always answers false, and both summary-parser factories throw. A file
 * qualifies when it is readable, ends in .txt and passes the marker check through
 * MatchUtils.generousMatch. Raw text qualifies when it contains the marker anywhere, not only at
 * its start.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.betclic.BetclicHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class BetclicFileDetector extends FileDetector {
    /**
     * Public list of markers tried in order, so adding a string widens both the file check and the
     * text check at once.
     */
    public static final List<String> HAND_HISTORY_FILE_STARTS = Arrays.asList(
            "Site: Betclic"
    );

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            // isTournamentSummaryFile returns false here, so acceptance rests on
            // isBetclicHandHistoryFile alone. && short-circuits, so an unreadable or wrongly named
            // file is never opened.
            return file.canRead() &&
                    file.getName().endsWith(".txt") &&
                    (isBetclicHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            for (String prefix : HAND_HISTORY_FILE_STARTS) {
                if (handHistoryText.contains(prefix)) {
                    return true;
                }
            }
            return false;
        }
    };

    private boolean isBetclicHandHistoryFile(File file, Charset charset) throws IOException {
        for (String prefix : HAND_HISTORY_FILE_STARTS) {
            if (MatchUtils.generousMatch(file, prefix, charset)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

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
        return new BetclicHandParser(reader, file);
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
