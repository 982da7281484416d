/*
 * Reads an iPoker XML export, rebuilds it as a single session, then turns each game element into a
 * Hand. The constructor runs readAll. readAll strips XML declarations and session wrappers, keeps
 * one general block and the games sorted by game code, and leaves buff positioned just after that
 * general block. parse(HandHandler) then calls parseNextHand repeatedly. Each call reads one game,
 * wraps it with the saved declaration, session tag and general block, and builds a DOM that the
 * private parse(String) walks round by round. currentStackSizes and streetPlayerBet are cleared
 * per hand and updated as actions are parsed in street order, which all-in detection, pots and
 * rake depend on.
 */
package com.evlador.parser.networks.ipoker;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.handevaluator.HandDescriptions;
import com.evlador.parser.handevaluator.classes.EquivalenceClass;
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
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.summary.ContributionCalculator;
import com.evlador.parser.util.CustomNumberParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;
import org.joda.time.IllegalInstantException;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import static com.evlador.parser.commonslangrepackaged.StringUtils.isBlank;
import static com.evlador.parser.commonslangrepackaged.StringUtils.isNotBlank;
import static com.evlador.parser.guavarepackaged.Preconditions.checkArgument;
import static com.evlador.parser.model.GameType.HI_LO_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.NO_LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA_5;
import static com.evlador.parser.model.PlayerActionType.BETS;
import static com.evlador.parser.model.PlayerActionType.CALLS;
import static com.evlador.parser.model.PlayerActionType.CHECKS;
import static com.evlador.parser.model.PlayerActionType.FOLDS;
import static com.evlador.parser.model.PlayerActionType.POSTS_ANTE;
import static com.evlador.parser.model.PlayerActionType.POSTS_BIG_BLIND;
import static com.evlador.parser.model.PlayerActionType.POSTS_SMALL_BLIND;
import static com.evlador.parser.model.PlayerActionType.RAISES_TO;
import static com.evlador.parser.model.PlayerActionType.SHOWS;
import static com.evlador.parser.model.PokerNetwork.IPOKER;
import static com.evlador.parser.model.Street.FLOP;
import static com.evlador.parser.model.Street.PREFLOP;
import static com.evlador.parser.model.Street.RIVER;
import static com.evlador.parser.model.Street.TURN;
import static com.evlador.parser.model.TableSize.HEADS_UP;
import static com.evlador.parser.model.TableSize.NINE_PLAYERS;
import static com.evlador.parser.model.TableSize.SIX_PLAYERS;
import static com.evlador.parser.model.TableType.RING_GAMES;
import static com.evlador.parser.model.TableType.TOURNAMENTS;
import static com.evlador.parser.util.PositionUtils.calculatePlayerPositions;

/**
 * One instance serves one reader: the constructor consumes the reader completely, and all later
 * parsing reads only the rebuilt content held in buff.
 */
public class IPokerHandParser extends HandParser {

	private static final PokerNetwork POKER_NETWORK = IPOKER;
	/**
	 * The XML declaration, the session opening tag and the general block are captured once by
	 * readAll and prepended to every game in getCompleteHandXML.
	 */
	private String xmlDeclaration;
	private String sessionOpeningTag;
	private String sessionGeneralElement;
	/**
	 * Set for each hand from whether the session general block has a client_version element;
	 * rakeTaken reads it to decide whether refunded bets are subtracted before winnings.
	 */
	private boolean winningsExcludeReturnedBets;
	/**
	 * Starts as a wrapper over the constructor's reader; readAll replaces it with a reader over
	 * the rebuilt content, which parseNextHand then consumes one game at a time.
	 */
	private BufferedReader buff;
	/**
	 * Becomes true once parseNextHand reads only the closing session tag, which ends the loop in
	 * parse(HandHandler).
	 */
	private boolean eof = false;
	/**
	 * Each player's remaining stack for the current hand. It is seeded from the seat chips and
	 * reduced by updateStreetBets. parsePlayerAction uses it to flag an action as all-in when the
	 * stack would drop exactly to zero.
	 */
	private final Map<Player, Long> currentStackSizes = new HashMap<Player, Long>();
	/**
	 * Each street maps every player to the total they have put in on that street so far. The four
	 * street maps are recreated at the start of each hand. Raise increments, all-in classification
	 * and the pot total in calculatePots are all read from here.
	 */
	private final Map<Street, Map<Player, Long>> streetPlayerBet = new HashMap<Street, Map<Player, Long>>();
	private StringBuffer fullFileContentBuffer= new StringBuffer();
    /**
     * Working copy of the file text; readAll rewrites it several times, and the regex helpers read
     * whatever it holds at the time they are called.
     */
    private String fileContent;

