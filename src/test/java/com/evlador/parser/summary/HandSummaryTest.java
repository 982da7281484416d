package com.evlador.parser.summary;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.equitycalculator.PlayerEquity;
import com.evlador.parser.model.Position;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HandSummaryTest {

    @Test
    void summarisesTakesRakeAndAllInEquityPerPlayer() throws IOException {
        String text;
        try (InputStream in = getClass().getResourceAsStream("ps_allin_preflop_aces_kings.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        HandSummary summary = new HandSummary(HandFactory.createHand(text));

        HandPlayerSummary hero = summary.getPlayerSummary("Hero");
        // Hero staked 1000 and collected 1950 of the 2000 pot, so his take is 950.
        assertEquals(950, hero.getTake());
        // Only the pot winner pays rake here, and he pays all 50.
        assertEquals(50, hero.getRakePaid());
        assertEquals(-1000, summary.getPlayerSummary("Charlie").getTake());
        assertEquals(0, summary.getPlayerSummary("Charlie").getRakePaid());
        // A player who puts no chips in breaks even.
        assertEquals(0, summary.getPlayerSummary("Alpha").getTake());
        // all-in preflop with AhAs against KdKc: his share of the $19.50 after rake was worth 0.8126 * 1950,
        // 366 cents less than he took
        assertEquals(0.8126, hero.getEquityPercentage(), 0.0001);
        assertEquals(-366, hero.getEquityValueDiffInCents());
    }

    @Test
    void equityOfAShowdownWithoutAnAllInIsAWholeShareNotNaN() throws IOException {
        // the same showdown, but neither player is all-in: no pot has an all-in to weigh
        String text = Samples.text(Samples.file(getClass(), "ps_allin_preflop_aces_kings.txt")).replace(" and is all-in", "");
        // Removing " and is all-in" keeps the showdown but leaves no all-in pot.
        HandSummary summary = new HandSummary(HandFactory.createHand(text), true);
        PlayerEquity equity = summary.getEquityCalculator().calculateEquityPercentage(summary.getHand().getHero());
        assertEquals(1.0, equity.getEquityPercentage());
        assertEquals(0, equity.getEquityDiffInCents());
    }

    @Test
    void buttonOnAnEmptySeatBelowEveryPlayerFallsToTheLastSeat() throws IOException {
        // the button player of seat 1 has left; Alpha now sits in seat 6, the last seat before the button
        String text = Samples.text(Samples.file(getClass(), "ps_allin_preflop_aces_kings.txt"))
                .replace("Seat 1: Alpha ($10 in chips)\n", "")
                .replace("Charlie ($10 in chips)\n", "Charlie ($10 in chips)\nSeat 6: Alpha ($10 in chips)\n");
        HandSummary summary = new HandSummary(HandFactory.createHand(text), true);
        assertEquals(Position.BUTTON, summary.getPlayerSummary("Alpha").getPosition());
    }
}
