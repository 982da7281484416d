/*
 * Checks 888poker parsing against sample files kept beside the test class: a cash hand, a start
 * time with a named time zone, a hand won on the flop, a tournament summary, and a player whose
 * name begins with another seated player's name. Amounts are compared in cents, as the $10 buy-in
 * expected as 1000 shows.
 */
package com.evlador.parser.networks._888poker;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TournamentSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class _888PokerTest {

    @Test
    void cashHandFromTextAndFile() throws IOException {
        // Only the first hand parsed from cash.txt is checked.
        Hand hand = Samples.hands(getClass(), "cash.txt").get(0);
        // pot 1695 of which 85 rake; BravoJay's set of sevens beats Hero's pair of kings
        assertEquals(List.of(1695L, 85L, 770L, -840L), List.of(hand.getTotalPotIncludingRake(), hand.getRake(),
                Samples.take(hand, "BravoJay"), Samples.take(hand, "Hero")));
    }

    @Test
    void readsDateWithNamedTimeZone() throws IOException {
        // The numeric date after the stars is replaced with a form that has a weekday, a month
        // name and the CET zone. CET is one hour ahead of UTC, so 20:15:33 must read as 19:15:33
        // UTC.
        String text = Samples.text(Samples.file(getClass(), "cash.txt")).replace("*** 28 10 2019 20:15:33", "Mon, October 28, 20:15:33 CET 2019");
        assertEquals(new DateTime(2019, 10, 28, 19, 15, 33, DateTimeZone.UTC).getMillis(), HandFactory.createHand(text).getStartTime().getMillis());
    }

    @Test
    void handWonOnTheFlopWhoseWinnerShowsIsKept() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "winner-shows-after-flop-fold.txt");
        // The file must yield exactly one hand, so the hand the winner shows down after a flop
        // fold is not dropped.
        assertEquals(1, hands.size());
        assertEquals(55, hands.get(0).getTotalPotIncludingRake());
        assertEquals(2, hands.get(0).getRake());
        assertEquals(28, Samples.take(hands.get(0), "Hero"));
    }

    @Test
    void tournamentSummary() throws IOException {
        TournamentSummary summary = Samples.summaries(getClass(), "summary.txt").get(0);
        // $10 + $1, 12th of 180 for $25.20
        assertEquals(List.of(1000L, 100L, 180, 12, 2520L), List.of(summary.getBuyInExcludingRake(), summary.getRake(),
                summary.getTotalEntrants(), summary.getHeroPosition(), summary.getHeroWinningsExcludingBounties()));
    }

    @Test
    void tellsApartPlayersWhoseNameStartsWithAnother() throws IOException {
        // lines of CharlieQ were taken as lines of the seated Charlie, so the pot had no winner
        Hand hand = Samples.hands(getClass(), "prefix-names.txt").get(0);
        // The figures match cash.txt, but the winner is named CharlieQ. Charlie must come out at 0
        // and not take CharlieQ's 770.
        assertEquals(List.of(1695L, 85L, 770L, -840L, 0L), List.of(hand.getTotalPotIncludingRake(), hand.getRake(),
                Samples.take(hand, "CharlieQ"), Samples.take(hand, "Hero"), Samples.take(hand, "Charlie")));
    }
}
