package com.evlador.parser;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.filedetector.FileDetector;
import com.evlador.parser.filedetector.WinamaxPokerFileDetector;
import com.evlador.parser.model.Hand;

import java.util.List;

/**
 * Creates Hand objects from hand history text. The poker network is detected from the text and
 * the matching file detector parses it.
 */
public class HandFactory {

    /**
     * Create a hand object from the hand history text. Returns the first hand parsed from the text.
     */

    public static Hand createHand(String handHistoryText) {
        return createHands(handHistoryText).get(0);
    }

    /**
     * Create a list of hands from the hand history text. For Winamax, a trailing line starting with
     * "Winamax Poker" is removed before parsing.
     */

    public static List<Hand> createHands(String handHistoryText) {
        FileDetector fileDetector = FileDetector.findFileDetectorFor(handHistoryText);
        if (fileDetector == null) {
            // unable to determine proper poker network
            throw new IllegalArgumentException("Invlaid hand history text");
        }
        if (fileDetector instanceof WinamaxPokerFileDetector) {
            String trim = handHistoryText.trim();
            String lastLine = StringUtils.substringAfterLast(trim, "\n");
            if (lastLine.startsWith("Winamax Poker")) {
                handHistoryText =
                        StringUtils.removeEnd(trim, lastLine);
            }
            return fileDetector.parse(handHistoryText);
        }
        return fileDetector.parse(handHistoryText);
    }
}
