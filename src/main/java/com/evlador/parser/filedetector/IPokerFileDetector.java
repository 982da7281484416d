/*
 * Detects one network's XML hand histories by an XML declaration followed closely by a session
 * element, and creates the hand parser. Summaries are not supported, and both summary factories
 * throw UnsupportedOperationException. The file check requires a readable .xml file whose absolute
 * path does not contain TempData, and it inspects at most the first four lines. The text check
 * inspects a window of up to the first 200 characters.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.networks.ipoker.IPokerHandParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;

public final class IPokerFileDetector extends FileDetector {
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final String SECOND_LINE = "<session sessioncode=";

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

            boolean isXmlFile = file.getName().endsWith(".xml");
            if (!isXmlFile) {
                return false;
            }

            boolean inTempData = file.getAbsolutePath().contains("TempData");
            if (inTempData) {
                return false;
            }

            // The reader is closed in the finally block on every return path, including exceptions
            // thrown while reading.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String firstLine = StringUtils.trim(reader.readLine());
                // Covers files whose declaration and session element share the first line, such as
                // "<?xml version=\"1.0\"?><session sessioncode=\"5\">". Any declaration version
                // passes this branch.
                if (firstLine != null && firstLine.startsWith("<?xml version=") && firstLine.contains(SECOND_LINE)) {
                    return true;
                }

                if (XML_DECLARATION.equalsIgnoreCase(firstLine)) {
                    String secondTest = reader.readLine();
                    secondTest += reader.readLine();
                    secondTest += reader.readLine();
                    if(secondTest.toLowerCase(Locale.ENGLISH).contains(SECOND_LINE)) {
                        return true;
                    }
                }
                return false;
            }
            finally {
                reader.close();
            }
        }

        @Override
        public boolean match(String handHistoryText) {
            // The declaration comparison ignores case, matching the equalsIgnoreCase test in the
            // file path.
            boolean isXmlText = StringUtils.startsWithIgnoreCase(handHistoryText, XML_DECLARATION);
            if (!isXmlText) {
                return false;
            }

            // The text starts with the 38-character declaration, so it is at least 38 long and
            // index 20 is in range. The window ends at character 200, or at the end of a shorter
            // text. The declaration's tail inside it cannot contain the session marker.
            String secondTest = handHistoryText.substring(20, handHistoryText.length() > 200 ? 200 : handHistoryText.length());
            return secondTest.trim().toLowerCase(Locale.ENGLISH).contains(SECOND_LINE);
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
        return new IPokerHandParser(reader, file);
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
