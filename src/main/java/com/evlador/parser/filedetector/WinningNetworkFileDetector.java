/*
 * Recognises Winning network hand-history and tournament-summary files and builds the parser for
 * each kind. The nested finder accepts a file by its extension and by marker text, and it checks
 * the newer "Hand #" formats before the older "Game started at: " format. Summary detection reads
 * the whole file and needs two fixed keys to appear in it. createFileParser reads the first line
 * without using up the reader it was given, then picks the V1 or V2 hand parser from that line.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.networks.winningnetwork.WPNTournamentSummaryParser;
import com.evlador.parser.networks.winningnetwork.WinningNetworkV1HandParser;
import com.evlador.parser.networks.winningnetwork.WinningNetworkV2HandParser;
import com.evlador.parser.util.FileUtils;
import com.evlador.parser.util.MatchUtils;
import com.evlador.parser.util.UnicodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinningNetworkFileDetector extends FileDetector {

    private static final String V1_HAND_START = "Game started at: ";
    /**
     * Headers of the newer format; both the file check and the text check try them in list order.
     */
    private static final List<String> V2_HAND_STARTS = Arrays.asList("Hand #", "Game Hand #");

    /**
     * Matches a header such as "Hand #12345 -": the literal text, one or more digits, then a space
     * and a dash.
     */
    private static final String V2_HAND_MATCH_REGEX = "Hand #\\d+ -";


    @Override
    public FileFinder getFileFinder() {
        return new MyFileFinder();
    }

    @Override
    public boolean isTournamentSummaryFile(File file, Charset charset) {
        // If reading fails, the trace is printed and text stays null, which
        // isTournamentSummaryText rejects as blank, so the result is false.
        String text = null;
        try {
            text = FileUtils.readFile(file.getAbsolutePath(), charset);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isTournamentSummaryText(text);
    }

    @Override
    public boolean isTournamentSummaryText(String handHistoryText) {
        if (StringUtils.isBlank(handHistoryText)) {
            return false;
        }

        // Both keys must be present; either one alone is not enough.
        return handHistoryText.contains("tournament_number") && handHistoryText.contains("tournament_finishes");
    }

    @Override
    public HandParser createFileParser(Reader reader, File file) {

        try {
            String firstLine;
            if (reader instanceof StringReader) {
                // A BufferedReader may read ahead well past the first line, so the StringReader is
                // reset to its default mark at position 0 and the parser sees the whole text.
                firstLine = new BufferedReader(reader).readLine();
                reader.reset();
            } else if (reader instanceof UnicodeReader) {
                UnicodeReader ur = (UnicodeReader) reader;
                Charset charset = ur.getDefaultCharset();

                // The file is opened a second time with the reader's default charset, so the
                // caller's UnicodeReader is not advanced before the parser uses it.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
                    firstLine = br.readLine();
                }
            } else {
                throw new IllegalStateException("reader parameter to createFileParser must be either StringReader or UnicodeReader");
            }

            // Only the first line decides the parser: a first line starting with "Game started at:
            // " gives V1, and any other first line gives V2.
            if (firstLine.startsWith(V1_HAND_START)) {
                return new WinningNetworkV1HandParser(reader, file);
            } else {
                return new WinningNetworkV2HandParser(reader, file);
            }

        } catch (IOException e) {
            throw new RuntimeException("Failed to determine whether WPN file format is V1 or V2");
        }
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) {
        return new WPNTournamentSummaryParser(reader, file);
    }

    @Override
    public TournamentSummaryParser createTournamentSummaryParser(Reader reader) {
        throw new RuntimeException("Not implemented");
    }

    private static class MyFileFinder implements FileFinder {

        @Override
        public boolean match(File file, Charset charset) throws IOException {
            if (!file.canRead()) {
                return false;
            }

            // ".ots" files are accepted without reading them; any other name that does not end in
            // ".txt" is rejected.
            if (file.getName().endsWith(".ots")) {
                return true;
            } else if (!file.getName().endsWith(".txt")) {
                return false;
            }

            for (String handStart : V2_HAND_STARTS) {
                // The first V2 header found settles the result, so the V1 check below runs only
                // when neither V2 header matched.
                if (MatchUtils.generousMatch(file, handStart, charset)) {
                    // make sure it's not a Hustlers format by checking for phrase "NYC Hustlers"
                    if (MatchUtils.generousMatch(file, "NYC Hustlers", charset)) {
                        return false;
                    }
                    if (MatchUtils.generousMatch(file, "\u20AE", charset)) {
                        return false;
                    }

                    // check the first 100 lines for "Hand # ....."
                    String text = MatchUtils.getFirst100Lines(file, charset);
                    Pattern pattern = Pattern.compile(V2_HAND_MATCH_REGEX);
                    Matcher matcher = pattern.matcher(text);
                    // Finding a V2 header somewhere is not enough; a numbered "Hand #<digits> -"
                    // header must also appear within the first 100 lines.
                    return matcher.find();
                }
            }

            return MatchUtils.generousMatch(file, V1_HAND_START, charset);
        }

        @Override
        public boolean match(String handHistoryText) {
            for (String handStart : V2_HAND_STARTS) {
                // For raw text the V2 header must be at the very start, not just somewhere in it.
                if (handHistoryText.startsWith(handStart) && !handHistoryText.contains("\u20AE")) {
                    return true;
                }
            }

            return handHistoryText.startsWith(V1_HAND_START);
        }
    }
}
