/*
 * Checks both hand-history formats of this network, each read by its own parser class, as well as
 * its tournament summaries and the small-stakes checker. The parserFor helper runs the same file
 * detection the reader uses, so a test can confirm which parser a sample is routed to before
 * checking what it yields. The summary helper requires exactly one summary per file.
 */
package com.evlador.parser.networks.winningnetwork;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.networks.SmallStakesCheckerSelector;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class WinningNetworkTest {

    /**
     * The cash files of the two formats hold the same all-in figures, so both parsers are held to
     * identical pots, rake and takes, and only the hand number differs.
     */
    private static final String V1_CASH = "HH20160315 Aurora Holdem No Limit 0.25-0.50.txt";
    private static final String V2_CASH = "HH20210314 Aurora - $0.25-$0.50 - USD No Limit Holdem.txt";
    /**
     * The file name carries the tournament number and the $10 + $1 buy-in, which the summary tests
     * expect as 1000 and 100 cents.
     */
    private static final String SUMMARY = "T18230411 Sunday Turbo NL Hold'em $10 + $1.ots";

    @Test
    void readsV1Hands() throws IOException {
        assertEquals(WinningNetworkV1HandParser.class, parserFor(V1_CASH));
        assertAllInHand(Samples.hands(getClass(), V1_CASH).get(0), 581223401L);
    }

    @Test
    void readsV2Hands() throws IOException {
        assertEquals(WinningNetworkV2HandParser.class, parserFor(V2_CASH));
        assertAllInHand(Samples.hands(getClass(), V2_CASH).get(0), 2450011001L);

        Hand tournamentHand = Samples.hands(getClass(), "HH20210314 T18230411 - $10 + $1 - NL Holdem.txt").get(0);
        assertEquals(2450099002L, tournamentHand.getHandNumber());
        assertEquals(List.of(927500L, 1045000L), tournamentHand.getPots());
        assertEquals(622500, Samples.take(tournamentHand, "AceHunter"));
        assertEquals(217500, Samples.take(tournamentHand, "Hero"));
    }

    @Test
    void readsTournamentSummaryWithHeroNameFromBesideTheFile() throws IOException {
        TournamentSummary summary = summary();
        assertEquals("18230411", summary.getTournamentNumber());
        assertEquals("Hero", summary.getHero().getName());
        assertEquals(1000, summary.getBuyInExcludingRake());
        assertEquals(100, summary.getRake());
        assertEquals(180, summary.getTotalEntrants());
        assertEquals(9, summary.getHeroPosition());
        // 180 entrants at the 1000-cent buy-in, rake excluded, give the 180000 prize pool.
        assertEquals(180000, summary.getPrizePool());
    }

    @Test
    void buyInCannotBeDeterminedFromTheHand() {
        SmallStakesChecker checker = SmallStakesCheckerSelector.getSmallStakesChecker(PokerNetwork.WINNING_NETWORK);
        // The tournament game line states no buy-in amount, so the checker must report
        // CANNOT_DETERMINE instead of a number.
        assertEquals(SmallStakesChecker.CANNOT_DETERMINE, checker.getBuyInCents(
                "Game Hand #2450099001 - Tournament #18230411 - Holdem(No Limit) - Level 6 (100.00/200.00)- 2021/03/14 19:05:12 UTC"));
    }

    /** Slip: the big blind of a walk only posted, was taken as sitting out and dropped from the seats. */
    @Test
    void v1WalkKeepsTheBigBlind() throws IOException {
        Hand walk = Samples.hands(getClass(), "HH20160316 Aurora Holdem No Limit 0.25-0.50 walk.txt").get(0);
        // All six players stay seated, and the only money moved is the 25 cents that one player
        // gains and another loses.
        assertEquals(6, walk.getPlayerCount());
        assertEquals(25, Samples.take(walk, "Donk_Lord"));
        assertEquals(-25, Samples.take(walk, "RiverRat"));
    }

    /** Slip: prizes were truncated to cents, 37.35 giving 3734. */
    @Test
    void summaryRoundsPrizesToCents() throws IOException {
        TournamentSummary summary = summary();
        assertEquals(3735, summary.getHeroWinningsExcludingBounties());
        // Index 8 is the ninth player result, which matches the hero's ninth place, so the same
        // rounded prize must appear there too.
        assertEquals(3735, summary.getPlayerResults().get(8).getResult());
    }

    /**
     * Fails unless the file yields exactly one summary, so every caller can rely on get(0).
     */
    private TournamentSummary summary() throws IOException {
        List<TournamentSummary> summaries = Samples.summaries(getClass(), SUMMARY);
        assertEquals(1, summaries.size());
        return summaries.get(0);
    }

    /**
     * Returns the class of the parser that detection picks for the file. The reader is opened
     * through Samples.open and closed once the parser is built; the parser is never run here.
     */
    private Class<?> parserFor(String name) throws IOException {
        File file = Samples.file(getClass(), name);
        try (Reader reader = Samples.open(file)) {
            return Samples.detect(file).getDetectedPokerNetwork().getFileDetector().createFileParser(reader, file).getClass();
        }
    }

    /**
     * Both formats must give one 6350 pot, 200 rake, Hero -3175 and LuckyJane 2975; those two
     * takes sum to -200, the negative of the rake.
     */
    private static void assertAllInHand(Hand hand, long handNumber) {
        assertEquals(handNumber, hand.getHandNumber());
        assertHand(hand, List.of(6350L), 200, Map.of("LuckyJane", 2975L, "Hero", -3175L));
    }

    @Test
    void lastSidePotWithoutPeriod() throws IOException {
        // a last side pot with no period before "| Rake" threw and the hand was lost
        Hand hand = Samples.hands(getClass(), "HH20210314 T18230411 - $10 + $1 - NL Holdem side pot without period.txt").get(0);
        // With no rake, the pots of 927500 and 1045000 must still yield the same takes as the
        // sample whose last side pot has a period.
        assertHand(hand, List.of(927500L, 1045000L), 0, Map.of("AceHunter", 622500L, "Hero", 217500L));
    }

    @Test
    void v1StopsAtAFileEndingAfterTheGameIdLine() throws IOException {
        // a file ending right after a hand's "Game ID" line left readUntil("Seat ") appending the end-of-stream
        // character for ever
        String text = Samples.text(Samples.file(getClass(), V1_CASH))
                + "\nGame started at: 2016/03/15 21:05:30\nGame ID: 581223402 0.25/0.50 Aurora (Hold'em)\n";
        // assertTimeoutPreemptively aborts the parse after ten seconds, so a read that never ends
        // fails the test instead of hanging the run.
        List<Hand> hands = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> HandFactory.createHands(text));
        assertEquals(1, hands.size());
        // Only the complete hand comes back; the appended header, which has no seats, yields no
        // hand.
        assertEquals(581223401L, hands.get(0).getHandNumber());
    }
}
