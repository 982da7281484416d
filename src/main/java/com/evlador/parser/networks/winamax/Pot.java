/*
 * Pairs a long pot amount with a list of players, exposing both through getters and a readable
 * toString.
 */
package com.evlador.parser.networks.winamax;

import com.evlador.parser.model.Player;

import java.util.List;

public class Pot {

  private final long amount;
  private final List<Player> players;

  public Pot(long amount, List<Player> players) {
    this.amount = amount;
    // The list is stored as given rather than copied, so later changes by the caller show through
    // getPlayers.
    this.players = players;
  }

  public long getAmount() {
    return amount;
  }

  public List<Player> getPlayers() {
    return players;
  }

  @Override
  public String toString() {
    return "Pot{" +
        "amount=" + amount +
        ", players=" + players +
        '}';
  }
}
