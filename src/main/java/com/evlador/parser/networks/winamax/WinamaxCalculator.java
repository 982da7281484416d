package com.evlador.parser.networks.winamax;

import com.evlador.parser.handevaluator.Deck;
import com.evlador.parser.handevaluator.classes.EquivalenceClass;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameParentType;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.Position;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Splits a hand's chips into pots from the actions on each street and pays each pot to its
 * winners. Each constructor step reads and updates notFoldedplayers, so the steps must keep their
 * order.
 */
public class WinamaxCalculator {
  private final long totalPot;
  private final PotList potList;
  private final Set<Player> notFoldedplayers = new HashSet<>();
  private final Map<Player, Long> amountWon = new HashMap<>();
  private final SeatPlayer[] seatDeclarations;
  private final long antes;
  private PotList preFlopBetting;
  private PotList flopBetting;
  private PotList turnBetting;
  private PotList riverBetting;

  public WinamaxCalculator(SeatPlayer[] seatDeclarations, List<PlayerAction> blinds,
                           List<PlayerAction> preflopActions, List<PlayerAction> flopActions,
                           List<PlayerAction> turnActions, List<PlayerAction> riverActions,
                           long holdUpPotAdded) {
    // Antes are counted before any street because calculateAntes adds ante posters to
    // notFoldedplayers, and each street takes its eligible players from that set.
    this.seatDeclarations = seatDeclarations;

    //pre-flop actions start from blinds. Must add them to pre-flop actions
    ArrayList<PlayerAction> blindsAndPreflopActions = getBlindsAndPreflopBetting(blinds, preflopActions);

    // calculate ante and update notFoldedPlayers
    antes = calculateAntes(blinds);

    // calculate betting on streets and update notFoldedPlayers
    preFlopBetting = calculateStreetBetting(blindsAndPreflopActions);
    flopBetting = calculateStreetBetting(flopActions);
    turnBetting = calculateStreetBetting(turnActions);
    riverBetting = calculateStreetBetting(riverActions);

    // filter out folded players from pots and collapse them
    potList = collapsePots();

    // calculate total pot
    totalPot = antes + preFlopBetting.getTotal() + flopBetting.getTotal() + turnBetting.getTotal() + riverBetting.getTotal();
  }

  /**
   * Merges pots with the same number of contenders across streets. Example: a preflop pot of 300
   * for A, B, C, a flop pot of 200 for A, B, C and a flop side pot of 100 for B, C become [500 +
   * antes for A, B, C; 100 for B, C].
   */
  private PotList collapsePots() {
    //filter out folded players from each pot on streets
    preFlopBetting = preFlopBetting.filterFoldedPlayers(notFoldedplayers);
    flopBetting = flopBetting.filterFoldedPlayers(notFoldedplayers);
    turnBetting = turnBetting.filterFoldedPlayers(notFoldedplayers);
    riverBetting = riverBetting.filterFoldedPlayers(notFoldedplayers);

    // generate a list of pots players count (ex: 1 player, 2 players, 3 players etc)
    Set<Integer> playerCounts = new TreeSet<>(Collections.reverseOrder()); //ordered descending
    playerCounts.addAll(getPotPlayerCounts(preFlopBetting));
    playerCounts.addAll(getPotPlayerCounts(flopBetting));
    playerCounts.addAll(getPotPlayerCounts(turnBetting));
    playerCounts.addAll(getPotPlayerCounts(riverBetting));

    List<Pot> list = new ArrayList<>();
    boolean isFirst = true;
    // Descending order puts the pot with the most contenders first, so that pot gets the antes and
    // index 0 is the main pot.
    for (Integer playerCount : playerCounts) { //start from larger numbers (potCount descending order)
      List<Pot> potsAtCount = new ArrayList<>();
      potsAtCount.addAll(getPotsWithPlayerCount(playerCount, preFlopBetting));
      potsAtCount.addAll(getPotsWithPlayerCount(playerCount, flopBetting));
      potsAtCount.addAll(getPotsWithPlayerCount(playerCount, turnBetting));
      potsAtCount.addAll(getPotsWithPlayerCount(playerCount, riverBetting));

      // add all pots of the same count and create new single pot (pots collected on different streets with the same number of players)
      long total = 0L;

      // add ante
      if (isFirst) {
        total += antes;
        isFirst = false; // only the first pot must have antes on it.
      }

      for (Pot pot : potsAtCount) {
        total += pot.getAmount();
      }
      // Relies on pots with equal player counts holding the same players, since only the first
      // pot's players are kept.
      list.add(new Pot(total, potsAtCount.get(0).getPlayers())); //players are the same between entries of the same pot, so just take them from the 1st index
    }

    // in this case no pots are left but there are still antes and at least one player left, add them
    if (list.isEmpty() && antes > 0L && !notFoldedplayers.isEmpty()) {
      // Covers a hand where nobody bet on any street, so the antes alone form the pot.
      list.add(new Pot(antes, new ArrayList<>(notFoldedplayers)));
    }

    return new PotList(list);
  }

