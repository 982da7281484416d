/*
 * Checks PartyPoker text hands: shown hands with their descriptions; pot, rake and takes; seated
 * names that begin with another seated name; winnings written with a spaced dollar sign or a
 * thousands separator; and dates in several zones. Several tests gather their figures into one
 * list or map, so a failure shows all of them at once.
 */
package com.evlador.parser.networks.partypoker;

import com.evlador.parser.Samples;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PlayerActionType;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PartyPokerTest {

    @Test
    void shownHandsAreShowsWithTheirDescription() throws IOException {
        Hand hand = Samples.hands(getClass(), "cash.txt").get(0);
        // Collects each SHOWS action across all streets as "name: description", with the
        // description trimmed, in the order they occur.
        List<String> shows = hand.getAllActions().stream()
                .filter(action -> action.getActionType() == PlayerActionType.SHOWS)
                .map(action -> action.getPlayer().getName() + ": " + action.getDescription().trim())
                .collect(Collectors.toList());
        assertEquals(List.of("ShortStackSam: three Queens", "Hero: a pair of Kings"), shows);
    }

    @Test
    void cashHandFromTextAndFile() throws IOException {
        Hand hand = Samples.hands(getClass(), "cash.txt").get(0);
        // Compares four figures together: the total pot with rake, the rake, and two takes.
        assertEquals(List.of(4355L, 200L, 2015L, -2140L), List.of(hand.getTotalPotIncludingRake(), hand.getRake(),
                Samples.take(hand, "ShortStackSam"), Samples.take(hand, "Hero")));
    }

    @Test
    void tellsApartPlayersWhoseNameStartsWithAnother() throws IOException {
        // "TonyB raises" was read as a line of "Tony", whose name is seated too; TonyB's bets were lost
        Hand hand = Samples.hands(getClass(), "prefix-names.txt").get(0);
        // Tony is expected at 0, which holds only if every TonyB line stays TonyB's.
        assertEquals(List.of(6400L, 25L), List.of(hand.getTotalPotIncludingRake(), hand.getRake()));
        assertEquals(Map.of("Hero", 2200L, "TonyB", -2150L, "Tony", 0L),
                Map.of("Hero", Samples.take(hand, "Hero"), "TonyB", Samples.take(hand, "TonyB"), "Tony", Samples.take(hand, "Tony")));
    }

    @Test
    void heroWinningsAfterASpacedDollarSign() throws IOException {
        // "received $ 18.16" (a space after the dollar) could not be read and the whole hand was lost
        Hand hand = Samples.hands(getClass(), "winnings-after-spaced-dollar.txt").get(0);
        // "$ 18.16" becomes 1816 cents in the tournament properties.
        assertEquals(1816L, hand.getProperties().get(GameProperties.Key.TOURNAMENT_HERO_AMOUNT_WON));
        assertEquals(1, hand.getProperties().get(GameProperties.Key.TOURNAMENT_HERO_POSITION));
    }

    @Test
    void collectedAmountKeepsItsThousandsSeparator() throws IOException {
        // "collected $2,152.00 USD" was cut at the thousands separator and read as $2
        Hand hand = Samples.hands(getClass(), "collected-thousands.txt").get(0);
        // 215500 less the 300 rake is 215200 cents, the whole $2,152.00 collected. ShortStackSam's
        // 108200 is that less 107000, the same amount Hero loses.
        assertEquals(List.of(215500L, 300L, 108200L, -107000L), List.of(hand.getTotalPotIncludingRake(), hand.getRake(),
                Samples.take(hand, "ShortStackSam"), Samples.take(hand, "Hero")));
    }

    @Test
    void readsCestCetAndGmtTimesInTheirOwnZone() {
        // one instant written in three zones; read in the default zone, they cannot all agree
        PartyPokerDateParser parser = new PartyPokerDateParser();
        // The instant is 19:30:15 UTC. CEST is two hours ahead and CET one hour ahead, so 21:30:15
        // CEST and 20:30:15 CET name the same instant.
        long expected = new DateTime(2016, 10, 12, 19, 30, 15, DateTimeZone.UTC).getMillis();
        assertEquals(expected, parser.parseGameDate("Wed Oct 12 21:30:15 CEST 2016").getMillis());
        assertEquals(expected, parser.parseGameDate("Wed Oct 12 20:30:15 CET 2016").getMillis());
        assertEquals(expected, parser.parseGameDate("Wed Oct 12 19:30:15 GMT 2016").getMillis());
        // The long weekday-and-month form must be read too, in both CEST and GMT.
        assertEquals(expected, parser.parseGameDate("Wednesday, October 12, 21:30:15 CEST 2016").getMillis());
        assertEquals(expected, parser.parseGameDate("Wednesday, October 12, 19:30:15 GMT 2016").getMillis());
    }
}
