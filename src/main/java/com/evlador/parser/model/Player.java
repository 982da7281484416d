/*
 * Identifies a player by network and trimmed name. Equality and hashing use both, and ordering
 * compares names with the default locale's Collator first, then the network.
 */
package com.evlador.parser.model;

import com.evlador.parser.guavarepackaged.Preconditions;

import java.text.Collator;
import java.util.Objects;

public class Player implements Comparable<Player> {

    private final PokerNetwork pokerNetwork;
    private String name;
    public static String UNKNOWN_PLAYER_NAME = "N/A";

    public Player(PokerNetwork pokerNetwork, String name) {
        this.pokerNetwork = Objects.requireNonNull(pokerNetwork);
        // The name is trimmed before it is stored, so " Bob " and "Bob" on the same network are
        // equal. A blank or all-whitespace name throws IllegalArgumentException.
        this.name = Objects.requireNonNull(name).trim();
        Preconditions.checkArgument(name.trim().length() > 0);
    }

    public PokerNetwork getPokerNetwork() {
        return pokerNetwork;
    }

    public String getName() {
        return name;
    }

    /**
     * The new name is stored as given, with no trim or null check. equals, hashCode and compareTo
     * immediately use it.
     */
    public void setNewName(String newName) {
        this.name = newName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Player player = (Player) o;

        return name.equals(player.name) && pokerNetwork == player.pokerNetwork;
    }

    @Override
    public int hashCode() {
        int result = pokerNetwork.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    public String toString() {
        return name + " (" + pokerNetwork.getText() + ")";
    }

    @Override
    public int compareTo(Player o) {
        // Collator ordering follows the default locale, so the order of names can differ between
        // machines. The network decides only when the collator reports the names as equal.
        int nameCompare = Collator.getInstance().compare(name, o.name);
        if (nameCompare != 0) {
            return nameCompare;
        }
        return pokerNetwork.compareTo(o.pokerNetwork);
    }
}