  public PotList getPotList() {
    return potList;
  }

  private List<Pot> getPotsWithPlayerCount(Integer playerCount, PotList potList) {
    List<Pot> matching = new ArrayList<>();
    for (Pot pot : potList.getPots()) {
      if (pot.getPlayers().size() == playerCount) {
        matching.add(pot);
      }
    }
    return matching;
  }

  private Set<Integer> getPotPlayerCounts(PotList potList) {
    Set<Integer> set = new HashSet<>();
    for (Pot pot : potList.getPots()) {
      set.add(pot.getPlayers().size());
    }
    return set;
  }

  public long getTotalPot() {
    return totalPot;
  }

  private ArrayList<PlayerAction> getBlindsAndPreflopBetting(List<PlayerAction> blinds, List<PlayerAction> preflopActions) {
    ArrayList<PlayerAction> blindsAndPreflopActions = new ArrayList<>(blinds);
    blindsAndPreflopActions.addAll(preflopActions);
    return blindsAndPreflopActions;
  }

  private long calculateAntes(List<PlayerAction> blinds) {
    long antes = 0L;
    for (PlayerAction action : blinds) {
      final PlayerActionType actionType = action.getActionType();
      final long amount = action.getAmount();
      if (actionType == PlayerActionType.POSTS_ANTE) {
        antes += amount;
        notFoldedplayers.add(action.getPlayer());
      }
    }
    return antes;
  }

  /**
   * Calculate the pots of a single betting street.
   *
   * @param actionList     list of actions (blinds + bets + checks/calls + folds etc).
   * @return PotList with the resulting pots.
   */
  private PotList calculateStreetBetting(List<PlayerAction> actionList) {
    // Players still in from earlier streets or from antes can win this street's pots even if they
    // take no action on it.
    Set<Player> playersInPot = new LinkedHashSet<>(notFoldedplayers);
    long currentBet = 0L;
    Map<Player, Long> currentBetForPlayer = new HashMap<>();
    Set<Long> maxBets = new TreeSet<>();

    for (PlayerAction action : actionList) {
      final PlayerActionType actionType = action.getActionType();
      final Player player = action.getPlayer();

      // The player's total becomes the lowered running bet and replaces their own earlier amount.
      if (actionType == PlayerActionType.BETS && action.getAmount() < 0L) { //negative bet is added to the running bet
        currentBet = currentBet + action.getAmount();
        currentBetForPlayer.put(player, currentBet);
      } else if (actionType == PlayerActionType.POSTS_SMALL_BLIND
          || actionType == PlayerActionType.POSTS_BIG_BLIND
          || actionType == PlayerActionType.BETS) {
        playersInPot.add(player);
        // Blinds and bets set the player's street total outright. The max keeps the big blind as
        // the level once the small blind has been posted.
        currentBet = Math.max(currentBet, action.getAmount());
        currentBetForPlayer.put(player, action.getAmount());
        if (action.isAllIn()) {
          maxBets.add(action.getAmount());
        }
        notFoldedplayers.add(action.getPlayer());
      } else if (actionType == PlayerActionType.CALLS) {
        playersInPot.add(player);
        long playerCurrentBet = getPlayerCurrentBet(currentBetForPlayer, player);
        // A call amount counts only the extra chips, so it is added to what the player already put
        // in this street. A raise below is already a total.
        currentBetForPlayer.put(player, action.getAmount() + playerCurrentBet);
        currentBet = Math.max(currentBet, action.getAmount() + playerCurrentBet);
        if (action.isAllIn()) {
          maxBets.add(action.getAmount() + playerCurrentBet);
        }
        notFoldedplayers.add(action.getPlayer());
      } else if (actionType == PlayerActionType.RAISES_TO) { //Raises to ... doesn't need to add the "currentBet" of the player because it's included in Raises to statement
        playersInPot.add(player);
        currentBet = action.getAmount();
        currentBetForPlayer.put(player, action.getAmount());
        if (action.isAllIn()) {
          maxBets.add(action.getAmount());
        }
        notFoldedplayers.add(action.getPlayer());
      } else if (actionType == PlayerActionType.CHECKS) {
        notFoldedplayers.add(action.getPlayer());
      } else if (actionType == PlayerActionType.FOLDS) {
        playersInPot.remove(player);
        notFoldedplayers.remove(player);
      }
    }

    // A street with only checks and folds yields no pots.
    if (currentBet == 0L) { //no bets
      return new PotList(new ArrayList<>());
    }

    // The highest total closes the top layer. The TreeSet keeps levels ascending and drops the
    // duplicate when the top bettor was all-in.
    maxBets.add(currentBet);
    List<Pot> pots = new ArrayList<>();
    long prev = 0L;
    // Each level cuts a layer from prev to maxBet. Example: A all-in for 50, B bets 100, C calls
    // 100 gives levels {50, 100}, a pot of 150 for A, B, C and a pot of 100 for B, C.
    for (long maxBet : maxBets) {
      List<Player> players = new ArrayList<>();
      long total = 0L;
      for (Player player : currentBetForPlayer.keySet()) {
        Long bet = currentBetForPlayer.get(player);
        if (bet > prev) {
          // Chips from folded players still count toward the layer, but those players are not
          // listed as contenders.
          if (playersInPot.contains(player)) {
            players.add(player);
          }
          if (bet < maxBet) {
            total += bet - prev;
          } else {
            total += maxBet - prev;
          }
        }
      }

      // create pot
      if (!players.isEmpty()) {
        pots.add(new Pot(total, players));
      }

      prev = maxBet;
    }

    // return list of pots
    return new PotList(pots);
  }

