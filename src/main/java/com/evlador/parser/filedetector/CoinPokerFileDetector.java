/*
 * Decides whether a file or text is one network's hand history and creates its hand parser.
 * Summaries are never detected, and both summary factories return null. The file and text paths
 * both end in isMatch. The file path reads only the first 100 lines through MatchUtils, and when
 * their content does not match it falls back to finding the network name anywhere in the
 * lower-cased absolute path.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.logger.Log;
import com.evlador.parser.networks.coinpoker.CoinPokerHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoinPokerFileDetector extends FileDetector{

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            return file.canRead() && file.getName().endsWith(".txt") &&
                    (isCoinPokerHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            return isMatch(handHistoryText);
        }
    };

    private boolean isCoinPokerHandHistoryFile(File file, Charset charset) throws IOException {
        String text = MatchUtils.getFirst100Lines(file, charset);

        if (isMatch(text)) {
            return true;
        }

        try {
            // Locale.ENGLISH keeps lower-casing independent of the default locale, so a mixed-case
            // folder name still matches the lower-case literal.
            String filePath = file.getAbsolutePath().toLowerCase(Locale.ENGLISH);
            return filePath.contains("coinpoker");
        }
        catch (Exception e) {
            // Any failure while building the path is logged and treated as no match instead of
            // propagating.
            Log.error("CoinPoker hand history file path error: " + e.getMessage() + ", file path: " + file.getAbsolutePath());
            return false;
        }
    }

    /**
     * Accepts an explicit site hand header. Otherwise a generic "Hand #<digits>:" header counts
     * only when the ₮ character also appears, so "Hand #123: ... 5₮" matches while "Hand #123:"
     * alone does not. GGPokerFileDetector applies the reverse ₮ test to its own header, which
     * keeps the two detectors apart.
     */
    private boolean isMatch(String text) {
        if (text.contains("CoinPoker Hand #")) {
            return true;
        }

        // find() searches anywhere in the text, not only at its start.
        Pattern pattern = Pattern.compile("Hand #\\d+:");
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            return text.contains("₮");
        }

        return false;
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
        return new CoinPokerHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return null;
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        return null;
    }
}
