/*
 * Parses plain-text poker hand histories from a character stream into Hand objects, one hand at a
 * time. parse runs a loop that calls parseNextHand, passes each non-null hand to the handler, and
 * counts and reports failures. parseNextHand first skips to the next "Game started at: " marker,
 * so after a failed or skipped hand the following call picks up at the next hand. It then reads
 * the header, seats, blinds, hole cards, street actions and summary in that fixed order. The
 * low-level readers share the inherited reader and use mark/reset for lookahead, and they append
 * what they consume to the hand-history text that clearHandHistory resets for each hand. cardsMap
 * collects hero and revealed cards across parseNextHand and extractResult and is replaced when
 * each hand starts.
 */
package com.evlador.parser.networks.winningnetwork;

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
import com.evlador.parser.model.Straddle;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.util.CustomNumberParser;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import static com.evlador.parser.commonslangrepackaged.StringUtils.isBlank;
import static com.evlador.parser.commonslangrepackaged.StringUtils.isNotBlank;
import static com.evlador.parser.commonslangrepackaged.StringUtils.removeEnd;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringAfter;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringAfterLast;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBefore;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBetween;
import static com.evlador.parser.model.GameType.CAP_NO_LIMIT_HOLDEM;
import static com.evlador.parser.model.GameType.CAP_POT_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.NO_LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA;
import static com.evlador.parser.model.PlayerActionType.BETS;
import static com.evlador.parser.model.PlayerActionType.CALLS;
import static com.evlador.parser.model.PlayerActionType.RAISES_TO;
import static com.evlador.parser.model.PlayerActionType.SHOWS;
import static com.evlador.parser.model.TableSize.HEADS_UP;
import static com.evlador.parser.model.TableSize.NINE_PLAYERS;
import static com.evlador.parser.model.TableSize.SIX_PLAYERS;
import static com.evlador.parser.model.TableSize.THREE_PLAYERS;
import static com.evlador.parser.model.TableType.RING_GAMES;
import static com.evlador.parser.model.TableType.TOURNAMENTS;
import static com.evlador.parser.util.CardUtils.toCard;
import static com.evlador.parser.util.PositionUtils.calculatePlayerPositions;
import static java.lang.Math.max;
import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableMap;

/**
 * Per-hand state in cardsMap and eof sits beside the reader, hand-history buffer and error counter
 * inherited from HandParser, so calls on one instance must run one at a time over a single stream.
 */
public class WinningNetworkV1HandParser extends HandParser {
	
	/**
	 * Parses the two whitespace-separated date and time words that follow the start marker. Input
	 * in any other layout makes parseDateTime throw, and parse() then counts the hand as failed.
	 */
	private static final org.joda.time.format.DateTimeFormatter
			DATE_FORMAT =
			org.joda.time.format.DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
	
	private static final PokerNetwork
			POKER_NETWORK =
			PokerNetwork.WINNING_NETWORK;
	
	/**
	 * Cards known for each player in the current hand: the hero's hole cards plus any cards
	 * revealed in result lines. The map is replaced rather than cleared at each hand start,
	 * because the finished Hand holds an unmodifiable view of the previous map.
	 */
	private Map<Player, Cards>
			cardsMap =
			new HashMap<>();
	
	public WinningNetworkV1HandParser(
			Reader reader, File file)
	{
		super(reader, file);
	}
	
	/**
	 * Finds the largest amount any single player has in on this street, keeping for each player
	 * only the amount of their latest bet, raise-to or call, and returns 0 when there is none.
	 * Example: A bets 200, B raises to 600, A calls 400 gives A=400 and B=600, so the result is
	 * 600. parseAction uses it to decide whether an all-in or cap line raises or only calls.
	 */
	private static long calculateCurrentBetForAnyPlayer(final
			List<PlayerAction>
					streetActionsSoFar)
	{
		final Map<Player, Long>
				currentBets =
				new HashMap<>();
		
		for (final PlayerAction
				playerAction : streetActionsSoFar)
		{
			if (playerAction
				.getActionType()
				.equals(
						BETS))
			{
				final long
						amount =
						playerAction
								.getAmount();
				
				currentBets.put(
						playerAction.
								getPlayer(),
						amount);
			}
			else
			{
				if (playerAction
						.getActionType()
						.equals(
								RAISES_TO))
				{
					final long
							amount =
							playerAction
									.getAmount();
					
					currentBets.put(
							playerAction
									.getPlayer(),
							amount);
					
				} else
				{
					if (playerAction
							.getActionType()
							.equals(
									PlayerActionType.CALLS))
					{
						final long
								amount =
								playerAction
										.getAmount();
						
						currentBets.put(
								playerAction
										.getPlayer(),
								amount);
					}
				}
			}
		}
		
		// Starting from 0 means a street with only checks and folds, or no actions at all, yields
		// 0.
		long
				currentBet =
				0;
		for (final long
				value : currentBets
				.values())
		{
			if (value > currentBet)
			{
				currentBet =
						value;
			}
		}
		return
				currentBet;
	}
	
	/**
	 * Sums what actionPlayer has put in on this street so far. A raise-to replaces the running
	 * total with its amount, because it states the full commitment, while any other type in
	 * PUTS_MONEY_IN_POT adds to the total. Example: a raise to 60 followed by a counted action of
	 * 40 gives 100. Preflop the list starts with the blinds, so any blind types in that set count
	 * as well.
	 */
	private static long calculateCurrentBet(final
			List<PlayerAction>
					streetActionsSoFar, final Player
			actionPlayer)
	{
		long
				currentPlayerBet =
				0;
		for (final PlayerAction
				previousAction : streetActionsSoFar)
		{
			if (
					previousAction
							.getPlayer()
							.equals(
									actionPlayer))
			{
				// Checked before the set lookup so that a raise-to overwrites the total instead of
				// adding to it.
				if (
						previousAction
								.getActionType() ==
								RAISES_TO)
				{
					currentPlayerBet =
							previousAction.
									getAmount();
				}
				else
				{
					if (
							PlayerActionType
									.PUTS_MONEY_IN_POT
									.contains(
											previousAction
													.getActionType()))
					{
						currentPlayerBet +=
								previousAction.
										getAmount();
					}
				}
			}
		}
		
		return
				currentPlayerBet;
	}
	
	/**
	 * Identical to parseNextHand; the first hand needs no separate setup.
	 */
	@Override
	public Hand parseFirst()
	{
		return
				parseNextHand();
	}
	
	/**
	 * This parser reads characters directly through its own helpers, so this hook does nothing.
	 */
	@Override
	public void readNextToken()
	{
	}
	
	/**
	 * Parses hands until a hand marks end of input or the thread is interrupted, storing each
	 * non-null hand as the previous hand before the handler gets it. A failed hand is counted,
	 * reported with the reader's line number when a file is known, and logged. The loop then
	 * continues, and the next parseNextHand skips ahead to the next start marker, so one bad hand
	 * does not stop the rest of the file.
	 */
	@Override
	public void parse(final HandParser.HandHandler
			handler)
	{
		// The error count is reset on every call, so each stream starts from zero.
		ERROR_COUNT
				=
				0;
		while (
				!Thread
						.currentThread()
						.isInterrupted())
		{
			try
			{
				// Leading whitespace is consumed before the history buffer is cleared, so it does
				// not end up in the stored text.
				while (
						Character.isWhitespace(
								lookAhead()))
				{
					readChar();
				}
				
				clearHandHistory();
				
				Hand
						hand =
						null;
				
				try
				{
					hand =
							parseNextHand();
					
					// parseNextHand returns null both for skipped hands and at end of input;
					// neither case reaches the handler.
					if (hand != null)
					{
						storePreviousHand(
								hand);
						
						handler.handle(
								hand);
					}
					
					// eof is set only inside parseNextHand, when no further start marker exists.
					if (eof)
					{
						break;
					}
				}
				catch (
						final Exception
								e)
				{
					ERROR_COUNT++;
					
					final WinningNetworkV1HandParser parser = this;
					// The line number is read after the failure, so it points at where reading
					// stopped, which is not necessarily the start of the hand.
					if (getFile() != null)
					{
						final int
								lineNumber =
								parser.getReader().getLineNumber();
						
						final String
								msg =
								"Unable to parse " + getFile() + " line " +
										lineNumber + ": " +
										e.getMessage();
						
						ParserErrorReporter
								.reportError(
										parser.getFile().getAbsolutePath(),
										msg,
										lineNumber,
										PokerNetwork
												.WINNING_NETWORK,
										getPreviousHand());
					}
					
					// Once the per-file maximum is reached, the exception is rethrown to the outer
					// catch instead of being logged here.
					if (ERROR_COUNT >= MAXIMUM_ERROR_COUNT_PER_FILE)
					{
						throw e;
					}
					
					Log.error(
							e);
				}
			}
			catch (
					final Exception
							e)
			{
				Log
						.error(
								e);
			}
		}
	}
	