  private long getPlayerCurrentBet(Map<Player, Long> currentBetForPlayer, Player player) {
    Long currentBet = currentBetForPlayer.get(player);
    return currentBet == null ? 0L : currentBet;
  }

  public List<Result> getResultDeclarations(long rake, long totalPot, Cards board, Map<Player, Cards> cardsMap, GameParentType gameParentType,
                                            long holdUpPotAdded, long pokersiteAddedToPot) {
    List<Result> results = new ArrayList<>();
    Map<Player, Cards> showdownPlayers = new HashMap<>();

    for (Pot pot : potList.getPots()) {
      for (Player player : pot.getPlayers()) {
        showdownPlayers.put(player, cardsMap.get(player));
      }
    }

    // The TreeMap needs Player to be comparable. Players without cards are logged and left out, so
    // they cannot win a contested pot.
    Map<Player, EquivalenceClass> playerEquivalenceClassMap = new TreeMap<>();
    for (Player player : showdownPlayers.keySet()) {
      if (!cardsMap.containsKey(player)) {
        Log.error("Winamax parsing, cannot get player: '" + player.getName() + "' from cards map.");
        continue;
      }
      playerEquivalenceClassMap.put(player, doIt(cardsMap.get(player), board, gameParentType));
    }

    // Track share indexes and gross amounts of potential winners (for rake calculation)
    List<Integer> shareIndexes = new ArrayList<>();
    List<Long> shareGross = new ArrayList<>();

    long holdUpPotToBeAdded = holdUpPotAdded;

    // Side pots with the fewest contenders are paid first. The hold-up amount goes only to the
    // first pot paid here, and the site's addition goes only to index 0, the main pot.
    for (int i = potList.size() - 1; i >= 0; i--) { //iterate list of potList of the table reversely
      Pot pot = potList.get(i);

      // Adding pokersiteAddedToPot only to the first pot
      long addedToThisPot = (i == 0) ? pokersiteAddedToPot : 0;

      if (pot.getPlayers().size() == 0) {
        Log.info("Winamax parsing, no players in pot.");
      } else if (pot.getPlayers().size() == 1) {
        Player winner = pot.getPlayers().get(0);
        shareIndexes.add(results.size());
        // Gross shares hold only pot chips, without hold-up or site additions, so the rake is
        // charged on pot chips alone.
        shareGross.add(pot.getAmount());
        results.add(new Result(winner, pot.getAmount() + holdUpPotToBeAdded + addedToThisPot, ""));
      } else {
        // detect winning players and split the pot; an odd chip goes to the worst position
        Map<Player, EquivalenceClass> resultMap = new TreeMap<>();
        for (Player player : pot.getPlayers()) {
          Cards cards = cardsMap.get(player);
          if (cards != null) {
            resultMap.put(player, playerEquivalenceClassMap.get(player));
          }
        }

        EquivalenceClass bestHand = findBestHand(resultMap);

        // looking for the winner based on equivalenceClass
        Set<Player> winners = new TreeSet<>();
        for (Player player : resultMap.keySet()) {
          if (resultMap.get(player).equals(bestHand)) {
            winners.add(player);
          }
        }

        // At least one contender needs cards in cardsMap, otherwise winners is empty and these
        // divisions throw ArithmeticException. Example: 101 split between two winners gives 50
        // each, and the 1 left over goes to the worst-placed winner.
        long winnings = pot.getAmount() / winners.size();
        long remainder = pot.getAmount() % winners.size();
        long holdUpPotPart = 0L;
        long holdUpPotPartReminder = 0L;

        if (holdUpPotToBeAdded > 0L) {
          holdUpPotPart = holdUpPotToBeAdded / winners.size();
          holdUpPotPartReminder = holdUpPotToBeAdded % winners.size();
        }

        Player playerWithWorstPosition;
        if (remainder > 0L) {
          playerWithWorstPosition = findPlayerWithWorstPosition(winners);
        } else {
          playerWithWorstPosition = null;
        }

        long pokerSiteAddedPerPlayer = addedToThisPot;
        if (addedToThisPot > 0L && winners.size() > 1) {
          pokerSiteAddedPerPlayer = addedToThisPot / winners.size();
        }

        for (Player winner : winners) {
          final long extraChips = winner.equals(playerWithWorstPosition) ? remainder : 0L;
          shareIndexes.add(results.size());
          shareGross.add(winnings + extraChips);
          results.add(new Result(winner, winnings + extraChips + holdUpPotPart + pokerSiteAddedPerPlayer, ""));
        }
      }
      holdUpPotToBeAdded = 0L;
    }

    // Charge the rake proportionally, before reporting the actual win amounts
    chargeRake(results, shareIndexes, shareGross, rake, totalPot);
    for (Result result : results) {
      amountWon.merge(result.getPlayer(), result.getAmount(), Long::sum);
    }

    return results;
  }

