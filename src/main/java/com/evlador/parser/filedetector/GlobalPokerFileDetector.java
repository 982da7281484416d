/*
 * Recognises one network's JSON-like hand histories by looking for a set of keys and brackets in
 * the text, and creates its hand parser. Summaries are never reported, and the summary factories
 * throw. The file finder reads the first 100 lines and delegates to the same text test. Unlike the
 * other detectors here, it checks neither readability nor file extension first.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.globalpoker.GlobalPokerHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public class GlobalPokerFileDetector extends FileDetector {

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            return isGlobalPokerHandHistoryFile(file, charset);
        }

        @Override
        public boolean match(String handHistoryText) {
            return testHandHistoryText(handHistoryText);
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
        return new GlobalPokerHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new RuntimeException("Not implemented");
    }

    private boolean isGlobalPokerHandHistoryFile(File file, Charset charset) throws IOException {
        String handHistoryText = MatchUtils.getFirst100Lines(file, charset);
        return testHandHistoryText(handHistoryText);
    }

    /**
     * These are substring checks only, with no parsing: all six must appear somewhere, in any
     * order. "{\"id\":1,\"tableIntegrationId\":2,\"seats\":[],\"events\":[]}" passes, while the
     * same text without "events" fails.
     */
    private boolean testHandHistoryText(String handHistoryText) {
        return handHistoryText.contains("{") &&
                handHistoryText.contains("\"id\"") &&
                handHistoryText.contains("}") &&
                handHistoryText.contains("tableIntegrationId") &&
                handHistoryText.contains("seats") &&
                handHistoryText.contains("events");
    }
}
