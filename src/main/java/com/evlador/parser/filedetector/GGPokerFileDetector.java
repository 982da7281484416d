/*
 * Detects one network's hand histories and tournament summaries and builds the matching parsers. A
 * hand history must start with "Poker Hand #" and must not contain ₮, the character
 * CoinPokerFileDetector requires for the same kind of header. A summary is recognised by three
 * phrases that must all appear. The file finder accepts either kind; file-based summary creation
 * works, while the reader-only variant throws.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.logger.Log;
import com.evlador.parser.networks.ggpoker.GGHandParser;
import com.evlador.parser.networks.ggpoker.GGTournamentSummaryParser;
import com.evlador.parser.util.FileUtils;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class GGPokerFileDetector extends FileDetector {
    public static final List<String> HAND_HISTORY_FILE_STARTS = Arrays.asList(
            "Poker Hand #"
    );

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            return file.canRead() &&
                    file.getName().endsWith(".txt") &&
                    (isGGPokerHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            for (String prefix : HAND_HISTORY_FILE_STARTS) {
                if (handHistoryText.startsWith(prefix)) {
                    // Once a prefix matches, the ₮ test alone decides the result, without trying
                    // the remaining prefixes.
                    return !handHistoryText.contains("₮");
                }
            }
            return false;
        }
    };

    private boolean isGGPokerHandHistoryFile(File file, Charset charset) throws IOException {
        for (String prefix : HAND_HISTORY_FILE_STARTS) {
            if (MatchUtils.generousMatch(file, prefix, charset)) {
                // generousMatch only confirms the header. The ₮ check scans just the first 100
                // lines, so a ₮ that appears later in the file does not exclude it.
                String text = MatchUtils.getFirst100Lines(file, charset);
                return !text.contains("₮");
            }
        }
        return false;
    }

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) throws IOException {
        // Reads the whole file rather than a prefix. A read failure is logged, text stays null,
        // and the method answers false instead of propagating the exception.
        String text = null;
        try {
            text = FileUtils.readFile(file.getAbsolutePath(), charset);
        }
        catch (IOException e) {
            Log.error("Cannot read file in " + getClass().getName() + ": " + file.getAbsolutePath() + ", error: " + e.getMessage());
        }
        return text != null && isTournamentSummaryText(text);
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // All three phrases are required. A text with "Tournament #" and "Buy-in:" but no
        // "finished the tournament" is not a summary.
        return handHistoryText.contains("Tournament #") &&
                handHistoryText.contains("Buy-in:") &&
                handHistoryText.contains("finished the tournament");
    }

    @Override
    public GGHandParser createFileParser(Reader reader, File file) {
        return new GGHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return new GGTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new RuntimeException("Not implemented");
    }
}
