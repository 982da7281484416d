/*
 * Turns Winamax hand-history text into Hand objects, one hand per call to parseNextHand.
 * readNextToken sorts each trimmed, non-blank line into a Token by keyword, after cutting off any
 * seated player's name, and adds the line to the hand-history text. parseNextHand then walks those
 * tokens through the header, seats, blinds, hole cards, each street's actions and the summary, and
 * hands the action lists to WinamaxCalculator for pots and results. Instance fields carry state
 * between these steps: playerList drives name stripping in both the tokenizer and the action
 * parser, isNewHtmlFormat switches card and summary reading to a two-line layout, and the hold-up,
 * site add-on and dead-blind amounts feed the pot and result figures.
 */
package com.evlador.parser.networks.winamax;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.BigBlind;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.SmallBlind;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.Warner;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Every per-hand detail lives in instance fields that the parsing methods reset and fill in a
 * fixed order, so one instance reads one stream of hands in sequence.
 */
public class WinamaxPokerHandParser extends HandParser {
	/**
	 * Parses timestamps with a literal " UTC" suffix as UTC instants; parseGameDate then converts
	 * them to the JVM default zone.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'UTC'").withZone(DateTimeZone.UTC);
	/**
	 * Static, so one warner is shared by every parser instance, unlike invalidGameTypeWarner,
	 * which belongs to each instance.
	 */
	private static final Warner obsoleteFormatWarner = new Warner();

	/**
	 * Suffixes removed from amount text before parsing; AND_IS_ALL_IN also sets the all-in flag of
	 * actions and blinds.
	 */
	private static final String AND_IS_ALL_IN = " and is all-in";
	private static final String AND_IS_CAPPED = " and is capped";

	private static final PokerNetwork POKER_NETWORK = PokerNetwork.WINAMAX_POKER;

	private final Warner invalidGameTypeWarner = new Warner();

	/**
	 * Set by parseHoldUpPotAddition, which assigns rather than adds, and reset to zero at the
	 * start of playerDeclarations; it is passed to WinamaxCalculator and reported under
	 * ADDED_TO_POT.
	 */
	private long holdUpPot = 0;
	/**
	 * Summed from "Escape to Pot" lines in playerDeclarations and reset in parseNextHand, so it
	 * covers only the current hand.
	 */
	private long pokerSiteAddOnPot = 0;

	/**
	 * Cleared for each hand; merge adds the amounts, so two dead small blinds from one player are
	 * summed and later taken off that player's preflop raises.
	 */
	private final Map<Player, Long> deadSmallBlinds = new HashMap<>();   // small blinds posted out of position
	/**
	 * Names of this hand's seated players in seat-line order, cleared by playerDeclarations;
	 * readNextToken and parsePlayerAction match lines against these as prefixes.
	 */
	private final List<String> playerList = new ArrayList<>();
	/**
	 * Full "shows" line for each player, kept as the result description when stated winnings are
	 * used directly.
	 */
	private final Map<Player, String> playerWinningsDescriptionMap = new HashMap<>();

	/**
	 * True once an ANTE/BLINDS or FLOP header contains "[b]"; card and summary readers then take
	 * their data from the following line, and lines containing "] [" are tokenized as IGNORE.
	 */
	private boolean isNewHtmlFormat = false;

	public WinamaxPokerHandParser(Reader reader, File file) {
		super(reader, file);
	}

	/**
	 * The checks run in order and the first match wins, so narrower phrases must stay ahead of
	 * broader ones; for "5 Card Omaha Hi/Lo pot limit" the exact "5 Card Omaha pot limit" test
	 * fails, and the lower-cased hi/lo test matches first, giving HI_LO_POT_LIMIT_OMAHA_5.
	 */
	private static GameType parseGameType(String text) {
		GameType gameType;
		if (text.contains("Holdem no limit"))
			gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
		else if (text.contains("Holdem fixed limit"))
			gameType = GameType.LIMIT_TEXAS_HOLDEM;
		else if (text.contains("Pot Limit Hold'em"))
			gameType = GameType.POT_LIMIT_HOLDEM;
		else if (text.contains("Holdem") && !text.contains("Omaha"))
			gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
		else if (text.contains("5 Card Omaha pot limit"))
			gameType = GameType.POT_LIMIT_OMAHA_5;
		else if (text.toLowerCase(Locale.ENGLISH).contains("5 card omaha hi/lo pot limit"))
			gameType = GameType.HI_LO_POT_LIMIT_OMAHA_5;
		else if (text.contains("Omaha pot limit"))
			gameType = GameType.POT_LIMIT_OMAHA;
		else if (text.contains("Omaha8") || text.contains("Omaha Hi/Lo"))
			gameType = GameType.HI_LO_LIMIT_OMAHA;
		else if (text.contains("Omaha"))
			gameType = GameType.POT_LIMIT_OMAHA;
		else
			throw new UnknownGameTypeException("Unsupported game type " + text);
		return gameType;
	}

	/**
	 * Every monetary amount in this class passes through here, so the number format
	 * CustomNumberParser accepts applies to stacks, blinds, bets, rake and winnings alike.
	 */
	private static long parseAmountInCents(String amount) {
		return CustomNumberParser.parse(amount);
	}

