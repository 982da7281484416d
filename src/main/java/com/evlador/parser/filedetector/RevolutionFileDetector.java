/*
 * Recognises hand-history files and texts by their first line and hands matching readers to
 * RevolutionHandParser. A file matches only when it is readable, its name ends with the
 * case-sensitive ".txt", and its first line, after leading non-ASCII characters are dropped,
 * starts with "Hand#" and contains " -- ". Tournament summaries are never recognised.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.revolution.RevolutionHandParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class RevolutionFileDetector extends FileDetector {

    /**
     * A single matcher instance is created per detector and is the one getFileFinder returns.
     */
    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            // These checks run before the file is opened, so rejected files cost no read.
            if (!file.canRead()) {
                return false;
            }
            if (!file.getName().endsWith(".txt")) {
                return false;
            }
            String firstLine;
            // Only the first line is read, and try-with-resources closes the stream even if
            // reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
                firstLine = reader.readLine();
            }
            if (firstLine == null) {
                return false;
            }
            // Skip leading non-ASCII bytes such as a byte order mark
            byte[] bytes = firstLine.getBytes(StandardCharsets.UTF_8);
            int index;
            // Java bytes are signed, so every UTF-8 byte of a non-ASCII character is negative; a
            // BOM (U+FEFF, three bytes) gives index 3.
            for (index = 0; index < bytes.length && bytes[index] < 0; index++);
            final String firstLineRevised = new String(bytes, index, bytes.length - index, StandardCharsets.UTF_8);
            if (firstLineRevised.startsWith("Hand#") && firstLineRevised.contains(" -- ")) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean match(String handHistoryText) {
            // Unlike the file check, no leading characters are stripped here, so the text must
            // begin with "Hand#".
            if (handHistoryText.startsWith("Hand#") && handHistoryText.contains(" -- ")) {
                return true;
            }
            return false;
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
        return new RevolutionHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new RuntimeException("not implemented");
    }
}
