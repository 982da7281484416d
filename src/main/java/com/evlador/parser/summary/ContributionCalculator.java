/*
 * Counts how many chips each player put in on a street, and sums that over several streets.
 * perPlayer keeps antes in a separate map from the street's bets, so a raise-to that resets a
 * player's bet total cannot erase an ante already posted. total adds perPlayer's values for each
 * list passed.
 */
package com.evlador.parser.summary;

import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContributionCalculator {

    private ContributionCalculator() {
    }

    @SafeVarargs
    public static long total(List<PlayerAction>... streets) {

        long total = 0L;
        for (List<PlayerAction> street : streets) {
            for (Long contribution : perPlayer(street).values()) {
                total += contribution;
            }
        }

        return total;
    }

    public static Map<Player, Long> perPlayer(List<PlayerAction> street) {
        Map<Player, Long> antes = new HashMap<>();
        Map<Player, Long> bets = new HashMap<>();
        for (PlayerAction action : street) {
            Player player = action.getPlayer();
            long amount = action.getAmount();
            if (action.getActionType() == PlayerActionType.POSTS_ANTE) {
                antes.merge(player, amount, Long::sum);
            } else if (action.getActionType() == PlayerActionType.RAISES_TO) {
                // A raise-to amount is the player's whole bet on the street, so it replaces the
                // running sum: calling 2 and then raising to 6 gives 6, not 8.
                bets.put(player, amount);
            } else if (amount > 0) {
                bets.merge(player, amount, Long::sum);
            }
        }
        Map<Player, Long> contributions = new HashMap<>(bets);
        for (Map.Entry<Player, Long> ante : antes.entrySet()) {
            contributions.merge(ante.getKey(), ante.getValue(), Long::sum);
        }
        return contributions;
    }

}