	@Override
	public void readNextToken() {
		try {
			// Reading past an EOF token raises EOFException, which the catch below turns into
			// ParserException; loops waiting for a token that never comes therefore end with an
			// exception instead of spinning.
			if (getNextToken().getType() == TokenType.EOF)
				throw new EOFException();
			// Lines are trimmed, and blank lines are skipped entirely and never added to the hand
			// history; null marks the end of the stream.
			String nextLine = StringUtils.trim(readNextLine());
			while (nextLine != null && StringUtils.isBlank(nextLine)) {
				nextLine = StringUtils.trim(readNextLine());
			}
			// The token keeps the full original line, so later parsing still sees the player name,
			// while classification uses only the stripped copy.
			String origNextLine = nextLine;
			if ( nextLine != null ) {
				// check if starts with player name
				for ( String playerName : playerList )
				{ 
					if ( nextLine.startsWith(playerName))
					{
						// Keeps the name's last character, so the remainder still starts with a
						// non-space and keeps the space before the verb; words inside a name such
						// as " calls " then can't affect the type. The first name in seat order
						// that is a prefix is used, not the longest one.
						nextLine = nextLine.substring(playerName.length() - 1);
						break;
					}
				}
			}

			TokenType type;
			if (nextLine == null) {
				// At end of stream the token is EOF with empty text, and an empty line is still
				// appended to the history.
				type = TokenType.EOF;
				nextLine = "";
				origNextLine = "";
			} else {
				String lowerCase = nextLine.toLowerCase(Locale.ENGLISH);
				// The else-if order decides ties: "sits down" and " adds $" lines become UNKNOWN
				// before the blind tests, and the FLOP test excludes "PRE-FLOP" so the preflop
				// header is not taken as the flop.
				if (nextLine.startsWith("WamPoker Game #") || nextLine.startsWith("Winamax Poker Game #") || nextLine.startsWith("Winamax Poker - ") || nextLine.startsWith("Winamax Poker - "))
					type = TokenType.GAME_DECLARATION;
				else if (nextLine.startsWith("Seat ") && nextLine.contains(": "))
					type = TokenType.SEAT;
				else if (nextLine.startsWith("Escape to Pot: "))
					type = TokenType.POKERSITE_ADDS_TO_POT;
				else if (nextLine.endsWith(" sits down"))
					type = TokenType.UNKNOWN;
				else if (nextLine.contains(" adds $"))
					type = TokenType.UNKNOWN;
				else if (lowerCase.contains(" postssb") || lowerCase.contains(" posts sb") || nextLine.contains(" posts small blind "))
					type = TokenType.SMALL_BLIND;
				else if (lowerCase.contains(" postsbb") || lowerCase.contains(" posts bb") || nextLine.contains(" posts big blind "))
					type = TokenType.BIG_BLIND;
				else if (nextLine.contains(" posts ante "))
					type = TokenType.ANTE;
				else if (nextLine.startsWith("The button is in seat #"))
					type = TokenType.BUTTON;
				else if (nextLine.contains("ANTE/BLINDS")) {
					// Assigned at each ANTE/BLINDS header, so the flag is set afresh for every
					// hand.
					isNewHtmlFormat = nextLine.contains("[b]");
					type = TokenType.ANTE_BLINDS;
				} else if (nextLine.contains("HOLE CARDS"))
					type = TokenType.DEALING_DOWN_CARDS;
				else if (nextLine.contains("FLOP") && !nextLine.contains("PRE-FLOP")) {
					// At the flop the flag can only be turned on, never back off, for the rest of
					// the hand.
					if (!isNewHtmlFormat)
						isNewHtmlFormat = nextLine.contains("[b]");
					type = TokenType.DEALING_FLOP;
				} else if (nextLine.contains("TURN"))
					type = TokenType.DEALING_TURN;
				else if (nextLine.contains("RIVER"))
					type = TokenType.DEALING_RIVER;
				else if (nextLine.contains("SHOW DOWN"))
					type = TokenType.SHOWDOWN;
				else if (nextLine.contains("SUMMARY"))
					type = TokenType.SUMMARY;
				else if (nextLine.startsWith("Dealt to "))
					type = TokenType.DEALT_TO_PLAYER;
				else if (nextLine.endsWith(" checks"))
					type = TokenType.PLAYER_CHECKS;
				else if (nextLine.endsWith(" folds"))
					type = TokenType.PLAYER_FOLDS;
				else if (nextLine.contains(" calls "))
					type = TokenType.PLAYER_CALLS;
				else if (nextLine.contains(" bets "))
					type = TokenType.PLAYER_BETS;
				else if (lowerCase.startsWith("uncalled bet of "))
					type = TokenType.PLAYER_BET_RETURNED;
				else if (nextLine.contains(" raises "))
					type = TokenType.PLAYER_RAISES_TO;
				else if (nextLine.contains(" shows ["))
					type = TokenType.PLAYER_SHOWS;
				else if (nextLine.contains(" mucks"))
					type = TokenType.PLAYER_MUCKS;
				else if (nextLine.contains(" collected ") && nextLine.contains(" from pot"))
					type = TokenType.PLAYER_WINS;
				else if (nextLine.contains(" collected ") && lowerCase.contains(" from side pot "))
					type = TokenType.PLAYER_WINS_SIDE_POT;
				else if (nextLine.contains(" collected ") && lowerCase.contains(" from main pot"))
					type = TokenType.PLAYER_WINS_MAIN_POT;
				else if (lowerCase.startsWith("total pot ") && (nextLine.contains("| Rake ") || nextLine.contains("| No rake")))
					type = TokenType.POT_SUMMARY;
				else if (lowerCase.startsWith("player info") || (isNewHtmlFormat && nextLine.contains("] [")))
					type = TokenType.IGNORE;
				else
					type = TokenType.UNKNOWN;
			}
			// Only the non-blank line read here is recorded, so the hand history holds exactly the
			// lines turned into tokens.
			final Token token = new Token(type, origNextLine);
			setNextToken(token);
			appendToHandHistory(origNextLine);
			incrementLineNumber();
		} catch ( IOException ioe ) {
			// IOException is wrapped as the unchecked ParserException, so callers don't handle
			// checked exceptions.
			throw new ParserException(ioe );
		}
	}

	@Override
	public Hand parseNextHand() {
		// Returns null unless the current token is a game declaration; it also returns null for
		// hands before the date cutoff, unknown game types, or a missing hero name or hole cards.
		if (getNextToken().getType() != TokenType.GAME_DECLARATION)
			return null;
		// These maps and totals are cleared per hand here; holdUpPot and playerList are reset
		// later, in playerDeclarations.
		playerWinningsDescriptionMap.clear();
		pokerSiteAddOnPot = 0;
		deadSmallBlinds.clear();

		// Marks fast-fold tables from the declaration line and is stored as the FAST_FOLD property
		// at the end.
		boolean goFast = getNextToken().getText().contains(" Go Fast ") || getNextToken().getText().contains(" HOLD-UP ");

		final long gameNumber = parseGameNumber(getNextToken().getText());
		final DateTime gameDate = parseGameDate(getNextToken().getText());
		// Hands dated before the fixed cutoff are dropped with a warning, leaving the declaration
		// as the current token.
		if (gameDate.isBefore(new DateTime(2010, 8, 30, 9, 0, 0, 0, DateTimeZone.UTC))) {
			obsoleteFormatWarner.warn("Winamax hand histories from before 30th August, 2010 not supported due to inaccuracies.");
			return null;
		}

		final GameType gameType;
		try {
			final String gameTypeText = getNextToken().getText();
			gameType = parseGameType(gameTypeText);
		} catch( UnknownGameTypeException ugte ) {
			invalidGameTypeWarner.warn(ugte.getMessage() + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
			return null;
		}

		// Takes the first bracketed group containing a slash and splits it; "0.05/0.10" gives the
		// two blinds, and a three-part group such as "0.01/0.05/0.10" puts the ante first.
		final String blindsAndAntesText = findBlindsAndAntesText(getNextToken().getText());
		final String[] bets = blindsAndAntesText.split("/");
		long ante, smallBet, bigBet, bigBlind, smallBlind;

		// Limit games state bet sizes rather than blinds, so the big blind equals the small bet
		// and the small blind is half of it, using integer division: a small bet that parses to 25
		// gives blinds of 25 and 12.
		if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
			if (bets.length == 2) {
				ante = 0;
				smallBet = CustomNumberParser.parse(bets[0]);
				bigBet = CustomNumberParser.parse(bets[1]);
			} else {
				ante = CustomNumberParser.parse(bets[0]);
				smallBet = CustomNumberParser.parse(bets[1]);
				bigBet = CustomNumberParser.parse(bets[2]);
			}
			bigBlind = smallBet;
			smallBlind = bigBlind / 2;
		} else {
			// Blind games carry no fixed bet sizes, so both are zero in the table declaration.
			smallBet = bigBet = 0;
			if (bets.length == 2) {
				ante = 0;
				smallBlind = CustomNumberParser.parse(bets[0]);
				bigBlind = CustomNumberParser.parse(bets[1]);
			} else {
				ante = CustomNumberParser.parse(bets[0]);
				smallBlind = CustomNumberParser.parse(bets[1]);
				bigBlind = CustomNumberParser.parse(bets[2]);
			}
		}

		// The declaration text is saved before advancing, because the following tokens move on to
		// the table line.
		final String GameLine = getNextToken().getText();
		readNextToken();
		final String tableLine = getNextToken().getText();
		final boolean playMoney = tableLine.contains("(play money)");

		// For "... 6-max ..." the text before "-max " ends in " 6", and the last space-separated
		// word is parsed; a non-numeric value throws NumberFormatException and an unsupported size
		// throws IllegalStateException.
		final String maxPlayersText = StringUtils.substringBefore(tableLine, "-max ");
		final String maxPlayersString = StringUtils.substringAfterLast(maxPlayersText, " ");
		final int maxPlayers = Integer.parseInt(maxPlayersString);
		final TableSize tableSize = TableSize.valueOf(maxPlayers);
		if (tableSize == TableSize.UNKNOWN)
			throw new IllegalStateException("Can't determine table size: " + maxPlayersString);

		final TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);