	/**
	 * Set when skipUntil reaches end of input before another start marker, and it stops the loop
	 * in parse(). The shown code never resets it, so one instance handles one stream.
	 */
	private boolean
			eof =
			false;
	
	/**
	 * Reads one complete hand in stream order: header line, seat list, blinds, hero cards, preflop
	 * actions, the optional flop, turn and river with their actions, then the summary and result
	 * lines up to the end marker. It returns null at end of input and for hands it skips: hi-low
	 * Omaha, a cancelled heads-up hand, no hero, or no summary. An early return leaves the rest of
	 * that hand unread, and the next call's skipUntil passes over it. Malformed input raises
	 * ParserException or runtime exceptions from number and date parsing.
	 */
	@Override
	public Hand parseNextHand()
	{
		// A fresh map rather than clear(), because the previous Hand keeps an unmodifiable view of
		// the old one.
		cardsMap =
				new HashMap<>();
		
		readUntilNotWhiteSpace();
		
		// Skips any text before the start marker without consuming the marker; null means the
		// stream ended first.
		final String
				startOfHandString =
				skipUntil(
						"Game started at: ");
		
		if (startOfHandString == null)
		{
			eof =
					true;
			
			return
					null;
		}
		
		// Drops the skipped text so that the stored hand history starts at the marker.
		clearHandHistory();
		
		read(
				"Game started at: ");
		
		// When "[0]" directly follows the marker, everything up to and including "Seat [5] is the
		// button" is skipped before the date is read.
		boolean
				march2016MacProblem =
				readIf(
						"[0]");
		if (march2016MacProblem)
		{
			skipUntil(
					"Seat [5] is the button");
			
			read(
					"Seat [5] is the button");
		}
		// date and time
		final String
				part1 =
				readUntilWhiteSpace();
		
		// Each readUntilWhiteSpace also consumes the whitespace after its word, so after the time
		// word the reader sits on the rest of the header line.
		final String
				part2 =
				readUntilWhiteSpace();
		
		final String
				dateAndTimeAsString =
				part1 + " " + part2;
		
		final DateTime
				dateTime =
				DATE_FORMAT
						.parseDateTime(
								dateAndTimeAsString);
		
		// The rest of the header line, read as "Game ID: <number> <sb>/<bb> <table name> (<game
		// type>)". Example: "Game ID: 123 0.05/0.10 Blue Room (Hold'em)" gives game number 123,
		// blinds text "0.05/0.10", table name "Blue Room" and game type "Hold'em".
		final String
				gameIdLine =
				readNextLineAndAddToHHText();
		
		final String
				gameNumberAsString =
				substringBetween(
						gameIdLine,
						"Game ID: ",
						" ");
		
		final long
				gameNumber =
				Long
						.parseLong(
								gameNumberAsString);
		
		// The blinds token is the word after the game number; it is found by searching after the
		// number text plus one space.
		final String
				blindsString =
				substringBetween(
						gameIdLine,
						gameNumberAsString + " ",
						" ");
		
		final long
				smallBlindAmount =
				CustomNumberParser
						.parse(substringBefore(
								blindsString,
								"/"));
		
		final long
				bigBlindAmount =
				CustomNumberParser
						.parse(substringAfter(
								blindsString,
								"/"));
		
		// Everything after the blinds token. The table name is the text before its last " (", so a
		// name that contains parentheses keeps them.
		final String
				gameIdLine2 =
				substringAfter(
						gameIdLine,
						blindsString)
						.trim();
		
		final String
				tableName =
				StringUtils
						.substringBeforeLast(
								gameIdLine2,
								" (");
		
		// Taken after the last "(" of the whole line, so the game type is always the final
		// parenthesised text.
		final String
				gameTypeAsString =
				substringBefore(
						substringAfterLast(
								gameIdLine,
								"("),
						")");
		
		// Either a ", Table " part in the table name or a tournament-style file name is enough on
		// its own to mark a tournament.
		final boolean
				inTournament =
				(tableName
				.contains(
						", Table ")
				|| resemblesTournamentFilename());
		
		// Play money is recognised only from the "PM " or "Play Money" prefix of the table name.
		final boolean
				playMoney =
				(tableName
						.startsWith(
								"PM ")
				|| tableName
				.startsWith(
						"Play Money"));
		
		// Hi-low Omaha hands are reported and skipped instead of parsed, which leaves the reader
		// inside the hand.
		if (gameTypeAsString
				.endsWith(
						"Omaha HiLow"))
		{
			final String
					fileName =
					getFile() == null
							? "no file"
							: getFile()
							.getAbsolutePath();
			
			ParserErrorReporter
					.reportError(
							fileName,
							"Omaha HiLow not supported",
							-1,
							PokerNetwork
									.WINNING_NETWORK,
							getPreviousHand());
			
			return
					null;
		}
		
		// The English locale keeps lowercasing independent of the default locale for the marker
		// checks below.
		final String
				gameIdLineLc =
				gameIdLine.
						toLowerCase(
								Locale.ENGLISH);
		
		// No fixed-limit bet structure is read from this format, so both structure blinds are
		// passed as 0.
		final long
				betStructureSmallBlind =
				0;
		final long
				betStructureBigBlind =
				0;
		
		final TableType
				tableType =
				inTournament
						?
						TOURNAMENTS
						:
						RING_GAMES;
		
		final String
				tournamentDescription;
		final String
				tournamentNumber;
		final String
				tableIdentifier;
		// Ring games use the table name as their identifier, while tournaments build "<tournament
		// number>-<table number>". Example: table "Sunday Cup, Table 7" in a file named "x
		// T555-y.txt" gives description "Sunday Cup" and identifier "555-7".
		if (!inTournament)
		{
			tournamentDescription =
					null;
			tournamentNumber =
					null;
			tableIdentifier =
					tableName;
		}
		else
		{
			
			final String
					tableNumberAsString;
			
			tournamentDescription =
					substringBefore(
							tableName,
							", Table ");
			
			tournamentNumber =
					guessTournamentNumber();
			
			tableNumberAsString =
					substringAfter(
							tableName,
							", Table ");
			final long
					tableNumber;
			
			// A tournament found only from the file name has no ", Table " part, so the text after
			// it is blank and the table number defaults to 1. Non-numeric text makes parseInt
			// throw.
			if (isBlank(
					tableNumberAsString))
			{
				tableNumber =
						1;
			}
			else
			{
				tableNumber =
						Integer
								.parseInt(
										tableNumberAsString);
			}
			
			tableIdentifier =
					tournamentNumber +
							"-" +
							tableNumber;
		}
		
		// Skips ahead to the button line, which must read "Seat <n> is the button".
		readUntil(
				"Seat ");
		
		final int
				buttonSeatNumber =
				readInt();
		
		read(
				" is the button");
		
		readUntilNotWhiteSpace();
		
		final List<SeatPlayer>
				seatDeclarationList =
				new ArrayList<>();
		// Each seat line has the form "Seat <n>: <name> (<stack>).", and the loop ends at the
		// first line that does not start with "Seat ". Stacks go through readDecimalAmount, not
		// CustomNumberParser.
		while (
				readIf(
						"Seat "))
		{
			final int
					seatNumber =
					readInt();
			
			read(
					": ");
			
			final String
					player =
					readUntil(
							" (");
			
			final long
					stackSize =
					readDecimalAmount();
			
			read(
					").");
			
			final SeatPlayer
					seatDeclaration =
					new SeatPlayer(
							seatNumber,
							new Player(
									POKER_NETWORK,
									player),
							stackSize,
							false);
			
			seatDeclarationList.
					add(
							seatDeclaration);
			
			readUntilNotWhiteSpace();
		}
		
		final TableSize
				tableSize;
		// Table size comes from the first rule that matches, in this order: explicit markers in
		// the header, a known heads-up table name, all seat numbers at most 2, then the highest
		// seat number. Example: seats 1, 3 and 5 with no marker give SIX_PLAYERS, seats 1 and 2
		// give HEADS_UP, and any seat 8 gives NINE_PLAYERS.
		if (gameIdLineLc
				.contains(
						"jackpot poker"))
		{
			
			tableSize =
					THREE_PLAYERS;
		}
		else
		{
			if (gameIdLineLc
					.contains(
							"6-max"))
			{
				tableSize =
						SIX_PLAYERS;
			}
			else
			{
				if (gameIdLineLc
						.contains(
								"9-max"))
				{
					tableSize =
							NINE_PLAYERS;
				}
				else
				{
					if (gameIdLineLc
							.contains(
									"heads-up"))
					{
						tableSize =
								HEADS_UP;
					}
					else
					{
						if (
								isKnownHeadsUpTableName(
										tableIdentifier))
						{
							tableSize =
									HEADS_UP;
						}
						else
						{
							if (
									isProbablyHeadsUp(
											seatDeclarationList))
							{
								tableSize =
										HEADS_UP;
							}
							else
							{
								if (
										getMaxSeatNumber(
												seatDeclarationList) <=
												6)
								{
									tableSize =
											SIX_PLAYERS;
								}
								else
								{
									tableSize =
											NINE_PLAYERS;
								}
							}
						}
					}
				}
			}
		}
		
		final List<Card>
				heroPrivateCardsBuilder =
				new ArrayList<>();
		
		// Reads every consecutive "Player ..." or "Uncalled bet ..." line before the flop. One
		// index, lineIdx, walks this list in three passes: blinds, then hero cards, then preflop
		// actions.
		final List<String>
				blindActionsAsText =
				fetchStreetActionLines();
		
		int
				lineIdx =
				0;
		
		final List<PlayerAction>
				blinds =
				new ArrayList<>();
		// Consumes blind, ante, straddle and ignorable status lines until parseBlindAction reports
		// a line it does not handle. That line is left for the hole-card pass.
		for (;
		 lineIdx <
				 blindActionsAsText.
						 size();
		 lineIdx++)
		{
			final String
					blindAction =
					blindActionsAsText.
							get(
									lineIdx);
			final boolean
					isBlindAction;
			
			// An IllegalArgumentException raised while building a blind action is rethrown as a
			// ParserException that names the hand.
			try
			{
				isBlindAction =
						parseBlindAction(
								blinds,
								blindAction);
			}
			catch (
					final IllegalArgumentException
							e)
			{
				final String
						message =
						"Winning Poker Network hand " +
								gameNumber +
								" is missing playername in some actions. This hand is probably in error.";
				throw
						new ParserException(
								message,
								e);
			}
			
			if (!isBlindAction)
			{
				break;        // end of blinds and antes
			}
		}
		
		// A two-player hand with only one posted blind is treated as cancelled and skipped.
		final boolean
				isHeadsup =
				seatDeclarationList.
						size() ==
						2;
		if (
				isHeadsup &&
						blinds.
								size() ==
								1 )
		{
			Log.
					warning(
							"Skipping cancelled WPN hand " +
									gameNumber);
			return
					null;
		}
		
		// we need to loop over the blinds here
		
		final long
				guessedAnteSize =
				guessAnte(
						blinds);
		
		// The hero is the first player named in a " received card: [" line, and each such line
		// adds one card. Deals to other players appear as " received a card." and are ignored.
		String
				heroName =
				null;
		for (; lineIdx <
				blindActionsAsText.
						size(); lineIdx++)
		{
			final String
					line =
					blindActionsAsText.
							get(
									lineIdx);
			if (
					line
							.contains(
									" received a card."))
			{
				// ignore
			}
			else
			{
				if (
						line
								.contains(
										" received card: ["))
				{
					final String
							name =
							substringBetween(
									line,
									"Player ",
									" received card: [");
					
					if (heroName ==
							null)
					{
						heroName =
								name;
					}
					
					final String
							cardStr =
							substringBetween(
									line,
									" received card: [",
									"]");
					
					heroPrivateCardsBuilder.
							add(
									toCard(
											cardStr));
				}
				else
				{
					// The first line that matches neither form ends the pass and leaves lineIdx on
					// the first preflop action.
					break;
				}
			}
		}
		
		final Card[]
				heroPrivateCards =
				heroPrivateCardsBuilder.
						toArray(
								new Card[0]);
		
		final List<PlayerAction>
				preflopActions =
				new ArrayList<>();
		
		// Seeded with the blinds so that a preflop raise builds on what the raiser already posted,
		// and so that blind posters count as active players when the seats are revised.
		// preflopActions itself excludes the blinds.
		final List<PlayerAction>
				preflopActionsSoFar =
				new ArrayList<>(blinds);
		
		for (; lineIdx <
				blindActionsAsText.
						size(); lineIdx++)
		{
			final String
					line =
					blindActionsAsText.
							get(
									lineIdx);
			
			final PlayerAction
					playerAction;
			
			try
			{
				playerAction =
						parseAction(
								Street.PREFLOP,
								line,
								preflopActionsSoFar);
			}
			catch (
					final IllegalArgumentException
							e)
			{
				final String
						message =
						"Winning Poker Network hand " +
								gameNumber +
								" is missing playername in some actions. This hand is probably in error.";
				throw
						new ParserException(
								message,
								e);
			}
			// Timed-out and sitting-out lines come back as null and are dropped.
			if (playerAction !=
					null)
			{
				preflopActions.
						add(
								playerAction);
				
				preflopActionsSoFar.
						add(
								playerAction);
			}
		}
		
		// Works from the blinds plus the preflop actions, so anyone who posted or acted keeps a
		// seat.
		final SeatPlayer[]
				seatDeclarations =
				reviseSeatDeclarations(
						inTournament,
						seatDeclarationList,
						preflopActionsSoFar);
		
		final List<PlayerAction>
				flopActions =
				new ArrayList<>();
		final List<PlayerAction>
				turnActions =
				new ArrayList<>();
		final List<PlayerAction>
				riverActions =
				new ArrayList<>();
		
		final Card[]
				flop;
		final List<PlayerAction>
				flopStreetActions;
		final Card
				turn;
		List<PlayerAction>
				turnStreetActions;
		final Card
				river;
		List<PlayerAction>
				riverStreetActions;
		
		// Each street is optional, but a turn requires a flop and a river requires both; otherwise
		// the hand is rejected.
		if (
				readIf(
						"*** FLOP ***: "))
		{
			flop =
					parseFlop();
			
			readUntilNotWhiteSpace();
			
			flopStreetActions =
					parseStreetActions(
							Street.FLOP);
			
			flopActions.
					addAll(
							flopStreetActions);
		}
		else
		{
			flop =
					null;
		}
		
		if (
				readIf(
						"*** TURN ***: "))
		{
			if (
					flop ==
							null)
			{
				final String
						message =
						"Winning Poker Network hand " +
								gameNumber +
								" is missing flop. This hand is probably in error.";
				throw
						new ParserException(
								message);
			}
			
			turn =
					parseTurn();
			
			readUntilNotWhiteSpace();
			
			turnStreetActions =
					parseStreetActions(
							Street.TURN);
			
			turnActions.
					addAll(
							turnStreetActions);
		}
		else
		{
			turn =
					null;
		}
		
		if (
				readIf(
						"*** RIVER ***: "))
		{
			if (
					flop ==
							null
							||
							turn ==
									null)
			{
				final String
						message =
						"Winning Poker Network hand " +
								gameNumber +
								" is missing flop or turn. This hand is probably in error.";
				throw
						new ParserException(
								message);
			}
			river =
					parseRiver();
			
			readUntilNotWhiteSpace();
			
			riverStreetActions =
					parseStreetActions(
							Street.RIVER);
			
			riverActions.
					addAll(
							riverStreetActions);
		}
		else
		{
			river =
					null;
		}
		
		// Checked only after all streets are read. Returning here leaves the summary unread, and
		// the next call skips it.
		if (heroName ==
				null)
		{
			Log.
					warning(
							"Skipping WPN hand " +
									gameNumber +
									" because no hero specified. This can happen if hero sits out");
			return
					null;
		}
		
		final Player
				heroPlayer =
				new Player(
						POKER_NETWORK,
						heroName);
		
		// The hero's cards are stored first; result lines may then add other players' cards.
		cardsMap.
				put(
						heroPlayer,
						new Cards(
								heroPrivateCards));
		
		// A hand without a summary section is skipped.
		try
		{
			read(
					"------ Summary ------");
		}
		catch (final ParserException e)
		{
			return
					null;
		}
		
		readUntilNotWhiteSpace();
		
		read(
				"Pot: ");
		
		// The pot word ends with a period, such as "12.50.", which removeEnd strips before
		// parsing.
		final String
				potStr =
				readUntilWhiteSpace();
		
		final String
				potStr2 =
				removeEnd(
						potStr,
						".");
		
		final long
				potSize =
				CustomNumberParser.parse(
						potStr2);
		
		readUntilNotWhiteSpace();
		
		final long
				rawRake;
		// Rake and jackpot fee are both optional and default to 0. Their sum is the total rake,
		// which is added back to the net pot. Example: if the parser yields pot 950, rake 45 and
		// fee 5, totalRake is 50 and grossPotSize is 1000.
		if (
				readIf(
						"Rake "))
		{
			final String
					rakeStr =
					readUntilWhiteSpace();
			
			final String
					rakeStr2 =
					removeEnd(
							rakeStr,
							".");
			
			rawRake =
					CustomNumberParser
							.parse(rakeStr2);
		}
		else
		{
			rawRake =
					0;
		}
		
		readUntilNotWhiteSpace();
		
		final long
				jackpotFee;
		if (
				readIf(
						"JP fee "))
		{
			final String
					jackpotFeeStr =
					readUntilWhiteSpace();
			
			final String
					jackpotFeeStr2 =
					removeEnd(
							jackpotFeeStr,
							".");
			
			jackpotFee =
					CustomNumberParser
							.parse(jackpotFeeStr2);
		}
		else
		{
			jackpotFee =
					0;
		}
		
		final long
				totalRake =
				rawRake +
						jackpotFee;
		
		readUntilNotWhiteSpace();
		
		final long
				grossPotSize =
				potSize +
						totalRake;
		
		// The board line is skipped up to its closing bracket, because the board cards were
		// already read from the street headers.
		if (
				readIf(
						"Board: "))
		{
			readUntil(
					']');
			
			readUntilNotWhiteSpace();
		}
		
		final List<Result>
				resultDeclarations =
				new ArrayList<>();
		
		// Every summary line before the "Game ended at: " line is treated as a result line, and
		// unexpected forms make extractResult throw.
		String
				line =
				readNextLineAndAddToHHText();
		while (
				!line
						.startsWith(
								"Game ended at: "))
		{
			// riverActions is passed in so that shown hands are recorded as river SHOWS actions,
			// even when no river was dealt.
			final Result
					result =
					extractResult(
							line,
							seatDeclarations,
							riverActions);
			
			if (result !=
					null)
			{
				resultDeclarations
						.add(
								result);
			}
			
			line =
					readNextLineAndAddToHHText();
		}
		
		readUntilNotWhiteSpace();
		
		// Runs after the seats are revised and the blinds are known, using the button seat read
		// from the header.
		calculatePlayerPositions(
				seatDeclarations,
				blinds,
				buttonSeatNumber);
		
		// The pot list holds a single entry, the gross pot.
		final List<Long>
				potsize =
				new ArrayList<>();
		potsize.
				add(
						grossPotSize);
		
		// The game type is resolved only now because a "null" type in the header falls back on the
		// hero's card count.
		final GameType
				gameType =
				parseGameType(
						tableIdentifier,
						gameTypeAsString,
						heroPrivateCards);
		
		// A tournament reuses the header date and the table size, while ring games get the shared
		// NULL_TOURNAMENT.
		final Tournament
				tournament;
		if (!inTournament)
		{
			tournament =
					Tournament.
							NULL_TOURNAMENT;
		}
		else
		{
			tournament =
					new Tournament(
							dateTime,
							tournamentDescription,
							tournamentNumber,
							gameType,
							tableSize);
		}
		
		final TableDeclaration
				tableDeclaration =
				new TableDeclaration(
						gameType,
						bigBlindAmount,
						smallBlindAmount,
						betStructureBigBlind,
						betStructureSmallBlind,
						guessedAnteSize,
						tableSize);
		
		// An unmodifiable view over cardsMap. Later hands do not change it, because the next call
		// assigns a new map instead of clearing this one.
		final Map<Player, Cards>
				finalCardsMap =
				unmodifiableMap(
						cardsMap);
		
		final GameProperties
				gameProperties =
				new GameProperties();
		
		return
				new Hand(
						POKER_NETWORK,
						gameNumber,
						tournament,
						tableType,
						playMoney,
						tableDeclaration,
						dateTime,
						tableIdentifier,
						seatDeclarations,
						blinds,
						heroPrivateCards,
						preflopActions,
						flop,
						flopActions,
						turn,
						turnActions,
						river,
						riverActions,
						resultDeclarations,
						heroPlayer,
						totalRake,
						grossPotSize,
						potsize,
						finalCardsMap,
						getHandHistoryText().
								toString(),
						gameProperties,
						new ArrayList<>(),
						false);
	}
	
