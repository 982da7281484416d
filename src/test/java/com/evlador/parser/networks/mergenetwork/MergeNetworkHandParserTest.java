/*
 * Checks Merge Network cash hands from one two-hand sample: a split pot at a six-max table, and a
 * total pot that includes the rake.
 */
package com.evlador.parser.networks.mergenetwork;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TableSize;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MergeNetworkHandParserTest {

    @Test
    void parsesASplitPotAtASixMaxRoom() throws IOException {
        Hand hand = Samples.hands(getClass(), "merge_cash_MesaVerde.xml").get(1);

        assertEquals(TableSize.SIX_PLAYERS, hand.getTableDeclaration().getTableSize());
        assertEquals(17, hand.getRake());
        // The split is uneven by one, 167 against 166, and the two takes of 17 and 16 differ by
        // that same one.
        assertEquals(167, hand.getResultDeclarations().get(0).getAmount());
        assertEquals(166, hand.getResultDeclarations().get(1).getAmount());
        assertEquals(17, Samples.take(hand, "HeroM"));
        assertEquals(16, Samples.take(hand, "Cactus_Jack"));
    }

    @Test
    void totalPotIncludesTheRake() throws IOException {
        Hand hand = Samples.hands(getClass(), "merge_cash_MesaVerde.xml").get(0);

        assertEquals(300, hand.getRake());
        assertEquals(List.of(6915L), hand.getPots());
        // 7215 is the 6915 pot plus the 300 rake.
        assertEquals(7215, hand.getTotalPotIncludingRake());
    }
}
