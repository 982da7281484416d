/*
 * Turns Full Tilt Poker hand history text into Hand objects, one hand for each parseNextHand call.
 * readNextToken sorts each line into a TokenType and appends it to the hand history. Action lines
 * are recognised by the player names collected from this hand's seat lines. parseNextHand then
 * walks the tokens in the order the text is written: game declaration, seats, blinds, button, hole
 * cards, actions per street, results, pot summary and summary seat lines. Each helper reads the
 * current token and advances with readNextToken, so the helpers must be called in that order.
 * Hands that are partial, canceled, unparsable, without a hero, or where the hero disconnected
 * yield null.
 */
package com.evlador.parser.networks.fulltilt;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.BigBlind;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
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
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FullTiltHandParser extends HandParser {
	/**
	 * All three formats parse in UTC, so the wall-clock fields written in the text are kept
	 * unchanged; parseDate and parseFranceDate then reinterpret those fields in the matching Full
	 * Tilt time zone.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("HH:mm:ss 'ET' yyyy/MM/dd").withZone(DateTimeZone.UTC);
	private static final DateTimeFormatter FRANCE_DATE_FORMAT = DateTimeFormat.forPattern("HH:mm:ss 'CET' yyyy/MM/dd").withLocale(Locale.US).withZone(DateTimeZone.UTC);
	/**
	 * Fallback for parseDate only, tried when DATE_FORMAT rejects the text as an invalid format;
	 * day and month names are read with Locale.US.
	 */
	private static final DateTimeFormatter ALTERNATIVE_DATE_FORMAT = DateTimeFormat.forPattern("HH:mm 'ET' E, MMM dd, yyyy").withLocale(Locale.US).withZone(DateTimeZone.UTC);
	/**
	 * EST5EDT follows daylight saving, so the offset from UTC is five or four hours depending on
	 * the season.
	 */
	private static final DateTimeZone FULL_TILT_TIMEZONE = DateTimeZone.forID("EST5EDT");
	private static final DateTimeZone FRANCE_FULL_TILT_TIMEZONE = DateTimeZone.forID("CET");

	/**
	 * Suffix appended to bet, call and raise lines; isAllIn, parseAmountFromPlayerAction and blind
	 * parsing test it with endsWith or strip it before reading the amount.
	 */
	private static final String AND_IS_CAPPED = ", and is capped";
	private static final String AND_IS_ALL_IN = ", and is all in";
	private static final PokerNetwork FULL_TILT_POKER = PokerNetwork.FULL_TILT_POKER;
	/**
	 * Checked in array order and the first one contained in the name wins, so " 50BB min - " cuts
	 * before the plainer " - " would; for example "Foo 50BB min - 6 max" becomes "Foo".
	 */
	private final String[] suffixes = new String[] { " 50BB min - ", " 50bb min", " 50BB min", " (", " - " };
	// Symbol table to recognize start player declaration symbol
	private final Set<String> symbolTable = new HashSet<String>();
	private final Warner invalidGameTypeWarner = new Warner();
	private final Warner noHeroPlayerWarner = new Warner();
	/**
	 * Keyed by tournament number and never cleared by parseNextHand, so it lasts as long as this
	 * parser instance and later hands of one tournament can only keep or raise the guessed size.
	 */
	private final Map<String, TableSize> tournamentTableSizeMap = new HashMap<String, TableSize>();
	/**
	 * Set by readNextToken when the hero's disconnect line is read, reset at the start of
	 * parseNextHand and tested near its end to drop the hand.
	 */
	private boolean discconectedFlag = false;
	/**
	 * Reset to empty for each hand and assigned once the "Dealt to" line is parsed; readNextToken
	 * compares the name on disconnect lines with it.
	 */
	private String heroName = "";

	/**
	 * The file may be null; table naming, warnings and error reports each check for that before
	 * using it.
	 */
	public FullTiltHandParser(Reader reader, File file) {
		super(reader, file);
	}

	private String parseRingGameTableName(String name) {
		File file = getFile();

		// Suffix that tells apart several entries into the same table, taken from the file name;
		// for example a file "Foo - Entry 2.txt" gives "-2".
		String tableNameEntrySuffix;
		if (file == null) {
			tableNameEntrySuffix = "";
		} else {
			String strippedFilename = StringUtils.stripEnd(file.getName(), ".txt");
			if (strippedFilename.contains(" - Entry ")) {
				tableNameEntrySuffix = "-" + StringUtils.substringAfterLast(strippedFilename, " - Entry ");
			} else if (strippedFilename.contains(" - Teilnahme ")) {
				tableNameEntrySuffix = "-" + StringUtils.substringAfterLast(strippedFilename, " - Teilnahme ");
			} else {
				tableNameEntrySuffix = "";
			}
		}

		// Cuts the raw name at the first listed suffix it contains, e.g. "Foo (6 max)" matches "
		// (" and gives "Foo", then adds the entry suffix.
		for (String suffix : suffixes) {
			if (name.contains(suffix)) {
				return name.substring(0, name.indexOf(suffix)).trim() + tableNameEntrySuffix;
			}
		}
		// No suffix matched, so the whole raw name is kept.
		return name + tableNameEntrySuffix;
	}

	// //////////////////// static

	private static long parseAmountInCents(String amount) {
		// Stack, blind, action, result and rake amounts in this class are all read through this
		// one method.
		return CustomNumberParser.parse(amount);
	}

	private static String getRawTableName(String gameText) {
		// Adding 8 skips the text ": Table " itself.
		int tableNameStartIndex = gameText.indexOf(": Table ") + 8;
		// The name ends at the fourth " - " counted from the end; in "…: Table Foo - $0.10/$0.25 -
		// No Limit Hold'em - <time> ET - <date>" the fourth-last separator follows "Foo", so the
		// raw name is "Foo".
		int tableNameEndIndex = getFourthLastIndexOf(gameText, " - ");
		return gameText.substring(tableNameStartIndex, tableNameEndIndex);
	}

	/**
	 * Starts past the end of the string and steps backwards one match at a time; once no earlier
	 * match exists, lastIndexOf returns -1 and keeps doing so, so the result is -1 when str holds
	 * fewer than four occurrences.
	 */
	private static int getFourthLastIndexOf(String str, String searchStr) {
		int index = str.length();
		for (int i = 0; i < 4; i++) {
			index = str.lastIndexOf(searchStr, index - 1);
		}
		return index;
	}

	// ////////////////////// HandParser interface

	/**
	 * Reads the next line and determines what kind of token it is.
	 */
	@Override
	public void readNextToken() {
		try {
			// Once EOF has been produced, a further call throws an EOFException, which the catch
			// below wraps in a ParserException.
			if (getNextToken().getType() == TokenType.EOF)
				throw new EOFException();

			String nextLine = readNextLine();
			TokenType type = null;

			// The end of input becomes an EOF token with empty text, and that empty text is still
			// appended to the history.
			if (nextLine == null) {
				type = TokenType.EOF;
				nextLine = "";
			} else {

				// Drops a leading byte order mark so the prefix checks below see the real first
				// character.
				if (nextLine.length() > 0 && (nextLine.charAt(0) == '\ufeff' || nextLine.charAt(0) == '\ufffe')) {
					nextLine = nextLine.substring(1);
				}

				// Only names registered from this hand's seat lines are known here, so before the
				// seats are read no line can be classified as a player action.
				String startSymbol = findStartSymbol(nextLine);
				if (startSymbol != null) {
					String s = StringUtils.substringAfter(nextLine, startSymbol).trim();
					// A disconnect leaves type null, so the line falls through to the structural
					// checks below.
					if (s.equals("has been disconnected")) {
						if (startSymbol.equals(heroName)) {
							discconectedFlag = true;
						}
					} else if (s.equals("mucks")) {
						type = TokenType.PLAYER_MUCKS;
					} else if (s.equals("folds")) {
						type = TokenType.PLAYER_FOLDS;
					} else if (s.equals("checks")) {
						type = TokenType.PLAYER_CHECKS;
					} else if (s.startsWith("posts the small blind of ")) {
						type = TokenType.SMALL_BLIND;
					} else if (s.startsWith("posts a dead small blind of ")) {
						type = TokenType.SMALL_BLIND;
					} else if (s.startsWith("posts the big blind of ")) {
						type = TokenType.BIG_BLIND;
					} else if (s.startsWith("posts ")) {
						type = TokenType.BIG_BLIND;
					} else if (s.startsWith("calls ")) {
						type = TokenType.PLAYER_CALLS;;
					} else if (s.startsWith("bets ")) {
						type = TokenType.PLAYER_BETS;
					} else if (s.startsWith("raises to ")) {
						type = TokenType.PLAYER_RAISES_TO;
					} else if (s.startsWith("shows ")) {
						type = TokenType.PLAYER_SHOWS;
					} else if (s.startsWith("wins the pot (")) {
						type = TokenType.PLAYER_WINS;
					} else if (s.startsWith("wins pot 1 (")) {
						type = TokenType.PLAYER_WINS;
					} else if (s.startsWith("wins pot 2 (")) {
						type = TokenType.PLAYER_WINS;
					} else if (s.startsWith("ties for pot 1 (")) {
						type = TokenType.PLAYER_TIES;
					} else if (s.startsWith("ties for pot 2 (")) {
						type = TokenType.PLAYER_TIES;
					} else if (s.startsWith("wins the side pot (")) {
						type = TokenType.PLAYER_WINS_SIDE_POT;
					} else if (s.startsWith("wins side pot #")) {
						type = TokenType.PLAYER_WINS_MULTI_WAY_SIDE_POT;
					} else if (s.startsWith("wins the main pot (")) {
						type = TokenType.PLAYER_WINS_MAIN_POT;
					} else if (s.startsWith("ties for the pot (")) {
						type = TokenType.PLAYER_TIES;
					} else if (s.startsWith("ties for the side pot (")) {
						type = TokenType.PLAYER_TIES_SIDE_POT;
					} else if (s.startsWith("ties for side pot #")) {
						type = TokenType.PLAYER_TIES_MULTI_WAY_SIDE_POT;
					} else if (s.startsWith("ties for the main pot (")) {
						type = TokenType.PLAYER_TIES_MAIN_POT;
					} else if (s.startsWith("sits down")) {
						type = TokenType.UNKNOWN;
					} else if (s.startsWith("adds $")) {
						type = TokenType.UNKNOWN;
					} else if (s.startsWith("antes ")) {
						type = TokenType.ANTE;
					}
				}

				// Lines with no known player name, or a player line with an unrecognised verb, are
				// matched against the fixed texts below.
				if (type == null) {
					if (nextLine.startsWith("Full Tilt Poker Game #") ||
						nextLine.startsWith("FullTiltPoker Game #") ||
						nextLine.startsWith("Full Tilt Poker.fr Game #")) {
						type = TokenType.GAME_DECLARATION;
					} else if (nextLine.startsWith("Seat ") && nextLine.contains(": ")) {
						type = TokenType.SEAT;
					} else if (nextLine.equals("Players agree to Run It Twice")) {
						type = TokenType.RUN_IT_TWICE;
					} else if (nextLine.contains(" adds $")) {
						type = TokenType.UNKNOWN;
					} else if (nextLine.startsWith("The button is in seat #")) {
						type = TokenType.BUTTON;
					} else if (nextLine.equals("*** HOLE CARDS ***")) {
						type = TokenType.DEALING_DOWN_CARDS;
					} else if (nextLine.startsWith("*** FLOP ")) {
						type = TokenType.DEALING_FLOP;
					} else if (nextLine.startsWith("*** TURN ")) {
						type = TokenType.DEALING_TURN;
					} else if (nextLine.startsWith("*** RIVER ")) {
						type = TokenType.DEALING_RIVER;
					} else if (nextLine.startsWith("*** SHOW DOWN ")) {
						type = TokenType.SHOWDOWN;
					} else if (nextLine.contains("*** SUMMARY ")) {
						type = TokenType.SUMMARY;
					} else if (nextLine.startsWith("Dealt to ")) {
						type = TokenType.DEALT_TO_PLAYER;
					} else if (nextLine.startsWith("Uncalled bet of ")) {
						type = TokenType.PLAYER_BET_RETURNED;
					} else if (nextLine.endsWith(" has been canceled")) {
						type = TokenType.HAND_CANCELED;
					} else if (nextLine.toLowerCase(Locale.ENGLISH).startsWith("total pot ") && nextLine.contains("| Rake ")) {
						type = TokenType.POT_SUMMARY;
					} else {
						type = TokenType.UNKNOWN;
					}
				}
			}
			// Replaces the current token; parsing methods read it with getNextToken before
			// advancing again.
			setNextToken(new Token(type, nextLine));
			appendToHandHistory(nextLine);
			incrementLineNumber();
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Returns the start symbol part of string s if s starts with one of the symbols or returns null.
	 * 
	 * @param s
	 *            string to find symbol for
	 * @return Symbol if found or null
	 */
	private String findStartSymbol(String s) {
		// The longest matching name wins so that, with players "Bob" and "Bob K", the line "Bob K
		// folds" is split after "Bob K" and not after "Bob".
		String longest = null;
		for (String symbol : symbolTable) {
			if (s.startsWith(symbol) && (longest == null || symbol.length() > longest.length()))
				longest = symbol;
		}
		return longest;
	}

	/**
	 * Parses the next hand, starting at its game declaration line, e.g.:
	 * 
	 * <pre>
	 *   Full Tilt Poker Game #14756662820: $0.10 USD NL Texas Hold'em - Saturday, April 26, 05:43:33 VET 2008
	 * </pre>
	 * 
	 * @return Parsed hand, or null if the hand is skipped
	 */
	@Override
	public Hand parseNextHand() {
		// Per-hand state is reset first because readNextToken reads it while the rest of this hand
		// is tokenised.
		symbolTable.clear();
		discconectedFlag = false;
		heroName = "";
		// Returns null without consuming the token when the current line is not a game
		// declaration.
		if (getNextToken().getType() != TokenType.GAME_DECLARATION)
			return null;
		String text = getNextToken().getText(); 
		// Advances one token so the next call does not meet the same declaration again.
		if (text.endsWith("(partial)")) { // may not be a full hand. skip it.
			readNextToken();
			return null;
		}
		// The " - " parts supply the game number from the first part and, without a bracketed
		// date, the time and date from the last two.
		String[] parts = text.split(" - ");
		int len = parts.length;
		// For example "Full Tilt Poker Game #123: …" yields 123, taken between '#' and ':'.
		long gameNumber = parseGameNumber(parts[0]);
		TableDeclaration tableDeclaration;
		try {
			tableDeclaration = FullTiltTableDeclarationParser.parseTableDeclaration(text);
		} catch (UnknownGameTypeException e) {
			invalidGameTypeWarner.warn(e.getMessage() + (getFile() == null ? "" : (" in " + getFile().getAbsolutePath())));
			return null;
		}

		// With no usable table declaration, the input is skipped up to EOF, so no later hand from
		// this reader is parsed.
		if(tableDeclaration==null){
			skipUntil(TokenType.EOF);
			return null;
		}

		// example: 20:12:21 ET - 2009/12/03
		DateTime gameDate;
		boolean isFullTiltFrance = text.startsWith("Full Tilt Poker.fr");
		// the date may also be given in square brackets at the end of the line
		if(text.endsWith("]")){
			String lastBracket = StringUtils.substringAfterLast(text, "[");
			String chopped = StringUtils.chop(lastBracket);
			String[] dateParts = chopped.split(" - ");
			gameDate = parseGameDate(isFullTiltFrance, dateParts[0], dateParts[1], gameNumber);
		}else{
			// Otherwise the time and date are the last two " - " parts of the line.
			gameDate = parseGameDate(isFullTiltFrance, parts[len - 2], parts[len - 1], gameNumber);
		}
			
		// Tournament lines put the tournament id in parentheses followed by ", Table " or ", Match
		// ".
		boolean isTournament = text.contains("), Table ") || text.contains("), Match ");
		// Matrix needs the " Matrix 4x " marker and a Match, and only counts for tournaments.
		boolean matrix = isTournament && isMatrixMatch(text);
		boolean sng = text.contains("Sit & Go");

		TableType tableType;
		boolean playMoney;
		boolean rushPoker;
		String tableName;
		Tournament tournament;
		if (isTournament) {
			tableType = TableType.TOURNAMENTS;
			playMoney = text.contains(" Play ");
			String tournamentNumber = getTournamentNumber(text);
			String tableNumber = getTableNumber(text);
			rushPoker = text.contains("Rush ");
			// Matrix names already include the match digit; Rush tournaments share one name with
			// "-1"; other tournaments use "<tournament>-<table>".
			if(matrix) {
				tableName = tournamentNumber;
			} else if (rushPoker) {
				tableName = tournamentNumber + "-1";
			} else {
				tableName = tournamentNumber + "-" + tableNumber;
			}
			// The title runs from after the first ": " up to the last " (".
			String title = text.substring(text.indexOf(": ") + 2, text.lastIndexOf(" ("));
			if(matrix) {
				// A Matrix tournament number "555-2" adds " match 2" to the title, the last
				// character of the number.
				title += " match " + StringUtils.right(tournamentNumber, 1);
			}
			tournament = new Tournament(gameDate, title, tournamentNumber,
					tableDeclaration.getGameType(), tableDeclaration.getTableSize());
		} else {
			tableType = TableType.RING_GAMES;
			tableName = parseTableName(text);
			rushPoker = isRushPokerTable(tableName);
			// A ring game without any of the "$", "€" or "£" characters is treated as play money.
			playMoney = text.contains(" Play ") || StringUtils.containsNone(text, "$€£");
			tournament = Tournament.NULL_TOURNAMENT;
		}

		// Seat lines must follow; reaching the summary first means there is nothing to parse.
		skipUntil(TokenType.SEAT, TokenType.SUMMARY);
		if (getNextToken().getType() != TokenType.SEAT)
			return null;

		List<SeatPlayer> initialSeatDeclarations;
		try {
			// Registers each seated name for readNextToken, so it must run before the blind and
			// action lines are read.
			initialSeatDeclarations = playerDeclarations();
		} catch (NumberFormatException e) {
			// unparsable seat declaration
			return null;
		}

		// Blinds run up to the button line; a canceled hand stops them early and is dropped here.
		List<PlayerAction> blinds = blindDeclarations();
		if (getNextToken().getType() == TokenType.HAND_CANCELED) {
			return null;
		}

		int button = buttonDeclaration();
		dealingDownCards();
		String heroPlayerName = playerName();
		heroName = heroPlayerName;
		// Without a "Dealt to" line there is no hero; the warning is only issued for ring games,
		// but both kinds return null.
		if(heroPlayerName == null) {
			if(!isTournament) {
				noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber + ". Data-mined or purchased hands not supported.");
			}
			// Data-mined or purchased hand. Not supported.
			return null;
		}
		Card[] heroHoleCards = heroHoleCards();

		PlayerActionList preflopPlayerActionList = preFlopPlayerActions();
		List<PlayerAction> preflopActions = preflopPlayerActionList.getPlayerActions();

		// Seats are narrowed to players with a blind or preflop action; the sitting-out check and
		// everything after it use this narrowed list.
		SeatPlayer [] seatDeclarations =
			revisePlayerDeclarations(initialSeatDeclarations, blinds, preflopActions);

		boolean heroSittingOut = false;
		for (SeatPlayer seatDeclaration: seatDeclarations) {
			Player player = seatDeclaration.getPlayer();
			if(player.getName().equals(heroPlayerName)) {
				if(seatDeclaration.isSittingOut()) {
					heroSittingOut = true;
				}
			}
		}

		// A ring hand where the hero sat out is dropped; tournament hands are kept.
		if(!isTournament && heroSittingOut) {
			return null;
		}

		// Tournament seat numbers feed guessTableSize, which also updates the tournament and the
		// table declaration.
		int maxSeatNumber = determineMaxSeatNumber(seatDeclarations);
		if(matrix || isTournament) {
			TableSize tableSize = guessTableSize(tournament, maxSeatNumber);
			tournament.setTableSize(tableSize);
			tableDeclaration = tableDeclaration.addMaxPlayers(tableSize);
		}
		PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

		List<PlayerAction> flopActions = Collections.emptyList();
		List<PlayerAction> turnActions = Collections.emptyList();
		List<PlayerAction> riverActions = Collections.emptyList();

		Card [] flop = null;
		Card turn = null;
		Card river = null;

		Card [] flop2 = null;
		Card turn2 = null;
		Card river2 = null;

		boolean runItTwice = false;
		// The run-it-twice flag is accumulated across preflop, flop and turn.
		if(preflopPlayerActionList.isRunItTwice()) {
			runItTwice = true;
		}

		if(getNextToken().getType() == TokenType.DEALING_FLOP) {
			flop = flop();
			PlayerActionList flopActionList = flopPlayerActions();
			flopActions = flopActionList.getPlayerActions();
			if(flopActionList.isRunItTwice()) {
				runItTwice = true;
			}
			// Preventing data mined poker forum hands. All players still in the hand must be
			// listed as a player present when hole cards were dealt.
			for (PlayerAction flopAction : flopActions) {
				// Each flop actor must appear among the revised seats, compared with
				// Player.equals; otherwise the hand is dropped.
				if(!isPlayerInSeatDeclarations(seatDeclarations, flopAction.getPlayer())) {
					return null;
				}
			}

			// A river line straight after flop action, with no turn, drops the hand.
			if(getNextToken().getType() == TokenType.DEALING_RIVER) {
				// data mined hand??
				return null;
			}

			if(getNextToken().getType() == TokenType.DEALING_TURN) {
				turn = turn();
				PlayerActionList turnActionList = turnPlayerActions();
				turnActions = turnActionList.getPlayerActions();
				if(turnActionList.isRunItTwice()) {
					runItTwice = true;
				}
				if(getNextToken().getType() == TokenType.DEALING_RIVER) {
					river = river();
					riverActions = riverPlayerActions().getPlayerActions();
				}
			}
		}

		// After a run-it-twice agreement, a second flop or turn line may follow; a street without
		// its own line reuses the first board.
		if(runItTwice) {
			if(getNextToken().getType() == TokenType.DEALING_FLOP) {
				flop2 = flop();
			} else {
				flop2 = flop;
			}
			if(getNextToken().getType() == TokenType.DEALING_TURN) {
				turn2 = turn();
			} else {
				turn2 = turn;
			}
			if(getNextToken().getType() == TokenType.DEALING_RIVER) {
				river2 = river();
			}
		}

		List<Result> resultDeclarations = resultDeclarations();
		// No result is reported as an error unless exactly one blind action was recorded and no
		// flop was dealt.
		if (resultDeclarations.isEmpty() && !(blinds.size() == 1 && flop == null)) {
			// a hand without result declaration is probably in error; report it
			String message = "Full Tilt Poker hand " + gameNumber + " has no result. This hand is probably in error.";
			ParserErrorReporter.reportError(getFile() == null ? "no file" : getFile().getAbsolutePath(),
					message, -1, PokerNetwork.FULL_TILT_POKER, getPreviousHand());
		}

		// Advances to the pot summary line, which supplies the total pot, the pot list and the
		// rake.
		while (getNextToken().getType() != TokenType.POT_SUMMARY) {
			readNextToken();
		}
		long totalPot = new FullTiltPotSplitter().parseTotalPot(getNextToken().getText());
		List<Long> pots = new FullTiltPotSplitter().parsePot(getNextToken().getText());
		long rake = parseRake(getNextToken().getText());

		// Reading the shown and mucked cards consumes the summary seat lines, and the hero's dealt
		// cards replace any entry for the hero.
		Map<Player, Cards> cardsMap = createCardsMap(heroPlayerName, heroHoleCards, seatDeclarations);

		// A run-it-twice hand has a further block of seat lines, which is read past here so the
		// next hand starts after it.
		if(runItTwice) {
			skipUntil(TokenType.SEAT);
			while (getNextToken().getType() == TokenType.SEAT) {
				readNextToken();
			}
		}

		// skip hands in which the hero was disconnected
		if(discconectedFlag) {
			return null;
		}

		GameProperties properties = new GameProperties();
		properties.put(GameProperties.Key.MATRIX, matrix);
		properties.put(GameProperties.Key.RUN_IT_TWICE, runItTwice);
		properties.put(GameProperties.Key.FAST_FOLD, rushPoker);
		properties.put(GameProperties.Key.SIT_N_GO, sng);

		Player heroPlayer = new Player(FULL_TILT_POKER, heroPlayerName);
		// The hand history passed on holds every line that readNextToken read for this hand.
		return new Hand(FULL_TILT_POKER, gameNumber, tournament,
				tableType, playMoney, tableDeclaration,
				gameDate, tableName, seatDeclarations,
				blinds, heroHoleCards, preflopActions,
				flop, flopActions, turn, turnActions, river, riverActions,
				resultDeclarations, heroPlayer, rake, totalPot,
				pots, cardsMap, getHandHistoryText().toString(), properties,
				new ArrayList<>(), false
		);
	}

	private boolean isPlayerInSeatDeclarations(SeatPlayer [] seatDeclarations, Player player) {
		boolean found = false;
		for (SeatPlayer seatDeclaration : seatDeclarations) {
			if(seatDeclaration.getPlayer().equals(player)) {
				found = true;
				break;
			}
		}
		return found;
	}

	// 1.28 gbp | Rake £0.00
	// Total pot $0.48 | Rake $0.02

	private long parseRake(String text) {
		// From "Total pot $0.48 | Rake $0.02" the text after the last "| rake " in the lower-cased
		// line, "$0.02", is parsed as the rake.
		String s = StringUtils.substringAfterLast(text.toLowerCase(Locale.ENGLISH), "| rake ");
		return parseAmountInCents(s);
	}

	/**
	 * A seated player counts as present only if one of their actions, matched by Player.equals,
	 * appears among the blinds or the preflop actions; the others are dropped and the order of the
	 * remaining seats is kept.
	 */
	private SeatPlayer [] revisePlayerDeclarations(List<SeatPlayer> initialSeatDeclarations, List<PlayerAction> blinds, List<PlayerAction> preflopActions) {
		List<PlayerAction> blindsAndPreflopActions = new ArrayList<PlayerAction>(blinds);
		blindsAndPreflopActions.addAll(preflopActions);

		// remove players without any blind or preflop action
		List<SeatPlayer> revisedSeatDeclarations = new ArrayList<SeatPlayer>();
		for (SeatPlayer seatDeclaration : initialSeatDeclarations) {
			Player player = seatDeclaration.getPlayer();
			boolean playerSittingOut = true;
			for (PlayerAction action : blindsAndPreflopActions) {
				if(action.getPlayer().equals(player)) {
					playerSittingOut = false;
					break;
				}
			}
			if(!playerSittingOut) {
				revisedSeatDeclarations.add(seatDeclaration);
			}
		}
		return revisedSeatDeclarations.toArray(new SeatPlayer[0]);
	}

	/**
	 * Seat number 7 or 8 is taken as a nine-seat table; with a cached size, the larger of the
	 * cached maximum and this hand's seat number decides. For example, a first hand with top seat
	 * 6 caches TableSize.valueOf(6); a later hand with top seat 8 gives max(6, 8) = 8 and so
	 * NINE_PLAYERS.
	 */
	private TableSize guessTableSize(Tournament tournament, int maxSeatNumber) {
		TableSize cachedTableSize = tournamentTableSizeMap.get(tournament.getTournamentNumber());
		TableSize tableSize;
		if(cachedTableSize == null) {
			// Seat Numbers are unreliable. One needs to make some assumptions about seating order
			if(maxSeatNumber == 7 || maxSeatNumber == 8) {
				tableSize = TableSize.NINE_PLAYERS;
			} else {
				tableSize = TableSize.valueOf(maxSeatNumber);
			}
		} else {
			int maxPlayers = Math.max(cachedTableSize.maxPlayers(), maxSeatNumber);
			if(maxPlayers == 7 || maxPlayers == 8) {
				tableSize = TableSize.NINE_PLAYERS;
			} else {
				tableSize = TableSize.valueOf(maxPlayers);
			}
		}
		tournamentTableSizeMap.put(tournament.getTournamentNumber(), tableSize);
		return tableSize;
	}

	/**
	 * Returns 0 for an empty array.
	 */
	private int determineMaxSeatNumber(SeatPlayer [] SeatDeclarations) {
		int maxSeatNumber = 0;
		for (SeatPlayer seatDeclaration : SeatDeclarations) {
			maxSeatNumber = Math.max(maxSeatNumber, seatDeclaration.getSeatNumber());
		}
		return maxSeatNumber;
	}

	/**
	 * Starts from the cards shown or mucked in the summary, then puts the hero's dealt cards on
	 * the seat whose name equals the hero name.
	 */
	private Map<Player, Cards> createCardsMap(String heroPlayerName, Card[] heroHoleCards, SeatPlayer[] seatDeclarations) {
		Map<Player, Cards> cardsMap = createCardsMap(seatDeclarations);
		for (SeatPlayer seatDeclaration : seatDeclarations) {
			if(seatDeclaration.getPlayer().getName().equals(heroPlayerName)) {
				Cards cards = new Cards(heroHoleCards);
				cardsMap.put(seatDeclaration.getPlayer(), cards);
			}
		}
		return cardsMap;
	}

	/**
	 * Reads each summary seat line in turn and stops at the first token that is not a seat line,
	 * leaving it as the current token.
	 */
	private Map<Player, Cards> createCardsMap(SeatPlayer [] seatDeclarations) {
		Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();
		skipUntil(TokenType.SEAT);
		while (getNextToken().getType() == TokenType.SEAT) {
			String text = getNextToken().getText();
			if(text.contains(" mucked [") || text.contains(" showed [")) {
				// The seat number is the single character after "Seat ".
				int seatNumber = Integer.parseInt(text.substring(5, 6));

				for (SeatPlayer seatDeclaration : seatDeclarations) {
					if(seatDeclaration.getSeatNumber() == seatNumber) {
						// Example: Seat 4: PlayerName showed [Ah Kh] and lost with a pair of Kings
						String[] cardNames = text.substring(text.lastIndexOf('[') + 1, text.lastIndexOf(']')).split(" ");
						cardsMap.put(seatDeclaration.getPlayer(), CardUtils.toCards(cardNames));
						break;
					}
				}
			}
			readNextToken();
		}
		return cardsMap;
	}

	private String getTableNumber(String text) {
		if (text.contains("), Table ")) {
			return getFullTiltTableNumber(text);
		} else {
			return getFullTiltMatchNumber(text);
		}
	}

	private String getFullTiltTableNumber(String text) {
		// Adding 9 skips "), Table "; the number ends at the next space.
		int start = text.indexOf("), Table ") + 9;
		int end = text.indexOf(' ', start);
		return text.substring(start, end);
	}

	private String getFullTiltMatchNumber(String text) {
		// Adding 9 skips "), Match "; the number ends at the next space.
		int start = text.indexOf("), Match ") + 9;
		int end = text.indexOf(' ', start);
		return text.substring(start, end);
	}

	private String getTournamentNumber(String text) {
		return getTournamentId(text);
	}

	private String getTournamentId(String text) {
		return isMatrixMatch(text) ? getMatrixTournamentId(text) : getNormalTournamentId(text);
	}

	private boolean isMatrixMatch(String text) {
		return text.contains(" Matrix 4x ") && text.contains("), Match ");
	}

	/**
	 * From "…: Step 1 (12345), Table 3 …" the first parentheses hold "Step 1", which is not
	 * numeric, so the next pair gives "12345".
	 */
	private String getNormalTournamentId(String text) {
		int startPos = text.indexOf('(') + 1;
		int endPos = text.indexOf(')');
		String tournamentId = text.substring(startPos, endPos);
		if(!StringUtils.isNumeric(tournamentId)) {
			// the first parentheses belong to the title; use the next pair
			tournamentId = text.substring(text.indexOf('(', startPos) + 1, text.indexOf(')', endPos + 1));
		}
		return tournamentId;
	}

	/**
	 * The tournament id comes from the first parentheses and the match id is the single character
	 * after "), Match ", so "(555), Match 2 …" gives "555-2".
	 */
	private String getMatrixTournamentId(String text) {
		int startPos = text.indexOf('(') + 1;
		int endPos = text.indexOf(')');
		int pos = text.indexOf("), Match ");
		String tournamentId = text.substring(startPos, endPos);
		String matchId = text.substring(pos + 9, pos + 10);

		return tournamentId + "-" + matchId;
	}

	private String parseTableName(String text) {
		String s = getRawTableName(text);
		return parseRingGameTableName(s);
	}

	private long parseGameNumber(String part) {
		String s = StringUtils.substringBetween(part, "#", ":");
		return Long.parseLong(s);
	}

	/**
	 * Flop lines are in the format:
	 * 
	 * <pre>
	 *   *** FLOP *** [Kc Jh Qh]
	 * </pre>
	 * 
	 * @return Parsed Flop
	 */
	private Card[] flop() {
		// The three cards are taken from the first bracket pair and the token is advanced before
		// returning.
		String text = StringUtils.substringBetween(getNextToken().getText(), "[", "]");
		String[] cardNames = text.split(" ");
		Card card1 = CardUtils.toCard(cardNames[0]);
		Card card2 = CardUtils.toCard(cardNames[1]);
		Card card3 = CardUtils.toCard(cardNames[2]);

		readNextToken();
		return new Card[] { card1, card2, card3 };
	}

	/**
	 * Turn lines are in the format:
	 * 
	 * <pre>
	 *   *** TURN *** [Kc Jh Qh] [5s]
	 * </pre>
	 * 
	 * @return Parsed Turn
	 */
	private Card turn() {
		// Takes the first two characters after the last '[', so "[Kc Jh Qh] [5s]" gives "5s".
		String text = StringUtils.substringAfterLast(getNextToken().getText(), "[").substring(0, 2);
		Card card = CardUtils.toCard(text);
		readNextToken();
		return card;
	}

	/**
	 * River lines are in the format:
	 * 
	 * <pre>
	 *   *** RIVER *** [Kc Jh Qh 5s] [9h]
	 * </pre>
	 * 
	 * @return Parsed River
	 */
	private Card river() {
		// Takes the first two characters after the last '[', so "[Kc Jh Qh 5s] [9h]" gives "9h".
		String text = StringUtils.substringAfterLast(getNextToken().getText(), "[").substring(0, 2);
		Card card = CardUtils.toCard(text);
		readNextToken();
		return card;
	}

	/**
	 * Collects all preflop player actions until the flop is dealt.
	 * 
	 * @return parsed player actions
	 */
	private FullTiltHandParser.PlayerActionList preFlopPlayerActions() {
		return collectPlayerActionsUntil(Street.PREFLOP, TokenType.DEALING_FLOP);
	}

	/**
	 * Collects all flop player actions until the turn or river is dealt.
	 * 
	 * @return parsed player actions
	 */
	private FullTiltHandParser.PlayerActionList flopPlayerActions() {
		// Flop action also stops at a river line, so that parseNextHand can detect a river dealt
		// with no turn.
		return collectPlayerActionsUntil(Street.FLOP, TokenType.DEALING_TURN, TokenType.DEALING_RIVER);
	}

	/**
	 * Collects all turn player actions until the river is dealt.
	 * 
	 * @return parsed player actions
	 */
	private FullTiltHandParser.PlayerActionList turnPlayerActions() {
		return collectPlayerActionsUntil(Street.TURN, TokenType.DEALING_RIVER);
	}

	/**
	 * Collects all river player actions.
	 * 
	 * @return parsed player actions
	 */
	private FullTiltHandParser.PlayerActionList riverPlayerActions() {
		// With no stop types, river action runs until a result line or the summary.
		return collectPlayerActionsUntil(Street.RIVER);
	}

	/**
	 * Keeps reading lines as long as neither a result, the summary nor one of the given token types has been
	 * reached, collecting the player actions and whether the players agreed to run it twice.
	 * 
	 * @param street
	 *            in which the actions take place
	 * @param tokenType
	 *            token types where parsing is stopped
	 * @return collected player actions
	 */
	private FullTiltHandParser.PlayerActionList collectPlayerActionsUntil(Street street, TokenType... tokenType) {
		List<PlayerAction> playerActions = new ArrayList<PlayerAction>();
		boolean runItTwice = false;
		// The loop stops on a result token, one of the given types or the summary, and leaves that
		// token current for the caller.
		while (!getNextToken().getType().isResult() && !ArrayUtils.contains(tokenType, getNextToken().getType())
		           && getNextToken().getType() != TokenType.SUMMARY) {
			if (getNextToken().getType() == TokenType.RUN_IT_TWICE) {
				runItTwice = true;
			} else {
				// Non-action tokens such as UNKNOWN or disconnect lines are skipped.
				if (getNextToken().isPlayerAction()) {
					PlayerAction action = parsePlayerAction(getNextToken(), street);
					playerActions.add(action);
				}
			}
			readNextToken();
		}
		return new PlayerActionList(playerActions, runItTwice);
	}

	/**
	 * Result lines can be in the following formats:
	 * 
	 * <pre>
	 *   PlayerName wins the pot (0.24)
	 *   PlayerName wins side pot #1 (7.56)
	 * </pre>
	 * 
	 * @return List of Result
	 */
	private List<Result> resultDeclarations() {
		List<Result> resultDeclarations = new ArrayList<Result>();
		// Every token up to the summary is read; tokens that are not results are skipped without
		// effect.
		while (!tokenTypeIs(TokenType.SUMMARY)) {
			String text = getNextToken().getText();
			TokenType tokenType = getNextToken().getType();
			if (tokenType == TokenType.PLAYER_WINS) {
				// The numbered pots of a run-it-twice hand are tested before the plain "wins the
				// pot" case.
				if (text.contains(" wins pot 1 (")) {
					resultDeclarations.add(createResult(text, " wins pot 1 ("));
				} else if (text.contains(" wins pot 2 (")) {
					resultDeclarations.add(createResult(text, " wins pot 2 ("));
				} else {
					resultDeclarations.add(createResult(text, " wins the pot ("));
				}
			} else if (tokenType == TokenType.PLAYER_WINS_MULTI_WAY_SIDE_POT) {
				resultDeclarations.add(createMultiSidePotResult(text, " wins side pot #"));
			} else if (tokenType == TokenType.PLAYER_WINS_SIDE_POT) {
				resultDeclarations.add(createResult(text, " wins the side pot ("));
			} else if (tokenType == TokenType.PLAYER_WINS_MAIN_POT) {
				resultDeclarations.add(createResult(text, " wins the main pot ("));
			} else if (tokenType == TokenType.PLAYER_TIES) {
				if (text.contains(" ties for pot 1 (")) {
					resultDeclarations.add(createResult(text, " ties for pot 1 ("));
				} else if (text.contains(" ties for pot 2 (")) {
					resultDeclarations.add(createResult(text, " ties for pot 2 ("));
				} else {
					resultDeclarations.add(createResult(text, " ties for the pot ("));
				}
			} else if (tokenType == TokenType.PLAYER_TIES_SIDE_POT) {
				resultDeclarations.add(createResult(text, " ties for the side pot ("));
			} else if (tokenType == TokenType.PLAYER_TIES_MULTI_WAY_SIDE_POT) {
				resultDeclarations.add(createMultiSidePotResult(text, " ties for side pot #"));
			} else if (tokenType == TokenType.PLAYER_TIES_MAIN_POT) {
				resultDeclarations.add(createResult(text, " ties for the main pot ("));
			}

			readNextToken();
		}
		return resultDeclarations;
	}

	private Result createMultiSidePotResult(String text, String multiSidePotText) {
		// For "Bob wins side pot #1 (7.56)" the name is "Bob" and the rest after the marker is "1
		// (7.56)".
		String playerName = text.substring(0, text.indexOf(multiSidePotText));
		Player player = new Player(FULL_TILT_POKER, playerName);
		int closingParen = text.indexOf(')');

		// skip the side pot number, the space and the opening parenthesis
		String s = text.substring(playerName.length() + multiSidePotText.length() + 3, closingParen);
		long amount = parseAmountInCents(s);
		// Adding 10 skips "side pot #" and reads the single pot digit, giving the description
		// "from side pot 1".
		int index = text.indexOf("side pot #") + 10;
		String description = "from side pot " + text.substring(index, index + 1);
		return new Result(player, amount, description);
	}

	private Result createResult(String text, String match) {
		// For "Bob wins the pot (0.24)" with the match " wins the pot (", the name is "Bob" and
		// the amount text is "0.24", ending at the first ')'.
		String playerName = text.substring(0, text.indexOf(match));
		Player player = new Player(FULL_TILT_POKER, playerName);
		int closingParen = text.indexOf(')');

		String s = text.substring(playerName.length() + match.length(), closingParen);
		long amount = parseAmountInCents(s);
		String description;
		// The description follows the matched text: main pot, side pot or blank for a single pot.
		if(match.contains(" main ")) {
			description = "from main pot";
		} else if(match.contains(" side ")) {
			description = "from side pot";
		} else {
			description = "";
		}
		return new Result(player, amount, description);
	}

	private boolean tokenTypeIs(TokenType... tokenTypes) {
		return ArrayUtils.contains(tokenTypes, getNextToken().getType());
	}

	/**
	 * Parses a player action line, e.g.:
	 * 
	 * <pre>
	 *   PlayerName bets 0.22
	 *   PlayerName raises to 0.28, and is all in
	 * </pre>
	 * 
	 * @param nextToken
	 *            token containing the player action
	 * @param street
	 *            in which the player actions take place
	 * @return PlayerAction
	 */
	private PlayerAction parsePlayerAction(Token nextToken, Street street) {
		String text = nextToken.getText();
		TokenType tokenType = nextToken.getType();

		// All-in and capped are read from the line ending for every action type; shows lines set
		// both to false below.
		boolean allIn = isAllIn(text);
		boolean capped = text.endsWith(AND_IS_CAPPED);
		switch (tokenType) {
		case PLAYER_FOLDS: {
			// Strips " folds", which is six characters.
			String playerName = text.substring(0, text.length() - 6);
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.FOLDS, 0L, street, allIn, capped);
		}
		case PLAYER_CALLS: {
			String separator = " calls ";
			String playerName = text.substring(0, text.indexOf(separator));
			String amountText = text.substring(playerName.length() + separator.length());
			long amount = parseAmountFromPlayerAction(amountText);
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.CALLS, amount, street, allIn, capped);
		}
		case PLAYER_CHECKS: {
			// Strips " checks", which is seven characters.
			String playerName = text.substring(0, text.length() - 7);
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.CHECKS, 0L, street, allIn, capped);
		}
		case PLAYER_BETS: {
			String separator = " bets ";
			String playerName = text.substring(0, text.indexOf(separator));
			String amountText = text.substring(playerName.length() + separator.length());
			long amount = parseAmountFromPlayerAction(amountText);
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.BETS, amount, street, allIn, capped);
		}
		case PLAYER_BET_RETURNED: {
			String separator = " returned to ";
			int pos = text.indexOf(separator);
			String playerName = text.substring(pos + separator.length());
			String amountText = text.substring("Uncalled bet of ".length(), pos);
			// A returned bet is stored as a BETS action with a negative amount, e.g. "Uncalled bet
			// of 0.50 returned to Bob" gives Bob with the amount of "0.50" negated.
			long amount = -parseAmountInCents(amountText);
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.BETS, amount, street, allIn, capped);
		}
		case PLAYER_RAISES_TO: {
			String separator = " raises to ";
			String playerName = text.substring(0, text.indexOf(separator));
			String amountText = text.substring(playerName.length() + separator.length());
			long amount = parseAmountFromPlayerAction(amountText);
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, allIn, capped);
		}
		case PLAYER_SHOWS: {
			String playerName = text.substring(0, text.indexOf(" shows "));
			Player player = new Player(FULL_TILT_POKER, playerName);
			String info = text.substring(text.indexOf(" shows ") + 7);
			String description;
			// After a bracketed hand such as "[Ah Kh] a pair of Aces", skipping seven characters
			// and trimming leaves "a pair of Aces".
			if(info.startsWith("[")) {
				description = info.substring(7).trim();
			} else {
				description = info;
			}
			return new PlayerAction(player, PlayerActionType.SHOWS, 0L, street, description, false, false);
		}

		case PLAYER_MUCKS: {
			String playerName = text.substring(0, text.indexOf(" mucks"));
			Player player = new Player(FULL_TILT_POKER, playerName);
			return new PlayerAction(player, PlayerActionType.MUCKS, 0L, street, allIn, capped);
		}
		default:
			// Only player-action token types should reach here; any other type throws.
			throw new IllegalStateException("Don't know how to parse player action " + tokenType);
		}
	}

	private long parseAmountFromPlayerAction(String s) {
		long amount;
		// "0.28, and is all in" is cut to "0.28" before parsing; a capped suffix is cut the same
		// way.
		if(s.endsWith(AND_IS_ALL_IN)) {
			amount = parseAmountInCents(s.substring(0, s.indexOf(AND_IS_ALL_IN)));
		} else if(s.endsWith(AND_IS_CAPPED)) {
			amount = parseAmountInCents(s.substring(0, s.indexOf(AND_IS_CAPPED)));
		} else {
			amount = parseAmountInCents(s);
		}
		return amount;
	}

	private boolean isAllIn(String s) {
		return s.endsWith(AND_IS_ALL_IN);
	}

	private void dealingDownCards() {
		// Moves to the hole cards header and past it, so playerName starts at the first line after
		// it.
		skipUntil(TokenType.DEALING_DOWN_CARDS);
		readNextToken();
	}

	/**
	 * Parse the user name from the "Dealt to ..." line:
	 * example:
	 * 
	 * <pre>
	 * Dealt to PlayerName [Qc Ac]
	 * </pre>
	 * 
	 * @return user name, or null if there is no such line before the flop
	 */
	private String playerName() {
		// Stops at the flop if no "Dealt to" line comes first, and in that case returns null.
		skipUntil(TokenType.DEALT_TO_PLAYER, TokenType.DEALING_FLOP);
		if(getNextToken().getType() == TokenType.DEALT_TO_PLAYER) {
			String text = getNextToken().getText();
			String dealtTo = StringUtils.substringAfter(text, "Dealt to ");
			// Cuts at the last " [", so a name that itself contains " [" stays whole.
			return StringUtils.substringBeforeLast(dealtTo, " [");
		}
		return null;
	}

	/**
	 * Parse the hole cards from the "Dealt to ..." line:
	 * 
	 * <pre>
	 * Dealt to PlayerName [Qc Ac]
	 * </pre>
	 * 
	 * @return hole cards
	 */
	private Card[] heroHoleCards() {
		skipUntil(TokenType.DEALT_TO_PLAYER);
		String text = getNextToken().getText();
		// Takes the text after the last '[' up to ']' and splits it on spaces, so the number of
		// cards follows the line.
		String afterBracket = StringUtils.substringAfterLast(text, "[");
		String cardsText = StringUtils.substringBefore(afterBracket, "]");
		List<Card> cardList = new ArrayList<Card>();
		for (String cardName : cardsText.split(" ")) {
			cardList.add(CardUtils.toCard(cardName));
		}
		readNextToken();
		return cardList.toArray(new Card[0]);
	}

	/**
	 * The block may look like:
	 * 
	 * <pre>
	 *   PlayerName posts the small blind of 0.02, and is all in
	 *   OtherPlayer posts the big blind of 0.50
	 * </pre>
	 * 
	 * The posted small and big blinds and antes are recorded as PlayerActions.
	 * 
	 * @return List of parsed player actions.
	 */
	private List<PlayerAction> blindDeclarations() {
		List<PlayerAction> blinds = new ArrayList<PlayerAction>();
		// The current token is examined before the first read, so a blind or ante line that ended
		// playerDeclarations is not lost.
		do {
			if (getNextToken().getType() == TokenType.BIG_BLIND) {
				String text = getNextToken().getText();
				String marker = " posts the big blind of ";
				int index = text.indexOf(marker);

				// fall back to a plain "posts" declaration
				if (index == -1) {
					// A plain "Bob posts 0.25" line has no "the big blind of" text, so the name
					// ends before " posts ".
					marker = " posts ";
					index = text.indexOf(marker);
				}

				String playerName = text.substring(0, index);
				Player player = new Player(FULL_TILT_POKER, playerName);
				String rest = text.substring(playerName.length() + marker.length());
				// The amount ends at the first ", ", so "0.02, and is all in" gives "0.02".
				long amountInCents = parseAmountInCents(rest.split(", ")[0]);
				boolean allIn = isAllIn(text);
				blinds.add(new BigBlind(player, amountInCents, allIn));
			} else if (getNextToken().getType() == TokenType.SMALL_BLIND) {
				String text = getNextToken().getText();
				String marker = " posts the small blind of ";
				int index = text.indexOf(marker);
				if (index == -1) {
					marker = " posts a dead small blind of ";
					index = text.indexOf(marker);
				}
				String playerName = text.substring(0, index);
				Player player = new Player(FULL_TILT_POKER, playerName);
				String rest = text.substring(playerName.length() + marker.length());
				long amountInCents = parseAmountInCents(rest.split(", ")[0]);
				boolean allIn = isAllIn(text);
				blinds.add(new SmallBlind(player, amountInCents, allIn));
			} else if (getNextToken().getType() == TokenType.ANTE) {
				String text = getNextToken().getText();
				String marker = " antes ";
				String playerName = text.substring(0, text.indexOf(marker));
				Player player = new Player(FULL_TILT_POKER, playerName);
				String rest = text.substring(playerName.length() + marker.length());
				// The ante amount is the first space-separated word after " antes ".
				long amountInCents = parseAmountInCents(rest.split(" ")[0]);
				boolean allIn = isAllIn(text);
				blinds.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amountInCents, Street.PREFLOP, allIn, false));
			}
			readNextToken();
		} while (getNextToken().getType() != TokenType.BUTTON && getNextToken().getType() != TokenType.HAND_CANCELED);
		return blinds;
	}

	private DateTime parseGameDate(boolean isFullTiltFrance, String timePart, String datePart, long gameNumber) {
		DateTime gameDate;
		if (isFullTiltFrance) {
			gameDate = parseFranceDate(timePart + ' ' + datePart);
		} else {
			gameDate = parseDate(timePart + ' ' + datePart);
		}
		// A date in the future is logged and replaced by the current time.
		if (gameDate.isAfterNow()) {
			Log.warning("Full Tilt game #" + gameNumber + " has future game date: " + gameDate);
			gameDate = new DateTime();
		}
		return gameDate;
	}

	/**
	 * Parses the given date and time string as Full Tilt Poker time zone. You can use the string "06:01:10 ET
	 * 2009/01/30".
	 * 
	 * @param datePart
	 * @return Parsed date and time
	 */
	private DateTime parseDate(String datePart) {
		DateTime time;
		try {
			DateTime dateTime = DATE_FORMAT.parseDateTime(datePart);
			// The UTC-parsed fields are reinterpreted as Full Tilt time, then shown in the JVM
			// default zone; in winter, when EST5EDT is five hours behind UTC, 06:01:10 ET becomes
			// 11:01:10 UTC.
			time = dateTime.withZoneRetainFields(FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
		} catch (IllegalArgumentException e) {
			// The fallback is chosen by the exception message: an invalid format retries with
			// ALTERNATIVE_DATE_FORMAT.
			if (e.getMessage().contains("Invalid format")) {
				DateTime dateTime = ALTERNATIVE_DATE_FORMAT.parseDateTime(datePart);
				time = dateTime.withZoneRetainFields(FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
			} else if (e.getMessage().contains("Illegal instant due to time zone offset transition")) {
				// The time falls into a daylight saving gap; move the hour forward by one.
				DateTime dateTime = DATE_FORMAT.parseDateTime(datePart.replaceFirst("2:", "3:"));
				time = dateTime.withZoneRetainFields(FULL_TILT_TIMEZONE).withZone(DateTimeZone.getDefault());
			} else {
				// Any other parse failure is rethrown to the caller.
				throw e;
			}
		}
		return time;
	}

	private DateTime parseFranceDate(String datePart) {
		DateTime time;
		try {
			// The France variant has no alternative format; only the daylight saving gap is
			// retried.
			DateTime dateTime = FRANCE_DATE_FORMAT.parseDateTime(datePart);
			time = dateTime.withZoneRetainFields(FRANCE_FULL_TILT_TIMEZONE)
					.withZone(DateTimeZone.getDefault());
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Illegal instant due to time zone offset transition")) {
				// The time falls into a daylight saving gap; move the hour forward by one.
				DateTime dateTime = FRANCE_DATE_FORMAT.parseDateTime(datePart.replaceFirst("2:", "3:"));
				time = dateTime.withZoneRetainFields(FRANCE_FULL_TILT_TIMEZONE)
						.withZone(DateTimeZone.getDefault());
			} else {
				throw e;
			}
		}
		return time;
	}

	/**
	 * Button lines are in the format:
	 * 
	 * <pre>
	 *   The button is in seat #10
	 * </pre>
	 * 
	 * @return button seat number
	 */
	private int buttonDeclaration() {
		// Stops at a cancel line too, but parseNextHand has already returned on a cancel before it
		// calls this.
		skipUntil(TokenType.BUTTON, TokenType.HAND_CANCELED);
		String text = getNextToken().getText();
		int pos = text.indexOf('#');
		// The seat number is everything after '#', e.g. "The button is in seat #10" gives 10.
		int button = Integer.parseInt(text.substring(pos + 1));
		readNextToken();
		return button;
	}

	/**
	 * Player lines are in the format:
	 * 
	 * <pre>
	 *   Seat 1: PlayerName (0.75)
	 * </pre>
	 * 
	 * @return List of parsed SeatPlayer
	 */
	private List<SeatPlayer> playerDeclarations() {
		List<SeatPlayer> playerDeclarations = new ArrayList<SeatPlayer>();
		// Reads lines until the first blind, ante or cancel line; non-seat lines in between are
		// skipped.
		while (!tokenTypeIs(new TokenType[] { TokenType.SMALL_BLIND, TokenType.BIG_BLIND, TokenType.ANTE,
				                                      TokenType.HAND_CANCELED })) {
			if (getNextToken().getType() == TokenType.SEAT) {
				// Example: Seat 5: PlayerName (30)
				String text = getNextToken().getText();
				// For "Seat 5: Bob (30)" the seat number is the single character at index 5.
				int seatNumber = Integer.parseInt(text.substring(5, 6));

				// The name starts at index 8, right after "Seat 5: ", and ends one character
				// before the first '(', dropping the space.
				String playerName = text.substring(8, text.indexOf('(') - 1);

				// The name is registered before readNextToken is called, so every later line of
				// the hand that starts with it is classified as that player's action.
				symbolTable.add(playerName);

				// The stack is the text between the first '(' and the first ')'.
				long stackSize = parseAmountInCents(text.substring(text.indexOf('(') + 1, text.indexOf(')')));
				boolean sittingOut = text.endsWith("is sitting out");
				playerDeclarations.add(new SeatPlayer(seatNumber, new Player(FULL_TILT_POKER, playerName),
						                                     stackSize, sittingOut));
			}
			readNextToken();
		}
		return playerDeclarations;
	}

	private static boolean isRushPokerTable(String tableName) {
		// Matches "Rush " either as the start of the name or as a separate word inside it.
		return tableName.contains(" Rush ") || tableName.startsWith("Rush ");
	}

	/**
	 * Pairs one street's actions with whether a run-it-twice agreement appeared among them; it
	 * keeps the list it is given.
	 */
	private static class PlayerActionList {
		private final List<PlayerAction> playerActions;
		private final boolean runItTwice;

		public PlayerActionList(List<PlayerAction> playerActions, boolean runItTwice) {
			this.playerActions = playerActions;
			this.runItTwice = runItTwice;
		}

		public List<PlayerAction> getPlayerActions() {
			return playerActions;
		}

		public boolean isRunItTwice() {
			return runItTwice;
		}

	}
}