	/**
	 * True when no seat number exceeds 2, and also for an empty seat list. It is consulted only
	 * after the header markers and the known table names have not matched.
	 */
	private boolean isProbablyHeadsUp(
			final List<SeatPlayer>
					seatDeclarationList)
	{
		for (
				final SeatPlayer
						seatPlayer : seatDeclarationList)
		{
			if (seatPlayer.
					getSeatNumber() >
					2)
			{
				return
						false;
			}
		}
		
		return
				true;
	}
	
	/**
	 * Builds the final seat array from the seat lines and the given actions, which in
	 * parseNextHand are the blinds plus the preflop actions. A kept tournament seat is a new
	 * SeatPlayer with the same seat number, player and stack. Order follows the seat lines.
	 */
	private SeatPlayer[] reviseSeatDeclarations(
			final boolean
					inTournament,
			final List<SeatPlayer>
					seatDeclarationList, final
			List<PlayerAction>
					preflopActions)
	{
		final Set<Player>
				playersWhoMadePreflopAction =
				new HashSet<>();
		
		for (final PlayerAction
				playerAction : preflopActions)
		{
			final Player
					player =
					playerAction.
							getPlayer();
			
			playersWhoMadePreflopAction.
					add(
							player);
		}
		
		// players without a preflop action count as sitting out;
		// only tournaments keep their seats, marked as sitting out
		final List<SeatPlayer>
				revisedSeatDeclarationList =
				new ArrayList<>();
		for (
				final SeatPlayer
						seatDeclaration : seatDeclarationList)
		{
			final boolean
					isSittingOut =
					!playersWhoMadePreflopAction
							.contains(
									seatDeclaration.
											getPlayer());
			if (!isSittingOut)
			{
				revisedSeatDeclarationList.add(
						seatDeclaration);
			}
			else
			{
				if (inTournament)
				{
					final SeatPlayer
							revisedSeatDeclaration =
							new SeatPlayer(
									seatDeclaration.
											getSeatNumber(),
									seatDeclaration.
											getPlayer(),
									seatDeclaration.
											getStackSize(),
									true);
					
					revisedSeatDeclarationList.add(
							revisedSeatDeclaration);
				}
			}
		}
		return
				revisedSeatDeclarationList.
						toArray(
								new SeatPlayer[0]);
	}
	
