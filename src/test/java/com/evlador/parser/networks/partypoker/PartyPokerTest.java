package com.evlador.parser.networks.partypoker;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PlayerActionType;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PartyPokerTest {

    @Test
    void shownHandsAreShowsWithTheirDescription() throws IOException {
        Hand hand = Samples.hands(getClass(), "cash.txt").get(0);
        List<String> shows = hand.getAllActions().stream()
                .filter(action -> action.getActionType() == PlayerActionType.SHOWS)
                .map(action -> action.getPlayer().getName() + ": " + action.getDescription().trim())
                .collect(Collectors.toList());
        assertEquals(List.of("ShortStackSam: three Queens", "Hero: a pair of Kings"), shows);
    }

    @Test
    void cashHandFromTextAndFile() throws IOException {
        Hand hand = Samples.hands(getClass(), "cash.txt").get(0);
        assertEquals(List.of(4355L, 200L, 2015L, -2140L), List.of(hand.getTotalPotIncludingRake(), hand.getRake(),
                Samples.take(hand, "ShortStackSam"), Samples.take(hand, "Hero")));
    }
}
