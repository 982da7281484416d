/*
 * Recognises Unibet hand histories and tournament summaries and builds the matching parsers. A
 * readable .txt file counts as a hand history when MatchUtils.generousMatch finds the hand header.
 * Otherwise it counts as a summary when its first line starts with the summary header, or when its
 * first hundred lines contain that header plus the Buy-In and Total Prize Pool markers. The text
 * finder reuses isTournamentSummaryText, so file and text paths share one summary rule.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.logger.Log;
import com.evlador.parser.networks.unibet.UnibetHandParser;
import com.evlador.parser.networks.unibet.UnibetTournamentSummaryParser;
import com.evlador.parser.util.MatchUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class UnibetFileDetector extends FileDetector {

    /**
     * Single-entry lists. The loops below accept any entry, so a prefix added here extends both
     * the file checks and the text checks.
     */
    public static final List<String> HAND_HISTORY_FILE_STARTS = Arrays.asList("Unibet Hand #");
    public static final List<String> TOURNAMENT_SUMMARY_FILE_STARTS = Arrays.asList("Unibet Tournament #");

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            return file.canRead() &&
                file.getName().endsWith(".txt") &&
                (isUnibetHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            for (String fileStart : HAND_HISTORY_FILE_STARTS) {
                if (handHistoryText.startsWith(fileStart)) {
                    return true;
                }
            }
            return isTournamentSummaryText(handHistoryText);
        }
    };

    private boolean isUnibetHandHistoryFile(File file, Charset charset) throws IOException {
        for (String fileStart : HAND_HISTORY_FILE_STARTS) {
            if (MatchUtils.generousMatch(file, fileStart, charset)) {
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
        // The readability check is repeated because this public method can be reached without
        // going through the finder.
        if (!file.canRead()) {
            return false;
        }
        String firstLine;
        // Try-with-resources closes the stream even when readLine throws.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            firstLine = br.readLine();
        } catch (IOException e) {
            // A read error is logged and reported as no match rather than propagated, although the
            // later getFirst100Lines call can still throw IOException.
            Log.error("Cannot read file in " + this.getClass().getName() + ": " + file.getAbsolutePath() + ", error: " + e.getMessage());
            return false;
        }
        // An empty file has no first line and is never a summary.
        if (firstLine == null) {
            return false;
        }
        for (String fileStart : TOURNAMENT_SUMMARY_FILE_STARTS) {
            if (firstLine.startsWith(fileStart)) {
                return true;
            }
        }
        // Fallback for summaries whose header is not on the first line, for example when a blank
        // line comes first; the text test then needs all three markers.
        final String firstHundredLines = MatchUtils.getFirst100Lines(file, charset);
        return isTournamentSummaryText(firstHundredLines);
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // Null input yields false rather than a NullPointerException.
        if (handHistoryText == null) {
            return false;
        }
        for (String fileStart : TOURNAMENT_SUMMARY_FILE_STARTS) {
            if (handHistoryText.startsWith(fileStart)) {
                return true;
            }
        }
        // Example: text with the header on its third line plus "Buy-In:" and "Total Prize Pool:"
        // passes; if either prize marker is missing, it fails.
        return handHistoryText.contains("Unibet Tournament #") &&
                handHistoryText.contains("Buy-In:") &&
                handHistoryText.contains("Total Prize Pool:");
    }


    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new UnibetHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return new UnibetTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        return new UnibetTournamentSummaryParser(reader, null);
    }
}
