package com.evlador.parser.filedetector;

import com.evlador.parser.HandParser;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;

public abstract class FileDetector {

    public static FileDetector findFileDetectorFor(final String handHistoryText) {
        PokerNetwork[] values = PokerNetwork.values();
        for (PokerNetwork value : values) {
            FileDetector fileDetector = value.getFileDetector();
            if (fileDetector != null) {
                FileFinder fileFinder = fileDetector.getFileFinder();
                if (fileFinder != null && fileFinder.match(handHistoryText)) {
                    return fileDetector;
                }
            }
        }

        return null;
    }

    public abstract FileFinder getFileFinder();

    /**
     * File type finder
     *
     * @param file    file to be checked
     * @param charset file character set
     * @return true if the file is of the wanted type
     * @throws IOException if the file cannot be read
     */
    public abstract boolean isTournamentSummaryFile(File file, Charset charset) throws IOException;

    /**
     * File type finder
     *
     * @param handHistoryText to be checked
     * @return true if the file is of the wanted type
     */
    public abstract boolean isTournamentSummaryText(String handHistoryText);

    public abstract HandParser createFileParser(Reader reader, File file);

    public abstract TournamentSummaryParser createTournamentSummaryParser(File file, Reader reader) throws IOException;

    public abstract TournamentSummaryParser createTournamentSummaryParser(Reader reader);


    /**
     * Tries parsing a first hand only from given text
     *
     * @param handHistoryText text contents of hand history
     * @return parsed object
     */
    public final Hand parseFirst(String handHistoryText) {
        return createFileParser(new StringReader(handHistoryText), null).parseFirst();
    }

    /**
     * Tries parsing the given text
     *
     * @param handHistoryText text contents of hand history
     * @return parsed objects
     */
    public final List<Hand> parse(String handHistoryText) {
        return createFileParser(new StringReader(handHistoryText), null).parse();
    }


}