	/**
	 * Returns the largest ante posted, or 0 when there is none, so differing antes collapse to the
	 * maximum.
	 */
	private long guessAnte(
			final List<PlayerAction>
					blinds)
	{
		long
				ante =
				0;
		for (
				final PlayerAction
						action : blinds)
		{
			final PlayerActionType
					actionType =
					action.
							getActionType();
			if (
					actionType
							.equals(
									PlayerActionType.
											POSTS_ANTE))
			{
				ante =
						max(ante, action.
								getAmount());
			}
		}
		return
				ante;
	}
	
	/**
	 * Highest seat number in the list, or 0 for an empty list.
	 */
	private int getMaxSeatNumber(
			final List<SeatPlayer>
					seatDeclarations)
	{
		int
				maxSeatNumber =
				0;
		for (
				final SeatPlayer
						seatDeclaration : seatDeclarations)
		{
			final int
					seatNumber =
					seatDeclaration.
							getSeatNumber();
			maxSeatNumber =
					Math.max(
							maxSeatNumber,
							seatNumber);
		}
		return
				maxSeatNumber;
	}
	
	/**
	 * Case-insensitive prefix match of the table identifier against a fixed list of names, so
	 * "Halite 2" matches but "Big Halite" does not. The set is rebuilt on every call.
	 */
	private boolean isKnownHeadsUpTableName(
			final String
					tableName)
	{
		final String
				lcase =
				tableName
						.toLowerCase(
								Locale.ENGLISH);
		
		final Set<String>
				knownHeadsUpTableNames =
				new HashSet<>(
						asList(
								"Adrianite", "Brenite",
								"Cardonite", "Halite", "Hayconite",
								"Julioite", "Junite", "Korenite",
								"Marcenite", "Morinite", "Pablite",
								"Pamite",
								"Rasilite"));
		
		return
				knownHeadsUpTableNames.
						stream()
						.map(
						s -> s
								.toLowerCase(
										Locale.ENGLISH))
						.anyMatch(
								lcase ::
										startsWith);
	}
	
