package com.evlador.parser.networks.revolution;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Result;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RevolutionTest {

    private static final String CASH = "Olympia - 0.25-0.50 NL Holdem - 2012-01-29.txt";

    @Test
    void readsHexHandNumbersAndMapsSeatsToTheTableSize() throws IOException {
        Hand hand = Samples.hands(getClass(), CASH).get(0);
        // The hand number is read as hexadecimal.
        assertEquals(0x1bdd4eab4e9e4fbL, hand.getHandNumber());
        // 6-max seats 1, 2, 3, 8, 9, 10 become 1 to 6
        assertEquals(6, hand.findSeatForPlayer(new Player(PokerNetwork.REVOLUTION, "Donk_Lord")));
        // LuckyJane wins the hero's 3175 less the rake of 200, which is 2975.
        assertHand(hand, List.of(6350L), 200, Map.of("LuckyJane", 2975L, "Hero", -3175L));
    }

    /** Slip: the antes were taken as bets on the street, so a raise after an ante lost the ante from the pot. */
    @Test
    void anteIsNotTakenOffARaise() throws IOException {
        Hand hand = Samples.hands(getClass(), "Sunday Special T5551234 - 10+1 NL Holdem.txt").get(0);
        // A tournament hand: the antes stay in the pot and no rake is taken.
        assertEquals(List.of(452500L), hand.getPots());
        assertEquals(0, hand.getRake());
    }

    /** Slip: "wins 55.50 from side pot-1" was read as 60.01. */
    @Test
    void readsSidePotWinsWithoutThePotNumber() throws IOException {
        Hand hand = Samples.hands(getClass(), CASH).get(1);
        Result heroResult = hand.getResultDeclarations().get(0);
        assertEquals("Hero", heroResult.getPlayer().getName());
        // 55.50 is 5550 cents. The "-1" after "side pot" is not part of the amount.
        assertEquals(5550, heroResult.getAmount());
        assertEquals(100, hand.getRake());
        assertEquals(1550, Samples.take(hand, "Hero"));
    }

    /** Slip: an all-in big blind that exactly calls was booked at his full total, the blind counted twice. */
    @Test
    void allInThatExactlyCallsLeavesOutWhatWasAlreadyIn() throws IOException {
        Hand hand = Samples.hands(getClass(), "Olympia - 0.25-0.50 NL Holdem - 2012-01-30.txt").get(0);
        // Vortex88 loses only the 500 he had in. The blind already posted is not added again.
        assertEquals(-500, Samples.take(hand, "Vortex88"));
        assertEquals(List.of(1025L), hand.getPots());
        assertEquals(50, hand.getRake());
    }

    /** Slip: an all-in after a call was built on what the player had in without the call. */
    @Test
    void allInAfterACallCountsTheCall() throws IOException {
        Hand hand = Samples.hands(getClass(), "Vegas Nightly T7788990 - 5+0.50 NL Holdem.txt").get(0);
        // The pot is 200000. KenoKarl's take includes the call made before his all-in.
        assertHand(hand, List.of(200000L), 0, Map.of("KenoKarl", 118000L));
    }

    @Test
    void keepsNonLatinNamesWhole() throws IOException {
        // a line starting with a Cyrillic name lost three characters, taken for a byte order mark
        Hand hand = Samples.hands(getClass(), "Olympia - 0.25-0.50 NL Holdem - 2012-01-31.txt").get(0);
        // The name is written as Unicode escapes so the source stays ASCII.
        assertHand(hand, List.of(1025L), 50, Map.of("\u0414\u043c\u0438\u0442\u0440\u0438\u0439", -500L, "Hero", 475L));
    }

    @Test
    void deadAndBigBlindGoToThePoster() throws IOException {
        // "posts dead blind ... and big blind ..." was booked to a player named after the whole line
        Hand hand = Samples.hands(getClass(), "Olympia - 0.25-0.50 NL Holdem - 2012-02-01.txt").get(0);
        // ChipMagnet's -75 is the 25 dead blind plus the 50 big blind. It is booked to him by
        // name.
        assertHand(hand, List.of(1100L), 50, Map.of("ChipMagnet", -75L, "Hero", 550L));
    }
}
