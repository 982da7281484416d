/*
 * Recognises one network's hand histories by a leading description element and creates its hand
 * parser. Summaries are never reported, and both summary factories throw
 * UnsupportedOperationException. Files must be readable and end in .xml or .txt before
 * MatchUtils.generousMatch checks their content, while raw text must start exactly with the
 * element opening.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.networks.mergenetwork.MergeNetworkHandParser;
import com.evlador.parser.util.MatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public final class MergeNetworkFileDetector extends FileDetector {
    /**
     * Only the tag name and the opening of its type attribute are matched, so any type value, such
     * as "<description type=\"Holdem\"", passes.
     */
    private static final String MERGE_NETWORK_FILE_START = "<description type=\"";

    @Override
    public FileFinder getFileFinder() {
        return fileFinder;
    }

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            if (!file.canRead()) {
                return false;
            }

            // Both extensions are accepted, so the same markup is found whether it was saved as
            // .xml or as .txt.
            boolean correctEnding = file.getName().endsWith(".xml") || file.getName().endsWith(".txt");
            if (!correctEnding) {
                return false;
            }

            return MatchUtils.generousMatch(file, MERGE_NETWORK_FILE_START, charset);
        }

        @Override
        public boolean match(String handHistoryText) {
            return handHistoryText.startsWith(MERGE_NETWORK_FILE_START);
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
        return new MergeNetworkHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new UnsupportedOperationException();
    }
}
