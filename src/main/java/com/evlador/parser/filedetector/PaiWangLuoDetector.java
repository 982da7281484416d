/*
 * Recognises hand histories that open with an Ignition, Bovada or Bodog hand header and builds a
 * PWLHandParser for them. The file finder needs a readable .txt file whose first 40 characters,
 * read with the given charset, start with one of those headers. The summary branch it also
 * consults always returns false here. Summary parsers are not supported, and their factories
 * throw.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.paiwangluo.PWLHandParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public class PaiWangLuoDetector extends FileDetector {

    /**
     * Not static, because the anonymous class calls this detector's own instance methods.
     */
    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            return file.canRead() &&
                file.getName().endsWith(".txt") &&
                (isPWLHandHistoryFile(file, charset) || isTournamentSummaryFile(file, charset));
        }

        @Override
        public boolean match(String handHistoryText) {
            return isPWLHandHistory(handHistoryText);
        }
    };

    private boolean isPWLHandHistoryFile(File file, Charset charset) throws IOException {
        if (file.length() < 50) { //If file length is less than 50 bytes, then this is not a hand history file
            return false;
        }
        String text = "";
        FileReader reader = new FileReader(file, charset);

        // A 40-character window is enough, since the longest header tested, "Ignition Hand #", has
        // 15 characters; any unfilled slots stay as '\0' after the prefix and do not affect
        // startsWith.
        char[] buffer = new char[40];
        reader.read(buffer);
        text = new String(buffer);
        reader.close();

        return isPWLHandHistory(text);
    }

    /**
     * Null-safe, so a null text gives false instead of a NullPointerException.
     */
    private boolean isPWLHandHistory(String text) {
        return text != null && 
                (text.startsWith("Ignition Hand #") || text.startsWith("Bovada Hand #") || text.startsWith("Bodog Hand #"));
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
        return new PWLHandParser(reader, file);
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
