/*
 * Parses a sample with a broken hand between two good ones. Checks that both good hands are kept
 * and that exactly one error is reported, giving the file's absolute path, the line and the
 * network. The static listener is cleared in a finally block so it does not outlast this test.
 */
package com.evlador.parser.parsingsupport.exceptions;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ParserErrorReporterTest {

    @Test
    void reportsFileAndLineOfBrokenHandAndKeepsTheOthers() throws IOException {
        List<ParserError> errors = new ArrayList<>();
        ParserErrorReporter.setErrorListener(errors::add);
        try {
            File file = Samples.file(getClass(), "ps_broken_hand_between_good_ones.txt");
            List<Hand> hands = Samples.hands(getClass(), "ps_broken_hand_between_good_ones.txt");
            assertEquals(List.of(229876543301L, 205123460001L), hands.stream().map(Hand::getHandNumber).toList());
            assertEquals(1, errors.size());
            assertEquals(file.getAbsolutePath(), errors.get(0).getFilename());
            // The line number points into the sample file, at the broken hand.
            assertEquals(33, errors.get(0).getLineNumber());
            assertEquals(PokerNetwork.POKER_STARS, errors.get(0).getPokerNetwork());
        } finally {
            ParserErrorReporter.setErrorListener(null);
        }
    }
}
