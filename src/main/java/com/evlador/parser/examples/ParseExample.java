/*
 * Shows four ways to use the parser library, run in turn from main: parsing the first hand of an
 * in-memory history string, parsing every hand in that string, reading hands from a file, and
 * checking whether files match a known format. File handling goes through
 * NetworkAndCharsetDetector. Its result supplies the poker network and the charset used to build a
 * reader and the network-specific parser, and it is null when no format matches. Each demo prints
 * a heading, its results and a trailing blank line.
 */
package com.evlador.parser.examples;

import com.evlador.parser.HandFactory;
import com.evlador.parser.HandParser;
import com.evlador.parser.filedetector.NetworkAndCharsetDetector;
import com.evlador.parser.model.Hand;
import com.evlador.parser.util.UnicodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class ParseExample {

    /**
     * Order matters: an IOException in parseAllHandsFromFile is rethrown unchecked and ends main
     * before the detection demo runs.
     */
    public static void main(String[] args) {
        parseFirstHandFromString();
        parseAllHandsFromString();
        parseAllHandsFromFile();
        detectIfHandHistoryFile();
    }

    private static void parseAllHandsFromString() {
        System.out.println("Parse all hands from string");
        String history = Samples.SAMPLE_HAND_HISTORY_TEXT;
        // Every hand the factory builds from the text comes back in one list, and the loop prints
        // one line per entry.
        List<Hand> hands = HandFactory.createHands(history);
        for (Hand hand : hands) {
            System.out.println(hand.getPokerNetwork() + " " + hand.getHandNumber());
        }
        System.out.println();
    }

    private static void detectIfHandHistoryFile() {
        System.out.println("Test whether file matches any known hand history format");
        // The first path points at a sample history and the second at a file expected not to
        // match. Both are relative to the working directory, so the demo must be run from the
        // project root.
        detectIfHandHistoryFile(new File("src/main/resources/com/evlador/parser/examples/sample_hand_history.txt"));
        detectIfHandHistoryFile(new File("src/main/resources/com/evlador/parser/examples/invalid_file.txt"));
    }

    private static void detectIfHandHistoryFile(File file) {
        System.out.println("Testing " + file);
        NetworkAndCharsetDetector networkAndCharset;
        try {
            // An IOException here means the file could not be read. That is reported separately
            // from a file that was read but matched no format, which detect signals by returning
            // null.
            networkAndCharset = NetworkAndCharsetDetector.detect(file);
        } catch (IOException e) {
            System.out.println("Unable to read file: " + e);
            return;
        }
        if (networkAndCharset == null) {
            System.out.println("Not a valid hand history file");
        } else {
            System.out.println("Valid hand history file for " + networkAndCharset.getDetectedPokerNetwork());
        }
        System.out.println();
    }

    private static void parseFirstHandFromString() {
        System.out.println("Parse the first hand from a string");
        String history = Samples.SAMPLE_HAND_HISTORY_TEXT;
        // The factory hands back a single Hand, so only one network and hand number are printed
        // even though the sample holds two hands.
        Hand hand = HandFactory.createHand(history);
        System.out.println(hand.getPokerNetwork() + " " + hand.getHandNumber());
        System.out.println();
    }

    private static void parseAllHandsFromFile() {
        System.out.println("Parse hands from a file");
        File file = new File("src/main/resources/com/evlador/parser/examples/sample_hand_history.txt");
        try {
            // Detect which poker network the file came from
            NetworkAndCharsetDetector networkAndCharset = NetworkAndCharsetDetector.detect(file);
            if (networkAndCharset == null) {
                System.out.println("File didn't match any known hand history formats");
                return;
            }
            // Determine the file's charset
            Charset charset = networkAndCharset.getDetectedCharset();
            // The stream is decoded with the charset detected for this file rather than the
            // platform default.
            UnicodeReader reader = new UnicodeReader(new FileInputStream(file), charset);

            // Create the parser for the detected network
            HandParser fileParser = networkAndCharset.getDetectedPokerNetwork().getFileDetector().createFileParser(reader, file);

            // Process all the hands - only going to print out the network and hand number
            fileParser.parse(hand -> System.out.println(hand.getPokerNetwork() + " " + hand.getHandNumber()));
        } catch (IOException e) {
            // Wrapping the IOException as unchecked keeps the method free of a throws clause but
            // aborts main.
            throw new RuntimeException(e);
        }
        System.out.println();
    }
}