		// the table name is between quotes
		final String tableNameText = StringUtils.substringBetween(tableLine, " '", "' ");

		boolean isTournament;
		// Before the cutoff, tournaments are recognised by brackets in the table name; after it,
		// by " Tournament " in the declaration, and any "Tournament" in the declaration forces it
		// to true in all cases.
		if (gameDate.isBefore(new LocalDate(2010, 7, 31).toDateTimeAtStartOfDay())) {
			isTournament = tableNameText.contains("(") && tableNameText.contains(")");
		} else {
			isTournament = GameLine.contains(" Tournament ");
		}
		if (!isTournament && GameLine.contains("Tournament")) {
			isTournament = true;
		}

		TableType tableType;
		String tableName;
		final Tournament tournament;
		if (isTournament) {
			tableType = TableType.TOURNAMENTS;
			// The current token is still the table line, so the tournament number is read from it.
			final String tournamentNumber = getTournamentNumber(getNextToken().getText());
			final String tableNumber;

			if (gameDate.isBefore(new LocalDate(2010, 7, 31).toDateTimeAtStartOfDay())) {
				// Earlier tables name themselves as "(tournament)#table", so the table number is
				// whatever follows ")#"; later ones take the text between ")#" and the closing
				// quote of the table line.
				tableNumber = StringUtils.substringAfter(tableNameText, ")#");       // table number follows the tournament number
			} else {
				tableNumber = StringUtils.substringBetween(tableLine, ")#", "'");
			}
			// Tournament tables are named "tournamentNumber-tableNumber".
			tableName = tournamentNumber + "-" + tableNumber;
			final String title = StringUtils.substringBetween(tableLine, "'", "(");

			tournament = new Tournament(gameDate, title, tournamentNumber, tableDeclaration.getGameType(), tableDeclaration.getTableSize());
		} else {
			tableType = TableType.RING_GAMES;
			tableName = tableNameText;
			tournament = Tournament.NULL_TOURNAMENT;
		}

		// The button is read from the table line itself, in either the "Seat #3 is the button" or
		// the "Seat 3 is the button" form.
		final String buttonLine = getNextToken().getText();
		final int button = Integer.parseInt(StringUtils.substringBetween(buttonLine, "Seat" + (buttonLine.contains("Seat #") ? " #" : " "), " is the button"));
		// Stops at the first seat line, or at SUMMARY if there is none.
		skipUntil(TokenType.SEAT, TokenType.SUMMARY);

		// Consumes the seat section up to the ANTE/BLINDS header and fills playerList, which later
		// name stripping relies on.
		final List<SeatPlayer> initialSeatDeclarations = playerDeclarations();

		final List<PlayerAction> blinds;
		final String playerName;
		final Card[] heroHoleCards;
		readNextToken();
		Token token = getNextToken();
		// The hero's "Dealt to" line may come before or after the blind posts, so the order of the
		// two readers follows whichever token comes first.
		if (token.getType() == TokenType.DEALT_TO_PLAYER) {
			playerName = playerName();
			if (playerName == null)
				return null;
			heroHoleCards = heroHoleCards();
			blinds = blindDeclarations(tableDeclaration);
		} else {
			blinds = blindDeclarations(tableDeclaration);
			playerName = playerName();
			if (playerName == null)
				return null;
			heroHoleCards = heroHoleCards();
		}
		// A hand whose hero cards are given as "null" yields no Hand.
		if (heroHoleCards == null)
			return null;

		final ActionList preflopActionList = preFlopPlayerActions();

		final List<PlayerAction> preflopWithBlinds = new ArrayList<>();
		preflopWithBlinds.addAll(blinds);
		preflopWithBlinds.addAll(preflopActionList.getPlayerActions());
		// A raise by a player who posted a dead small blind includes that blind, so take it off the raise.
		final List<PlayerAction> preflopPlayerActions = new ArrayList<>(preflopActionList.getPlayerActions());
		for (int i = 0; i < preflopPlayerActions.size(); i++) {
			final PlayerAction action = preflopPlayerActions.get(i);
			final Long dead = deadSmallBlinds.get(action.getPlayer());
			// Only raises bigger than the dead blind are cut; with a dead blind of 5, a raise to
			// 30 becomes a raise to 25.
			if (dead != null && action.getActionType() == PlayerActionType.RAISES_TO && action.getAmount() > dead)
				preflopPlayerActions.set(i, new PlayerAction(action.getPlayer(), action.getActionType(), action.getAmount() - dead, action.getStreet(), action.isAllIn(), action.isCapped()));
		}

