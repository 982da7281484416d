/*
 * Parses SharkScope Poker Sim hand histories by rewriting their hand and game header prefixes into
 * PokerStars form and handing the text to the inherited PokerStars hand parser. Each hand that
 * parser returns is then rebuilt under the SHARKSCOPE_POKER_SIM network. The constructor reads the
 * whole input into memory before the superclass sees it, so the caller's reader is fully consumed
 * up front. During the rebuild, every Player reference in seats, hero, actions, results, shown
 * cards and bounties goes through one name-keyed map per hand. As a result, all references to one
 * name within a hand share a single converted Player object.
 */
package com.evlador.parser.networks.sharkscopepokersim;

import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.HandBountyInfo;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.networks.pokerstars.PokerStarsHandParser;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharkScopePokerSimHandParser extends PokerStarsHandParser {

    public SharkScopePokerSimHandParser(Reader reader, File file) {
        // The reader is built in a static method because it must exist before the superclass
        // constructor runs, when no instance state is available yet.
        super(createPokerStarsCompatibleReader(reader), file);
    }

    @Override
    public Hand parseNextHand() throws HandWithoutHeroException {
        Hand hand = super.parseNextHand();
        // A null from the superclass means no further hand could be read, and it is passed through
        // unconverted.
        if (hand == null) {
            return null;
        }

        return convertToSharkScopePokerSim(hand);
    }

    private static Reader createPokerStarsCompatibleReader(Reader reader) {
        String text = readFully(reader);
        // Each replace acts on every occurrence anywhere in the text, not only on header lines, so
        // matching text in other lines is rewritten as well.
        String normalized = text
                .replace("SharkScope Poker Sim Home Game Hand #", "PokerStars Home Game Hand #")
                .replace("SharkScope Poker Sim Home Game #", "PokerStars Home Game #")
                .replace("SharkScope Poker Sim Zoom Hand #", "PokerStars Zoom Hand #")
                .replace("SharkScope Poker Sim Hand #", "PokerStars Hand #")
                .replace("SharkScope Poker Sim Game #", "PokerStars Game #");
        return new StringReader(normalized);
    }

    /**
     * Line terminators are normalized to the platform separator, and one separator is appended
     * after the last line even if the input did not end with one. IOException is rethrown as
     * UncheckedIOException, so callers see an unchecked exception.
     */
    private static String readFully(Reader reader) {
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Hand convertToSharkScopePokerSim(Hand hand) {
        // The map is created fresh for each hand, so converted players are shared within one hand
        // but never across hands.
        Map<String, Player> playersByName = new LinkedHashMap<>();

        SeatPlayer[] convertedSeats = new SeatPlayer[hand.getSeatPlayer().length];
        for (int i = 0; i < hand.getSeatPlayer().length; i++) {
            SeatPlayer seat = hand.getSeatPlayer()[i];
            // Seats are converted first, so later lookups for the same name in actions, results
            // and bounties return these seat players. The seat's position is carried over through
            // setPosition.
            Player convertedPlayer = convertPlayer(seat.getPlayer(), playersByName);
            convertedSeats[i] = new SeatPlayer(
                    seat.getSeatNumber(),
                    convertedPlayer,
                    seat.getStackSize(),
                    seat.isSittingOut()
            ).setPosition(seat.getPosition());
        }

        // If the hero's name matches a seated player, this returns the same object already stored
        // for that seat.
        Player convertedHero = convertPlayer(hand.getHero(), playersByName);

        List<PlayerAction> convertedBlindsAndAntes = convertActions(hand.getBlindsAndAntes(), playersByName);
        List<PlayerAction> convertedPreflopActions = convertActions(hand.getPreflopActions(), playersByName);
        List<PlayerAction> convertedFlopActions = convertActions(hand.getFlopActions(), playersByName);
        List<PlayerAction> convertedTurnActions = convertActions(hand.getTurnActions(), playersByName);
        List<PlayerAction> convertedRiverActions = convertActions(hand.getRiverActions(), playersByName);
        List<Result> convertedResults = convertResults(hand.getResultDeclarations(), playersByName);
        // Two original keys with the same name collapse into one entry here, and the later entry's
        // cards win.
        Map<Player, Cards> convertedCardsMap = convertCardsMap(hand.getCardsMap(), playersByName);
        List<HandBountyInfo> convertedBounties = convertBounties(hand.getBounties(), playersByName);

        // The converted hand gets its own GameProperties container filled with the parsed entries,
        // instead of sharing the original container.
        GameProperties properties = new GameProperties();
        properties.putAll(hand.getProperties());

        // Only the network and the player objects differ from the parsed hand. Cards, pots, rake,
        // times and the history text are passed through as the superclass produced them.
        return new Hand(
                PokerNetwork.SHARKSCOPE_POKER_SIM,
                hand.getHandNumber(),
                hand.getTournament(),
                hand.getTableType(),
                hand.isPlayMoney(),
                hand.getTableDeclaration(),
                hand.getStartTime(),
                hand.getTableName(),
                convertedSeats,
                convertedBlindsAndAntes,
                hand.getHeroHoleCards(),
                convertedPreflopActions,
                hand.getFlop(),
                convertedFlopActions,
                hand.getTurn(),
                convertedTurnActions,
                hand.getRiver(),
                convertedRiverActions,
                convertedResults,
                convertedHero,
                hand.getRake(),
                hand.getTotalPotIncludingRake(),
                hand.getPots(),
                convertedCardsMap,
                hand.getHandHistoryText(),
                properties,
                convertedBounties,
                hand.isRunItTwice()
        );
    }

    private static List<PlayerAction> convertActions(List<PlayerAction> actions, Map<String, Player> playersByName) {
        List<PlayerAction> converted = new ArrayList<>(actions.size());
        for (PlayerAction action : actions) {
            PlayerAction convertedAction = new PlayerAction(
                    convertPlayer(action.getPlayer(), playersByName),
                    action.getActionType(),
                    action.getAmount(),
                    action.getStreet(),
                    action.getDescription(),
                    action.isAllIn(),
                    action.isCapped()
            );
            // The original game number is set only when present, so a null leaves whatever the
            // PlayerAction constructor sets.
            if (action.getOriginalGameNumber() != null) {
                convertedAction.setOriginalGameNumber(action.getOriginalGameNumber());
            }
            converted.add(convertedAction);
        }
        return converted;
    }

    private static List<Result> convertResults(List<Result> results, Map<String, Player> playersByName) {
        List<Result> converted = new ArrayList<>(results.size());
        for (Result result : results) {
            converted.add(new Result(
                    convertPlayer(result.getPlayer(), playersByName),
                    result.getAmount(),
                    result.getDescription()
            ));
        }
        return converted;
    }

    private static Map<Player, Cards> convertCardsMap(Map<Player, Cards> cardsMap, Map<String, Player> playersByName) {
        Map<Player, Cards> converted = new LinkedHashMap<>();
        for (Map.Entry<Player, Cards> entry : cardsMap.entrySet()) {
            converted.put(convertPlayer(entry.getKey(), playersByName), entry.getValue());
        }
        return converted;
    }

    private static List<HandBountyInfo> convertBounties(List<HandBountyInfo> bounties, Map<String, Player> playersByName) {
        List<HandBountyInfo> converted = new ArrayList<>(bounties.size());
        for (HandBountyInfo bounty : bounties) {
            converted.add(new HandBountyInfo(
                    convertPlayer(bounty.getBountyWinner(), playersByName),
                    bounty.getAmountWon(),
                    convertPlayer(bounty.getPlayerEliminated(), playersByName)
            ));
        }
        return converted;
    }

    /**
     * computeIfAbsent creates a player on the first request for a name and returns that same
     * object afterwards. For example, seat "alice" creates the entry, and a later "alice" bet or
     * result receives the identical instance.
     */
    private static Player convertPlayer(Player player, Map<String, Player> playersByName) {
        return playersByName.computeIfAbsent(player.getName(),
                ignored -> new Player(PokerNetwork.SHARKSCOPE_POKER_SIM, player.getName()));
    }
}
