/*
 * Runs the bundled sample hand history through both entry points and expects the same two hand
 * numbers from each. One path parses the text directly. The other detects the file's network and
 * charset first, then hands a reader to that network's file parser.
 */
package com.evlador.parser.examples;

import com.evlador.parser.HandFactory;
import com.evlador.parser.filedetector.NetworkAndCharsetDetector;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.util.UnicodeReader;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ParseExampleTest {

    /**
     * The path is relative to the working directory, so the test must run from the project root.
     */
    private static final File SAMPLE = new File("src/main/resources/com/evlador/parser/examples/sample_hand_history.txt");

    @Test
    void parsesHandsFromText() {
        List<Hand> hands = HandFactory.createHands(Samples.SAMPLE_HAND_HISTORY_TEXT);
        assertEquals(List.of(42404026107L, 42404052280L), hands.stream().map(Hand::getHandNumber).collect(Collectors.toList()));
        // The network here is found from the text alone, without any file detection.
        assertEquals(PokerNetwork.POKER_STARS, hands.get(0).getPokerNetwork());
    }

    @Test
    void detectsAndParsesFile() throws Exception {
        NetworkAndCharsetDetector detected = NetworkAndCharsetDetector.detect(SAMPLE);
        assertEquals(PokerNetwork.POKER_STARS, detected.getDetectedPokerNetwork());
        // The reader needs the detected charset, so detection comes first; try-with-resources
        // closes the stream afterwards.
        try (UnicodeReader reader = new UnicodeReader(new FileInputStream(SAMPLE), detected.getDetectedCharset())) {
            List<Hand> hands = detected.getDetectedPokerNetwork().getFileDetector().createFileParser(reader, SAMPLE).parse();
            assertEquals(List.of(42404026107L, 42404052280L), hands.stream().map(Hand::getHandNumber).collect(Collectors.toList()));
        }
        // A file that matches no network gives null rather than an exception.
        assertNull(NetworkAndCharsetDetector.detect(new File(SAMPLE.getParentFile(), "invalid_file.txt")));
    }
}