		// Blinds count toward the preflop totals when finding an uncalled excess, but the returned
		// list holds only the player actions, possibly plus the refund.
		final List<PlayerAction> preflopActions = preFlopReviseForUncalledBets(blinds, preflopPlayerActions, Street.PREFLOP);
		// Players with no blind, ante or preflop action are dropped before positions are worked
		// out.
		SeatPlayer[] seatDeclarations = revisePlayerDeclarations(initialSeatDeclarations, blinds, preflopActions);
		// Positions come from the revised seats, the blinds and the button seat.
		PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);
		List<PlayerAction> flopActions = Collections.emptyList();
		List<PlayerAction> turnActions = Collections.emptyList();
		List<PlayerAction> riverActions = Collections.emptyList();
		Card[] flop = null;
		Card turn = null;
		Card river = null;
		// A street is read only if the one before it was dealt, so the turn and river stay null
		// and their action lists empty once a street is missing.
		if (getNextToken().getType() == TokenType.DEALING_FLOP) {
			flop = flop();
			flopActions = reviseForUncalledBets(flopActions().getPlayerActions(), Street.FLOP);
			if (getNextToken().getType() == TokenType.DEALING_TURN) {
				turn = turn();
				turnActions = reviseForUncalledBets(turnActions().getPlayerActions(), Street.TURN);
				if (getNextToken().getType() == TokenType.DEALING_RIVER) {
					river = river();
					riverActions = reviseForUncalledBets(riverActions().getPlayerActions(), Street.RIVER);
				}
			}
		}

		// Skips showdown and summary lines up to the pot line; if none arrives, reading past EOF
		// ends the hand with a ParserException.
		while (getNextToken().getType() != TokenType.POT_SUMMARY) {
			readNextToken();
		}
		final long rake = parseRake(getNextToken().getText());
		final WinamaxCalculator winamaxCalculator = new WinamaxCalculator(seatDeclarations, blinds, preflopActions, flopActions, turnActions, riverActions, holdUpPot);
		final long totalPot = winamaxCalculator.getTotalPot();

		final Map<Player, Cards> cardsMap = new HashMap<>();
		final Map<Player, Long> playerWinningsMap = new HashMap<>();
		// Shown cards and stated winnings come from the summary seat lines; the hero's dealt cards
		// are put in afterwards and replace any summary entry.
		createCardsAndResultDeclarationsMap(playerName, heroHoleCards, seatDeclarations, cardsMap, playerWinningsMap);

		final Player hero = new Player(POKER_NETWORK, playerName);

		final List<Long> pots = new ArrayList<>();
		for (final Pot pot : winamaxCalculator.getPotList().getPots()) {
			pots.add(pot.getAmount());
		}

		final Cards board;
		// Without a flop the board is five null cards rather than a null Cards object.
		if (flop == null)
			board = new Cards((Card) null, null, null, null, null);
		else
			board = new Cards(flop[0], flop[1], flop[2], turn, river);

		List<Result> resultDeclarations = new ArrayList<>();
		if (gameType == GameType.POT_LIMIT_OMAHA_5 || gameType == GameType.POT_LIMIT_OMAHA_6 || gameType == GameType.HI_LO_LIMIT_OMAHA) {
			// Use the stated winnings, less any returned bets when the stated amounts include them
			final Map<Player, Long> returned = new HashMap<>();
			long totalReturned = 0;
			for (List<PlayerAction> street : Arrays.asList(preflopActions, flopActions, turnActions, riverActions)) {
				for (PlayerAction action : street) {
					if (action.getActionType() == PlayerActionType.BETS && action.getAmount() < 0) {
						returned.merge(action.getPlayer(), -action.getAmount(), Long::sum);
						totalReturned -= action.getAmount();
					}
				}
			}
			long totalStated = 0;
			for (Long amount : playerWinningsMap.values()) {
				totalStated += amount;
			}
			// Stated amounts count as including refunds only when their sum equals pot minus rake
			// plus refunds; with pot 100, rake 5 and 20 returned, a stated total of 115 qualifies,
			// and each player's refund is then taken off, never below zero.
			final boolean includesReturned = totalReturned > 0 && totalStated == (totalPot - rake + totalReturned);
			for (Player player : playerWinningsMap.keySet()) {
				long winningsAmount = (includesReturned ? Math.max(0, playerWinningsMap.get(player) - returned.getOrDefault(player, 0L)) : playerWinningsMap.get(player));
				String description = playerWinningsDescriptionMap.get(player);
				Result newResult = new Result(player, winningsAmount, description);
				resultDeclarations.add(newResult);
			}
		} else {
			// Other games use the calculator's split, then replace it with the summary's stated
			// amounts when both agree in players and total.
			resultDeclarations = winamaxCalculator.calculateResults(rake, totalPot, cardsMap, board, gameType.getParentType(), holdUpPot, pokerSiteAddOnPot);
			useStatedWinningsForTheSplit(resultDeclarations, playerWinningsMap);
		}

		// Reading the summary stops on the next hand's declaration, which was already added to
		// this history and is removed again here.
		if (getNextToken().getType() == TokenType.GAME_DECLARATION) {
			stripLastLine();
		}

		GameProperties properties = new GameProperties();
		properties.put(GameProperties.Key.FAST_FOLD, goFast);
		// The property is set only when the hold-up or site amounts are positive.
		if (holdUpPot + pokerSiteAddOnPot > 0)
			properties.put(GameProperties.Key.ADDED_TO_POT, holdUpPot + pokerSiteAddOnPot);

		return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney, tableDeclaration, gameDate, tableName, seatDeclarations, blinds, heroHoleCards,
			preflopActions, flop, flopActions, turn, turnActions, river, riverActions, resultDeclarations, hero, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(), properties, new ArrayList<>(), false);
	}

	private String findBlindsAndAntesText(String text) {
		// Use the first bracketed part that contains a slash; other bracketed parts are skipped.
		int p = text.indexOf("(");
		// A bracket at index 0 also ends the search, since p must be positive; with "x (5)
		// (0.01/0.02)" the first group "5" has no slash and "0.01/0.02" is returned.
		while (p > 0) {
			int e = text.indexOf(")", p + 1);
			if (e < 0) {
				// An unclosed bracket or no slash-bearing group makes the whole text the result,
				// which the caller then splits.
				return text;
			}
			String test = text.substring(p + 1, e);
			if (test.contains("/")) {
				return test;
			}
			p = text.indexOf("(", e + 1);
		}
		return text;
	}

	/**
	 * Removes the last line together with its trailing separator: for "a\nb\n", i points at the
	 * second separator and i2 at the first, leaving "a\n"; with only one line i2 is -1 and the
	 * buffer is emptied.
	 */
	private void stripLastLine() {
		final int i = getHandHistoryText().lastIndexOf(SystemUtils.LINE_SEPARATOR);
		final int i2 = getHandHistoryText().lastIndexOf(SystemUtils.LINE_SEPARATOR, i - 1);
		getHandHistoryText().delete(i2 + 1, getHandHistoryText().length());
	}

	/**
	 * Per player, RAISES_TO sets the street total and other actions add to it; if exactly one
	 * player holds the top total, a negative BETS of the gap is appended for that player. A bets
	 * 30 and B calls 10: totals 30 and 10, so A gets a BETS of -20.
	 */
	private List<PlayerAction> reviseForUncalledBets(final List<PlayerAction> playerActions, Street street) {
		final Map<Player, Long> playerBet = new HashMap<>();
		for (final PlayerAction playerAction : playerActions) {
			final long amount = playerBet.containsKey(playerAction.getPlayer()) ? playerBet.get(playerAction.getPlayer()) : 0;
			if (playerAction.getActionType() == PlayerActionType.RAISES_TO)
				playerBet.put(playerAction.getPlayer(), playerAction.getAmount());
			else
				playerBet.put(playerAction.getPlayer(), amount + playerAction.getAmount());
		}
		// No refund can be derived with one bettor or none.
		if (playerBet.size() <= 1)
			return playerActions;   // Less than two players makes this easy
		final long maxBet = findMaxBet(playerBet);
		final int numberOfMaxBettors = findNumberOfMaxBettors(playerBet, maxBet);
		// A tie at the top means the largest bet was matched, so nothing is returned.
		if (numberOfMaxBettors > 1)
			return playerActions;   // More than one player with the max bet
		final long secondBiggestBet = findSecondLargestBet(playerBet, maxBet);
		final long uncalledBet = secondBiggestBet - maxBet;
		final Player biggestBettor = findPayerOfMaxBet(playerBet, maxBet);
		final PlayerAction extra = new PlayerAction(biggestBettor, PlayerActionType.BETS, uncalledBet, street, false, false);
		final List<PlayerAction> newList = new ArrayList<>(playerActions);
		newList.add(extra);
		return newList;
	}

	/**
	 * Preflop the blinds (but not the antes) count towards the player bet totals
	 */
	private List<PlayerAction> preFlopReviseForUncalledBets(final List<PlayerAction> blinds, final List<PlayerAction> playerActions, Street street) {
		// Blinds go first so that a later raise-to total replaces the blind; SB 5, BB 10, SB
		// raises to 40 and BB folds gives totals 40 and 10, and a refund of -30 for the small
		// blind.
		final List<PlayerAction> list = new ArrayList<>( blinds );
		list.addAll( playerActions );

		final Map<Player, Long> playerBet = new HashMap<>();
		for (final PlayerAction playerAction : list) {
			// Antes are dead money and are not part of a player's bet to be called.
			if (playerAction.getActionType() == PlayerActionType.POSTS_ANTE)
				continue;
			final long amount = playerBet.containsKey(playerAction.getPlayer()) ? playerBet.get(playerAction.getPlayer()) : 0;
			if (playerAction.getActionType() == PlayerActionType.RAISES_TO)
				playerBet.put(playerAction.getPlayer(), playerAction.getAmount());
			else
				playerBet.put(playerAction.getPlayer(), amount + playerAction.getAmount());
		}
		if (playerBet.size() <= 1)
			return playerActions;   // Less than two players makes this easy
		final long maxBet = findMaxBet(playerBet);
		final int numberOfMaxBettors = findNumberOfMaxBettors(playerBet, maxBet);
		if (numberOfMaxBettors > 1)
			return playerActions;   // More than one player with the max bet
		final long secondBiggestBet = findSecondLargestBet(playerBet, maxBet);
		final long uncalledBet = secondBiggestBet - maxBet;
		final Player biggestBettor = findPayerOfMaxBet(playerBet, maxBet);
		final PlayerAction extra = new PlayerAction(biggestBettor, PlayerActionType.BETS, uncalledBet, street, false, false);
		final List<PlayerAction> newList = new ArrayList<>(playerActions);
		newList.add(extra);
		return newList;
	}

	/**
	 * Returns the first entry holding the maximum in HashMap order, which is well defined only
	 * when the caller has checked that the maximum is unique; null if none matches.
	 */
	private Player findPayerOfMaxBet(Map<Player, Long> playerBet, long maxBet) {
		for (Map.Entry<Player, Long> entry : playerBet.entrySet()) {
			if (entry.getValue() == maxBet)
				return entry.getKey();
		}
		return null;
	}

	/**
	 * The largest value differing from the maximum, or 0 when every player matched it.
	 */
	private long findSecondLargestBet(Map<Player, Long> playerBet, long maxBet) {
		long secondBiggestBet = 0;
		for (Long aLong : playerBet.values()) {
			if (aLong != maxBet)
				secondBiggestBet = Math.max(secondBiggestBet, aLong);
		}
		return secondBiggestBet;
	}

	/**
	 * Counts entries equal to the maximum; callers treat a count above one as a called bet.
	 */
	private int findNumberOfMaxBettors(Map<Player, Long> playerBet, long maxBet) {
		int numberOfMaxBettors = 0;
		for (Long aLong : playerBet.values()) {
			if (aLong == maxBet)
				numberOfMaxBettors++;
		}
		return numberOfMaxBettors;
	}

	/**
	 * Starts from 0, so all-negative totals give a maximum of 0.
	 */
	private long findMaxBet(Map<Player, Long> playerBet) {
		long maxBet = 0;
		for ( Map.Entry<Player, Long> entry : playerBet.entrySet() ) {
			final long amount = entry.getValue();
			maxBet = Math.max(maxBet, amount);
		}
		return maxBet;
	}

	private long parseGameNumber(String text) {
		// Takes the id after the last '#', up to the first space; if that is shorter than 8
		// characters, the text after "HandId: " is used instead.
		String afterHash = StringUtils.substringAfterLast(text, "#");
		String idText = StringUtils.substringBefore(afterHash, " ");
		if ( idText.length() < 8 ) {
			idText = StringUtils.substringAfter(text, "HandId: ");
		}
		String gameId = StringUtils.removeEnd(idText, ":");
		// The id needs at least two dash-separated parts, since the second is always read when
		// there is no third.
		String[] strings = StringUtils.split(gameId, '-');
		final String tableId;
		// A first part longer than 10 characters is cut to its last 9, keeping the result within
		// long range.
		if ( strings[0].length() > 10 ) {
			tableId = StringUtils.right(strings[0], 9);
		} else {
			tableId = strings[0];
		}
		int length = 0;
		for ( String part : strings ) {
			length += part.length();
		}
		final String handId;
		// With "123456789012345-42" the first part has 15 characters, giving table id "789012345"
		// and hand id "000042", so 789012345000042; with "1234567-89-123" the third part is used,
		// giving 1234567123.
		if ( strings[0].length() > 14 ) {
			handId = StringUtils.leftPad(strings[1], 6, '0');
		} else if ( strings.length > 2 ) {
			handId = strings[2];
		} else {
			handId = strings[1];
		}
		return new BigDecimal(tableId + handId).longValue();
	}

	private DateTime parseGameDate(String text) {
		// Uses the timestamp after the last " - " in the declaration line.
		return DATE_FORMAT.parseDateTime(StringUtils.substringAfterLast(text, " - ")).withZone(DateTimeZone.getDefault());
	}

	private long parseRake(String text) {
		if (text.contains("| No rake"))
			return 0;
		// The text is lower-cased so that "| Rake " and "| rake " both match before the amount is
		// parsed.
		return parseAmountInCents(StringUtils.substringAfterLast(text.toLowerCase(Locale.ENGLISH), "| rake "));
	}

	private SeatPlayer[] revisePlayerDeclarations(List<SeatPlayer> initialSeatDeclarations, List<PlayerAction> blinds, List<PlayerAction> preflopActions) {
		final List<PlayerAction> blindsAndPreflopActions = new ArrayList<>(blinds);
		blindsAndPreflopActions.addAll(preflopActions);
		final List<SeatPlayer> revisedSeatDeclarations = new ArrayList<>();
		// Seat order is kept; players seen only in an ante post count as active, because antes are
		// in the blinds list.
		for (SeatPlayer seatDeclaration : initialSeatDeclarations) {
			final Player player = seatDeclaration.getPlayer();
			boolean playerSittingOut = true;
			for (PlayerAction action : blindsAndPreflopActions) {
				if (action.getPlayer().equals(player)) {
					playerSittingOut = false;
					break;
				}
			}
			if (!playerSittingOut)
				revisedSeatDeclarations.add(seatDeclaration);
		}
		return revisedSeatDeclarations.toArray(new SeatPlayer[revisedSeatDeclarations.size()]);
	}

	/**
	 * With computed results A 50, B 50 and stated A 60, B 40, the totals agree at 100, so A's
	 * first result gains 10 and B's first loses 10; results for other players are left alone.
	 */
	private static void useStatedWinningsForTheSplit(final List<Result> results, final Map<Player, Long> stated) {
		if (stated.isEmpty())
			return;

		final Map<Player, Long> computed = new HashMap<>();
		for (final Result result : results) {
			computed.merge(result.getPlayer(), result.getAmount(), Long::sum);
		}
		// Players computed to win nothing are dropped so that the player sets can be compared with
		// the stated winners.
		computed.values().removeIf(amount -> amount == 0L);
		// Any mismatch in winners or totals leaves the computed results untouched.
		if (!computed.keySet().equals(stated.keySet()))
			return;

		// Sanity check that stated and computed amounts are the same
		long computedTotal = 0;
		long statedTotal = 0;
		for (Player player : computed.keySet()) {
			computedTotal += computed.get(player);
			statedTotal += stated.get(player);
		}
		if (computedTotal != statedTotal)
			return;

		// Now overwrite the computed winnings by the stated values
		for (Player player : computed.keySet()) {
			final long change = stated.get(player) - computed.get(player);
			if (change == 0)
				continue;
			for (int i = 0; i < results.size(); i++) {
				final Result result = results.get(i);
				if (result.getPlayer().equals(player)) {
					// Only the player's first result entry absorbs the difference, so the player's
					// total changes while any other pots of theirs are kept.
					results.set(i, new Result(player, result.getAmount() + change, result.getDescription()));
					break;
				}
			}
		}
	}

	private void createCardsAndResultDeclarationsMap(String playerName, Card[] playerDownCards, SeatPlayer[] seatDeclarations, Map<Player, Cards> cardsMap, Map<Player, Long> playerResultMap) {
		createCardsAndResultDeclarationsMap(seatDeclarations, cardsMap, playerResultMap);

		for (final SeatPlayer seatDeclaration : seatDeclarations) {
			if (seatDeclaration.getPlayer().getName().equals(playerName)) {
				// The hero's dealt cards replace whatever the summary gave for that seat.
				final Cards cards = new Cards(playerDownCards);
				cardsMap.put(seatDeclaration.getPlayer(), cards);
			}
		}
	}

	private void createCardsAndResultDeclarationsMap(final SeatPlayer[] seatDeclarations, final Map<Player, Cards> cardsMap, final Map<Player, Long> playerResultMap) {
		// Moves past the SUMMARY header onto the first summary seat line.
		skipUntil(TokenType.SEAT);
		while (getNextToken().getType() == TokenType.SEAT) {
			String seatLine = getNextToken().getText();
			// In the two-line layout a seat's cards sit on the next line, which is joined here,
			// and bracket groups such as "[Ah] [Kd]" are merged into one "[Ah Kd]".
			if (isNewHtmlFormat) {
				readNextToken();
				Token token = getNextToken();
				seatLine += " " + token.getText();
				while (seatLine.contains("] [")) {
					seatLine = seatLine.replace("] [", " ");
				}
			}
			Long amount = null;
			final boolean showsCards = seatLine.contains(" mucked [") || seatLine.contains(" showed [");
			if (showsCards || seatLine.contains(" won ")) { // showed & won specific

				// Shown cards and winnings belong to the seat number, matched against the revised
				// seats, so seats dropped as inactive are skipped.
				final int seatNumber = Integer.parseInt(StringUtils.substringBetween(seatLine, "Seat ", ":"));
				for (final SeatPlayer seatDeclaration : seatDeclarations) {
					if (seatDeclaration.getSeatNumber() == seatNumber) {
						if (showsCards) {
							// Cards come from the last bracket pair on the line, split on spaces.
							final String[] strings = seatLine.substring(seatLine.lastIndexOf('[') + 1, seatLine.lastIndexOf(']')).split(" ");
							cardsMap.put(seatDeclaration.getPlayer(), CardUtils.toCards(strings));
						}
						if (seatLine.contains(" won ")) {
							// "won 12.50 with a pair" yields "12.50"; without " with " the rest of
							// the line is used.
							if (seatLine.contains(" won ") && seatLine.contains(" with "))
								amount = parseAmountInCents(StringUtils.substringBetween(seatLine, " won ", " with "));
							else
								amount = parseAmountInCents(StringUtils.substringAfter(seatLine, " won ").trim());
							playerResultMap.merge(seatDeclaration.getPlayer(), amount, Long::sum);   // player could win multiple pots
						}
						break;
					}
				}
			}
			// The loop stops at the first non-seat token and leaves it current, which
			// parseNextHand checks for the next declaration.
			readNextToken();
		}
	}

	private String getTournamentNumber(String text) {
		// The first bracket group is used when it has more than three characters; otherwise later
		// groups are scanned for one that is all digits, e.g. "(12345)" after a short "(5)".
		String tn = StringUtils.substringBetween(text, "(", ")");
		if ( tn.length() > 3 ) {
			return tn;
		}

		// Search for something in brackets that looks like a tournament number.
		int ind = text.indexOf(")");
		int e = 0;
		while ( ind >= 0 ) {
			ind = text.indexOf("(", ind + 1);
			if ( ind >= 0 ) {
				e = text.indexOf(")", ind + 1);
				if ( e > ind ) {
					tn = text.substring(ind + 1, e);
					if ( StringUtils.isNumeric(tn) ) {
						return tn;
					}
					ind = text.indexOf("(", e + 1);
				} else {
					ind = -1;
				}
			}
		}
		// Falls back to the last group examined, even if it isn't numeric.
		return tn;
	}

	private Card[] flop() {
		String text = getNextToken().getText();
		// In the two-line layout the flop cards are on the next line; their separate bracket
		// groups are merged so the first three cards can be split.
		if (isNewHtmlFormat) {
			readNextToken();
			Token token = getNextToken();
			text = token.getText();
			while (text.contains("] ["))
				text = text.replace("] [", " ");
		}
		text = StringUtils.substringBetween(text, "[", "]");
		String[] strings = text.split(" ");
		Card card1 = CardUtils.toCard(strings[0]);
		Card card2 = CardUtils.toCard(strings[1]);
		Card card3 = CardUtils.toCard(strings[2]);
		// Leaves the first flop action, or the next header, as the current token.
		readNextToken();
		return new Card[]{card1, card2, card3};
	}

	private Card turn() {
		if (isNewHtmlFormat)
			readNextToken();
		// Takes two characters after the last '[', so "[Ah Kd 7c][2s]" gives "2s"; the new layout
		// first moves on to the card line.
		String text = StringUtils.substringAfterLast(getNextToken().getText(), "[").substring(0, 2);
		Card card = CardUtils.toCard(text);
		readNextToken();
		return card;
	}

	private Card river() {
		if (isNewHtmlFormat)
			readNextToken();
		final String text = StringUtils.substringAfterLast(getNextToken().getText(), "[").substring(0, 2);
		final Card card = CardUtils.toCard(text);
		readNextToken();
		return card;
	}

	/**
	 * Each street stops at the next street's dealing token, at any result token or at SUMMARY; the
	 * river has no dealing token to stop at.
	 */
	private ActionList preFlopPlayerActions() {
		return collectPlayerActionsUntil(Street.PREFLOP, TokenType.DEALING_FLOP);
	}

	private ActionList flopActions() {
		return collectPlayerActionsUntil(Street.FLOP, TokenType.DEALING_TURN);
	}

	private ActionList turnActions() {
		return collectPlayerActionsUntil(Street.TURN, TokenType.DEALING_RIVER);
	}

	private ActionList riverActions() {
		return collectPlayerActionsUntil(Street.RIVER);
	}

	private ActionList collectPlayerActionsUntil(Street street, TokenType... tokenType) {
		final List<PlayerAction> playerActions = new ArrayList<>();
		// Tokens that aren't player actions are passed over, but still recorded in the history by
		// readNextToken.
		while (!getNextToken().getType().isResult() && !ArrayUtils.contains(tokenType, getNextToken().getType()) && getNextToken().getType() != TokenType.SUMMARY) {
			if (getNextToken().isPlayerAction()) {
				final PlayerAction action = parsePlayerAction(getNextToken(), street);
				playerActions.add(action);
			}
			readNextToken();
		}
		return new ActionList(playerActions);
	}

	/**
	 * True if the current token has any of the given types.
	 */
	private boolean tokenTypeIs(TokenType... tokenTypes) {
		return ArrayUtils.contains(tokenTypes, getNextToken().getType());
	}

	private PlayerAction parsePlayerAction(Token nextToken, final Street street) {
		String text = nextToken.getText();               // e.g. <player> Bets $0.03

		final TokenType tokenType = nextToken.getType();

		final boolean allIn = isAllIn(text);
		final boolean capped = text.endsWith(AND_IS_CAPPED);
		String playerName = null;
		final String origText = text;
		// check if starts with player name
		if ( text != null ) {
			for ( String seatPlayerName : playerList )
			{ 
				// The longest seated name that is a prefix wins, so "Bob" doesn't claim a line by
				// "Bobby"; if no name matches, the name is cut from the text before the verb.
				if ( text.startsWith(seatPlayerName) && (playerName == null || seatPlayerName.length() > playerName.length()))
				{
					playerName = seatPlayerName;
				}
			}
			if ( playerName != null ) {
				// As in readNextToken, one name character is kept so the separators below still
				// find their leading space.
				text = text.substring(playerName.length() - 1);
			}
		}

		switch (tokenType) {
		case PLAYER_FOLDS: {
			if ( playerName == null ) {
				playerName = text.substring(0, text.length() - " folds".length());    // skip " folds"
			}
			final Player player = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player, PlayerActionType.FOLDS, 0, street, allIn, false);
		}
		case PLAYER_CALLS: {
			final String separator = text.contains(" Calls ") ? " Calls " : " calls ";
			if ( playerName == null ) {
				playerName = text.substring(0, text.indexOf(separator));
			}
			// The amount is cut from the full line using the full name length; "Bob calls 0.50"
			// gives "0.50".
			final String amountText = origText.substring(playerName.length() + separator.length());
			final long amount = parseAmountFromPlayerAction(amountText);
			final Player player = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player, PlayerActionType.CALLS, amount, street, allIn, false);
		}
		case PLAYER_CHECKS:
			if (playerName == null) {
				playerName = text.substring(0, text.length() - " checks".length());    // skip " checks"
			}
			final Player player = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player, PlayerActionType.CHECKS, 0, street, allIn, false);

		case PLAYER_BETS: {
			final String separator = text.contains(" Bets ") ? " Bets " : " bets ";
			if ( playerName == null ) {
				playerName = text.substring(0, text.indexOf(separator));
			}
			final String amountText = origText.substring(playerName.length() + separator.length());
			final long amount = parseAmountFromPlayerAction(amountText);
			final Player player1 = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player1, PlayerActionType.BETS, amount, street, allIn, false);
		}

		case PLAYER_BET_RETURNED: {
			final String returnedToText = " returned to ";
			final int pos = origText.indexOf(returnedToText);
			// The line starts "Uncalled bet of ", and the amount is stored negated so the refund
			// lowers the player's street total.
			final String amountText = origText.substring("Uncalled bet of ".length(), pos);
			if ( playerName == null ) {
				playerName = origText.substring(pos + returnedToText.length());
			}
			final long amount = -parseAmountInCents(amountText);
			final Player player1 = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player1, PlayerActionType.BETS, amount, street, allIn, false); // recorded as a negative bet
		}
		case PLAYER_RAISES_TO: {
			final String separator = text.contains(" Raises to ") ? " Raises to " : " raises ";
			if ( playerName == null ) {
				playerName = text.substring(0, text.indexOf(separator));
			}
			// The amount after the last " to " is the player's new street total, not the size of
			// the increase.
			final String amountText = StringUtils.substringAfterLast(text, " to ");
			final long amount = parseAmountFromPlayerAction(amountText);
			final Player player1 = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player1, PlayerActionType.RAISES_TO, amount, street, allIn, false);
		}
		case PLAYER_SHOWS: {
			if ( playerName == null ) {
				playerName = text.substring(0, text.indexOf(" shows "));
			}
			final Player player1 = new Player(POKER_NETWORK, playerName);
			final String info = text.substring(text.indexOf(" shows ") + 7);
			String description = info;
			// "Bob shows [Ah Kd] (a pair of Aces)" gives the description "a pair of Aces"; text
			// not starting with '[' is used whole.
			if (info.startsWith("[")) {
				// Find the index of "]" and move along to the "(" which starts the
				// (immediate) description.  The description might be separated from the "]"
				// with whitespace, so trim that off and then look for "(" and ")".
				String tmp = StringUtils.substringAfter(info, "]").trim();
				String tmp2 = StringUtils.removeStart(tmp, "(");
				description = StringUtils.removeEnd(tmp2, ")");
			}
			// The full line is stored as this player's result description for the stated-winnings
			// path.
			WinamaxPokerHandParser.this.playerWinningsDescriptionMap.put(player1, origText);
			return new PlayerAction(player1, PlayerActionType.SHOWS, 0, street, description, allIn, false);
		}
		case PLAYER_MUCKS:
			if ( playerName == null ) {
				playerName = text.substring(0, text.indexOf(" mucks"));
			}
			final Player player1 = new Player(POKER_NETWORK, playerName);
			return new PlayerAction(player1, PlayerActionType.MUCKS, 0, street, allIn, false);
		default:
			// Only the action token types are handled; any other type reaching here throws.
			throw new IllegalStateException("Don't know how to parse player action " + tokenType);
		}
	}

	private long parseAmountFromPlayerAction(String text) {
		final long amount;
		// "2.50 and is all-in" is parsed as "2.50".
		if (text.endsWith(AND_IS_ALL_IN)) {
			amount = parseAmountInCents(text.substring(0, text.indexOf(AND_IS_ALL_IN)));
		} else if (text.endsWith(AND_IS_CAPPED)) {
			amount = parseAmountInCents(text.substring(0, text.indexOf(AND_IS_CAPPED)));
		} else {
			amount = parseAmountInCents(text);
		}
		return amount;
	}

	private boolean isAllIn(String text) {
		return text.endsWith(AND_IS_ALL_IN);
	}

	private String playerName() {
		// Returns null if neither a flop nor the summary comes first; in the two-line layout the
		// card line is appended directly and made the current token for heroHoleCards.
		skipUntil(TokenType.DEALT_TO_PLAYER, TokenType.DEALING_FLOP, TokenType.SUMMARY);
		if (getNextToken().getType() == TokenType.DEALT_TO_PLAYER) {
			String str = getNextToken().getText();
			if (isNewHtmlFormat) {
				readNextToken();
				Token token = getNextToken();
				str += token.getText();
				str = str.replace("] [", " ");
			}
			if (str.endsWith("]"))
				return StringUtils.substringBeforeLast(StringUtils.substringAfter(str, "Dealt to "), "[").trim();
			return StringUtils.substringBeforeLast(StringUtils.substringAfter(str, "Dealt to "), " ");
		}
		return null;
	}

	private Card[] heroHoleCards() {
		String str;
		// In the two-line layout the current token is already the card line that playerName read.
		if ( isNewHtmlFormat ) {
			str = getNextToken().getText();
			while ( str.contains("] [") ) {
				str = str.replace("] [", " ");
			}
		} else {
			skipUntil(TokenType.DEALT_TO_PLAYER);
			str = getNextToken().getText();
		}
		final String[] strings;
		if (str.endsWith("]")) {
			final String cardsText = StringUtils.substringBetween(str, "[", "]");    // e.g. Dealt to <player> [Th 9d]
			strings = StringUtils.split(cardsText, ' ');
		} else {
			// Without brackets the last word holds the cards separated by commas or dots, and the
			// literal "null" means no cards were dealt.
			final String cardsText = StringUtils.substringAfterLast(str, " ");
			if (cardsText.equals("null"))   // no cards given
				return null;
			strings = cardsText.split("[,\\.]");
		}

		Card[] cards = new Card[strings.length];
		for (int i = 0; i < strings.length; i++) {
			final String string = strings[i];
			cards[i] = CardUtils.toCard(string);
		}
		return cards;
	}

	private List<PlayerAction> blindDeclarations(TableDeclaration tableDeclaration) {
		// Starts at the first blind or ante; the loop ends at the first other token, which stays
		// current.
		skipUntil(TokenType.SMALL_BLIND, TokenType.BIG_BLIND, TokenType.ANTE);
		final List<PlayerAction> blinds = new ArrayList<>();
		while (tokenTypeIs(TokenType.SMALL_BLIND, TokenType.BIG_BLIND, TokenType.ANTE)) {
			final String text = getNextToken().getText();   // e.g. "<player> posts small blind 0.01"
			final String playerNameSeparator;
			if (text.contains(" Posts ")) {
				playerNameSeparator = " Posts ";
			} else if (text.contains(" postsSB ")) {
				playerNameSeparator = " postsSB ";
			} else if (text.contains(" postsBB ")) {
				playerNameSeparator = " postsBB ";
			} else {
				playerNameSeparator = " posts ";
			}
			// The name is the text before the last separator found, so a name containing " posts "
			// stays whole.
			final String playerName = StringUtils.substringBeforeLast(text, playerNameSeparator);
			final Player player = new Player(POKER_NETWORK, playerName);
			if ( getNextToken().getType() == TokenType.BIG_BLIND ) {
				String bigBlindText = StringUtils.substringAfter(text, "posts big blind ");
				if ( StringUtils.isBlank(bigBlindText) ) {
					bigBlindText = StringUtils.substringAfter(text, "postsBB ");
				}
				bigBlindText = StringUtils.removeEnd(bigBlindText, " out of position");
				bigBlindText = StringUtils.removeEnd(bigBlindText, AND_IS_ALL_IN);
				
				final long amount = parseAmountInCents(bigBlindText);
				// A big blind posted out of position turns that player's earlier small blind into
				// an ante and records it as dead, so the preflop raise adjustment can subtract it.
				if ( text.contains(" out of position")) {
					// Change the player's small blind, if any, to an ante for the purposes of the stats.
					for ( int i = 0; i < blinds.size(); i++ ) {
						final PlayerAction ba = blinds.get(i);
						if (ba.getActionType() == PlayerActionType.POSTS_SMALL_BLIND && ba.getPlayer().equals(player)) {
							blinds.set(i, new PlayerAction(player, PlayerActionType.POSTS_ANTE, ba.getAmount(), Street.PREFLOP, ba.isAllIn(), false));
							deadSmallBlinds.merge(player, ba.getAmount(), Long::sum);
							break;
						}
					}
				}
				blinds.add(new BigBlind(player, amount, isAllIn(text)));
			} else if ( getNextToken().getType() == TokenType.SMALL_BLIND ) {
				if ( text.contains(" out of position")) {
					// A small blind posted out of position is recorded as an ante
					blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, tableDeclaration.getSmallBlind(), Street.PREFLOP, isAllIn(text), false));
					deadSmallBlinds.merge(player, tableDeclaration.getSmallBlind(), Long::sum);
				} else {
					String posted = StringUtils.substringAfter(text, "posts small blind ");
					posted = StringUtils.removeEnd(posted, " and is all-in").trim();
					long amount = tableDeclaration.getSmallBlind();
					// An empty or unreadable amount falls back to the table's small blind, with a
					// warning for the unreadable case.
					if ( !posted.isEmpty() ) {
						try {
							amount = parseAmountInCents(posted);
						} catch (RuntimeException e) {
							Log.warning("Unreadable small blind, the table's used: " + text);
						}
					}
					blinds.add(new SmallBlind(player, amount, isAllIn(text)));
				}
			} else if ( getNextToken().getType() == TokenType.ANTE ) {
				// The ante is the amount after the last " posts ante ".
				final long amountInCents = parseAmountInCents(StringUtils.substringAfterLast(text, " posts ante "));
				blinds.add( new PlayerAction(player, PlayerActionType.POSTS_ANTE, amountInCents, Street.PREFLOP, isAllIn(text), false ));
			}
			readNextToken();
		}
		return blinds;
	}

	private List<SeatPlayer> playerDeclarations() {
		holdUpPot = 0;
		final List<SeatPlayer> playerDeclarations = new ArrayList<>();
		playerList.clear();	

		// Runs until the ANTE/BLINDS header; if it never appears, reading past EOF throws.
		while  ( !tokenTypeIs(TokenType.ANTE_BLINDS) ) {
			if ( tokenTypeIs(TokenType.IGNORE) ) {
				readNextToken(); // skip ignored lines
				continue;
			}
			String text = getNextToken().getText();   // e.g. "Seat 6: <player> (1.42)"
			if ( tokenTypeIs(TokenType.POKERSITE_ADDS_TO_POT )) {
				// Site additions from every such line are summed for the hand.
				pokerSiteAddOnPot += parseAmountInCents(StringUtils.substringAfter(text, "total "));
				readNextToken();
				continue;
			}
			if ( text.contains("Hold-up to") && text.contains(" total")) {
				parseHoldUpPotAddition(text);
				readNextToken();
				continue;
			}
			// "Seat 6: Bob (1.42)" gives seat 6, name "Bob" and stack "1.42"; extra text after ",
			// " inside the brackets is dropped, and empty brackets give a stack of zero.
			final int seatNumber = Integer.parseInt(StringUtils.substringBetween(text, "Seat ", ": "));
			final String playerName = StringUtils.substringBetween(text, ": ", " (");
			String amountString = StringUtils.substringBetween(text, " (", ")");
			if ( amountString.contains(", ") ) {
				amountString =  StringUtils.substringBefore(amountString, ", ").trim();
			}
			
			final long stackSize;
			if ( amountString.length() == 0 ) {
				stackSize = 0;
			} else {
				stackSize = parseAmountInCents(amountString);
			}
			// Sitting-out players are still listed; revisePlayerDeclarations later drops those
			// with no actions.
			final boolean sittingOut = text.endsWith("is sitting out");
			playerDeclarations.add(new SeatPlayer(seatNumber, new Player(POKER_NETWORK, playerName), stackSize, sittingOut));
            playerList.add(playerName);
			readNextToken();
		}
		return playerDeclarations;
	}

	private void parseHoldUpPotAddition(String text) {
		// Example is "<player> Enters Hold-Up to Target Seat#6 for a total of $0.03"
		int cut = text.indexOf("total ");
		// Parses the text after the first "total " and replaces, not adds to, holdUpPot.
		text = text.substring(cut + 6).trim();
		holdUpPot = parseAmountInCents(text);
	}

	/**
	 * Wraps the caller's list without copying it, so changes to the list show through
	 * getPlayerActions.
	 */
	private class ActionList {
		private final List<PlayerAction> playerActions;

		public ActionList(List<PlayerAction> playerActions) {
			this.playerActions = playerActions;
		}

		public List<PlayerAction> getPlayerActions() {
			return playerActions;
		}
	}
}
