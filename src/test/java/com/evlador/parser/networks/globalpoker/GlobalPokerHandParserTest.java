package com.evlador.parser.networks.globalpoker;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.summary.HandPlayerSummary;
import com.evlador.parser.summary.HandSummary;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test reads a sample hand and checks its figures in cents. A take is what a player ended
 * with less what he put in.
 */
class GlobalPokerHandParserTest {

    @Test
    void parsesACashHandAgainstOpponents() throws IOException {
        Hand hand = onlyHand("gp_cash_Bonanza_2741-118.json");

        assertEquals(100, hand.getRake());
        // the bets come to 29.90: the winner's 28.90 and the rake
        assertEquals(2990, hand.getTotalPotIncludingRake());
        assertEquals(2890, hand.getResultDeclarations().get(0).getAmount());
        assertEquals(hand.getHero(), hand.getResultDeclarations().get(0).getPlayer());
        assertEquals(-1460, Samples.take(hand, "SunnyD"));
        // The losses of all seats come to -100, which is minus the rake. No chips appear from
        // nowhere or go missing.
        assertEquals(-100, sumOfTakes(hand));
    }

    @Test
    void givesAResultToEachPlayerWhoChopsThePot() throws IOException {
        Hand hand = onlyHand("gp_cash_Bonanza_2741-120_chop.json");

        // One result for each of the two players who split the pot.
        assertEquals(2, hand.getResultDeclarations().size());
        assertEquals(-1, Samples.take(hand, hand.getHero().getName()));
        assertEquals(-1, Samples.take(hand, "Wolfpack"));
        // Both choppers are at -1, so every other seat's take must come to zero.
        assertEquals(-2, sumOfTakes(hand));
    }

    /** Slips: shown cards were left out of the cards map and no action was all-in, so the hero had no all-in equity. */
    @Test
    void givesTheHeroAnAllInEquityAgainstTheShownHands() throws IOException {
        Hand hand = onlyHand("gp_cash_Sawgrass_3380-412.json");

        // The cards map holds the hero's cards and the two shown hands. Equity needs the shown
        // hands to be in it.
        assertEquals(Set.of("HeroGator#70011", "Flamingo_Kid", "PalmettoBug"),
                hand.getCardsMap().keySet().stream().map(Player::getName).collect(Collectors.toSet()));
        HandPlayerSummary hero = new HandSummary(hand).getPlayerSummary(hand.getHero());
        // Strictly between 0 and 1, so the hero was neither given no equity nor all of it.
        assertTrue(hero.getEquityPercentage() > 0 && hero.getEquityPercentage() < 1);
        // his share of the 77.00 in the pots, less the 21.93 side pot he won (the rake of 2.00 aside)
        assertEquals(hero.getEquityPercentage() * 7700 - 2193, hero.getEquityValueDiffInCents(), 200);
    }

    /**
     * Fails the test unless the sample yields exactly one hand.
     */
    private Hand onlyHand(String name) throws IOException {
        List<Hand> hands = Samples.hands(getClass(), name);
        assertEquals(1, hands.size());
        return hands.get(0);
    }

    /**
     * Sums the takes over the seated players only.
     */
    private static long sumOfTakes(Hand hand) {
        long sum = 0;
        for (SeatPlayer seat : hand.getSeatPlayer()) {
            sum += Samples.take(hand, seat.getPlayer().getName());
        }
        return sum;
    }

    @Test
    void readsAHandLeftBeforeTheResults() throws IOException {
        // a hand the hero left mid-way has no results block, and reading its pots threw a NullPointerException
        JsonObject json = JsonParser.parseString(Samples.text(Samples.file(getClass(), "gp_cash_Bonanza_2741-118.json"))).getAsJsonObject();
        JsonObject hand = json.getAsJsonObject("hand");
        hand.remove("results");
        JsonArray events = hand.getAsJsonArray("events");
        // Keeps the first twelve events. Removing index 12 again and again drops everything after
        // them.
        while (events.size() > 12) { // the hero leaves before the flop, after raising to 0.60
            events.remove(12);
        }
        List<Hand> hands = HandFactory.createHands(json.toString());
        assertEquals(1, hands.size());
        // With no results block there is no rake to read. The hero loses just the 60 cents he put
        // in.
        assertEquals(0, hands.get(0).getRake());
        assertEquals(-60, Samples.take(hands.get(0), hands.get(0).getHero().getName()));
    }
}
