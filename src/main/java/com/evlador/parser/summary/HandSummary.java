/*
 * Wraps a parsed Hand for reporting. The constructor copies the hand's metadata and street action
 * lists, creates an EquityCalculator over itself, then builds one HandPlayerSummary per seat and
 * indexes them by Player and by player name. Static helpers scan a single street's action list for
 * checking, betting and raising patterns. Equality, hashing and ordering use only the poker
 * network and the game number.
 */
package com.evlador.parser.summary;

import com.evlador.parser.equitycalculator.EquityCalculator;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Position;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class HandSummary implements Comparable<HandSummary> {

	private final PokerNetwork pokerNetwork;
	private final long gameNumber;
	private final Hand hand;
	private final EquityCalculator equityCalculator;
	private final DateTime startTime;
	private final String tableName;
	private final long bigBlindAmount;
	private final List<PlayerAction> blinds;
	private final List<PlayerAction> preflopActions;
	private final List<PlayerAction> flopActions;
	private final List<PlayerAction> turnActions;
	private final List<PlayerAction> riverActions;
	private final List<Result> resultDeclarations;
	private final List<PlayerAction> postFlopActions;
	private final List<PlayerAction> allActions;
	private final SeatPlayer[] seatPlayer;
	private final Map<Player, HandPlayerSummary> playerSummaryMap;
	private final Map<String, HandPlayerSummary> playerNameSummaryMap;

	public HandSummary(Hand hand) {
		// Does not skip the equity calculation.
		this(hand, false);
	}

	public HandSummary(Hand hand, boolean skipEquityCalculation) {
		this.hand = hand;
		this.pokerNetwork = hand.getPokerNetwork();
		this.startTime = hand.getStartTime();
		this.tableName = hand.getTableName();
		SeatPlayer[] seatPlayers = hand.getSeatPlayer();
		this.blinds = hand.getBlindsAndAntes();
		this.preflopActions = hand.getPreflopActions();
		this.flopActions = hand.getFlopActions();
		this.turnActions = hand.getTurnActions();
		this.riverActions = hand.getRiverActions();
		this.resultDeclarations = hand.getResultDeclarations();
		this.postFlopActions = hand.getPostFlopActions();
		this.allActions = hand.getAllActions();
		this.seatPlayer = hand.getSeatPlayer();
		this.bigBlindAmount = hand.getBigBlindAmount();
		// The calculator receives this object before construction ends; the HandPlayerSummary
		// constructors in the next step call into it for hero all-in equity.
		this.equityCalculator = new EquityCalculator(this);
		// Each HandPlayerSummary reads hand, allActions and equityCalculator back from this
		// object, so those assignments must stay above this call. The two summary maps are still
		// null while it runs.
		List<HandPlayerSummary> playerSummaries = calculateHandPlayerSummaries(seatPlayers, this, skipEquityCalculation);
		this.playerSummaryMap = createPlayerSummaryMap(playerSummaries);
		this.playerNameSummaryMap = createPlayerNameSummaryMap(playerSummaries);
		// This is assigned after the player summaries, so anything run during their construction
		// sees gameNumber as 0, which equals and hashCode read.
		this.gameNumber = hand.getHandNumber();
	}

	/**
	 * Walks the actions in order. It returns true at the player's first action other than SHOWS if
	 * every earlier action was a check. It returns false at the first non-check by anyone else, at
	 * the player's own SHOWS, or if the player never acts. Example: checks by A and B, then a bet
	 * by C, gives true for C; if B bets instead, C gets false.
	 */
	public static boolean allCheckedToPlayer(Player player, List<PlayerAction> actions) {

		for (PlayerAction playerAction : actions) {
			if (playerAction.getPlayer().equals(player) &&
			(playerAction.getActionType() != PlayerActionType.SHOWS)) {
				return true;
			}
			if (playerAction.getActionType() != PlayerActionType.CHECKS) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns true when the last BETS or RAISES_TO on the list was made by the player, and false
	 * for an empty list or one with no bet or raise.
	 */
	public static boolean madeFinalStreetRaise(Player player, List<PlayerAction> streetActions) {
		PlayerAction lastRaiseAction = findLastRaiseAction(streetActions);

		return lastRaiseAction != null && lastRaiseAction.getPlayer().equals(player);
	}

	private static PlayerAction findLastRaiseAction(List<PlayerAction> preflopActions) {
		PlayerAction lastRaiseAction = null;
		for (PlayerAction action : preflopActions) {
			if (action.getActionType() == PlayerActionType.RAISES_TO || action.getActionType() == PlayerActionType.BETS) {
				lastRaiseAction = action;
			}
		}
		return lastRaiseAction;
	}

	/**
	 * Only the first BETS action decides; raises are ignored, and a list with no bet gives false.
	 */
	public static boolean madeFirstStreetBet(Player player, List<PlayerAction> streetActions) {
		for (PlayerAction playerAction : streetActions) {
			if (playerAction.getActionType() == PlayerActionType.BETS) {
				return playerAction.getPlayer().equals(player);
			}
		}
		return false;
	}

	private static List<HandPlayerSummary> calculateHandPlayerSummaries(SeatPlayer[] seatPlayers, HandSummary handSummary,
			boolean skipEquityCalculation) {
		List<HandPlayerSummary> playerSummaries = new ArrayList<>();
		for (SeatPlayer seatPlayer : seatPlayers) {
			playerSummaries.add(new HandPlayerSummary(handSummary, seatPlayer, skipEquityCalculation));
		}
		return playerSummaries;
	}

	/**
	 * Values come from the Player-keyed map in no guaranteed order; if two seats held equal
	 * players, only the later summary remains.
	 */
	public Collection<HandPlayerSummary> getPlayerSummaries() {
		return playerSummaryMap.values();
	}

	public Position findPlayerPosition(Player player) {
		for (SeatPlayer seatPlayer : getSeatPlayer()) {
			if (seatPlayer.getPlayer().equals(player)) {
				return seatPlayer.getPosition();
			}
		}
		return null;
	}

	/**
	 * The counter starts at 1 and adds one per preflop RAISES_TO. An open raise and one re-raise
	 * reach 3 and return true, while a single raise stops at 2.
	 */
	public boolean preflopPotContainsThreeBet() {
		List<PlayerAction> preflopActions = this.preflopActions;
		int preflopRaises = 1;
		for (PlayerAction preflopAction : preflopActions) {
			if (preflopAction.getActionType().equals(PlayerActionType.RAISES_TO)) {
				preflopRaises ++;
			}
		}
		return preflopRaises >= 3;
	}

	/**
	 * Keyed by name, so a later summary with the same name replaces the earlier one.
	 */
	private Map<String, HandPlayerSummary> createPlayerNameSummaryMap(List<HandPlayerSummary> playerSummaries) {
		Map<String, HandPlayerSummary> playerNameSummaryMap = new HashMap<>();
		for (HandPlayerSummary playerSummary : playerSummaries) {
			playerNameSummaryMap.put(playerSummary.getPlayer().getName(), playerSummary);
		}
		return playerNameSummaryMap;
	}

	private Map<Player, HandPlayerSummary> createPlayerSummaryMap(List<HandPlayerSummary> playerSummaries) {
		Map<Player, HandPlayerSummary> playerSummaryMap = new HashMap<>();
		for (HandPlayerSummary playerSummary : playerSummaries) {
			playerSummaryMap.put(playerSummary.getPlayer(), playerSummary);
		}
		return playerSummaryMap;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HandSummary that = (HandSummary) o;

		// Two summaries are equal when the game number and network match, whatever else the hands
		// hold; hashCode and compareTo use the same two fields.
		return gameNumber == that.gameNumber && pokerNetwork == that.pokerNetwork;

	}

	@Override
	public int hashCode() {
		int result = pokerNetwork != null ? pokerNetwork.hashCode() : 0;
		// Folds the 64-bit game number into an int by xoring its high and low halves.
		result = 31 * result + (int) (gameNumber ^ (gameNumber >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "GameSummary{" + "casino=" + pokerNetwork + ", gameNumber=" + hand.getHandNumber() + ", gameDateTime=" +
				startTime + ", tableName=" + tableName + '}';
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public PokerNetwork getPokerNetwork() {
		return pokerNetwork;
	}

	public List<PlayerAction> getFlopActions() {
		return flopActions;
	}


	public List<PlayerAction> getTurnActions() {
		return turnActions;
	}

	public List<PlayerAction> getRiverActions() {
		return riverActions;
	}

	public List<PlayerAction> getPreflopActions() {
		return preflopActions;
	}

	public List<PlayerAction> getBlinds() {
		return blinds;
	}

	public List<Result> getResultDeclarations() {
		return resultDeclarations;
	}

	/**
	 * Returns 0 for a player with no summary, the same value as a break-even result.
	 */
	public long getTakeForPlayer(Player player) {
		HandPlayerSummary playerSummary = getPlayerSummary(player);
		return playerSummary==null ? 0 : playerSummary.getTake();
	}

	public List<PlayerAction> getPostFlopActions() {
		return postFlopActions;
	}

	public List<PlayerAction> getAllActions() {
		return allActions;
	}

	public SeatPlayer[] getSeatPlayer() {
		return seatPlayer;
	}

	public long getBigBlindAmount() {
		return bigBlindAmount;
	}

	public HandPlayerSummary getPlayerSummary(String playerName) {
		return playerNameSummaryMap.get(playerName);
	}

	public HandPlayerSummary getPlayerSummary(Player player) {
		return playerSummaryMap.get(player);
	}

	public Hand getHand() {
		return hand;
	}

	public EquityCalculator getEquityCalculator() {
		return equityCalculator;
	}

	/**
	 * Returns the player in the first seat at that position, or null when no seat holds it.
	 */
	public Player findPlayerAtPosition(Position position) {
		for (SeatPlayer seat : seatPlayer) {
			if (seat.getPosition()==position) {
				return seat.getPlayer();
			}
		}
		return null;
	}

	public Player findSmallBlindPlayer() {
		return findPlayerAtPosition(Position.SMALL_BLIND);
	}

	public Player findButtonPlayer() {
		return findPlayerAtPosition(Position.BUTTON);
	}

	@Override
	public int compareTo(HandSummary that) {
		int i = this.pokerNetwork.compareTo(that.pokerNetwork);
		if (i!=0) {
			return i;
		}
		return Long.compare(this.gameNumber,that.gameNumber);
	}

	/**
	 * Only RAISES_TO counts here, unlike findLastRaiseAction, which also takes BETS; the result is
	 * null when nobody raised preflop.
	 */
	public Player findLastPreFlopRaiser() {
		Player lastPreflopRaiser = null;
		for (PlayerAction preflopAction : getPreflopActions()) {
			if (preflopAction.getActionType()==PlayerActionType.RAISES_TO) {
				lastPreflopRaiser = preflopAction.getPlayer();
			}
		}
		return lastPreflopRaiser;
	}

	/**
	 * Returns the stack of the first seat holding the player, or 0 when the player is not seated.
	 */
	public long getStartingStack(Player player) {
		SeatPlayer[] seatPlayer = getSeatPlayer();
		long startingStack = 0;
		for (SeatPlayer atSeat : seatPlayer) {
			if (atSeat.getPlayer().equals(player)) {
				startingStack = atSeat.getStackSize();
				break;
			}
		}
		return startingStack;
	}

}
