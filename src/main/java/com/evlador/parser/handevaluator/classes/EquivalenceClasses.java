package com.evlador.parser.handevaluator.classes;

import com.evlador.parser.model.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The 7,462 distinct five-card hand values, id 1 (royal flush) down to 7462 (7-5-4-3-2), built when
 * the class loads. A hand is looked up by its groupid and its ranks (0 = deuce .. 12 = ace) in the order
 * OmahaHandEvaluator arranges them: most frequent rank first, then higher rank first, a five-high
 * straight with the ace last.
 */
public class EquivalenceClasses {

    // indexed by groupid
    private static final String[] DESCRIPTIONS = { "High Card", "One Pair", "Two Pair", "Three of a Kind",
            "Straight", "Flush", "Full House", "Four of a Kind", "Straight Flush" };

    private static final EquivalenceClasses instance = new EquivalenceClasses();

    private final Map<Integer, EquivalenceClass> classes = new HashMap<>();

    private EquivalenceClasses() {
        // added from the best to the worst hand, so the insertion order gives the id
        for (int high = 12; high >= 3; high--) {
            add(8, straight(high));
        }
        for (byte quads = 12; quads >= 0; quads--) {
            for (byte[] kicker : kickers(1, 1 << quads)) {
                add(7, quads, quads, quads, quads, kicker[0]);
            }
        }
        for (byte trips = 12; trips >= 0; trips--) {
            for (byte[] pair : kickers(1, 1 << trips)) {
                add(6, trips, trips, trips, pair[0], pair[0]);
            }
        }
        for (byte[] ranks : kickers(5, 0)) {
            if (!isStraight(ranks)) {
                add(5, ranks);
            }
        }
        for (int high = 12; high >= 3; high--) {
            add(4, straight(high));
        }
        for (byte trips = 12; trips >= 0; trips--) {
            for (byte[] kicker : kickers(2, 1 << trips)) {
                add(3, trips, trips, trips, kicker[0], kicker[1]);
            }
        }
        for (byte[] pairs : kickers(2, 0)) {
            for (byte[] kicker : kickers(1, 1 << pairs[0] | 1 << pairs[1])) {
                add(2, pairs[0], pairs[0], pairs[1], pairs[1], kicker[0]);
            }
        }
        for (byte pair = 12; pair >= 0; pair--) {
            for (byte[] kicker : kickers(3, 1 << pair)) {
                add(1, pair, pair, kicker[0], kicker[1], kicker[2]);
            }
        }
        for (byte[] ranks : kickers(5, 0)) {
            if (!isStraight(ranks)) {
                add(0, ranks);
            }
        }
    }

    public static EquivalenceClasses getInstance() {
        return instance;
    }

    public static int fromBytes(int groupid, byte[] ranks) {
        int intRepresentation = groupid;
        for (byte rank : ranks) {
            intRepresentation = intRepresentation << 4 | rank;
        }
        return intRepresentation;
    }

    /**
     * @return the EquivalenceClass, or null when the ranks do not make a hand of that groupid
     */
    public EquivalenceClass getEquivalenceClassFromIntRepresentation(int intRepresentation) {
        return classes.get(intRepresentation);
    }

    /**
     * The low hand of five different ranks. Its id has one bit per rank, the ace lowest and the king
     * highest, so a better low has a lower id; only ranks ace to eight make a low.
     */
    public static EquivalenceClass getOmahaLow(byte[] ranks) {
        int id = 0;
        for (byte rank : ranks) {
            id |= 1 << (rank + 1) % 13;
        }
        return new EquivalenceClass(id, -1, toCards(ranks), id < 1 << 8 ? "Low" : "No Low");
    }

    private void add(int groupid, byte... ranks) {
        classes.put(fromBytes(groupid, ranks),
                new EquivalenceClass(classes.size() + 1, groupid, toCards(ranks), DESCRIPTIONS[groupid]));
    }

    private static String toCards(byte[] ranks) {
        StringJoiner cards = new StringJoiner(", ");
        for (byte rank : ranks) {
            cards.add(String.valueOf(Card.RANKS[rank]));
        }
        return cards.toString();
    }

    private static byte[] straight(int high) {
        byte[] ranks = new byte[5];
        for (int i = 0; i < 5; i++) {
            ranks[i] = (byte) ((high - i + 13) % 13); // the five-high straight ends with the ace
        }
        return ranks;
    }

    private static boolean isStraight(byte[] ranks) {
        return ranks[0] - ranks[4] == 4 || ranks[0] == 12 && ranks[1] == 3;
    }

    /**
     * All choices of n different ranks outside the excluded ones (a bit per rank), each from high to
     * low, the best choice first: the bit masks in decreasing order.
     */
    private static List<byte[]> kickers(int n, int excluded) {
        List<byte[]> kickers = new ArrayList<>();
        for (int mask = (1 << 13) - 1; mask > 0; mask--) {
            if (Integer.bitCount(mask) == n && (mask & excluded) == 0) {
                byte[] ranks = new byte[n];
                int i = 0;
                for (byte rank = 12; rank >= 0; rank--) {
                    if ((mask & 1 << rank) != 0) {
                        ranks[i++] = rank;
                    }
                }
                kickers.add(ranks);
            }
        }
        return kickers;
    }
}