  /**
   * Subtract the rake from the per-winner results, proportionally to each winner's gross share of the pot.
   * The total charged is toCharge = round(rake * grossTotal / totalPot).
   * <p>
   * Each share is first charged floor(rake * gross_i / totalPot). The units still missing to reach
   * toCharge are then assigned one at a time to the shares with the largest fractional residue,
   * breaking ties by seat number.
   * <p>
   * Nothing is charged when there are no shares, or when rake or totalPot is not positive.
   */
  private void chargeRake(List<Result> results, List<Integer> shareIndexes, List<Long> shareGross,
                          long rake, long totalPot) {
    if (shareIndexes.isEmpty() || rake <= 0L || totalPot <= 0L) {
      return;
    }
    // Example: rake 5, totalPot 100, shares 33, 33, 34. toCharge = (1000 + 100) / 200 = 5, rounded
    // half up. The floors are 1, 1, 1 with residues 65, 65, 70, so the two missing units go to the
    // 34 share and then to the lower seat of the two 33 shares.
    long grossTotal = 0L;
    for (long g : shareGross) {
      grossTotal += g;
    }

    // rake to charge, used as a single reference for the total
    long toCharge = (2L * rake * grossTotal + totalPot) / (2L * totalPot); // rounding total rake to the nearest unit

    final long[] charged = new long[shareGross.size()];
    final long[] fraction = new long[shareGross.size()];
    long chargedTotal = 0L;
    for (int i = 0; i < shareGross.size(); i++) {
      charged[i] = rake * shareGross.get(i) / totalPot;
      fraction[i] = rake * shareGross.get(i) % totalPot;
      chargedTotal += charged[i];
    }

    // assign the missing units to the winners with the largest residues, ties to the seat order (seat number)
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < shareGross.size(); i++) {
      order.add(i);
    }
    order.sort((a, b) -> {
      int byFraction = Long.compare(fraction[b], fraction[a]); // larger residue first
      if (byFraction != 0) {
        return byFraction;
      }
      return Integer.compare(seatOf(results.get(shareIndexes.get(a)).getPlayer()),
          seatOf(results.get(shareIndexes.get(b)).getPlayer()));
    });