	/**
	 * The whole reader is consumed and normalized here; an IOException surfaces as an unchecked
	 * RuntimeException, so a failed read means no parser object.
	 */
	public IPokerHandParser(Reader reader, File file) {
        super (reader, file);
		try {
			readAll(reader);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Rebuilds the file as a single session holding the latest general block and all games ordered by game code.
	private void readAll(Reader reader) throws IOException {

		// Lines are rejoined with "\n", so later steps can treat "\n" as the separator between the
		// rebuilt header parts regardless of the file's original line endings.
		fullFileContentBuffer.setLength(0);
		buff = new BufferedReader(reader);
		String line;
		while ((line = buff.readLine())!=null) {
			fullFileContentBuffer.append(line).append("\n");
		}

		buff.close();
		fileContent = fullFileContentBuffer.toString();

		// Concatenated exports can contain several XML declarations, and each one is cut out.
		// After each removal the search restarts from the beginning of the shortened text. If a
		// declaration has no closing "?>", endCut is -1 and the loop stops, leaving that
		// declaration in place.
		int startCut = fileContent.indexOf("<?xml");
		while (startCut != -1) {

			int endCut = fileContent.indexOf("?>", startCut);
			if (endCut != -1){
				fileContent = fileContent.substring(0, startCut) + fileContent.substring(endCut + 2);
			}
			startCut = endCut == -1 ? -1 : fileContent.indexOf("<?xml");
		}

		// The attributes of the first session tag, meaning the text between "<session" and ">",
		// are reused on the single rebuilt session element.
		String session = StringUtils.substringBetween(fileContent, "<session", ">");

		// With every session wrapper removed, the general and game blocks of all sessions lie side
		// by side, so the regex helpers below can scan them as one sequence.
		fileContent = unwrapSessions();

		String latestGeneralElement = getLatestGeneralElement();
		Map<Long, String> gameElementsByCode = getGameElementsByCode();

		// Games are emitted in ascending game-code order; two blocks with the same code leave only
		// the later one, because the map put overwrites.
		Set<Long> gameCodes = gameElementsByCode.keySet();
		List<Long> gameCodesList = new ArrayList<>(gameCodes);
		Collections.sort(gameCodesList);
		StringBuilder sb = new StringBuilder();
		for (Long gameCode : gameCodesList) {
			String gameBlock = gameElementsByCode.get(gameCode);
			sb.append(gameBlock).append("\n");
		}

		// Declaration, session tag and general block each end with "\n". This matters because the
		// header is read back below with "\n" as the first two end markers and "</general>" as the
		// third.
		fileContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<session " + session + ">" + "\n" + latestGeneralElement + "\n" + sb + "</session>";

		// These three reads must happen in this order: afterwards buff sits right after the
		// general block, so the first parseNextHand call starts at the first game.
		buff = new BufferedReader(new StringReader(fileContent));
		xmlDeclaration = readUntil(buff, "\n");
		sessionOpeningTag = readUntil(buff, "\n");
		sessionGeneralElement = readUntil(buff, "</general>");
	}

	private int countElements(String element) {
		// An element name without a leading "<" gets one; matches are counted without overlap by
		// jumping past each hit, so "game" counts occurrences of "<game".
		String search = element.startsWith("<") ? element : "<" + element;
		int count = 0;
		int index = 0;
		while ((index = fileContent.indexOf(search, index)) != -1) {
			count++;
			index += search.length();
		}
		return count;
	}

	/**
	 * Removes session opening tags with any attributes, and their closing tags, from fileContent
	 * and returns the trimmed result; null content gives null.
	 */
	public String unwrapSessions() {
		if(fileContent == null) {
			return null;
		}
		String noOpeningTags = fileContent.replaceAll("<session[^>]*>", "");
		String cleanXml = noOpeningTags.replaceAll("</session>", "");
		return cleanXml.trim();
	}

	// Picks the general block with the longest session duration, falling back to the first one with a nickname.
	public String getLatestGeneralElement() {

		// DOTALL lets a general block span lines, and the reluctant quantifier stops each match at
		// its own closing tag, so consecutive blocks are matched one by one.
		Pattern blockPattern = Pattern.compile("<general>.*?</general>", Pattern.DOTALL);
		Pattern datePattern = Pattern.compile("<duration>(.*?)</duration>");
		Matcher matcher = blockPattern.matcher(fileContent);
		int currentDuration = 0;

		String currentGeneralBlock = null;
		while (matcher.find()) {
			String generalBlock = matcher.group();
			// The first block with a nickname is kept as the fallback, so a file whose durations
			// are all missing or unusable still yields a general block with a hero.
			if (currentGeneralBlock == null && generalBlock.contains("<nickname")) {
				currentGeneralBlock = generalBlock;
			}
			// A block with neither a nickname nor a duration can never be chosen.
			if ( !(generalBlock.contains("<nickname") || generalBlock.contains("<duration"))) {
				continue;
			}
			Matcher dateMatcher = datePattern.matcher(generalBlock);
			if (dateMatcher.find()) {
				String durationText = dateMatcher.group(1);
				// A duration of "N/A", or one without a colon, is ignored rather than parsed.
				if ("N/A".equalsIgnoreCase(durationText) || !durationText.contains(":")) {
					continue;
				}
				// Accepts "H:MM:SS" or "MM:SS". For example, "1:02:03" gives 3600 + 120 + 3 = 3723
				// seconds, and "05:30" gives 330.
				String[] parts = durationText.split(":");
				long hours = (parts.length == 3) ? Long.parseLong(parts[0]) : 0;
				long minutes = (parts.length == 3) ? Long.parseLong(parts[1]) : Long.parseLong(parts[0]);
				long seconds = (parts.length == 3) ? Long.parseLong(parts[2]) : Long.parseLong(parts[1]);
				int duration =  (int) (hours * 3600 + minutes * 60 + seconds);

				// The comparison is strict and starts from zero, so on a tie the earlier block
				// stays, and a zero duration never replaces the fallback. If no block has a
				// nickname or a usable duration, the result is null.
				if(currentDuration < duration){
					currentDuration = duration;
					currentGeneralBlock = generalBlock;
				}
			}
		}
		return currentGeneralBlock;
	}

	public Map<Long, String> getGameElementsByCode() {
		Map<Long, String> gameMap = new HashMap<>();
		// Matches only games written exactly as an opening tag whose sole attribute is a quoted
		// numeric gamecode; the whole block up to the first closing game tag becomes the map
		// value, and a later block with the same code replaces an earlier one.
		Pattern gamePattern = Pattern.compile("<game gamecode=\"(\\d+)\">.*?</game>", Pattern.DOTALL);
		Matcher matcher = gamePattern.matcher(fileContent);

		while (matcher.find()) {
			String gameCode = matcher.group(1);
			String gameBlock = matcher.group();
			if(StringUtils.isNumeric(gameCode)){
				gameMap.put(Long.parseLong(gameCode) , gameBlock);
			}else{
				Log.error("Invalid game code in IPoker hand: " + gameCode + ", skipping");
			}
		}
		return gameMap;
	}

	/**
	 * Reads one character at a time until the end marker has been seen, or until end of stream.
	 * The result starts at the first "<", which drops leading whitespace and stray text. Each "& "
	 * is escaped to "&amp; " so the DOM parser accepts it, and the result is trimmed. After the
	 * last game this returns "</session>", which parseNextHand treats as the end.
	 */
	private static String readUntil(BufferedReader buff, String endMarker) throws IOException {
		checkArgument(endMarker.length()>0);
		StringBuilder sb = new StringBuilder();
		int ch;
		int pos = 0;
		while ((ch = buff.read()) != -1) {
			sb.append((char) ch);
			// On a mismatch the match position restarts at zero without re-testing the current
			// character against the first marker character.
			if (ch != endMarker.charAt(pos)) {
				pos = 0;
				continue;
			}
			pos++;
			if (pos == endMarker.length()) {
				break;
			}
		}
		String buffer = sb.toString();
		if (buffer.contains("<")) {
			buffer = buffer.substring(buffer.indexOf("<"));
		}
		if (buffer.contains("& ")) {
			buffer = buffer.replaceAll("& ", "&amp; ");
		}
		return buffer.trim();
	}

	/**
	 * Card text is the suit letter followed by the rank. A three-character text ending in "10"
	 * becomes rank 'T'. For example, "h10" gives rank 'T' and suit 'h', and "SA" gives rank 'A'
	 * and suit 's'.
	 */
	public static Card toCard(String cardText) {
		char rank;
		if (cardText.length()==3 && cardText.substring(1).equals("10")) {
			rank = 'T';
		} else {
			rank = cardText.toUpperCase(Locale.ENGLISH).charAt(1);
		}
		char suit = cardText.toLowerCase(Locale.ENGLISH).charAt(0);
		return Card.valueOf(rank, suit);
	}

	/**
	 * Left empty; this parser reads whole game elements through parseNextHand instead.
	 */
	@Override
	public void readNextToken() {}

	@Override
	public void parse(HandHandler handler) {
		// Counts errors for this file only. Each failure of a hand is counted, reported with the
		// file path, line number and previous hand, and logged; when the count reaches
		// MAXIMUM_ERROR_COUNT_PER_FILE the exception is rethrown to the outer catch, which logs it
		// and ends parsing of the file.
		ERROR_COUNT = 0;
		try {
			// The loop also ends when the thread is interrupted; hands for which parseNextHand
			// returns null are skipped silently.
			while (!eof && !Thread.currentThread().isInterrupted()) {
				try {
					Hand hand = parseNextHand();
					if (hand != null) {
						// The hand is stored as the previous hand before the handler sees it, so
						// an error in the next hand is reported together with this one.
						storePreviousHand(hand);
						handler.handle(hand);
					}
				} catch (Exception e) {
					// parseNextHand wraps every exception, so the real cause is inspected. An
					// UnknownGameTypeException flagged as ignorable is logged and skipped without
					// counting toward the error limit.
					if (e.getCause() instanceof UnknownGameTypeException && ((UnknownGameTypeException)e.getCause()).isIgnore()) {
						Log.info("Ignoring known UnknownGameTypeException: " + e.getCause().getMessage());
						continue;
					}
					ERROR_COUNT++;
					e.printStackTrace();
					String message = "Unable to parse " + getFile() +  " line " + getLineNumber() + ": " + e.getMessage();
					ParserErrorReporter.reportError((getFile() != null? getFile().getAbsolutePath() : ""), message, getLineNumber(), IPOKER, getPreviousHand());
					if (ERROR_COUNT >= MAXIMUM_ERROR_COUNT_PER_FILE) {
						throw e;
					}
					Log.error(e);
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	@Override
	public Hand parseNextHand() {
		String nextGameElementString;
		try {
			nextGameElementString = readUntil(buff, "</game>");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The closing session tag alone means no game is left.
		if (nextGameElementString.trim().equals("</session>")) {
			eof = true;
			return null;
		}
		try {
			// Checked parser exceptions and runtime ones are wrapped alike, so parse(HandHandler)
			// always finds the original exception as the cause.
			return parse(nextGameElementString);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Hand parse(String handHistoryText) throws ParserConfigurationException, IOException, SAXException {

		// All four street maps must exist before any action is parsed, because updateStreetBets,
		// getPlayerCurrentStreetBet and the all-in case call get(street) without a null check.
		currentStackSizes.clear();
		streetPlayerBet.clear();
		streetPlayerBet.put(PREFLOP, new HashMap<Player, Long>());
		streetPlayerBet.put(FLOP, new HashMap<Player, Long>());
		streetPlayerBet.put(TURN, new HashMap<Player, Long>());
		streetPlayerBet.put(RIVER, new HashMap<Player, Long>());


		// The game is wrapped in the saved session header, so the DOM holds both the session
		// general block and this game.
		String completeHandXML = getCompleteHandXML(handHistoryText);
		InputSource inputSource = new InputSource(new StringReader(completeHandXML));
		// External general and parameter entities are switched off on the factory before the
		// builder is created.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element sessionElement = documentBuilderFactory.newDocumentBuilder().parse(inputSource).getDocumentElement();

		Element gameElement = getChildElementNamed(sessionElement,"game");
		if(gameElement == null) {
			return null;
		}

		// Rounds are used by position: index 0 holds the blind posts, 1 preflop, 2 flop, 3 turn
		// and 4 river. A game with fewer than two rounds has no preflop and is skipped.
		List<Element> gameRoundsElement = getChildElementsNamed(gameElement,"round");
		if (gameRoundsElement.size() <= 1) return null;


		Map<String, String> sessionGeneralMap = toMap(getChildElementNamed(sessionElement, "general"));

		winningsExcludeReturnedBets = sessionGeneralMap.containsKey("client_version");
		String modeText = sessionGeneralMap.get("mode");
		long gameNumber = Long.parseLong(gameElement.getAttribute("gamecode"));
		// A tournament is recognized only by the presence of a tournamentname element.
		boolean isTournament = sessionGeneralMap.containsKey("tournamentname");
		TableType tableType = isTournament ? TOURNAMENTS : RING_GAMES;
		String tableName;
		// The tournament table name is the tournament number plus "-1". With a tournamentcode
		// present, the text after the last comma of tablename is preferred when tablename has a
		// comma. For example, "Table 5, 123456" gives "123456-1".
		if (isTournament) {
            String tournamentNumber;
			if (sessionGeneralMap.containsKey("tournamentcode")) {
				String tableNameFull = sessionGeneralMap.get("tablename");
				if (tableNameFull.contains(",")) {
					tournamentNumber = StringUtils.substringAfterLast(tableNameFull, ",").trim();
				}else{
					String tournamentCode = sessionGeneralMap.get("tournamentcode");
					tournamentNumber = tournamentCode;
				}
			}else{
				tournamentNumber = StringUtils.substringAfterLast(sessionGeneralMap.get("tablename"), ",").trim();
			}
			tableName = tournamentNumber + "-1";
		} else {
			// Ring table name is everything before the last comma of tablename, so "Alpha, 42"
			// becomes "Alpha".
			tableName = StringUtils.substringBeforeLast(sessionGeneralMap.get("tablename"), ",");
		}
		// Any mode other than "real" marks the hand as play money.
		boolean playMoney = !modeText.equals("real");
        String nickName = sessionGeneralMap.containsKey("nickname")? sessionGeneralMap.get("nickname"):null;
        // A hand is only built from the hero's point of view; without a nickname it is dropped.
        if (isBlank(nickName)){
            Log.warning("iPoker hand without hero at #" + gameNumber + ", skipping");
            return null;
        }
		Player hero = new Player(POKER_NETWORK, nickName);
		GameProperties properties = new GameProperties();
		boolean isFastFold = tableName.startsWith("Speed");
        properties.put(GameProperties.Key.FAST_FOLD, isFastFold);
		String gameTypeString = sessionGeneralMap.get("gametype");
		// A blank game type in play money throws an ignorable UnknownGameTypeException, which
		// parse(HandHandler) skips without counting; in real money it goes on to parseGameType.
		if(StringUtils.isBlank(gameTypeString)) {
			if (playMoney){
				throw new UnknownGameTypeException("Play games without game type not supported", true);
			}
		}
		GameType gameType = parseGameType(gameTypeString);
		Element gameGeneralElement = getChildElementNamed(gameElement,"general");
		Element playersElement = getChildElementNamed(gameGeneralElement,"players");
		List<Element> playersList = getChildElementsNamed(playersElement,"player");
		// parsePlayersAtSeat sorts playersList in place by seat. The button fallback, the nine-max
		// seat revision and reviseButton all depend on that seat order.
		SeatPlayer[] playersAtSeat = parsePlayersAtSeat(playersList);
		// Seeds the stack tracking before any blind or action is parsed, so all-in checks start
		// from the real chip counts.
		for (SeatPlayer seatPlayer : playersAtSeat) {
            Player player = seatPlayer.getPlayer();
			long stackSize = seatPlayer.getStackSize();
			currentStackSizes.put(player, stackSize);
		}
		// The table size starts as heads-up and is taken from a numeric tablesize value when one
		// is present. The estimate from names and seats then replaces it if that estimate allows
		// more players. For example, tablesize "6" with seven players seated ends as NINE_PLAYERS.
		TableSize tableSize = HEADS_UP;
		if(sessionGeneralMap.containsKey("tablesize")){
			String value = sessionGeneralMap.get("tablesize");
			if(StringUtils.isNumeric(value)) {
				tableSize = TableSize.valueOf( Integer.parseInt(sessionGeneralMap.get("tablesize")) );
			}
		}
		TableSize backupTableSize = determineTableSize(isTournament, tableName, playersAtSeat, sessionGeneralMap.get("tablename"));
		if(backupTableSize.maxPlayers() > tableSize.maxPlayers()){
			tableSize = backupTableSize;
		}
		Tournament tournament = determineTournamentInfo(sessionGeneralMap, isTournament, gameType, tableSize);

		// The seat players are replaced inside the same array, so playersAtSeat, which is later
		// passed to Hand and calculatePots, also carries the renumbered seats.
		SeatPlayer[] revisedSeatNumbers = reviseSeatNumbers(playersAtSeat, tableSize);
		// Blinds are parsed before preflop so their amounts are already in streetPlayerBet and
		// currentStackSizes when preflop raises and all-ins are classified.
		List<PlayerAction> blindActions = parseBlinds(gameRoundsElement);
		// A hand with no big blind post is skipped with a warning.
		boolean bigBlindPosted = blindActions.stream().anyMatch(action -> action.getActionType() == PlayerActionType.POSTS_BIG_BLIND);
		if(!bigBlindPosted) {
			Log.warning("ipoker lottery hand skipped; lottery hands not supported");
			return null;
		}
		// The button is the player marked dealer="1". Failing that, it is the player seated just
		// before the small blind poster in seat order, then the one before the big blind poster.
		// The raw seat is then renumbered the same way as the seats.
		int button = parseButton(playersList);
		if(button == -1){
			button = findPlayerToRightOfBlind(playersList, blindActions, POSTS_SMALL_BLIND);
			if(button == -1){
				button = findPlayerToRightOfBlind(playersList, blindActions, POSTS_BIG_BLIND);
			}
			if(button == -1){
				Log.warning("Can't determine position of button; skipping hand");
				return null;
			}
		}
		int revisedButton = reviseButton(button, playersList, tableSize);
		calculatePlayerPositions(revisedSeatNumbers, blindActions, revisedButton);
		long smallBlind = 0;
		long bigBlind = 0;
		long smallBet = 0;
		long bigBet = 0;
		long ante = 0;
		// Ring blinds come from the gametype text. For "Holdem NL 0,05 €/0,10 €", the "€/" branch
		// keeps what follows "L ", namely "0,05 €/0,10 €". The halves then become "0,05 €" and
		// "0,10 €", which parseEuroCommaSum turns into "0.05€" and "0.10€". Texts without euro
		// spacing keep only the part after the last space, for example "0.05/0.10".
		if (!isTournament) {
			String blindsString = sessionGeneralMap.get("gametype");
			if (blindsString.contains("/€ ") || blindsString.endsWith(" €")) {
				blindsString = blindsString.replaceAll("€ ", "€");
				if (!blindsString.contains("€/")) {
					blindsString = StringUtils.substringAfter(blindsString, "€");
				} else {
					blindsString = StringUtils.substringAfter(blindsString, "L ");
				}
			} else {
				blindsString = StringUtils.substringAfterLast(blindsString, " ");
			}
			// In limit games the two figures are the small and big bet; the big blind is set to
			// the small bet and the small blind to zero.
			if(gameType == LIMIT_TEXAS_HOLDEM || gameType == LIMIT_OMAHA) {
				smallBet = CustomNumberParser.parse(parseEuroCommaSum(StringUtils.substringBefore(blindsString, "/")));
				bigBet = CustomNumberParser.parse(parseEuroCommaSum(StringUtils.substringAfter(blindsString, "/")));
				smallBlind = 0;
				bigBlind = smallBet;
			}else {
				smallBlind = CustomNumberParser.parse(parseEuroCommaSum(StringUtils.substringBefore(blindsString, "/")));
				bigBlind = CustomNumberParser.parse(parseEuroCommaSum(StringUtils.substringAfter(blindsString, "/")));
			}
		} else {
			// Tournament blinds and the ante come from the posted amounts; if several players post
			// the same kind, the last post wins. Limit tournaments take the small bet from the big
			// blind and double it for the big bet.
			for (PlayerAction blindAction : blindActions) {
				if (blindAction.getActionType() == POSTS_BIG_BLIND) {
					bigBlind = blindAction.getAmount();
				} else if (blindAction.getActionType() == POSTS_SMALL_BLIND) {
					smallBlind = blindAction.getAmount();
				} else if (blindAction.getActionType() == POSTS_ANTE) {
					ante = blindAction.getAmount();
				}
			}
			if(gameType == LIMIT_TEXAS_HOLDEM || gameType == LIMIT_OMAHA) {
				smallBet = bigBlind;
				bigBet = smallBet*2;
			}
		}
		// Explicit smallblind and bigblind elements in the game general block override everything
		// above, and also set the small and big bet to the same values.
		Element smallBlindElement = getChildElementNamed(gameGeneralElement, "smallblind");
		if (smallBlindElement != null) {
			smallBlind = CustomNumberParser.parse(smallBlindElement.getTextContent());
			smallBet = smallBlind;
		}
		Element bigBlindElement = getChildElementNamed(gameGeneralElement, "bigblind");
		if (bigBlindElement != null) {
			bigBlind = CustomNumberParser.parse(bigBlindElement.getTextContent());
			bigBet = bigBlind;
		}
		TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);
		// The split needs the final big blind, so it runs only after the table declaration has
		// fixed it.
		splitOversizedBigBlindPosts(blindActions, bigBlind);
		Element startDateElement = getChildElementNamed(gameGeneralElement,"startdate");
		// A game without a start date is skipped.
		if(startDateElement == null) {
			return null;
		}
		String startDateString = startDateElement.getTextContent();
		DateTime gameDate  = parseGameDate(startDateString);

		// Shift the game time by whole hours when the file's modification time suggests a time zone offset.
		if (getFile() != null) {
			DateTime modDate = new DateTime(getFile().lastModified());
			// The shift happens only when the file was modified between 2 minutes and 12 hours
			// after the game time. For example, a game at 10:00 with a file modified at 13:30 is 3
			// whole hours apart, so the game time becomes 13:00.
			if (modDate.minusMinutes(2).isAfter(gameDate) && modDate.minusHours(12).isBefore(gameDate)) {
				Hours hours = Hours.hoursBetween(gameDate,modDate);
				int hourDiff = Math.abs(hours.getHours());
				gameDate = gameDate.plusHours(hourDiff);
			}
		}
		Element preflopRound = gameRoundsElement.get(1);

		// The hero's hole cards are required: a missing cards element, blank text or "X X" skips
		// the hand.
		Card[] heroHoleCards = getHeroHoleCards(hero, preflopRound);
		if (heroHoleCards==null) {
			Log.warning("No hero cards for " + gameNumber + ", skipping.");
			return null;
		}

		Map<Player, Cards> cardsMap = getCardsMap(getChildElementsNamed(preflopRound,"cards"));
		List<Element> preflopElements = getChildElementsNamed(preflopRound,"action");
		// Preflop actions are parsed after the blinds and before later streets, so stacks and
		// street bets carry forward in the order the hand was played.
		List<PlayerAction> preflopActionsTmp = getPlayerActions(preflopElements ,PREFLOP);
		// The returned preflop list excludes the blinds, but may end with a negative BETS entry
		// for an uncalled amount.
		List<PlayerAction> preflopActions = preFlopReviseForUncalledBets(blindActions, preflopActionsTmp, PREFLOP);

		Card[] flop = parseFlop(gameRoundsElement);
		List<PlayerAction> flopActionsTmp = parseStreetActions(gameRoundsElement, 2, FLOP);
		List<PlayerAction> flopActions = reviseForUncalledBets(flopActionsTmp, FLOP);

		Card turn = parseTurn(gameRoundsElement);
		List<PlayerAction> turnActionsTmp = parseStreetActions(gameRoundsElement, 3, TURN);
		List<PlayerAction> turnActions = reviseForUncalledBets(turnActionsTmp, TURN);
		Card river = parseRiver(gameRoundsElement);

		List<PlayerAction> riverActionsTmp = parseStreetActions(gameRoundsElement, 4, RIVER);
		// Showdown actions are added before the uncalled-bet revision; their amount is 0, so they
		// do not change any player's bet total.
		riverActionsTmp.addAll(synthesizeShowdownActions(gameType, cardsMap, flop, turn, river));
		List<PlayerAction> riverActions = reviseForUncalledBets(riverActionsTmp, RIVER);
		List<Result> resultDeclarations = parseResults(playersList);

		// calculatePots always returns a single total, so the pot list holds one entry and
		// totalPot equals it.
		List<Long> pots = calculatePots(playersAtSeat, blindActions, preflopActions,flopActions, turnActions, riverActions);
		long totalPot = sum(pots);
		long rake;
		if (!isTournament) {
			List<PlayerAction> blindsAndPreflop = new ArrayList<>(blindActions);
			blindsAndPreflop.addAll(preflopActions);
			// Ring-game rake is computed only when a flop was dealt; hands ending preflop, and all
			// tournament hands, record zero rake.
			rake = flop == null ? 0 : calculateRake(playersList, blindsAndPreflop, flopActions,turnActions, riverActions);
		} else {
			rake = 0;
		}

		return new Hand(POKER_NETWORK, gameNumber, tournament, tableType,playMoney, tableDeclaration, gameDate, tableName, playersAtSeat, blindActions, heroHoleCards, preflopActions, flop, flopActions, turn, turnActions, river, riverActions, resultDeclarations, hero, rake, totalPot, pots, cardsMap, completeHandXML, properties, new ArrayList<>(), false);
	}

	private List<PlayerAction> synthesizeShowdownActions(GameType gameType, Map<Player, Cards> cardsMap, Card[] flop, Card turn, Card river) {
		// Hand descriptions are built only when at least two players have visible cards and all
		// five board cards exist. Each player gets a zero-amount SHOWS action on the river
		// carrying the evaluator's description for the parent game type. The actions follow the
		// map's iteration order, not the seat order.
		if (cardsMap.size() > 1 && flop != null && turn != null && river != null) {
			Card[] boardCards = new Card[5];
			boardCards[0] = flop[0];
			boardCards[1] = flop[1];
			boardCards[2] = flop[2];
			boardCards[3] = turn;
			boardCards[4] = river;
			Cards board = new Cards(boardCards);
			List<PlayerAction> showdownActions = new ArrayList<>();
			for (Player player : cardsMap.keySet()) {
				Cards cards = cardsMap.get(player);
				EquivalenceClass handDescription = HandDescriptions.getInstance().toEquivalenceClass(gameType.getParentType(), cards, board);
				String description = handDescription.getDescription();
				showdownActions.add(new PlayerAction(player, SHOWS, 0L, RIVER, description, false, false));
			}
			return showdownActions;
		}
		return new ArrayList<PlayerAction>();
	}

	// A big blind post larger than the big blind is split into the big blind and a dead amount posted as ante.
	private void splitOversizedBigBlindPosts(List<PlayerAction> blindActions, long bigBlind) {
		// Without a positive big blind there is nothing to compare against, so the posts stay as
		// parsed.
		if (bigBlind <= 0) {
			return;
		}
		for (int i = 0; i < blindActions.size(); i++) {
			PlayerAction blind = blindActions.get(i);
			// All-in posts and posts no larger than the big blind are left unchanged.
			if (blind.getActionType() != POSTS_BIG_BLIND || blind.getAmount() <= bigBlind || blind.isAllIn()) {
				continue;
			}
			// Example: big blind 20 and a post of 30 become a BigBlind of 20 followed by an ante
			// of 10. The player's preflop street total drops by 10 so later raises are measured
			// from 20. The i++ steps over the inserted ante.
			long dead = blind.getAmount() - bigBlind;
			blindActions.set(i, new BigBlind(blind.getPlayer(), bigBlind, false));
			blindActions.add(i + 1, new PlayerAction(blind.getPlayer(), POSTS_ANTE, dead, PREFLOP, false, false));
			streetPlayerBet.get(PREFLOP).computeIfPresent(blind.getPlayer(), (player, bet) -> bet - dead);
			i++;
		}
	}

	/**
	 * Uses the last poster of the given blind type and looks up their index in the seat-sorted
	 * player list. The player before them, wrapping to the last, is taken as the button, and that
	 * player's raw seat is returned. For example, with seats 1, 4 and 7 and the blind at seat 1,
	 * the result is seat 7. It returns -1 when the poster or their element is missing.
	 */
	private int findPlayerToRightOfBlind(List<Element> playersList, List<PlayerAction> blindActions, PlayerActionType blindType) {
		String blindPlayerName = findBlindPlayerName(blindActions, blindType);
		if (blindPlayerName == null) {
			return -1;
		}
		int blindPlayerIndex = findPlayerIndexWithName(playersList, blindPlayerName);
		if (blindPlayerIndex == -1) {
			return -1;
		}
		int dealerIndex;
		if (blindPlayerIndex > 0) {
			dealerIndex = blindPlayerIndex - 1;
		} else {
			dealerIndex = playersList.size() - 1;
		}
		return Integer.parseInt(playersList.get(dealerIndex).getAttribute("seat"));
	}

	private int findPlayerIndexWithName(List<Element> playersList, String smallBlindPlayerName) {
        for (int i = 0; i < playersList.size(); i++) {
            Element element = playersList.get(i);
            if(element.getAttribute("name").equals(smallBlindPlayerName)){
                return i;
            }
        }
		return -1;
	}

	/**
	 * The loop does not stop at the first match, so the last matching poster's name is returned;
	 * null means no such post.
	 */
	private String findBlindPlayerName(List<PlayerAction> blindActions, PlayerActionType blindType) {
		String smallBlindPlayerName = null;
		for (PlayerAction blindAction : blindActions) {
			if (blindAction.getActionType() == blindType) {
				smallBlindPlayerName = blindAction.getPlayer().getName();
			}
		}
		return smallBlindPlayerName;
	}

	/**
	 * The button is renumbered with the same mapping as the seats. For nine-max, the number of
	 * players seated below the button equals the button's index in the seat-sorted list, which is
	 * the index reviseSeatNumbers uses. Other sizes keep the raw seat.
	 */
	private int reviseButton(int button, List<Element> playersList, TableSize tableSize) {
		if (tableSize == HEADS_UP) {
			return reviseHeadsUpSeatNumber(button);
		} else if (tableSize == SIX_PLAYERS) {
			return reviseSixMaxSeatNumber(button);
		} else if (tableSize == NINE_PLAYERS) {
			return reviseNineMaxSeatNumber((int) playersList.stream().filter(player -> Integer.parseInt(player.getAttribute("seat")) < button).count(), button);
		}
		return button;
	}

	/**
	 * Ring games get the shared null tournament. Tournaments take their start date from the
	 * session general startdate and their number from tournamentcode, or else from the text after
	 * the last comma of tablename.
	 */
	private Tournament determineTournamentInfo(Map<String, String> sessionGeneralMap, boolean isTournament, GameType gameType, TableSize tableSize) {
		if (!isTournament) {
			return Tournament.NULL_TOURNAMENT;
		}
		DateTime tournamentStartDate = parseGameDate(sessionGeneralMap.get("startdate"));
		String tournamentname = sessionGeneralMap.get("tournamentname");
		String tablename = sessionGeneralMap.get("tablename");
		String tournamentNumber;
		if (sessionGeneralMap.containsKey("tournamentcode")) {
			tournamentNumber = sessionGeneralMap.get("tournamentcode");
		} else {
			tournamentNumber = StringUtils.substringAfterLast(tablename, ",").trim();
		}
		return new Tournament(tournamentStartDate, tournamentname, tournamentNumber, gameType,tableSize);
	}

	private TableSize determineTableSize(boolean isTournament, String tableName, SeatPlayer[] playersAtSeat, String sessionMapTableName) {
		if (isTournament) {
			return  determineTournamentTableSize(sessionMapTableName, playersAtSeat);
		} else {
			return determineRingGameTableSize(tableName, playersAtSeat);
		}
	}

	/**
	 * The size is looked up from the table name first. Failing that, more than six players, or any
	 * seat outside the six-max set, means nine-max. For example, seats 1, 3 and 8 give six-max,
	 * while a player at seat 2 gives nine-max.
	 */
	private TableSize determineRingGameTableSize(String tableName, SeatPlayer[] playersAtSeat) {
		TableSize tableSize = IPokerTableSizeHelper.getTableSize(tableName);
		if (tableSize != null) {
			return tableSize;
		}
		if (playersAtSeat.length > 6) {
			return NINE_PLAYERS;
		}
		for (SeatPlayer seatPlayer : playersAtSeat) {
			int seatNumber = seatPlayer.getSeatNumber();
			if (isInvalidSixMaxSeatNumber(seatNumber)) {
				return NINE_PLAYERS;
			}
		}
		return SIX_PLAYERS;
	}

	private TableSize determineTournamentTableSize(String sessionMapTableName, SeatPlayer[] playersAtSeat) {
		// A tablename starting with "Heads-Up" decides directly; otherwise the same player-count
		// and seat checks as for ring games apply.
		if (sessionMapTableName.startsWith("Heads-Up")) {
			return HEADS_UP;
		}
		if (playersAtSeat.length > 6) {
			return NINE_PLAYERS;
		}
		for (SeatPlayer seatPlayer : playersAtSeat) {
			int seatNumber = seatPlayer.getSeatNumber();
			if (isInvalidSixMaxSeatNumber(seatNumber)) {
				return NINE_PLAYERS;
			}
		}
		return SIX_PLAYERS;
	}

	private boolean isInvalidSixMaxSeatNumber(int seatNumber) {
		// Six-max tables use only the raw seats 1, 3, 5, 6, 8 and 10, so any other seat points to
		// a larger table.
		return seatNumber!=1 && seatNumber!=3 && seatNumber!=5 && seatNumber!=6 && seatNumber!=8 && seatNumber!=10;
	}

	private SeatPlayer[] reviseSeatNumbers(SeatPlayer[] playersAtSeat, TableSize tableSize) {
		// The array must already be seat-sorted, because the nine-max mapping uses each player's
		// index; a size other than the three handled ones keeps the raw seat numbers.
		for (int i = 0; i < playersAtSeat.length; i++) {
            SeatPlayer seatPlayer = playersAtSeat[i];
            int seatNumber = seatPlayer.getSeatNumber();
			int revisedSeatNumber;
			if (tableSize == HEADS_UP) {
				revisedSeatNumber = reviseHeadsUpSeatNumber(seatNumber);
			} else if (tableSize == SIX_PLAYERS) {
				revisedSeatNumber = reviseSixMaxSeatNumber(seatNumber);
			} else if (tableSize == NINE_PLAYERS) {
				revisedSeatNumber = reviseNineMaxSeatNumber(i, seatNumber);
			} else {
				revisedSeatNumber = seatNumber;
			}
			playersAtSeat[i] = new SeatPlayer(revisedSeatNumber, seatPlayer.getPlayer(), seatPlayer.getStackSize(), seatPlayer.isSittingOut());
		}
		return playersAtSeat;
	}

	private int reviseNineMaxSeatNumber(int i, int seatNumber) {
		// A seat is kept when it equals its index plus one, or is seat 1; otherwise it moves down
		// by one. For example, seat 4 at index 2 becomes 3, and seat 10 at index 8 becomes 9.
		if (seatNumber == i + 1 || seatNumber == 1) {
			return seatNumber;
		}
		return seatNumber - 1;
	}

	private int reviseSixMaxSeatNumber(int seatNumber) {
		// Maps the six raw six-max seats 1, 3, 5, 6, 8 and 10 onto 1 to 6; any other seat is
		// returned unchanged.
		switch (seatNumber) {
		case 1:
			return 1;
		case 3:
			return 2;
		case 5:
			return 3;
		case 6:
			return 4;
		case 8:
			return 5;
		case 10:
			return 6;
		default:
			return seatNumber;
		}
	}

	private int reviseHeadsUpSeatNumber(int seatNumber) {
		// Heads-up raw seats 3 and 8 become 1 and 2; any other seat is returned unchanged.
		switch (seatNumber) {
		case 3:
			return 1;
		case 8:
			return 2;
		default:
			return seatNumber;
		}
	}

	/**
	 * Turns each direct child element into a name-to-text entry. Text nodes are skipped, a
	 * repeated name keeps the last value, and a null element gives an empty map.
	 */
	private Map<String, String> toMap(Element element) {
		Map<String, String> generalMap = new HashMap<>();
		if(element==null) {
			return generalMap;
		}
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			if(item.getNodeType() == Node.ELEMENT_NODE) {
                String key = item.getNodeName();
                String value = item.getTextContent();
				generalMap.put(key, value);
			}
		}
		return generalMap;
	}

	/**
	 * Returns the first direct child with that node name; a null parent or no match gives null, so
	 * callers can chain lookups on missing blocks.
	 */
	private Element getChildElementNamed(Element parent, String tagname) {
		if(parent == null){
			return null;
		}
		NodeList childNodes = parent.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeName().equals(tagname)) {
                return (Element) child;
            }
		}
		return null;
	}

	/**
	 * Collects all direct children with that name in document order; unlike getChildElementNamed,
	 * this needs a non-null parent.
	 */
	private List<Element> getChildElementsNamed(Element parent, String tagname) {
		List<Element> list = new ArrayList<>();
		NodeList childNodes = parent.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child.getNodeName().equals(tagname)) {
				list.add((Element)child);
			}
		}
		return list;
	}

	/**
	 * Only players with a nonzero win attribute get a result. A cashout attribute of "1" adds the
	 * cashed-out description.
	 */
	private List<Result> parseResults(List<Element> playersList) {
		List<Result> resultDeclarations = new ArrayList<>();
		for (Element playerElement : playersList) {
			long win = CustomNumberParser.parse(parseEuroCommaSum(playerElement.getAttribute("win")));
			if(win != 0L){
				Player player = new Player(POKER_NETWORK,playerElement.getAttribute("name"));
				boolean cashedOut = "1".equals( playerElement.getAttribute("cashout") );
				resultDeclarations.add(new Result(player, win, cashedOut? "cashed out the hand":""));
			}
		}
		return resultDeclarations;
	}

	/**
	 * A missing round gives an empty list; otherwise the actions are parsed and applied to the
	 * street bets in the same pass.
	 */
	private List<PlayerAction> parseStreetActions(List<Element> rounds, int roundIndex, Street street) {
		if (rounds.size() <= roundIndex) {
			return new ArrayList<>();
		}
		Element streetElement = rounds.get(roundIndex);
		List<Element> actionElements = getChildElementsNamed(streetElement, "action");
		return getPlayerActions(actionElements , street);
	}

	/**
	 * The flop cards come from round 2's cards element, split on spaces; a missing round or
	 * missing cards element gives null.
	 */
	private Card[] parseFlop(List<Element> rounds) {
		int roundNumber = 2;
		if (rounds.size() <= roundNumber) {
			return null;
		}
		Element flopRound = rounds.get(2);
		Element cards = getChildElementNamed(flopRound, "cards");
		if(cards == null) {
			return null;
		}
		return toCardsArray(cards.getTextContent());
	}

	private Card parseTurn(List<Element> rounds ) {
		return getStreetBoardCards(rounds, 3);
	}

	private Card parseRiver(List<Element> rounds) {
		return getStreetBoardCards(rounds, 4);
	}

	/**
	 * The turn and river are single cards read from rounds 3 and 4; a missing round or missing
	 * cards element gives null.
	 */
	private Card getStreetBoardCards(List<Element> rounds, int roundNumber) {
		if (rounds.size() <= roundNumber) {
			return null;
		}
		Element flopRound = rounds.get(roundNumber);
		Element cards = getChildElementNamed(flopRound, "cards");
		if(cards == null) {
			return null;
		}
		return toCard(cards.getTextContent());
	}

	/**
	 * Blind posts are recorded under PREFLOP, so they share the preflop street map with the
	 * preflop actions that follow.
	 */
	private List<PlayerAction> parseBlinds(List<Element> rounds) {
		Element blindsRound = rounds.get(0);
		List<Element> actionList = getChildElementsNamed(blindsRound, "action");
		return getPlayerActions(actionList, PREFLOP);
	}

	/**
	 * The first player whose dealer attribute is "1" is the button; -1 triggers the blind-based
	 * fallback in parse.
	 */
	private int parseButton(List<Element> players) {
		for (Element player : players) {
			if(player.getAttribute("dealer").equals("1")){
				return Integer.parseInt(player.getAttribute("seat"));
			}
		}
		return -1;
	}

	private SeatPlayer[] parsePlayersAtSeat(List<Element> playersList) {
		SeatPlayer[] playersAtSeat = new SeatPlayer[playersList.size()];
		// Sorting the caller's own list is intended, not a side effect to avoid: later steps rely
		// on playersList being in seat order.
		Collections.sort(playersList, new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				int seat1 = Integer.parseInt(o1.getAttribute("seat"));
				int seat2 = Integer.parseInt(o2.getAttribute("seat"));
				return seat1 - seat2;
			}
		});
		int i = 0;
		for (Element element : playersList) {
			int seatNumber = Integer.parseInt(element.getAttribute("seat"));
			Player player = new Player(POKER_NETWORK,element.getAttribute("name"));
			String chips = element.getAttribute("chips");
			long stackSize = CustomNumberParser.parse(parseEuroCommaSum(chips));
			// Every seat player starts as not sitting out, with the chips attribute converted
			// through parseEuroCommaSum.
			playersAtSeat[i++] = new SeatPlayer(seatNumber, player, stackSize, false);
		}
		return playersAtSeat;
	}

	private GameType parseGameType(String gameTypeString) {
		GameType gameType;
		// Prefixes are tested in this order. The NL, SL and the other two no-limit prefixes all
		// give no-limit hold'em. An Omaha type with "Hi" and "Lo" is only reached when neither the
		// "Omaha L" nor the "Omaha PL" prefix matched. Any text starting with "PL" gives
		// POT_LIMIT_OMAHA_5.
		if (gameTypeString.startsWith("Holdem NL") || gameTypeString.startsWith("Holdem БЛ") || gameTypeString.startsWith("Holdem IG")) {
			gameType = NO_LIMIT_TEXAS_HOLDEM;
		} else if (gameTypeString.startsWith("Holdem SL")) {
			gameType = NO_LIMIT_TEXAS_HOLDEM;
		} else if (gameTypeString.startsWith("Holdem L")) {
			gameType = LIMIT_TEXAS_HOLDEM;
		} else if (gameTypeString.startsWith("Holdem PL")) {
			gameType = POT_LIMIT_HOLDEM;
		} else if (gameTypeString.startsWith("Omaha L")) {
			gameType = LIMIT_OMAHA;
		} else if (gameTypeString.startsWith("Omaha PL")) {
			gameType = POT_LIMIT_OMAHA;
        }else if (gameTypeString.startsWith("Omaha") && gameTypeString.contains("Hi") && gameTypeString.contains("Lo")) {
            gameType = HI_LO_LIMIT_OMAHA;
        }else if (gameTypeString.startsWith("PL")) {
            gameType = POT_LIMIT_OMAHA_5;
        }else if (gameTypeString.equals("Limit")) {
			gameType = LIMIT_TEXAS_HOLDEM;
		} else {
			// Unknown types always throw. Only "Six Plus" and, regardless of case, "5card draw pl"
			// are flagged as ignorable, so parse(HandHandler) skips them without counting an
			// error.
			boolean ignore = false;
			if (gameTypeString.contains("Six Plus")) {
				ignore = true;
			} else if (gameTypeString.toLowerCase(Locale.ENGLISH).contains("5card draw pl")) {
				ignore = true;
            }
			throw new UnknownGameTypeException("Unsupported game type: " + gameTypeString, ignore);
		}
		return gameType;
	}

	private DateTime parseGameDate(String startDate) {
		DateTimeParser[] parsers = {
				DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
				DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").getParser(),
				DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").getParser(),

				DateTimeFormat.forPattern("dd-MMM-yyyy HH:mm:ss").getParser(),

				DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss").getParser(),

				DateTimeFormat.forPattern("MM-dd-yyyy HH:mm:ss").getParser()
		};
		// The parsers are tried in turn on the upper-cased text with US locale, so month
		// abbreviations for the "dd-MMM-yyyy" form are matched.
		DateTimeFormatter formatter = (new DateTimeFormatterBuilder()).append(null, parsers ).toFormatter().withLocale(Locale.US);
		DateTime parsedDate = null;
		startDate = startDate.toUpperCase(Locale.ENGLISH);
		try {
			parsedDate = formatter.parseDateTime(startDate);
		}catch(IllegalInstantException e) {
			// A local time inside a daylight saving gap is moved to the first valid instant after the transition.
			if(e.getMessage().contains("time zone offset transition")){
				Log.warning("Summer time transition detected, using UTC time instead in iPoker parsing: " + startDate);
				// The local time is read as UTC to get a reference instant. From one day before
				// it, the default zone's next transition is found. The local minutes and seconds
				// are then added, so 02:30:15 inside a gap becomes the transition instant plus 30
				// minutes and 15 seconds.
				LocalDateTime local = formatter.parseLocalDateTime(startDate);
				long millis = local.toDateTime(DateTimeZone.UTC).getMillis();
				long nextValid = DateTimeZone.getDefault().nextTransition(millis - DateTimeConstants.MILLIS_PER_DAY);
				int minutes = local.getMinuteOfHour();
				int seconds = local.getSecondOfMinute();
				return new DateTime(nextValid+((minutes*60)+seconds)*1000, DateTimeZone.getDefault());
			}
			// Any other invalid-instant failure propagates and fails the hand.
			throw e;
		}
		return parsedDate;
	}

	private String getCompleteHandXML(String handHistoryText) {
		// The single game is wrapped in the saved header and a closing session tag and then
		// formatted; the formatted text is both parsed into the DOM and stored on the Hand.
		String xml = xmlDeclaration +sessionOpeningTag + sessionGeneralElement +handHistoryText   + "</session>\n";
		XmlFormatter formatter = new XmlFormatter();
		String formattedXml = formatter.format(xml);
		return formattedXml;
	}

	private Card[] getHeroHoleCards(Player hero, Element preflopRound) {
		// The first cards element whose player matches the hero decides the result: blank text or
		// "X X" gives null, and so does finding no such element.
		List<Element> cardsElement = getChildElementsNamed(preflopRound,"cards");
		for (Element cardElement : cardsElement) {
			String player = cardElement.getAttribute("player");
			if (player.equals(hero.getName())) {
				String content = cardElement.getTextContent();
				if (!isBlank(content) && !"X X".equalsIgnoreCase(content)) {
					return toCardsArray(content);
				}
				return null;
			}
		}
		return null;
	}

	private HashMap<Player, Cards> getCardsMap(List<Element> elementList) {
		HashMap<Player, Cards> map = new HashMap<>();
		for (Element element : elementList) {
			String content = element.getTextContent();
			// Cards containing an uppercase "X" are treated as hidden and left out, so the map
			// holds only players whose cards are known.
			if(!content.contains("X")) {
				Player player = new Player(POKER_NETWORK, element.getAttribute("player"));
				map.put(player, new Cards(toCardsArray(content)));
			}
		}
		return map;
	}

    private List<Long> calculatePots(SeatPlayer[] playersAtSeat, List<PlayerAction> blindActions,  List<PlayerAction> preflopActions  , List<PlayerAction> flopActions, List<PlayerAction> turnActions,  List<PlayerAction> riverActions) {

		// Blind posts are merged with the preflop actions so the stack deduction sees one preflop
		// sequence. Only players not sitting out get a starting stack.
		List<PlayerAction> blindsAndPreflop = new ArrayList<>();
		blindsAndPreflop.addAll(blindActions);
		blindsAndPreflop.addAll(preflopActions);
		Map<Player, Long> currentStack = new HashMap<>();
		for (SeatPlayer seatPlayer : playersAtSeat) {
		    if (!seatPlayer.isSittingOut()) {
                currentStack.put(seatPlayer.getPlayer(), seatPlayer.getStackSize());
            }
		}

		deductStreetBettingFromStacks(blindsAndPreflop, currentStack);
		deductStreetBettingFromStacks(flopActions, currentStack);
		deductStreetBettingFromStacks(turnActions, currentStack);
		deductStreetBettingFromStacks(riverActions, currentStack);

		// The pot is the sum of every player's total on every street from streetPlayerBet, plus
		// preflop antes, plus the negative uncalled-bet entries. For example, with SB 5 and BB 10,
		// a raise to 30 that everyone folds to gives 45 in street bets and a refund of -20, so the
		// pot is 25.
		long totalPot = 0;
		for (Map<Player, Long> playerLongMap : streetPlayerBet.values()) {
			for (long playerStreetBet : playerLongMap.values()) {
				totalPot += playerStreetBet;
			}
		}
		for (PlayerAction action : blindsAndPreflop) {
			if (action.getActionType() == POSTS_ANTE) {
				totalPot += action.getAmount();
			}
		}

		totalPot += sumUncalledBetRefunds(blindsAndPreflop, flopActions, turnActions, riverActions);

		ArrayList<Long> result = new ArrayList<>();
		result.add(totalPot);
		return result;
	}

	// Uncalled bets returned to a player are stored as negative bets.
	@SafeVarargs
	private final long sumUncalledBetRefunds(List<PlayerAction>... actionLists) {
		long refunds = 0;
		for (List<PlayerAction> actionList : actionLists) {
			for (PlayerAction action : actionList) {
				// Only BETS entries with a negative amount count; these are the uncalled amounts
				// appended by the two revise methods, so the sum is zero or negative.
				if (action.getActionType() == BETS && action.getAmount() < 0) {
					refunds += action.getAmount();
				}
			}
		}
		return refunds;
	}

	/**
	 * Replays one street's actions against the given stack map. Antes, blinds, bets and calls take
	 * their full amount from the stack. A raise takes only the increase over what the player has
	 * already put in on this street: a big blind of 10 raising to 40 loses 30. A call records its
	 * own amount as the player's street total.
	 */
	private void deductStreetBettingFromStacks(List<PlayerAction> streetActions, Map<Player, Long> currentStack) {
		Map<Player, Long> amountBetThisStreet = new HashMap<>();
		long currentBetSize = 0;
		for (PlayerAction action : streetActions) {
			if (action.getActionType() == POSTS_ANTE) {
				currentStack.put(action.getPlayer(), currentStack.get(action.getPlayer()) - action.getAmount());
			} else if (action.getActionType() == POSTS_SMALL_BLIND || action.getActionType() == POSTS_BIG_BLIND) {
				currentStack.put(action.getPlayer(), currentStack.get(action.getPlayer()) - action.getAmount());
				if (action.getAmount() > currentBetSize) {
					currentBetSize = action.getAmount();
				}
				amountBetThisStreet.put(action.getPlayer(), action.getAmount());
			} else if (action.getActionType() == BETS) {
				currentBetSize = action.getAmount();
				currentStack.put(action.getPlayer(), currentStack.get(action.getPlayer()) - action.getAmount());
				amountBetThisStreet.put(action.getPlayer(), action.getAmount());
			} else if (action.getActionType() == CALLS) {
				currentStack.put(action.getPlayer(), currentStack.get(action.getPlayer()) - action.getAmount());
				amountBetThisStreet.put(action.getPlayer(), action.getAmount());
			} else if (action.getActionType() == RAISES_TO) {
				long previousStack = currentStack.get(action.getPlayer());
				Long amountBetThisStreetByThisPlayer = amountBetThisStreet.get(action.getPlayer());
				if (amountBetThisStreetByThisPlayer == null) {
					amountBetThisStreetByThisPlayer = 0L;
				}
				long raisedBy = action.getAmount() - amountBetThisStreetByThisPlayer;
				currentBetSize = action.getAmount();
				currentStack.put(action.getPlayer(), previousStack - raisedBy);
				amountBetThisStreet.put(action.getPlayer(), action.getAmount());
			}
		}
	}

	private long calculateRake(List<Element> players, List<PlayerAction> blindsAndPreflop, List<PlayerAction> flopActions, List<PlayerAction> turnActions, List<PlayerAction> riverActions) {
		// Declared rake is the sum of the players' rakeamount attributes, or null when none is
		// given. On a run-twice hand, marked by any board2win attribute, a non-negative computed
		// rake is used directly.
		Long declaredRake = sumDeclaredRake(players);
		boolean runTwice = players.stream().anyMatch(player -> player.hasAttribute("board2win"));
		if (declaredRake != null && runTwice) {
			long taken = rakeTaken(players, blindsAndPreflop, flopActions, turnActions, riverActions);
			if (taken >= 0) {
				return taken;
			}
		}
		if (declaredRake != null) {
			long taken = rakeTaken(players, blindsAndPreflop, flopActions, turnActions, riverActions);
			long declaringPlayers = players.stream().filter(player -> isNotBlank(player.getAttribute("rakeamount"))).count();
			// Small differences are rounding in the per-player declared rake amounts.
			if (taken >= 0 && taken != declaredRake && Math.abs(taken - declaredRake) <= declaringPlayers) {
				return taken;
			}
			Set<Long> figures = new HashSet<>();
			for (Element player : players){
				if (StringUtils.isNotBlank(player.getAttribute("rakeamount"))) {
					figures.add(CustomNumberParser.parse(parseEuroCommaSum(player.getAttribute("rakeamount"))));
				}
			}
			// When several players all declare the same figure, the computed rake is used if it
			// equals that single figure, as when two players each show 50 and 50 was taken. It is
			// also used if it lies between zero and the declared total. Otherwise the declared
			// total stands.
			if (declaringPlayers > 1 && figures.size() == 1 && taken == figures.iterator().next()) {
				return taken;
			}
			if (declaringPlayers > 1 && figures.size() == 1 && taken >= 0 && taken < declaredRake) {
				return taken;
			}

			return declaredRake;
		}
		return rakeTaken(players, blindsAndPreflop, flopActions, turnActions, riverActions);
	}

	private long rakeTaken(List<Element> players, List<PlayerAction> blindsAndPreflop, List<PlayerAction> flopActions, List<PlayerAction> turnActions, List<PlayerAction> riverActions) {
		// Rake is the total contribution from ContributionCalculator minus all players' winnings.
		// When winnings exclude returned bets, the negative uncalled entries are added first, and
		// that figure is used unless it turns out negative.
		long win = 0;
		for (Element player : players) {
			win += CustomNumberParser.parse(parseEuroCommaSum(player.getAttribute("win")));
		}
		long bet = ContributionCalculator.total(blindsAndPreflop, flopActions, turnActions, riverActions);
		if (winningsExcludeReturnedBets) {
			long rake = bet + sumUncalledBetRefunds(blindsAndPreflop, flopActions, turnActions, riverActions) - win;
			if (rake >= 0) {
				return rake;
			}
		}
		return bet - win;
	}

	private Long sumDeclaredRake(List<Element> players) {
		long declaredRake = 0;
		boolean anyDeclared = false;
		for (Element player : players) {
			String rakeAmount = player.getAttribute("rakeamount");
			if (isNotBlank(rakeAmount)) {
				anyDeclared = true;
				declaredRake += CustomNumberParser.parse((parseEuroCommaSum(rakeAmount)));
			}
		}
		// Null rather than zero separates no declaration at all from declared amounts that add up
		// to zero.
		return anyDeclared ? declaredRake : null;
	}

	private List<PlayerAction> getPlayerActions(List<Element> actions, Street street) {
		// Actions are sorted in place by their "no" attribute. Each one updates the street bets
		// and stacks before the next is parsed, which all-in detection and raise increments depend
		// on. Null results are dropped.
		actions.sort(Comparator.comparingInt(o -> Integer.parseInt(o.getAttribute("no"))));
		List<PlayerAction> result=new ArrayList<>();
		for(Element action : actions) {
			PlayerAction playerAction = parsePlayerAction(street, action);
			if (playerAction !=null) {
				result.add(playerAction);
				updateStreetBets(street, playerAction);
			}
		}

		return result;
	}

	/**
	 * A raise sets the player's street total to the raise amount and lowers the stack by the
	 * increase. A bet or blind sets the total to its amount. A call adds its amount to the total.
	 * An ante only lowers the stack. Checks and folds change nothing. For example, a big blind of
	 * 10 raising to 40 loses 30 from the stack and ends with a street total of 40.
	 */
	private void updateStreetBets(Street street, PlayerAction playerAction) {
		Map<Player, Long> playerBets = streetPlayerBet.get(street);
		long currentStreetBet = 0;
		for (Long bet : playerBets.values()) {
			if (bet > currentStreetBet) {
				currentStreetBet = bet;
			}
		}

		if (playerAction.getActionType() == RAISES_TO) {
			long stackPre = getPlayerCurrentStack(playerAction.getPlayer());
			long playerStreetBetSoFar = getPlayerCurrentStreetBet(street, playerAction.getPlayer());
			long stackPost = stackPre - (playerAction.getAmount() - playerStreetBetSoFar);
			currentStackSizes.put(playerAction.getPlayer(), stackPost);

			currentStreetBet = playerAction.getAmount();
			playerBets.put(playerAction.getPlayer(), currentStreetBet);
		} else if (playerAction.getActionType() == BETS || playerAction.getActionType() == POSTS_SMALL_BLIND || playerAction.getActionType() == POSTS_BIG_BLIND) {
			long stackPre = getPlayerCurrentStack(playerAction.getPlayer());
			long stackPost = stackPre - playerAction.getAmount();
			currentStackSizes.put(playerAction.getPlayer(), stackPost);

			currentStreetBet = playerAction.getAmount();
			playerBets.put(playerAction.getPlayer(), currentStreetBet);
		} else if (playerAction.getActionType() == CALLS) {
			long stackPre = getPlayerCurrentStack(playerAction.getPlayer());
			long stackPost = stackPre - playerAction.getAmount();
			currentStackSizes.put(playerAction.getPlayer(), stackPost);

			playerBets.put(playerAction.getPlayer(), getPlayerCurrentStreetBet(street,playerAction.getPlayer()) + playerAction.getAmount());
		} else if (playerAction.getActionType() == POSTS_ANTE) {
			long stackPre = getPlayerCurrentStack(playerAction.getPlayer());
			long stackPost = stackPre - playerAction.getAmount();
			currentStackSizes.put(playerAction.getPlayer(), stackPost);

		}
	}

	/**
	 * A player with nothing recorded on the street counts as zero.
	 */
	private long getPlayerCurrentStreetBet(Street street, Player player) {
		Long playerStreetBetSoFar = streetPlayerBet.get(street).get(player);
		if (playerStreetBetSoFar==null) {
			return 0;
		}
		return playerStreetBetSoFar;
	}

	/**
	 * A player missing from the seat list counts as having a zero stack, so any amount they put in
	 * makes the remaining stack negative rather than zero, and they are not flagged all-in.
	 */
	private long getPlayerCurrentStack(Player player) {
		Long value = currentStackSizes.get(player);
		if(value == null) {
			return 0;
		}
		return value;
	}

	private PlayerAction parsePlayerAction(Street street, Element action) {
		String type = action.getAttribute("type");
		String playerName = action.getAttribute("player");
		// Actions without a player attribute are skipped.
		if ((playerName == null || playerName.length() < 1)) {
			return null;
		}
		Player actionPlayer = new Player(POKER_NETWORK, playerName);
		String sum = action.getAttribute("sum");
		// The sum attribute is converted through parseEuroCommaSum and CustomNumberParser; each
		// case below that carries an amount uses it.
		long amount = CustomNumberParser.parse(parseEuroCommaSum(sum));
		PlayerAction playerAction;
		// Each type code maps to one action type. Calls, bets and raises are flagged all-in only
		// when the tracked stack would drop to exactly zero. Code "8" is dropped, and an unknown
		// code throws, which counts as an error for the hand.
		switch (type) {
			case "0":
				playerAction = new PlayerAction(actionPlayer, FOLDS, 0L, street, false, false);
				break;
			case "3":
				long stackPre = getPlayerCurrentStack(actionPlayer);
				long stackPost = stackPre - amount;
				boolean allIn = stackPost == 0;
				playerAction = new PlayerAction(actionPlayer, CALLS, amount, street, allIn, false);
				break;
			case "4":
				playerAction = new PlayerAction(actionPlayer, CHECKS, amount, street, false, false);
				break;
			case "5":
				stackPre = getPlayerCurrentStack(actionPlayer);
				stackPost = stackPre - amount;
				allIn = stackPost == 0;
				playerAction = new PlayerAction(actionPlayer, BETS, amount, street, allIn, false);
				break;
			case "23":
				stackPre = getPlayerCurrentStack(actionPlayer);
				// A raise only costs the increase over the player's street total, so the all-in
				// test subtracts that increase from the stack.
				long playerStreetBetSoFar = getPlayerCurrentStreetBet(street,actionPlayer);
				stackPost = stackPre - (amount - playerStreetBetSoFar);
				allIn = stackPost == 0;
				playerAction = new PlayerAction(actionPlayer, RAISES_TO, amount, street, allIn, false);
				break;


			case "7":
				// All-in: a bet, raise or call depending on what has been bet on this street so far.
				Map<Player, Long> playerLongMap = streetPlayerBet.get(street);
				long maxStreetBetSoFar = 0;
				for (Long aLong : playerLongMap.values()) {
					maxStreetBetSoFar = Math.max(maxStreetBetSoFar, aLong);
				}
				long playerCurrentStreetBet = getPlayerCurrentStreetBet(street, actionPlayer);

				// The all-in is classified against the street so far. With nothing bet, it is a
				// bet. If the player's total plus the amount exceeds the street maximum, it is a
				// raise to that total; otherwise it is a call. For example, with a maximum of 20
				// and 5 already in, a sum of 40 becomes a raise to 45, and a sum of 10 becomes a
				// call of 10.
				if (maxStreetBetSoFar == 0) {
					playerAction = new PlayerAction(actionPlayer, BETS, amount, street, true, false);
				} else if (playerCurrentStreetBet + amount > maxStreetBetSoFar) {
					playerAction = new PlayerAction(actionPlayer, RAISES_TO, playerCurrentStreetBet + amount, street, true, false);
				} else {
					playerAction = new PlayerAction(actionPlayer, CALLS, amount, street, true, false);
				}
				break;

			// Blind posts carry no street argument here; parseBlinds still passes PREFLOP, which
			// is the street updateStreetBets records them under.
			case "1":
				playerAction = new SmallBlind(actionPlayer, amount, false);
				break;
			case "2":
				playerAction = new BigBlind(actionPlayer, amount, false);
				break;
			case "8":
				playerAction = null;
				break;
			case "15":
				playerAction = new PlayerAction(actionPlayer, POSTS_ANTE, amount, street, false, false);
				break;
			default:
				throw new RuntimeException("Unknown player action code: " + type);
		}
		return playerAction;
	}

	private Card[] toCardsArray(String cardsString) {
		// Card texts are separated by single spaces, and each token goes through toCard.
		String[] cardsTokens = cardsString.split(" ");
		List<Card> heroHoleCards = new ArrayList<>();
		for (String string : cardsTokens) {
			heroHoleCards.add(toCard(string));
		}
		return heroHoleCards.toArray(new Card[0]);
	}

	private long sum(Collection<Long> values) {
		long sum = 0;
		for (long v : values) sum += v;
		return sum;
	}

	private List<PlayerAction> preFlopReviseForUncalledBets(List<PlayerAction> blinds, List<PlayerAction> playerActions, Street street) {

		// Per-player totals are built over the blinds plus preflop actions, leaving antes out: a
		// raise sets the total and any other action adds to it. With at most one player, or a tie
		// at the top, nothing changes. Otherwise the top bettor gets a BETS entry for the
		// second-highest total minus theirs. For example, SB 5, BB 10 and a raise to 30 give an
		// entry of -20.
		List<PlayerAction> list = new ArrayList<>(blinds);
		list.addAll(playerActions);

		Map<Player, Long> playerBet = new HashMap<>();
		for (PlayerAction playerAction : list) {
			if (playerAction.getActionType() == POSTS_ANTE) {
				continue;
			}
            long amount = playerBet.containsKey(playerAction.getPlayer())?playerBet.get(playerAction.getPlayer()):0;
            if (playerAction.getActionType() == RAISES_TO) {
                playerBet.put(playerAction.getPlayer(), playerAction.getAmount());
            } else {
                playerBet.put(playerAction.getPlayer(), amount+playerAction.getAmount());
            }
		}
		if (playerBet.size()<=1) {
			return playerActions;
		}

		long maxBet = findMaxBet(playerBet);

		int numberOfMaxBettors = findNumberOfMaxBettors(playerBet, maxBet);
		if (numberOfMaxBettors>1) {
			return playerActions;
		}

		long secondBiggestBet = findSecondLargestBet(playerBet, maxBet);
		long uncalledBet = secondBiggestBet-maxBet;

		Player biggestBettor = findPayerOfMaxBet(playerBet, maxBet);

		PlayerAction extra = new PlayerAction(biggestBettor, BETS, uncalledBet, street, false, false);
		// The returned list holds only the preflop actions plus the refund, never the blinds,
		// which the Hand receives separately.
		List<PlayerAction> newList = new ArrayList<>(playerActions);
		newList.add(extra);
		return newList;

	}

	private List<PlayerAction> reviseForUncalledBets(List<PlayerAction> playerActions, Street street) {
		Map<Player, Long> playerBet = new HashMap<>();
		// Same rule as the preflop version, over every action of the street including zero-amount
		// shows. For example, a bet of 50 followed by a fold gives totals of 50 and 0, so an entry
		// of -50 is appended for the bettor.
		for (PlayerAction playerAction : playerActions) {
			long amount = playerBet.containsKey(playerAction.getPlayer())?playerBet.get(playerAction.getPlayer()):0;
			if (playerAction.getActionType() == RAISES_TO) {
				playerBet.put(playerAction.getPlayer(), playerAction.getAmount());
			} else {
				playerBet.put(playerAction.getPlayer(), amount+playerAction.getAmount());
			}
		}
		if (playerBet.size()<=1) {
			return playerActions;
		}

		long maxBet = findMaxBet(playerBet);

		int numberOfMaxBettors = findNumberOfMaxBettors(playerBet, maxBet);
		if (numberOfMaxBettors>1) {
			return playerActions;
		}

		long secondBiggestBet = findSecondLargestBet(playerBet, maxBet);
		long uncalledBet = secondBiggestBet-maxBet;

		Player biggestBettor = findPayerOfMaxBet(playerBet, maxBet);

		PlayerAction extra = new PlayerAction(biggestBettor, BETS, uncalledBet, street, false, false);

		List<PlayerAction> newList = new ArrayList<>(playerActions);
		newList.add(extra);
		return newList;

	}

	/**
	 * Callers reach this only after confirming a single player holds the maximum, so map iteration
	 * order cannot change which player is returned.
	 */
	private Player findPayerOfMaxBet(Map<Player, Long> playerBet, long maxBet) {
		for (Map.Entry<Player, Long> entry : playerBet.entrySet()) {
			if (entry.getValue() == maxBet) {
				return entry.getKey();
			}
		}
		return null;
	}

	private long findSecondLargestBet(Map<Player, Long> playerBet, long maxBet) {
		// Totals equal to the maximum are skipped and the result starts at zero, so a lone bettor
		// is compared against zero.
		long secondBiggestBet = 0;
		for (long aLong : playerBet.values()) {
			if (aLong != maxBet) {
				secondBiggestBet = Math.max(secondBiggestBet, aLong);
			}
		}
		return secondBiggestBet;
	}

	private int findNumberOfMaxBettors(Map<Player, Long> playerBet, long maxBet) {
		int numberOfMaxBettors = 0;
		for (long aLong : playerBet.values()) {
			if (aLong == maxBet) {
				numberOfMaxBettors++;
			}
		}
		return numberOfMaxBettors;
	}

	private long findMaxBet(Map<Player, Long> playerBet) {
		// Starting from zero means a map with only zero or negative totals reports a maximum of
		// zero.
		long maxBet = 0;
		for (Map.Entry<Player, Long> entry : playerBet.entrySet()) {
			long amount = entry.getValue();
			maxBet = Math.max(maxBet, amount);
		}
		return maxBet;
	}

	// Converts euro amounts written with a decimal comma (e.g. "1.234,56€") to dot notation.
	public static String parseEuroCommaSum(String sum) {
		// A trailing " €" is first collapsed to "€". The text is converted only when it ends with
		// "€" and a comma sits three characters before the end, meaning two decimals: then all
		// dots are removed and the comma becomes a dot. For example, "0,05 €" becomes "0.05€",
		// while "12,5€" and any text not ending in "€" are returned unchanged.
		if (sum.endsWith(" €")) {
			sum = sum.substring(0, sum.length()-2)+"€";
		}
		if (sum!=null && sum.endsWith("€")) {
			int count = StringUtils.countMatches(sum, ",");
			if (count>0 && sum.length()>4 && sum.charAt(sum.length()-4)==',') {
				sum = sum.replaceAll("\\.", "");
				return sum.replace(",", ".");
			}
		}
		return sum;
	}
}
