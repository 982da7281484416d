package com.evlador.parser.networks;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TournamentSummary;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Test helper: checks the figures of a parsed hand or tournament summary. */
public final class Figures {

    private Figures() {
    }

    /** Checks the hand's pots, rake and the take of each player named in takes. */
    public static void assertHand(Hand hand, List<Long> pots, long rake, Map<String, Long> takes) {
        assertEquals(pots, hand.getPots());
        assertEquals(rake, hand.getRake());
        // Only the named players are checked. The actual takes are gathered into a map so that one
        // failure shows every name's value.
        assertEquals(takes, takes.keySet().stream().collect(Collectors.toMap(name -> name, name -> Samples.take(hand, name))));
    }

    public static void assertSummary(TournamentSummary summary, long buyIn, long rake, int entrants, int heroPosition, long won) {
        // The figures are compared as one list so that a failure shows all five. The ints are
        // widened to long because an Integer never equals a Long.
        assertEquals(List.of(buyIn, rake, (long) entrants, (long) heroPosition, won), List.of(summary.getBuyInExcludingRake(),
                summary.getRake(), (long) summary.getTotalEntrants(), (long) summary.getHeroPosition(), summary.getHeroWinningsExcludingBounties()));
    }
}
