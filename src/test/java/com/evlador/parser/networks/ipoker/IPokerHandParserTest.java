/*
 * Checks iPoker XML parsing: a raked cash hand, table-size lookup by table name, positions at a
 * nine-max tournament table, buy-in reading, an unfinished XML declaration at the end of the text,
 * and a start time inside a daylight-saving gap. The last test changes the JVM-wide Joda default
 * zone and restores it in a finally block, so later tests keep their zone even if it fails.
 */
package com.evlador.parser.networks.ipoker;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Position;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.summary.HandSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class IPokerHandParserTest {

    @Test
    void parsesACashHandWithRake() throws IOException {
        Hand hand = Samples.hands(getClass(), "ipoker_cash_Aachen.xml").get(0);

        assertEquals(TableSize.SIX_PLAYERS, hand.getTableDeclaration().getTableSize());
        assertEquals(List.of(6655L), hand.getPots());
        assertEquals(300, hand.getRake());
        // The winner's result is the 6655 pot less the 300 rake, which is 6355.
        assertEquals(6355, hand.getResultDeclarations().get(0).getAmount());
        // The four takes add to minus the rake: 3115 - 3240 - 25 - 150 = -300.
        assertEquals(3115, Samples.take(hand, "HeroEU"));
        assertEquals(-3240, Samples.take(hand, "Lupo77"));
        assertEquals(-25, Samples.take(hand, "Kasimir"));
        assertEquals(-150, Samples.take(hand, "TonyB"));
    }

    @Test
    void looksUpTableSizesInTheDataFile() {
        // The size comes from a lookup of the table name alone; no hand is parsed.
        assertEquals(TableSize.SIX_PLAYERS, IPokerTableSizeHelper.getTableSize("Aachen"));
    }

    @Test
    void putsTheButtonOnTheDealerOfANineMaxTable() throws IOException {
        HandSummary summary = new HandSummary(Samples.hands(getClass(), "ipoker_tourney_987654321.xml").get(0), true);

        assertEquals(Position.BUTTON, summary.getPlayerSummary("Vrooom").getPosition());
        assertEquals(Position.CUT_OFF, summary.getPlayerSummary("Madrileno").getPosition());
    }

    @Test
    void readsTheTournamentBuyIn() throws IOException {
        String text = Samples.text(Samples.file(getClass(), "ipoker_tourney_987654321.xml"));

        // The buy-in is read from the whole XML text of the tournament sample.
        assertEquals(1000, new IPokerSmallStakesChecker().getBuyInCents(text));
    }

    /** Slip: a buy-in of several parts was handed whole to the number parser, which threw. */
    @Test
    void addsThePartsOfTheBuyIn() {
        // The three amounts 0.25, 0.15 and 0.60 add to one dollar, which is 100 cents. The
        // currency and label text around each amount has to be skipped.
        assertEquals(100, new IPokerSmallStakesChecker().getBuyInCents(
                "<totalbuyin>LRUSD$0.25 Micro$STT + USD$0.15 Fee STT + USD$0.60 STT $</totalbuyin>"));
    }

    @Test
    void stopsAtAnUnfinishedXmlDeclaration() throws IOException {
        // an XML declaration cut off before its "?>" was found again and again, so the parser never returned
        String text = Samples.text(Samples.file(getClass(), "ipoker_cash_Aachen.xml")) + "<?xml version=\"1.0\" enc";
        // Aborts the parse after ten seconds on another thread, so a search that never ends fails
        // instead of hanging.
        List<Hand> hands = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> HandFactory.createHands(text));
        // Only the complete hand before the unfinished declaration comes back, with its take
        // unchanged.
        assertEquals(1, hands.size());
        assertEquals(3115, Samples.take(hands.get(0), "HeroEU"));
    }

    @Test
    void movesAStartTimeInTheSpringForwardGapPastTheGap() throws IOException {
        // a start time in the spring-forward gap threw; east of UTC the recovery then landed on the autumn transition
        DateTimeZone defaultZone = DateTimeZone.getDefault();
        DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        // In Berlin the local time 02:30:15 falls inside the spring-forward gap, so it does not
        // exist on that day.
        DateTimeZone.setDefault(berlin);
        try {
            // Moves the sample's start time into that gap by text replacement.
            String text = Samples.text(Samples.file(getClass(), "ipoker_cash_Aachen.xml")).replace("2023-11-14 20:01:05", "2023-03-26 02:30:15");
            Hand hand = HandFactory.createHands(text).get(0);
            // The time is expected one hour later, at 03:30:15 Berlin time, just past the gap.
            assertEquals(new DateTime(2023, 3, 26, 3, 30, 15, berlin).getMillis(), hand.getStartTime().getMillis());
        } finally {
            // Restores the saved zone even when an assertion fails, because the default is shared
            // by every test in the JVM.
            DateTimeZone.setDefault(defaultZone);
        }
    }
}
