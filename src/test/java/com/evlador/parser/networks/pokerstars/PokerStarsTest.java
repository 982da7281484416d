/*
 * Checks hand-history and tournament-summary parsing for this network against sample files, some
 * of them edited in the test to reach edge cases. Most checks go through the shared Samples and
 * Figures helpers. Two tests put a listener on the static ParserErrorReporter and clear it in a
 * finally block, so a failing assertion cannot leave it set for later tests.
 */
package com.evlador.parser.networks.pokerstars;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.parsingsupport.exceptions.ParserError;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static com.evlador.parser.networks.Figures.assertSummary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PokerStarsTest {

    @Test
    void parsesSidePotsRakeAndTakes() throws IOException {
        Hand hand = Samples.hands(getClass(), "ps_ring_sidepot_and_fold.txt").get(0);
        // The listed takes 805, -125, -735, -5 and 0 add up to -60, the negative of the 60 rake,
        // so the takes and the rake balance to zero across the 1265 and 630 pots.
        assertHand(hand, List.of(1265L, 630L), 60, Map.of("Echo", 805L, "Bravo", -125L, "Hero", -735L, "Charlie", -5L, "Alpha", 0L));
    }

    @Test
    void splitsRunItTwiceHandIntoTwoHands() throws IOException {
        // the run-it-twice hand ends the file: reading on past its second board was reported as a parser error
        List<ParserError> errors = new ArrayList<>();
        ParserErrorReporter.setErrorListener(errors::add);
        try {
            List<Hand> hands = Samples.hands(getClass(), "ps_run_it_twice.txt");
            assertEquals(2, hands.size());
            assertTrue(hands.get(0).isRunItTwice() && hands.get(1).isRunItTwice());
            // Each run settles the same 10050 pot: Hero and Victor swap the 4975 win and the 5000
            // loss, Whiskey loses 50 both times, and each set of takes sums to -75, the rake.
            assertHand(hands.get(0), List.of(10050L), 75, Map.of("Hero", -5000L, "Victor", 4975L, "Whiskey", -50L));
            assertHand(hands.get(1), List.of(10050L), 75, Map.of("Hero", 4975L, "Victor", -5000L, "Whiskey", -50L));
            // An empty list shows that reading stopped cleanly at the end of the file after the
            // second board.
            assertEquals(List.of(), errors);
        } finally {
            ParserErrorReporter.setErrorListener(null);
        }
    }

    @Test
    void parsesTournamentSummary() throws IOException {
        assertSummary(Samples.summaries(getClass(), "ps_tournament_summary.txt").get(0), 140, 10, 9, 2, 378);
    }

    @Test
    void detectsTournamentSummaryWithByteOrderMark() throws IOException {
        assertSummary(Samples.summaries(getClass(), "ps_tournament_summary_bom.txt").get(0), 140, 10, 9, 2, 378);
    }

    @Test
    void readsBuyInFromTournamentGameLine() {
        // $1.40 plus $0.10 on the game line gives the 150 cents expected; the level, blinds and
        // dates on the same line must not be taken as the buy-in.
        assertEquals(150, new PokerStarsSmallStakesChecker().getBuyInCents("PokerStars Hand #229877000001: Tournament #3012345678,"
                + " $1.40+$0.10 USD Hold'em No Limit - Level V (50/100) - 2021/08/14 21:20:00 CET [2021/08/14 15:20:00 ET]"));
    }

    @Test
    void readsUtcGmtAndCetTimesInTheirOwnZone() {
        PokerStarsDateParser parser = new PokerStarsDateParser();
        // In January CET is one hour ahead of UTC, so 15:22:31 CET is the same instant as 14:22:31
        // UTC and 14:22:31 GMT.
        long expected = new DateTime(2021, 1, 14, 14, 22, 31, DateTimeZone.UTC).getMillis();
        assertEquals(expected, parser.parseGameDate("2021/01/14 14:22:31 UTC").getMillis());
        assertEquals(expected, parser.parseGameDate("2021/01/14 14:22:31 GMT").getMillis());
        assertEquals(expected, parser.parseGameDate("2021/01/14 15:22:31 CET").getMillis());
    }

    @Test
    void countsReEntriesStatedAfterTheFinishLine() throws IOException {
        // The re-entry sentence is inserted right after the finish line, so the parser has to pick
        // it up after it has already read the place.
        String text = Samples.text(Samples.file(getClass(), "ps_tournament_summary.txt"))
                .replace("You finished in 2nd place.", "You finished in 2nd place.\nYou made 2 re-entries and received a total of $3.78.");
        TournamentSummary summary = new PokerStarsTournamentSummaryParser(new StringReader(text), null).parseAll().get(0);
        assertSummary(summary, 140, 10, 9, 2, 378);
        // One entry plus two re-entries makes three stakes of 150 cents each.
        assertEquals(3 * 150, summary.getHeroTotalStake());
    }

    @Test
    void ticketWithoutDescriptionIsWorthThePrizePoolLeft() throws IOException {
        // a bare "Tournament Ticket" could not be read, and with no qualified entry the pool left was divided by zero
        String text = Samples.text(Samples.file(getClass(), "ps_tournament_summary.txt"))
                .replace("Hero (Canada), $3.78 (30%)", "Hero (Canada), Tournament Ticket");
        // The figures match the unedited sample, so the bare ticket is valued at 378 cents, the
        // same as the cash prize it replaces.
        assertSummary(new PokerStarsTournamentSummaryParser(new StringReader(text), null).parseAll().get(0), 140, 10, 9, 2, 378);
    }

    @Test
    void skipsAHandCancelledAfterTheSeats() throws IOException {
        // the seat loop ran past "Hand cancelled" into the next hand, which came back under the cancelled hand's number
        // with its seats doubled
        String cancelled = "PokerStars Hand #229876543200:  Hold'em No Limit ($0.05/$0.10 USD) - 2021/08/14 21:02:11 CET [2021/08/14 15:02:11 ET]\n"
                + "Table 'Acamar IV' 6-max Seat #1 is the button\n"
                + "Seat 1: Alpha ($10 in chips)\n"
                + "Hand cancelled\n\n\n";
        // The cancelled hand ends after one seat line and some blank lines, and the full sample
        // follows. Only the sample's hand may come back, with its own number, seats and takes.
        List<Hand> hands = HandFactory.createHands(cancelled + Samples.text(Samples.file(getClass(), "ps_ring_sidepot_and_fold.txt")));
        assertEquals(1, hands.size());
        assertEquals(229876543210L, hands.get(0).getHandNumber());
        assertHand(hands.get(0), List.of(1265L, 630L), 60, Map.of("Echo", 805L, "Bravo", -125L, "Hero", -735L, "Charlie", -5L, "Alpha", 0L));
    }
}
