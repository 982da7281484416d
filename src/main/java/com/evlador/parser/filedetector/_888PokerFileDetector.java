/*
 * Recognises 888-family hand-history and tournament-summary files by their opening lines and
 * builds the matching parsers. The fragment list covers several brand headers and is lowercased
 * once, so every check compares text lowercased with Locale.ENGLISH. A hand history needs a "#game
 * no : " first line followed by a branded header that contains "hand history". A summary needs a
 * first line that starts with one of the fragments and contains "tournament summary". The file
 * finder accepts a readable ".txt" file that passes either check.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.networks._888poker._888PokerHandParser;
import com.evlador.parser.networks._888poker._888PokerTournamentSummaryParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;

public final class _888PokerFileDetector extends FileDetector {

    private static final String LINE_1_PREFIX = "#game no : ";

    private static final String[] KNOWN_888_LINE_START_FRAGMENTS = {
            "***** cassava",
            "***** tournament summary *****",
            "***** towertorneospoker",
            "***** lotospoker",
            "***** 888",
            "***** luckyacepoker",
            "***** wsop",
            "***** poker.ro"
    };

    /**
     * Lowercases with Locale.ENGLISH so the result does not depend on the default locale.
     */
    private static String [] toLower(String[] lineStarts) {
        String [] result = new String[lineStarts.length];
        for (int i = 0; i < lineStarts.length; i++) {
            result[i] = lineStarts[i].toLowerCase(Locale.ENGLISH);
        }
        return result;
    }

    /**
     * Must be declared after KNOWN_888_LINE_START_FRAGMENTS, because static fields are set up in
     * text order and toLower would otherwise get null.
     */
    private static final String[] LINE_STARTS_LOWER_CASE = toLower(KNOWN_888_LINE_START_FRAGMENTS);

    /**
     * This is the same array object as LINE_STARTS_LOWER_CASE, so hand and summary checks always
     * use one fragment list.
     */
    private static final String[] TOURNAMENT_SUMMARY_FRAGMENTS = LINE_STARTS_LOWER_CASE; // same list

    private final FileFinder fileFinder = new FileFinder() {
        @Override
        public boolean match(File file, Charset charset) throws IOException {
            if (!file.canRead()) {
                return false;
            }

            if (!file.getName().endsWith(".txt")) {
                return false;
            }

            boolean handHistoryFile = isHandHistoryFile(file, charset);
            // Both checks run, each opening the file on its own, so a matching file is read twice.
            boolean tournamentSummaryFile = isTournamentSummaryFile(file, charset);

            return handHistoryFile || tournamentSummaryFile;
        }

        @Override
        public boolean match(String handHistoryText) {
            // Only the first 200 characters are checked, so both the prefix and the brand header
            // must appear early in the text.
            String start = StringUtils.left(handHistoryText, 200);
            String lowerCaseStart = start.toLowerCase(Locale.ENGLISH);

            boolean hasGameNoPrefix = lowerCaseStart.startsWith(LINE_1_PREFIX);
            if (!hasGameNoPrefix) {
                return false;
            }

            for (String handHistoryFragment : LINE_STARTS_LOWER_CASE) {

                // The fragment and "hand history" may sit anywhere in those 200 characters, for
                // example "#Game No : 1\n***** 888poker Hand History".
                if (lowerCaseStart.contains(handHistoryFragment) && (lowerCaseStart.contains("hand history"))) {
                    return true;
                }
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
        if (!file.canRead()) {
            return false;
        }

        String firstLine;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            firstLine = br.readLine();
        }

        // An empty file gives a null first line, which the helper rejects.
        return isLineTournamentSummaryHeader(firstLine);
    }

    private boolean isLineTournamentSummaryHeader(String firstLine) {
        if (firstLine == null) {
            return false;
        }
        String firstLineLower = firstLine.toLowerCase(Locale.ENGLISH);

        for (String tournamentSummaryFragment : TOURNAMENT_SUMMARY_FRAGMENTS) {
            // The line must start with a fragment and also contain "tournament summary"; for
            // example "***** 888poker Tournament Summary *****" passes through the "***** 888"
            // fragment.
            if (firstLineLower.startsWith(tournamentSummaryFragment)) {
                if (firstLineLower.contains("tournament summary")) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isHandHistoryFile(File file, Charset charset) throws IOException {

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            String firstLine = br.readLine();

            // The prefix test ignores case here, while the text matcher above lowercases the text
            // first.
            if (!StringUtils.startsWithIgnoreCase(firstLine, LINE_1_PREFIX)) {
                return false;
            }

            // The brand header is looked for only on the second line of the file.
            String secondLine = br.readLine();
            if (secondLine == null) {
                return false;
            }
            String lineLowerCase = secondLine.toLowerCase(Locale.ENGLISH);

            for (String handHistoryFragment : LINE_STARTS_LOWER_CASE) {
                if (lineLowerCase.contains(handHistoryFragment) && (lineLowerCase.contains("hand history"))) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        // The first 200 characters are passed as one "line", so "tournament summary" may be found
        // after a line break within that span.
        return isLineTournamentSummaryHeader(StringUtils.left(handHistoryText, 200));
    }

    @Override
    public HandParser createFileParser(Reader reader, File file) {
        return new _888PokerHandParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException {
        return new _888PokerTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        // No file is available on this path, so the parser gets null for it.
        return new _888PokerTournamentSummaryParser(reader, null);
    }
}
