package com.evlador.parser.networks.winamax;

import com.evlador.parser.model.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PotList {

  private final List<Pot> pots;
  private final long total;

  public PotList(List<Pot> pots) {
    this.pots = pots;
    long total = 0;
    for (Pot pot : pots) {
      total += pot.getAmount();
    }
    this.total = total;
  }

  public List<Pot> getPots() {
    return pots;
  }

  public long getTotal() {
    return total;
  }

  public int size() {
    return pots.size();
  }

  public Pot get(int index) {
    return pots.get(index);
  }

  /**
   * Return a new PotList with players filtered so that those who folded are removed from players' pots.
   *
   * @param notFoldedplayers players still in the hand
   * @return new PotList
   */
  public PotList filterFoldedPlayers(Set<Player> notFoldedplayers) {
    List<Pot> filtered = new ArrayList<>();

    for (Pot pot : pots) {
      List<Player> filteredPlayers = new ArrayList<>();
      for (Player player : pot.getPlayers()) {
        if (notFoldedplayers.contains(player)) {
          filteredPlayers.add(player);
        }
      }
      filtered.add(new Pot(pot.getAmount(), filteredPlayers));
    }

    return new PotList(filtered);
  }

  @Override
  public String toString() {
    return "PotList{" +
        "pots=" + pots +
        ", total=" + total +
        '}';
  }
}