	/**
	 * Turns one summary line into a Result, recognising four forms by their text: does not show,
	 * shows with a hand description, mucks with cards, and mucks without cards; any other line
	 * throws. Revealed cards go into cardsMap, and a showing player who is still seated gets a
	 * SHOWS action appended to riverActions. Returns null when the collected amount is 0, so only
	 * winners produce results.
	 */
	private Result extractResult(
			final String
					line,
			final SeatPlayer[]
					seatDeclarations,
			final List<PlayerAction>
					riverActions)
	{
		readUntilNotWhiteSpace();
		
		final Player
				player;
		
		final String
				rank;
		if (
				line
						.contains(
								" does not show cards."))
		{
			final String
					playerName =
					substringBetween(
							line,
							"Player ",
							" does not show cards.");
			
			player =
					new Player(
							POKER_NETWORK,
							playerName);
			
			rank =
					"";
		}
		else
		{
			if (
					line
							.contains(
									" shows:"))
			{
				final String
						playerName =
						substringBetween(
								line,
								"Player ",
								" shows: ");
				
				player =
						new Player(
								POKER_NETWORK,
								playerName);
				
				// The rank is the text between " shows: " and " [", prefixed with "with ".
				// Example: "Player A shows: Flush [Ah Kh]. Collects: 5. ..." gives rank "with
				// Flush" and cards Ah and Kh.
				rank =
						"with " +
								substringBetween(
										line,
										" shows: ",
										" [");
				
				final Cards
						cards =
						extractCardsFromString(
								line);
				
				cardsMap.
						put(
								player,
								cards);
				
				// Players dropped from a ring-game seat list get their cards recorded but no SHOWS
				// action.
				final boolean
						playerSatDown =
						isPlayerSeated(
								seatDeclarations,
								player);
				
				if (playerSatDown)
				{
					riverActions.
							add(
									new PlayerAction(
											player,
											SHOWS,
											0,
											Street.RIVER,
											rank,
											false,
											false));
				}
			}
			else
			{
				if (
						line
								.contains(
										" mucks (does not show: "))
				{
					final String
							playerName =
							substringBetween(
									line,
									"Player ",
									" mucks (does not show: ");
					
					player =
							new Player(
									POKER_NETWORK,
									playerName);
					
					rank =
							"";
					
					// A muck line containing "(does not show: ??)" stores no cards; every other
					// muck-with-cards line does.
					if (
							!line
									.contains(
											"(does not show: ??)"))
					{
						final Cards
								cards =
								extractCardsFromString(
										line);
						
						cardsMap.
								put(
										player,
										cards);
					}
				}
				else
				{
					if (
							line
									.contains(
											"mucks (does not show cards)."))
					{
						final String
								playerName =
								substringBetween(
										line,
										"Player ",
										"mucks (does not show cards).");
						
						player =
								new Player(
										POKER_NETWORK,
										playerName);
						
						rank =
								"";
					}
					else
					{
						throw
								new ParserException(
										"Unexpected winning network result line: " +
												line);
					}
				}
			}
		}
		
		// The amount is read between "Collects: " and the next ". ", so every result line must
		// carry a Collects field followed by more text.
		final String
				collectsString =
				substringBetween(
						line,
						"Collects: ",
						". ");
		
		final long
				amount =
				CustomNumberParser.parse(
						collectsString);
		
		final boolean
				winnerFound =
				amount !=
						0;
		
		readUntilNotWhiteSpace();
		
		if (winnerFound)
		{
			return
					new Result(
							player,
							amount,
							rank);
		}
		else
		{
			return
					null;
		}
	}
	
	/**
	 * Linear scan over the revised seats, comparing by Player equality.
	 */
	private boolean isPlayerSeated(
			final SeatPlayer[]
					seatDeclarations,
			final Player
					player)
	{
		for (
				final SeatPlayer
						seatDeclaration : seatDeclarations)
		{
			if (player.
					equals(
							seatDeclaration.
									getPlayer()))
			{
				return
						true;
			}
		}
		
		return
				false;
	}
	
	/**
	 * Parses the last bracketed group on the line as space-separated cards; for example, "[Ah Kh]"
	 * gives two cards.
	 */
	private Cards extractCardsFromString(
			final String
					line)
	{
		final String
				cardsAsString =
				substringBetweenFinalSquareBrackets(
						line);
		
		final List<Card>
				cardsListBuilder =
				new ArrayList<>();
		
		for (
				final String
						cardStr : cardsAsString
						.split(
								" "))
		{
			final Card
					card =
					toCard(
							cardStr);
			
			cardsListBuilder.
					add(
							card);
		}
		
		final Card[]
				cards =
				cardsListBuilder
						.toArray(
								new Card[0]);
		
		return
				new Cards(
						cards);
	}
	
	/**
	 * Maps the parenthesised game name to a GameType. "Hold'em" becomes no-limit hold'em and
	 * "Omaha" becomes pot-limit Omaha, or their capped forms when the given name contains "-CAP -"
	 * or "- CAP -". The literal "null" falls back on the hero's hand size: 2 cards for hold'em, 4
	 * for Omaha. Any other value throws UnknownGameTypeException.
	 */
	private GameType parseGameType(
			final String
					tableName,
			final String
					gameTypeAsString,
			final Card[]
					heroPrivateCards)
	{
		final GameType
				gameType;
		switch (gameTypeAsString)
		{
			case
					"Hold'em":
			{
				final boolean
						isCapped =
						tableName
								.contains(
										"-CAP -")
								|| tableName
								.contains(
										"- CAP -");
				
				if (isCapped)
				{
					gameType =
							CAP_NO_LIMIT_HOLDEM;
				}
				else
				{
					gameType =
							NO_LIMIT_TEXAS_HOLDEM;
				}
				
				break;
			}
			case
					"Omaha":
			{
				final boolean
						isCapped =
						tableName
								.contains(
										"-CAP -")
								|| tableName
								.contains(
										"- CAP -");
				
				if (isCapped)
				{
					gameType =
							CAP_POT_LIMIT_OMAHA;
				}
				else
				{
					gameType =
							POT_LIMIT_OMAHA;
				}
				
				break;
			}
			case
					"null":
			{
				if (heroPrivateCards.
						length ==
						2)
				{
					gameType =
							NO_LIMIT_TEXAS_HOLDEM;
				}
				else
				{
					if (heroPrivateCards.
							length ==
							4)
					{
						gameType =
								POT_LIMIT_OMAHA;
					}
					else
					{
						throw
								new UnknownGameTypeException("Unsupported game type: " + gameTypeAsString);
					}
				}
				
				break;
			}
			default:
			{
				throw
						new UnknownGameTypeException("Unsupported game type: " + gameTypeAsString);
			}
		}
		
		return
				gameType;
	}
	
	/**
	 * Reads the action lines after a street header and parses each one against the actions already
	 * collected on that street, so raise amounts build on this street's bets only. Null results
	 * are dropped, and unlike the preflop pass, parse errors propagate unchanged.
	 */
	private List<PlayerAction> parseStreetActions(
			final Street
					street)
	{
		final List<String>
				lines =
				fetchStreetActionLines();
		
		final List<PlayerAction>
				playerActions =
				new ArrayList<>();
		
		for (
				int
				 i =
				 0; i < lines.
						size(); i++)
		{
			final String
					line =
					lines.
							get(
									i);
			
			final PlayerAction
					playerAction =
					parseAction(
							street,
							line,
							playerActions);
			
			if (playerAction !=
					null)
			{
				playerActions.
						add(
								playerAction);
			}
		}
		return
				playerActions;
	}
	
	/**
	 * Takes the text between " T" and the following "-" in the file name, cut at any "@@".
	 * Example: "abc T555-x.txt" gives "555". With no file or no such text it returns "1".
	 */
	private String guessTournamentNumber()
	{
		if (getFile() ==
				null)
		{
			return
					"1";
		}
		
		final String
				filename =
				getFile().
						getName();
		
		String
				candidate =
				substringBetween(
						filename,
						" T",
						"-");
		
		candidate =
				substringBefore(
						candidate,
						"@@");
		
		if (isBlank(
				candidate))
		{
			return
					"1";
		}
		
		return
				candidate;
	}
	
	/**
	 * True when the file name has non-blank text between " T" and "-", the same pattern
	 * guessTournamentNumber reads.
	 */
	private boolean resemblesTournamentFilename()
	{
		if (getFile() ==
				null)
		{
			return
					false;
		}
		
		final String
				filename =
				getFile().
						getName();
		
		final String
				candidate =
				substringBetween(
						filename,
						" T",
						"-");
		
		return
				isNotBlank(
						candidate);
	}
	
