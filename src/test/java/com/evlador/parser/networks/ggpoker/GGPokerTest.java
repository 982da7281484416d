/*
 * Checks the GGPoker parsers on sample hands and summaries: cash and tournament hands,
 * run-it-twice hands, fast-fold and Omaha game names, pot lines, cancelled hands, re-entries, UTC
 * times and single-decimal buy-in parts. Several tests build a variant of a sample file by text
 * replacement through derivedCashHand or derivedSummary, so a case needs no file of its own.
 * Amounts are compared in hundredths: cents for money, and chip counts times 100.
 */
package com.evlador.parser.networks.ggpoker;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.HandBountyInfo;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TournamentSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GGPokerTest {

    @Test
    void parsesCashHands() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "gg_cash.txt");
        assertEquals(2, hands.size());

        Hand first = hands.get(0);
        // The first hand has a 1635 pot with 55 rake, and it must not be marked fast fold, unlike
        // the #RC variant below.
        assertHand(first, List.of(1635L), 55, Map.of("5a1e3f77", 780L, "Hero", -800L));
        assertFalse(first.isFastFold());

        Hand second = hands.get(1);
        assertHand(second, List.of(120L), 6, Map.of("b84d07c3", 84L));
    }

    @Test
    void parsesTournamentHandsWithAntesAndBounty() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "gg_tournament.txt");
        assertEquals(2, hands.size());

        Hand first = hands.get(0);
        // The ante and blinds are read from the first tournament hand, all in hundredths of a
        // chip.
        assertEquals("98765432", first.getTournament().getTournamentNumber());
        assertEquals(20000, first.getTableDeclaration().getAnte());
        assertEquals(60000, first.getTableDeclaration().getSmallBlind());
        assertEquals(120000, first.getTableDeclaration().getBigBlind());
        assertEquals(TableSize.EIGHT_PLAYERS, first.getTableDeclaration().getTableSize());
        assertEquals(List.of(848000L), first.getPots());
        assertEquals(564000, Samples.take(first, "Hero"));

        // In the second hand, Hero is recorded as eliminating 3e4f5a6b.
        List<HandBountyInfo> bounties = hands.get(1).getBounties();
        assertEquals(1, bounties.size());
        assertEquals("Hero", bounties.get(0).getBountyWinner().getName());
        assertEquals("3e4f5a6b", bounties.get(0).getPlayerEliminated().getName());
    }

    @Test
    void splitsRunItTwiceHandIntoTwoHands() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "gg_run_it_twice.txt");
        // One hand text yields two hands. In each, the takes of all six seated names must sum to
        // minus that hand's rake, and the two rakes together must total 65.
        assertEquals(2, hands.size());
        for (Hand hand : hands) {
            assertTrue(hand.isRunItTwice());
            long sum = 0;
            for (String player : new String[] {"6f2c9a1e", "b84d07c3", "5a1e3f77", "c0ffee12", "Hero", "9d8e7f6a"}) {
                sum += Samples.take(hand, player);
            }
            assertEquals(-hand.getRake(), sum);
        }
        assertEquals(65, hands.get(0).getRake() + hands.get(1).getRake());
    }

    @Test
    void parsesTournamentSummary() throws IOException {
        List<TournamentSummary> summaries = Samples.summaries(getClass(), "gg_summary.txt");
        assertEquals(1, summaries.size());
        TournamentSummary summary = summaries.get(0);
        assertEquals("98765432", summary.getTournamentNumber());
        assertEquals(412, summary.getTotalEntrants());
        assertEquals(23, summary.getHeroPosition());
        assertEquals(3125, summary.getHeroWinningsExcludingBounties());
        assertEquals(412000, summary.getPrizePool());
        assertEquals(List.of(1000L, 80L, 1080L), List.of(summary.getBuyInExcludingRake(), summary.getRake(), summary.getHeroTotalStake()));
    }

    @Test
    void marksRushAndCashHandAsFastFold() throws IOException {
        // Replacing #HD with #RC in the second cash hand's text is enough to mark it fast fold.
        assertTrue(derivedCashHand("#HD", "#RC").isFastFold());
    }

    @Test
    void readsOmahaGameNames() throws IOException {
        // The two-card holding [Jc Td] is widened to four or five cards so that the cards fit each
        // Omaha game name.
        assertEquals(GameType.POT_LIMIT_OMAHA, derivedCashHand("Hold'em No Limit", "PLO", "[Jc Td]", "[Jc Td 8s 7s]").getGameType());
        assertEquals(GameType.POT_LIMIT_OMAHA_5, derivedCashHand("Hold'em No Limit", "PLO-5", "[Jc Td]", "[Jc Td 8s 7s 2c]").getGameType());
        assertEquals(GameType.NO_LIMIT_OMAHA, derivedCashHand("Hold'em No Limit", "NLO", "[Jc Td]", "[Jc Td 8s 7s]").getGameType());
    }

    @Test
    void padsSingleDecimalPotAmount() {
        String line = "Total pot $1.2 | Rake $0.06 | Jackpot $0 | Bingo $0 | Fortune $0 | Tax $0";
        // With one decimal, $1.2 must be read as 120 cents, not 12. The pot list then holds that
        // single amount.
        assertEquals(120, GGPotSplitter.parseTotalPot(line));
        assertEquals(List.of(120L), GGPotSplitter.parsePot(line));
    }

    @Test
    void skipsAHandCancelledBeforeTheBlinds() throws IOException {
        // the seat lines of a cancelled hand ran on into the next hand, and the two were read as one
        String text = Samples.text(Samples.file(getClass(), "gg_cash.txt"));
        // The file is cut at c0ffee12's small-blind post, ended with a cancel line and a blank
        // line, and followed by the last hand from its header. Only that last hand, numbered
        // 1876543291, may be returned.
        String cancelled = text.substring(0, text.indexOf("c0ffee12: posts small blind")) + "Hand cancelled\n\n";
        List<Hand> hands = HandFactory.createHands(cancelled + text.substring(text.lastIndexOf("Poker Hand #")));
        assertEquals(1, hands.size());
        assertEquals(1876543291L, hands.get(0).getHandNumber());
    }

    @Test
    void lastSidePotWithoutPeriodBeforeTheRake() {
        // Amounts with no currency are read in hundredths. Main pot 2,050 becomes 205000, and side
        // pot 10,450, which runs into the rake bar with no period, becomes 1045000; together they
        // make the 12,500 total.
        assertEquals(List.of(205000L, 1045000L), GGPotSplitter.parsePot("Total pot 12,500 Main pot 2,050. Side pot-1 10,450 | Rake 0 | Jackpot 0"));
    }

    @Test
    void countsReEntriesStatedRightAfterTheFinishLine() throws IOException {
        // without a "23rd : Hero" line the re-entry line follows the line the ranking was read from
        TournamentSummary summary = derivedSummary("23rd : Hero, $31.25", "",
                "You received a total of", "You made 2 re-entries and received a total of");
        assertEquals(23, summary.getHeroPosition());
        assertEquals(3125, summary.getHeroWinningsExcludingBounties());
        assertEquals(3 * 1080, summary.getHeroTotalStake());
    }

    @Test
    void readsSummaryWhoseReEntryLineComesBeforeAnyRanking() throws IOException {
        // this threw a NumberFormatException and aborted the file
        TournamentSummary summary = derivedSummary("23rd : Hero, $31.25", "", "You finished the tournament in 23rd place.", "",
                "You received a total of", "You made 2 re-entries and received a total of");
        assertEquals(0, summary.getHeroPosition());
        assertEquals(3125, summary.getHeroWinningsExcludingBounties());
        assertEquals(3 * 1080, summary.getHeroTotalStake());
    }

    @Test
    void readsUtcTimesOnTheUtcClock() {
        // 19:00 UTC must stay 19:00 on the UTC clock, with no zone shift.
        assertEquals(new DateTime(2024, 1, 15, 19, 0, 0, DateTimeZone.UTC).getMillis(),
                new GGDateParser().parseGameDate("2024/01/15 19:00:00 UTC").getMillis());
    }

    @Test
    void readsSingleDecimalBuyInPartAsTenths() {
        // CustomNumberParser read "$0.8" as 8 cents ("1,5" was already read as 1.50)
        assertEquals(1080, new GGSmallStakesChecker().getBuyInCents(
                "Poker Hand #TM3141592653: Tournament #98765432, $5+$0.8+$5 Hold'em No Limit - Level12(600/1,200(200)) - 2024/01/15 21:05:10"));
    }

    /** The second cash hand parsed from its text with each (from, to) pair of texts replaced. */
    private Hand derivedCashHand(String... fromTo) throws IOException {
        String text = Samples.text(Samples.file(getClass(), "gg_cash.txt"));
        // The text starts at the last hand header, which is the second of the two hands
        // parseCashHands expects.
        String hand = text.substring(text.lastIndexOf("Poker Hand #"));
        // Pairs are applied in order, each to the result of the one before. An odd count of texts
        // throws ArrayIndexOutOfBoundsException at the last one.
        for (int i = 0; i < fromTo.length; i += 2) {
            hand = hand.replace(fromTo[i], fromTo[i + 1]);
        }
        return HandFactory.createHand(hand);
    }

    /** The summary parsed from the text of gg_summary.txt with each (from, to) pair of texts replaced. */
    private TournamentSummary derivedSummary(String... fromTo) throws IOException {
        String text = Samples.text(Samples.file(getClass(), "gg_summary.txt"));
        // Each replacement acts on the whole file text, so every occurrence changes.
        for (int i = 0; i < fromTo.length; i += 2) {
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        // The parser gets null as its second argument, and only the first parsed summary is
        // returned.
        return new GGTournamentSummaryParser(new StringReader(text), null).parseAll().get(0);
    }
}
