/*
 * Runs HandVerifier on a parsed all-in hand and on a copy edited so that the winner collects too
 * much, and expects a valid verdict for the first and an invalid one for the second.
 */
package com.evlador.parser.verification;

import com.evlador.parser.HandFactory;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandVerifierTest {

    private static String acesAgainstKings() throws IOException {
        // The sample is loaded by absolute resource path from the summary test package, so this
        // class and the summary tests read the same file.
        try (InputStream in = HandVerifierTest.class.getResourceAsStream(
                "/com/evlador/parser/summary/ps_allin_preflop_aces_kings.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void aSoundHandIsValid() throws IOException {
        HandVerification verification = HandVerifier.verify(HandFactory.createHand(acesAgainstKings()));
        assertEquals(HandVerification.Verdict.VALID, verification.getVerdict());
    }

    @Test
    void aHandWhoseResultsDoNotAddUpIsInvalid() throws IOException {
        // the winner collects ten cents more than the pot less the rake
        String text = acesAgainstKings().replace("Hero collected $19.50", "Hero collected $19.60");
        HandVerification verification = HandVerifier.verify(HandFactory.createHand(text));
        assertEquals(HandVerification.Verdict.INVALID, verification.getVerdict());
        // Besides the invalid verdict, the problem must be named as chips not conserved, since ten
        // cents appear that nobody put in.
        assertTrue(verification.has(HandProblem.CHIPS_NOT_CONSERVED));
    }
}