	/**
	 * Recognises one pre-deal line and appends the matching blind, ante or straddle to blinds.
	 * Returns true for every handled line, including timed-out, sitting-out and
	 * waiting-for-big-blind lines that add nothing. Returns false for any other line, which ends
	 * the blinds section. Amounts come from the last parenthesised text; for example, "Player A
	 * has small blind (0.05)" gives "0.05".
	 */
	private boolean parseBlindAction(
			final List<PlayerAction>
					blinds, final String
			line)
	{
		// An all-in blind counts as the small blind when the list is still empty and as the big
		// blind otherwise, and is created with its flag set to true.
		if (
				line
						.contains(
								" allin ("))
		{
			final String
					playerName =
					substringBetween(
							line,
							"Player ",
							" allin (");
			
			final Player
					actionPlayer =
					new Player(
							POKER_NETWORK,
							playerName);
			
			final String
					amountStr =
					substringBetweenFinalParantheses(
							line);
			
			final long
					amount =
					CustomNumberParser.parse(
							amountStr);
			
			if (blinds.
					isEmpty())
			{
				blinds.
						add(
								new SmallBlind(
										actionPlayer,
										amount,
										true));
			}
			else
			{
				blinds.
						add(
								new BigBlind(
										actionPlayer,
										amount,
										true));
			}
		}
		else
		{
			if (
					line
							.contains(
									" has small blind ("))
			{
				final String
						playerName =
						substringBetween(
								line,
								"Player ",
								" has small blind (");
				
				final Player
						actionPlayer =
						new Player(
								POKER_NETWORK,
								playerName);
				
				final String
						amountStr =
						substringBetweenFinalParantheses(
								line);
				
				final long
						amount =
						CustomNumberParser.parse(
								amountStr);
				
				blinds.
						add(
								new SmallBlind(
										actionPlayer,
										amount,
										false));
			}
			else
			{
				if (
						line
								.contains(
										" has big blind ("))
				{
					final String
							playerName =
							substringBetween(
									line,
									"Player ",
									" has big blind (");
					
					final Player
							actionPlayer =
							new Player(
									POKER_NETWORK,
									playerName);
					
					final String
							amountStr =
							substringBetweenFinalParantheses(
									line);
					
					final long
							amount =
							CustomNumberParser.parse(
									amountStr);
					
					blinds.
							add(
									new BigBlind(
											actionPlayer,
											amount,
											false));
				}
				else
				{
					// A plain post is recorded as a big blind. " posts ante (" does not contain "
					// posts (", so ante lines fall through to the next check.
					if (
							line
									.contains(
											" posts ("))
					{
						final String
								playerName =
								substringBetween(
										line,
										"Player ",
										" posts (");
						
						final Player
								actionPlayer =
								new Player(
										POKER_NETWORK,
										playerName);
						
						final String
								amountStr =
								substringBetweenFinalParantheses(
										line);
						
						final long
								amount =
								CustomNumberParser.parse(
										amountStr);
						
						blinds.
								add(
										new BigBlind(
												actionPlayer,
												amount,
												false));
					}
					else
					{
						if (
								line
										.contains(
												" posts ante ("))
						{
							final String
									playerName =
									substringBetween(
											line,
											"Player ",
											" posts ante (");
							
							final Player
									actionPlayer =
									new Player(
											POKER_NETWORK,
											playerName);
							
							final String
									amountStr =
									substringBetweenFinalParantheses(
											line);
							
							final long
									amount =
									CustomNumberParser.parse(
											amountStr);
							
							blinds.
									add(
											PlayerAction.ante(
													actionPlayer,
													amount,
													false));
						}
						else
						{
							// Covers ante lines that are worded without "posts".
							if (
									line
											.contains(
													" ante ("))
							{
								final String
										playerName =
										substringBetween(
												line,
												"Player ",
												" ante (");
								
								final Player
										actionPlayer =
										new Player(
												POKER_NETWORK,
												playerName);
								
								final String
										amountStr =
										substringBetweenFinalParantheses(
												line);
								
								final long
										amount =
										CustomNumberParser.parse(
												amountStr);
								
								blinds.
										add(
												PlayerAction.ante(
														actionPlayer,
														amount,
														false));
							}
							else
							{
								// These status lines count as part of the blinds section but add
								// no action.
								if (
										line
												.contains(
														" is timed out."))
								{
									return
											true;
								}
								
								if (line
										.endsWith(
												" sitting out") ||
										line
												.endsWith(
														" sits out"))
								{
									return
											true;
								}
								else
								{
									if (
											line
													.contains(
															" straddle ("))
									{
										final String
												playerName =
												substringBetween(
														line,
														"Player ",
														" straddle (");
										
										final Player
												actionPlayer =
												new Player(
														POKER_NETWORK,
														playerName);
										
										final String
												amountStr =
												substringBetweenFinalParantheses(
														line);
										
										final long
												amount =
												CustomNumberParser.parse(
														amountStr);
										
										blinds.
												add(
														new Straddle(
																actionPlayer,
																amount,
																false));
									}
									else
									{
										if (
												line
														.endsWith(
																" wait BB") ||
														line
																.endsWith(
																		" waits for BB"))
										{
											return
													true;
										}
										else
										{
											return
													false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return
				true;
	}
	
	/**
	 * Collects consecutive lines that begin with "Player " or "Uncalled bet ", skipping the
	 * whitespace between them. The first other line, such as a street header or the summary, stops
	 * the loop without being consumed. Returns an empty list when no such line follows.
	 */
	private List<String> fetchStreetActionLines()
	{
		final List<String>
				actionStrings =
				new ArrayList<>();
		
		while (
				isNext(
						"Player ")
						||
						isNext(
								"Uncalled bet "))
		{
			final String
					line =
					readNextLineAndAddToHHText();
			
			actionStrings.
					add(
							line);
			
			readUntilNotWhiteSpace();
		}
		
		return
				actionStrings;
	}
	
	/**
	 * Every whole-line read in this class goes through here, so each such line is appended to the
	 * hand-history text.
	 */
	private String readNextLineAndAddToHHText()
	{
		final String
				line =
				readNextLine();
		
		appendToHandHistory(
				line);
		
		return
				line;
	}
	
	/**
	 * Parses one action line for a street into a PlayerAction, or returns null for timed-out and
	 * sitting-out lines; unknown lines throw IllegalStateException. streetActionsSoFar supplies
	 * what each player already has in, because raise, all-in and cap lines give an increment that
	 * is added to it. Lines are matched by substring or suffix in a fixed order.
	 */
	private PlayerAction parseAction(final
			Street
					street,
									 final String
											 line,
									 final List<PlayerAction>
											 streetActionsSoFar)
	{
		// A returned uncalled bet becomes a BETS action with a negative amount, so sums over the
		// street's actions subtract it.
		if (
				line
						.startsWith(
								"Uncalled bet ("))
		{
			final String
					amountStr =
					substringBetween(
							line,
							"Uncalled bet (",
							") returned to ");
			
			final long
					amount =
					CustomNumberParser
							.parse(
									amountStr);
			
			final String
					playerName =
					substringAfter(
							line,
							") returned to ");
			
			final Player
					player =
					new Player(
							POKER_NETWORK,
							playerName);
			
			return
					new PlayerAction(
							player,
							BETS,
							-amount,
							street,
							false,
							false);
		}
		else
		{
			if (line
					.endsWith(
							" folds"))
			{
				final String
						playerName =
						removeEnd(substringAfter(
								line,
								"Player "),
								" folds");
				
				final Player
						actionPlayer =
						new Player(
								POKER_NETWORK,
								playerName);
				return
						PlayerAction.fold(
								actionPlayer,
								street);
			}
			else
			{
				if (line
						.endsWith(
								" checks"))
				{
					final String
							playerName =
							removeEnd(substringAfter(
									line,
									"Player "),
									" checks");
					
					final Player
							actionPlayer =
							new Player(
									POKER_NETWORK,
									playerName);
					return
							PlayerAction.check(
									actionPlayer,
									street);
				}
				else
				{
					if (
							line
									.contains(
											" calls ("))
					{
						final String
								playerName =
								substringBetween(
										line,
										"Player ",
										" calls (");
						
						final Player
								actionPlayer =
								new Player(
										POKER_NETWORK,
										playerName);
						
						final String
								amountStr =
								substringBetweenFinalParantheses(
										line);
						
						final long
								amount =
								CustomNumberParser.parse(
										amountStr);
						
						return
								new PlayerAction(
										actionPlayer,
										CALLS,
										amount,
										street,
										false,
										false);
					}
					else
					{
						if (
								line
										.contains(
												" bets ("))
						{
							final String
									playerName =
									substringBetween(
											line,
											"Player ",
											" bets (");
							
							final Player
									actionPlayer =
									new Player(
											POKER_NETWORK,
											playerName);
							
							final String
									amountStr =
									substringBetweenFinalParantheses(
											line);
							
							final long
									amount =
									CustomNumberParser.parse(
											amountStr);
							
							return
									new PlayerAction(
											actionPlayer,
											BETS,
											amount,
											street,
											false,
											false);
						}
						else
						{
							if (
									line
											.contains(
													" raises ("))
							{
								final String
										playerName =
										substringBetween(
												line,
												"Player ",
												" raises (");
								
								final Player
										actionPlayer =
										new Player(
												POKER_NETWORK,
												playerName);
								
								// The raise text is the extra amount, and the result is the new
								// total. Example: with 20 already in, "raises (60)" gives
								// RAISES_TO 80.
								final long
										currentPlayerBet =
										calculateCurrentBet(
												streetActionsSoFar,
												actionPlayer);
								
								final String
										amountStr =
										substringBetweenFinalParantheses(
												line);
								
								final long
										amount =
										currentPlayerBet +
												CustomNumberParser
														.parse(
																amountStr);
								
								return
										new PlayerAction(
												actionPlayer,
												RAISES_TO,
												amount,
												street,
												false,
												false);
							}
							else
							{
								if (line
										.contains(
												" allin (")
										|| line
										.contains(
												" caps (")
										||
										line
												.contains(
														" cap ("))
								{
									final String
											playerName;
									if (
											line
													.contains(" allin ("))
									{
										playerName =
												substringBetween(
														line,
														"Player ",
														" allin (");
									}
									else
									{
										if (
												line
														.contains(" caps ("))
										{
											playerName =
													substringBetween(
															line,
															"Player ",
															" caps (");
										}
										else
										{
											playerName =
													substringBetween(
															line,
															"Player ",
															" cap (");
										}
									}
									
									final Player
											actionPlayer =
											new Player(
													POKER_NETWORK,
													playerName);
									
									// an all-in or cap counts as a raise when it tops the
									// biggest bet on the street, otherwise as a call
									
									final long
											biggestBetOnStreet =
											calculateCurrentBetForAnyPlayer(
													streetActionsSoFar);
									final long
											currentPlayerBet =
											calculateCurrentBet(
													streetActionsSoFar,
													actionPlayer);
									
									final String
											amountStr =
											substringBetweenFinalParantheses(
													line);
									final boolean
											isAllin =
											line
											.contains(
													" allin (");
									
									final boolean
											isCapped =
											line
													.contains(
															" caps (") ||
													line
															.contains(
																	" cap (");
									
									// Example: biggest bet 600, player already in for 200. "allin
									// (300)" gives 500, which is not above 600, so the action is
									// CALLS 300. "allin (500)" gives 700, so the action is
									// RAISES_TO 700. The all-in and cap flags are kept in both
									// cases.
									final long
											raiseToAmount =
											currentPlayerBet +
													CustomNumberParser
															.parse(
																	amountStr);
									
									if (raiseToAmount >
											biggestBetOnStreet)
									{
										final PlayerActionType
												actionType =
												RAISES_TO;
										return
												new PlayerAction(
														actionPlayer,
														actionType,
														raiseToAmount,
														street,
														isAllin,
														isCapped);
									}
									else
									{
										final PlayerActionType
												actionType =
												CALLS;
										
										final long
												amount =
												raiseToAmount -
														currentPlayerBet;
										
										return
												new PlayerAction(
														actionPlayer,
														actionType,
														amount,
														street,
														isAllin,
														isCapped);
									}
								}
								else
								{
									if (line
											.endsWith(
													" mucks cards"))
									{
										final String
												playerName =
												removeEnd(
														substringAfter(
																line,
																"Player "),
														" mucks cards");
										
										final Player
												actionPlayer =
												new Player(
														POKER_NETWORK,
														playerName);
										return
												PlayerAction.muck(
														street,
														actionPlayer);
									}
									else
									{
										// Timed-out and sitting-out lines return null, and callers
										// drop them.
										if (
												line
														.endsWith(
																" is timed out."))
										{
											return
													null;
										}
										else
										{
											if (
													line
															.endsWith(
																	" sitting out") ||
															line
																	.endsWith(
																			" sits out"))
											{
												return
														null;
											}
											{
												throw
														new IllegalStateException("Unknown player action on " +
																street +
																": " +
																line);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the text between the last "(" and the next ")"; for example, "Player A calls
	 * (1,000)" gives "1,000".
	 */
	private String substringBetweenFinalParantheses(
			final String
					line)
	{
		final String
				s =
				substringAfterLast(
						line,
						"(");
		return
				substringBefore(
						s,
						")");
	}
	
	/**
	 * Same as the parenthesis helper, but for the last "[" and the next "]".
	 */
	private String substringBetweenFinalSquareBrackets(
			final String
					line)
	{
		final String
				s =
				substringAfterLast(
						line,
						"[");
		return
				substringBefore(
						s,
						"]");
	}
	
	/**
	 * Skips the first bracketed group, allows an extra "]" and a space after it, then returns the
	 * card in the next bracket and consumes its closing bracket.
	 */
	private Card parseRiver()
	{
		readUntilNotWhiteSpace();
		
		read(
				"[");
		
		readUntil(
				"]");
		
		readIf(
				"]");
		
		readIf(
				" ");
		
		read(
				"[");
		
		final String
				cardStr =
				readUntil(
						"]");
		return
				toCard(
						cardStr);
	}
	
	/**
	 * Skips the first bracketed group, which must be followed directly by " [", and returns the
	 * card inside the second group.
	 */
	private Card parseTurn()
	{
		readUntilNotWhiteSpace();
		
		read(
				"[");
		
		readUntil(
				"]");
		
		read(
				" [");
		
		final String
				cardStr =
				readUntil(
						"]");
		return
				toCard(
						cardStr);
	}
	
	/**
	 * Reads "[c1 c2 c3]": the first two cards end at whitespace and the third at "]".
	 */
	private Card[] parseFlop()
	{
		readUntilNotWhiteSpace();
		
		read(
				"[");
		
		final Card
				flop1 =
				toCard(
						readUntilWhiteSpace());
		
		final Card
				flop2 =
				toCard(
						readUntilWhiteSpace());
		
		final Card
				flop3 =
				toCard(
						readUntil(
								']'));
		return
				new Card[]
						{
								flop1,
								flop2,
								flop3
						};
	}
	
	/**
	 * Reads a signed number with optional thousands commas and returns it in hundredths. Digits
	 * after the point are appended, and a number without a point is multiplied by 100. Example:
	 * "1,234.50" gives 123450 and "25" gives 2500; the result is in hundredths only for exactly
	 * two decimal digits or none. After any minus, the first character must be a digit.
	 */
	private long readDecimalAmount()
	{
		
		boolean
				minus =
				false;
		if (
				readIf(
						"-"))
		{
			minus =
					true;
		}
		
		long
				amount =
				readDigit();
		boolean
				decimalFound =
				false;
		while (true)
		{
			final char
					ch =
					lookAhead();
			if (Character.
					isDigit(
							ch))
			{
				amount =
						amount *
								10 +
								readDigit();
			}
			else
			{
				if (ch ==
						',')
				{
					readChar();
				}
				else
				{
					if (ch ==
							'.')
					{
						readChar();
						decimalFound =
								true;
					}
					else
					{
						break;
					}
				}
			}
		}
		
		if (minus)
		{
			amount =
					-amount;
		}
		
		if (decimalFound)
		{
			return
					amount;
		}
		else
		{
			return
					amount * 100;
		}
	}
	
	/**
	 * Tests whether the next characters equal s without consuming them: it marks, reads raw
	 * characters and always resets. Raw reads bypass the control-character skip in safeReadChar,
	 * and the mark limit covers the s.length() reads.
	 */
	private boolean isNext(
			final String
					s)
	{
		
		boolean
				ok =
				true;
		
		try
		{
			final LineNumberReader
					reader =
					getReader();
			
			reader.mark(
					s.
							length() *
							2);
			
			for (
					int
					 i =
					 0; i <
							 s.
									 length(); i++)
			{
				final char
						ch =
						(char)
								reader.
										read();
				
				final char
						ch2 =
						s.
								charAt(
										i);
				if (ch !=
						ch2)
				{
					ok =
							false;
					break;
				}
			}
			
			reader.
					reset();
		}
		catch (
				final IOException
						e)
		{
			throw
					new ParserException(
							e);
		}
		
		return
				ok;
	}
	
	/**
	 * Consumes whitespace and appends it to the history. It also stops at end of stream, because
	 * (char) -1 is not whitespace.
	 */
	private void readUntilNotWhiteSpace()
	{
		while (Character.
				isWhitespace(
						lookAhead()))
		{
			readChar();
		}
	}
	
	private String readUntilWhiteSpace()
	{
		final StringBuilder
				builder =
				new StringBuilder();
		while (true)
		{
			final char
					ch =
					readChar();
			
			if (Character.
					isWhitespace(
							ch) ||
					ch ==
							(char)
									-1)
			{
				break;
			}
			
			builder.
					append(
							ch);
		}
		
		return
				builder.
						toString();
	}
	
	/**
	 * Consumes characters through the terminator and returns the text before it; end of stream
	 * throws.
	 */
	private String readUntil(
			final char
					terminator)
	{
		
		final StringBuilder
				builder =
				new StringBuilder();
		while (true)
		{
			final char
					ch =
					readChar();
			if (ch ==
					terminator)
			{
				break;
			}
			if (ch ==
					(char)
							-1)
			{
				throw
						new ParserException(
								"Unexpected end of stream while looking for '" +
										terminator +
										"'");
			}
			builder.
					append(
							ch);
		}
		return
				builder.
						toString();
	}
	
	/**
	 * Consumes text up to and including the terminator and returns what came before it. At each
	 * position it marks, tries to match the terminator with raw reads, and on a miss resets and
	 * advances by one readChar. Example: on "Bob (100)." with terminator " (" it returns "Bob" and
	 * leaves the reader on "100).".
	 */
	private String readUntil(
			final String
					terminator)
	{
		
		try
		{
			final StringBuilder
					builder =
					new StringBuilder();
			while (true)
			{
				final LineNumberReader
						reader2 =
						getReader();
				reader2.
						mark(
								terminator.
										length());
				
				int
						i =
						0;
				for (;
				 i <
						 terminator.length(); i++)
				{
					final char
							ch =
							(char)
									getReader().
											read();
					final char
							ch2 =
							terminator.charAt(
									i);
					if (ch2 !=
							ch)
					{
						break;
					}
				}
				
				// On a match the reader is not reset, so the terminator stays consumed. Because
				// those raw reads bypassed readChar, the terminator is appended to the history
				// explicitly below.
				if (i ==
						terminator.
								length())
				{
					break;
				}
				
				reader2.
						reset();
				
				final char
						ch =
						readChar();
				if (ch ==
						(char)
								-1)
				{
					throw
							new ParserException(
									"Unexpected end of stream while looking for '" +
											terminator +
											"'");
				}
				builder.
						append(
								ch);
			}
			
			getHandHistoryText().
					append(
							terminator);
			
			return
					builder.
							toString();
		}
		catch (
				final IOException
						e)
		{
			throw
					new ParserException(
							e);
		}
	}
	
	/**
	 * Like readUntil, but stops before the terminator and leaves it unread, and returns null
	 * instead of throwing when the stream ends first. Skipped characters are appended to the hand
	 * history, which parseNextHand clears afterwards.
	 */
	private String skipUntil(
			final
			String
					terminator)
	{
		
		try
		{
			final StringBuilder
					builder =
					new StringBuilder();
			while (true)
			{
				final LineNumberReader
						reader2 =
						getReader();
				reader2.
						mark(
								terminator.
										length() +
										1);
				
				int
						i =
						0;
				for (;
				 i <
						 terminator.length(); i++)
				{
					final char
							ch =
							(char)
									reader2.
											read();
					
					if (ch ==
							(char)
									-1)
					{
						return
								null;                // eof
					}
					
					final char
							ch2 =
							terminator.charAt(
									i);
					if (ch2 !=
							ch)
					{
						break;
					}
				}
				
				// The reset happens on both match and miss, which is what leaves the terminator
				// for the caller's next read.
				reader2.
						reset();
				
				if (i ==
						terminator.
								length())
				{
					break;
				}
				
				final char
						lookAhead =
						lookAhead();
				if (lookAhead ==
						(char)
								-1)
				{
					return
							null;                // eof
				}
				final char
						ch =
						readChar();
				builder.
						append(
								ch);
			}
			
			return
					builder.
							toString();
		}
		catch (
				final IOException
						e)
		{
			throw
					new ParserException(
							e);
		}
	}
	
	/**
	 * Reads an optionally negative integer, skipping commas; for example, "1,024" gives 1024.
	 * After any minus, the first character must be a digit.
	 */
	private int readInt()
	{
		
		boolean
				minus =
				false;
		if (
				readIf(
						"-"))
		{
			minus =
					true;
		}
		
		int
				amount =
				readDigit();
		while (true)
		{
			final char
					ch =
					lookAhead();
			if (Character.
					isDigit(
							ch))
			{
				amount =
						amount *
								10 +
								readDigit();
			}
			else
			{
				if (ch ==
						',')
				{
					readChar();
				}
				else
				{
					break;
				}
			}
		}
		
		if (minus)
		{
			amount =
					-amount;
		}
		
		return
				amount;
	}
	
	/**
	 * Peeks at the next character without consuming it. The mark limit of 2 allows the extra read
	 * when the control character is skipped, so the peeked char matches what readChar returns
	 * next.
	 */
	private char lookAhead()
	{
		try
		{
			getReader().
					mark(
							2);
			
			char
					ch =
					(char)
							getReader().
									read();
			// skip a single control character
			if (ch ==
					'\u0013')
			{
				ch =
						(char)
								getReader().
										read();
			}
			getReader().
					reset();
			
			return
					ch;
		}
		catch (
				final IOException
						e)
		{
			throw
					new ParserException(
							e);
		}
	}
	
	/**
	 * Every character consumed through this method is appended to the hand-history text.
	 */
	private char readChar()
	{
		final char
				ch =
				safeReadChar();
		
		getHandHistoryText().
				append(
						ch);
		
		return
				ch;
	}
	
	/**
	 * Reads one character, skipping a single control character the same way lookAhead does; end of
	 * stream comes back as (char) -1.
	 */
	private char safeReadChar()
	{
		try
		{
			char
					ch =
					(char)
							getReader().
									read();
			if (ch ==
					'\u0013')
			{
				ch =
						(char)
								getReader().
										read();
			}
			
			return
					ch;
		}
		catch (
				final IOException
						e)
		{
			throw
					new ParserException(
							e);
		}
	}
	
	/**
	 * Consumes one character and returns its digit value, such as 7 for '7'; any other character
	 * throws.
	 */
	private int readDigit()
	{
		final char
				ch =
				readChar();
		if (Character.
				isDigit(
						ch))
		{
			return
					ch - '0';
		}
		
		throw
				new ParserException(
						"Expected digit but found " +
								ch);
	}
	
	/**
	 * Consumes s one character at a time and throws on the first mismatch, quoting the expected
	 * text and the rest of the line. Characters consumed before the throw, including the
	 * mismatching one, stay in the history.
	 */
	private void read(
			final String
					s)
	{
		for (
				int
				 i =
				 0; i <
						 s.
								 length(); i++)
		{
			final char
					ch =
					readChar();
			final char
					ch2 =
					s.
							charAt(
									i);
			if (ch !=
					ch2)
			{
				try
				{
					throw
							new ParserException(
									"Expected '" +
											s +
											"' but found '" +
											ch +
											getReader().
													readLine() +
											"'");
				}
				catch (
						final IOException
								e)
				{
					throw
							new ParserException(
									e);
				}
			}
		}
	}
	
	/**
	 * Consumes s only when the input starts with it. On a mismatch it resets and returns false; on
	 * a match the raw-read text is appended to the history as a whole.
	 */
	private boolean readIf(
			final String
					s)
	{
		try
		{
			final LineNumberReader
					reader =
					getReader();
			reader.
					mark(
							s.
									length() +
									1);
			for (
					int
					 i =
					 0; i <
							 s.
									 length(); i++)
			{
				final char
						ch =
						(char)
								getReader().
										read();
				final char
						ch2 =
						s.
								charAt(
										i);
				if (ch !=
						ch2)
				{
					reader.
							reset();
					
					return
							false;
				}
			}
			
			getHandHistoryText().
					append(
							s);
			return
					true;
		}
		catch (
				final IOException
						e)
		{
			throw
					new ParserException(
							e);
		}
	}
}
