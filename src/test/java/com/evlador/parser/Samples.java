package com.evlador.parser;

import com.evlador.parser.filedetector.NetworkAndCharsetDetector;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.summary.HandSummary;
import com.evlador.parser.util.UnicodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Test helper: finds a sample among the test resources and parses it the ways the library offers,
 * from its text (HandFactory) and from the file (NetworkAndCharsetDetector, then the network's parser).
 */
public final class Samples {

    private Samples() {
    }

    /** The sample file named relative to the test class's package. */
    public static File file(Class<?> owner, String name) {
        // A name without a leading slash resolves against the owner's package. A missing resource
        // gives null, so the assertion fails with the name instead of a NullPointerException.
        URL url = owner.getResource(name);
        assertNotNull(url, name);
        try {
            // new File(URI) takes only file: URIs, so samples must sit on disk and not inside a
            // jar.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static NetworkAndCharsetDetector detect(File file) throws IOException {
        NetworkAndCharsetDetector detector = NetworkAndCharsetDetector.detect(file);
        assertNotNull(detector, "not detected: " + file.getName());
        return detector;
    }

    public static Reader open(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // The file is opened once here for reading and once more inside detect for detection.
        return new UnicodeReader(in, detect(file).getDetectedCharset());
    }

    public static String text(File file) throws IOException {
        StringWriter text = new StringWriter();
        try (Reader reader = open(file)) {
            // This copies the whole file, and the reader is closed even if the copy fails.
            reader.transferTo(text);
        }
        return text.toString();
    }

    public static List<Hand> fromText(File file) throws IOException {
        return HandFactory.createHands(text(file));
    }

    public static List<Hand> fromFile(File file) throws IOException {
        try (Reader reader = open(file)) {
            // Detection runs again here rather than reusing a result, so each route reads the file
            // on its own.
            return detect(file).getDetectedPokerNetwork().getFileDetector().createFileParser(reader, file).parse();
        }
    }

    /** Parses the sample from its text and from the file, checks both give the same hands, and returns the file's. */
    public static List<Hand> hands(Class<?> owner, String name) throws IOException {
        File file = file(owner, name);
        List<Hand> fromFile = fromFile(file);
        // Both routes must give equal lists in the same order; the file's hands are the ones
        // returned.
        assertEquals(fromText(file), fromFile, name);
        return fromFile;
    }

    public static List<TournamentSummary> summaries(Class<?> owner, String name) throws IOException {
        File file = file(owner, name);
        try (Reader reader = open(file)) {
            return detect(file).getDetectedPokerNetwork().getFileDetector().createTournamentSummaryParser(file, reader).parseAll();
        }
    }

    /** The player's take in the hand, in cents (equity is not worked out). */
    public static long take(Hand hand, String playerName) {
        // The summary is built per call, so each take costs a fresh HandSummary.
        return new HandSummary(hand, true).getPlayerSummary(playerName).getTake();
    }
}
