/*
 * Checks what the Betclic parser makes of two tournament samples: pots, each player's take, the
 * street on which a returned uncalled bet is filed, and how the parse ends on a file cut short.
 * Most tests load hands through Samples; the cut-off test parses a shortened copy of the text
 * directly with HandFactory.
 */
package com.evlador.parser.networks.betclic;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class BetclicHandParserTest {

    /**
     * Shared loader for the tournament sample. The size check fails the test early, before any
     * index is taken, if the text stops splitting into exactly two hands.
     */
    private List<Hand> hands() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "Betclic_Tournament_880011_20240317.txt");
        assertEquals(2, hands.size());
        return hands;
    }

    @Test
    void parsesTournamentHand() throws IOException {
        Hand hand = hands().get(0);
        assertEquals(List.of(247000L), hand.getPots());
        // 127000 is the 247000 pot less the 120000 HeroBC is expected to have in it, which matches
        // Henri's loss.
        assertEquals(127000, Samples.take(hand, "HeroBC"));
        assertEquals(-120000, Samples.take(hand, "Henri"));
    }

    @Test
    void countsTheSidePotWin() throws IOException {
        Hand hand = hands().get(1);
        // The four takes add to zero, so no rake comes out of the 840000 held in the two pots.
        assertEquals(List.of(360000L, 480000L), hand.getPots());
        assertEquals(270000, Samples.take(hand, "Ines"));
        assertEquals(230000, Samples.take(hand, "Jules"));
        assertEquals(-250000, Samples.take(hand, "HeroBC"));
        assertEquals(-250000, Samples.take(hand, "Karl"));
    }

    @Test
    void filesTheUncalledBetOnItsOwnStreet() throws IOException {
        Hand hand = hands().get(0);
        // The returned part of an uncalled bet is expected as the last preflop action, with a
        // negative amount charged to the bettor: -180000 gives that many chips back to HeroBC.
        PlayerAction returned = hand.getPreflopActions().get(hand.getPreflopActions().size() - 1);
        assertEquals("HeroBC", returned.getPlayer().getName());
        assertEquals(-180000, returned.getAmount());
        // The river holds only the two showdown actions, so the returned bet must not be appended
        // there.
        assertEquals(2, hand.getRiverActions().size());
        hand.getRiverActions().forEach(action -> assertEquals(PlayerActionType.SHOWS, action.getActionType()));
    }

    /** Slip: an uncalled bet worked out from the turn actions was filed on the river. */
    @Test
    void returnsAnUncalledTurnBetOnTheTurn() throws IOException {
        Hand hand = Samples.hands(getClass(), "Betclic_Nantes6max_20240506.txt").get(0);
        // In this sample the bet goes uncalled on the turn, so its -1500 return is expected as the
        // last turn action.
        PlayerAction returned = hand.getTurnActions().get(hand.getTurnActions().size() - 1);
        assertEquals("JeanneBC", returned.getPlayer().getName());
        assertEquals(-1500, returned.getAmount());
    }

    @Test
    void stopsAtAFileCutOffBeforeTheHoleCards() throws IOException {
        // a file cut off after a hand's seat lines, before its hole cards, left the seat loop spinning at the end of the
        // file
        String text = Samples.text(Samples.file(getClass(), "Betclic_Tournament_880011_20240317.txt"));
        // Keeps the text up to the hole-card marker that follows the first "Site: Betclic" found
        // from index 1 on, so that hand ends right after its seat lines.
        String cut = text.substring(0, text.indexOf("*** HOLE CARDS ***", text.indexOf("Site: Betclic", 1)));
        // Runs the parse on another thread and aborts it after ten seconds, so a loop that never
        // ends fails the test instead of hanging the build.
        List<Hand> hands = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> HandFactory.createHands(cut));
        // Only the complete hand comes back, with its take unchanged; nothing from the cut hand is
        // added to it.
        assertEquals(1, hands.size());
        assertEquals(127000, Samples.take(hands.get(0), "HeroBC"));
    }
}