    // chargedTotal could be less than toCharge because the per-share charges are rounded down
    int k = 0;
    // Each share receives at most one extra unit.
    while (k < order.size() && chargedTotal < toCharge) {
      charged[order.get(k)]++;
      chargedTotal++;
      k++;
    }

    // charged is indexed in share order, which matches shareIndexes and not the sorted order.
    for (int i = 0; i < shareIndexes.size(); i++) {
      Result result = results.get(shareIndexes.get(i));
      results.set(shareIndexes.get(i),
          new Result(result.getPlayer(), result.getAmount() - charged[i], result.getDescription()));
    }
  }

  private Player findPlayerWithWorstPosition(Set<Player> winners) {
    TreeMap<Position, Player> positionPlayerMap = new TreeMap<>();
    for (Player winner : winners) {
      positionPlayerMap.put(getPlayerPosition(seatDeclarations, winner), winner);
    }
    // The worst position is the greatest Position key in its natural order.
    return positionPlayerMap.get(positionPlayerMap.lastKey());
  }

  private int seatOf(Player player) {
    for (SeatPlayer seat : seatDeclarations) {
      if (player.equals(seat.getPlayer())) {
        return seat.getSeatNumber();
      }
    }
    // An unseated player sorts after every seated player when residues tie.
    return Integer.MAX_VALUE;
  }

  private Position getPlayerPosition(SeatPlayer[] players, Player winner) {
    for (SeatPlayer player : players) {
      if (winner.equals(player.getPlayer())) {
        return player.getPosition();
      }
    }
    return null;
  }

  private EquivalenceClass findBestHand(Map<Player, EquivalenceClass> results) {
    EquivalenceClass bestHand = null;
    for (EquivalenceClass equivalenceClass : results.values()) {
      if (bestHand == null) {
        bestHand = equivalenceClass;
      } else if (equivalenceClass.compareTo(bestHand) > 0) {
        bestHand = equivalenceClass;
      }
    }
    return bestHand;
  }

  private EquivalenceClass doIt(Cards playerCards, Cards board, GameParentType gameParentType) {
    // Hole cards come first and the board follows, in one array for the high-hand evaluator.
    String[] cards = new String[playerCards.size() + board.size()];
    for (int i = 0; i < playerCards.size(); i++) {
      cards[i] = playerCards.getCards()[i].toString();
    }
    for (int i = 0; i < board.size(); i++) {
      cards[i + playerCards.size()] = board.getCards()[i].toString();
    }

    byte[] bytes = Deck.convertCardsToBytes(cards);
    return gameParentType.getHandEvaluator().calculateEquivalenceClassHigh(bytes);
  }

  public List<Result> calculateResults(long rake, long totalPot, Map<Player, Cards> cardsMap,
                                       Cards board, GameParentType gameParentType, long holdUpPot, long pokerSiteAddsOnPot) {
    if (potList.size() == 1) { //single pot
      final Pot pot = potList.getPots().get(0);
      // Indexes 3 and 4 are the turn and river, so the board array needs at least five slots.
      final boolean noTurn = (board.getCards()[3] == null);
      final boolean noRiver = (board.getCards()[4] == null);
      if (pot.getPlayers().size() == 1 || noTurn || noRiver) {
        // The first player of the only pot takes it, minus the rake, plus what the site adds.
        final Pot soleWinningPot = potList.get(0);
        final Player winner = soleWinningPot.getPlayers().get(0);
        final long soleWinningPotAmount = soleWinningPot.getAmount();
        // Here the whole rake comes off the single winner, unlike the proportional split in
        // chargeRake.
        final long amount = (soleWinningPotAmount - rake) + pokerSiteAddsOnPot + holdUpPot;
        ArrayList<Result> results = new ArrayList<>();
        results.add(new Result(winner, amount, ""));
        return results;
      }
    }

    // multiple pots or a showdown on a full board
    return getResultDeclarations(rake, totalPot, board, cardsMap, gameParentType, holdUpPot, pokerSiteAddsOnPot);
  }

}
