/*
 * Turns GG Poker hand-history text into Hand objects, reading one line at a time. readNextToken
 * sorts each trimmed line into a token type and appends it to the hand history text. It also
 * updates shared state for cash drops and for run-it-twice boards and showdowns. parseNextHand
 * sends each game declaration down the ring-game or the tournament path; each path walks the
 * header, seats, blinds, hole cards, street actions, pot line and summary seats in that order,
 * consuming tokens up to the next one it expects. A ring hand run twice becomes two Hand objects,
 * and the second is held back for the following parseNextHand call.
 */
package com.evlador.parser.networks.ggpoker;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.guavarepackaged.Ints;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Actions;
import com.evlador.parser.model.BigBlind;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.HandBountyInfo;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.SmallBlind;
import com.evlador.parser.model.Straddle;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.Warner;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.run_it_twice.RunItTwiceAdjuster;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joda.time.DateTime;

import static com.evlador.parser.commonslangrepackaged.StringUtils.isBlank;
import static com.evlador.parser.commonslangrepackaged.StringUtils.isNotBlank;
import static com.evlador.parser.commonslangrepackaged.StringUtils.isNumeric;
import static com.evlador.parser.commonslangrepackaged.StringUtils.removeEnd;
import static com.evlador.parser.commonslangrepackaged.StringUtils.replaceChars;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringAfter;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringAfterLast;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBefore;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBeforeLast;
import static com.evlador.parser.commonslangrepackaged.StringUtils.substringBetween;
import static com.evlador.parser.model.GameType.CAP_NO_LIMIT_HOLDEM;
import static com.evlador.parser.model.GameType.HI_LO_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.HI_LO_NO_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.HI_LO_POT_LIMIT_OMAHA_5;
import static com.evlador.parser.model.GameType.HI_LO_POT_LIMIT_OMAHA_6;
import static com.evlador.parser.model.GameType.HI_LO_POT_LIMIT_OMAHA_COURCHEVEL;
import static com.evlador.parser.model.GameType.LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.NO_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.NO_LIMIT_TEXAS_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_HOLDEM;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA_5;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA_6;
import static com.evlador.parser.model.GameType.POT_LIMIT_OMAHA_COURCHEVEL;
import static com.evlador.parser.model.PlayerActionType.BETS;
import static com.evlador.parser.model.PlayerActionType.CALLS;
import static com.evlador.parser.model.PlayerActionType.CHECKS;
import static com.evlador.parser.model.PlayerActionType.FOLDS;
import static com.evlador.parser.model.PlayerActionType.MUCKS;
import static com.evlador.parser.model.PlayerActionType.POSTS_ANTE;
import static com.evlador.parser.model.PlayerActionType.POSTS_BIG_BLIND;
import static com.evlador.parser.model.PlayerActionType.POSTS_SMALL_BLIND;
import static com.evlador.parser.model.PlayerActionType.RAISES_TO;
import static com.evlador.parser.model.PlayerActionType.SHOWS;
import static com.evlador.parser.model.PokerNetwork.GGPOKER;
import static com.evlador.parser.model.Street.FLOP;
import static com.evlador.parser.model.Street.PREFLOP;
import static com.evlador.parser.model.Street.RIVER;
import static com.evlador.parser.model.Street.TURN;
import static com.evlador.parser.model.TableType.RING_GAMES;
import static com.evlador.parser.model.TableType.TOURNAMENTS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.ANTE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.BIG_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEAD_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_DOWN_CARDS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_FLOP;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_PREFLOP;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_RIVER;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALING_TURN;
import static com.evlador.parser.parsingsupport.tokens.TokenType.DEALT_TO_PLAYER;
import static com.evlador.parser.parsingsupport.tokens.TokenType.EOF;
import static com.evlador.parser.parsingsupport.tokens.TokenType.GAME_DECLARATION;
import static com.evlador.parser.parsingsupport.tokens.TokenType.HAND_CANCELED;
import static com.evlador.parser.parsingsupport.tokens.TokenType.IGNORE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_BETS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_BET_RETURNED;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_CALLS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_CASHES_OUT;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_CHECKS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_FOLDS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_MUCKS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_RAISES;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_SHOWS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_WINS;
import static com.evlador.parser.parsingsupport.tokens.TokenType.PLAYER_WINS_BOUNTY;
import static com.evlador.parser.parsingsupport.tokens.TokenType.POT_SUMMARY;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SEAT;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SHOWDOWN;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SMALL_AND_BIG_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SMALL_BLIND;
import static com.evlador.parser.parsingsupport.tokens.TokenType.STRADDLE;
import static com.evlador.parser.parsingsupport.tokens.TokenType.SUMMARY;
import static com.evlador.parser.parsingsupport.tokens.TokenType.TABLE_DECLARATION;
import static com.evlador.parser.parsingsupport.tokens.TokenType.UNKNOWN;
import static com.evlador.parser.util.CardUtils.toCard;

/**
 * Parses hand text of GG Poker Network.
 *
 */
public class GGHandParser extends HandParser {

  /**
   * Any line that contains one of these prefixes starts a new hand (see isGameDeclarationLine).
   */
  private static final List<String> HAND_HISTORY_FILE_STARTS = Arrays.asList("Poker Hand #");

  /**
   * Trailing marker on action and blind lines; it sets the all-in flag and is stripped before the
   * amount is parsed.
   */
  private static final String IS_ALL_IN_SUFFIX = " and is all-in";
  /**
   * Marks a capped action; the amount is the text before this marker.
   */
  private static final String HAS_REACHED_THE_CAP = " and has reached the ";

  /**
   * Reports unsupported game types from tableGameType, kept apart from the warner used for hands
   * without a hero.
   */
  private final Warner warner = new Warner();
  /**
   * Reports hands skipped because no 'Dealt to' line carried cards.
   */
  private final Warner noHeroPlayerWarner = new Warner();

  /**
   * Parses the date text that parseGameDateTime cuts out of the declaration.
   */
  private final GGDateParser ggDateParser = new GGDateParser();

  /**
   * Prefix of a line that adds money to the pot; its amount goes into cashDrop and the line itself
   * becomes an IGNORE token.
   */
  private static final String CASH_DROP = "Cash Drop to Pot : total ";

  public GGHandParser(Reader reader, File file) {
    super(reader, file);
  }
  

  /**
   * Reads one raw line, classifies it and makes it the current token. The checks run in a fixed
   * order and the first match wins, so seat lines, tested before any action text, stay SEAT even
   * when a summary seat line mentions actions. Reading on after an EOF token throws
   * ParserException wrapping EOFException, so callers must stop at EOF.
   */
  @Override
  public void readNextToken() {
    if (getNextToken().getType() == TokenType.EOF) {
      throw new ParserException(new EOFException());
    }

    String nextLineRaw = readNextLine();
    // Non-breaking spaces become plain spaces so the space-delimited markers below can match; a
    // null line (end of input) stays null and becomes EOF.
    String nextLine = replaceChars(nextLineRaw, '\u00a0', ' ');
    incrementLineNumber();
    if (nextLine != null) {
      nextLine = nextLine.trim();
    }

    TokenType type;
    if (nextLine == null) {
      type = EOF;
      nextLine = "";
    }
    else if (isGameDeclarationLine(nextLine)) {
      type = GAME_DECLARATION;
      // Each new hand starts with no cash drop, so a value from the previous hand is not carried
      // over.
      cashDrop = 0;
    }
    else if (nextLine.startsWith(CASH_DROP)) {
      cashDrop = parseAmountInCents(substringAfter(nextLine, CASH_DROP).trim());
      type = IGNORE;
    }
    else if (nextLine.startsWith("Table '")) {
      type = TABLE_DECLARATION;
    }
    else if (nextLine.startsWith("Seat ") && nextLine.contains(":") && isNumeric(substringBetween(nextLine, "Seat ", ":"))) {
      // The numeric test admits only 'Seat <digits>:' lines as seat declarations.
      type = SEAT;
    }
    else if (nextLine.contains(": posts small & big blinds ")) {
      type = SMALL_AND_BIG_BLIND;
    }
    else if (nextLine.contains(": posts missed blind ")) {
      type = DEAD_BLIND;
    }
    else if (nextLine.contains(": posts small blind ")) {
      type = SMALL_BLIND;
    }
    else if (nextLine.contains(": posts big blind ")) {
      type = BIG_BLIND;
    }
    else if (nextLine.contains(": posts the ante ")) {
      type = ANTE;
    }
    else if (nextLine.contains(": straddle ")) {
      type = STRADDLE;
    }
    else if (nextLine.equals("*** HOLE CARDS ***")) {
      type = DEALING_DOWN_CARDS;
    }
    else if (nextLine.startsWith("*** PRE-FLOP ***")) {
      type = DEALING_PREFLOP;
    }
    else if (nextLine.startsWith("*** FLOP ***") || nextLine.startsWith("*** FIRST FLOP ***")) {
      type = DEALING_FLOP;
    }
    else if (nextLine.startsWith("*** SECOND FLOP ***") || nextLine.startsWith("*** THIRD FLOP ***")) {
      // Second and third boards mark the hand as run-it-twice; readActions later tells the runs
      // apart by the header text.
      type = DEALING_FLOP;
      isRunItTwice = true;
    }
    else if (nextLine.startsWith("*** TURN ***") || nextLine.startsWith("*** FIRST TURN ***")) {
      type = DEALING_TURN;
    }
    else if (nextLine.startsWith("*** SECOND TURN ***") || nextLine.startsWith("*** THIRD TURN ***")) {
      type = DEALING_TURN;
      isRunItTwice = true;
    }
    else if (nextLine.startsWith("*** RIVER ***") || nextLine.startsWith("*** FIRST RIVER ***")) {
      type = DEALING_RIVER;
    }
    else if (nextLine.startsWith("*** SECOND RIVER ***") || nextLine.startsWith("*** THIRD RIVER ***")) {
      type = DEALING_RIVER;
      isRunItTwice = true;
    }
    else if (nextLine.startsWith("*** FIRST SHOWDOWN ***")) {
      // Showdown headers set showdownCurrentNumber to the run index 0, 1 or 2, and
      // getRemainingTokens files the win lines that follow under that index.
      showdownCurrentNumber = 0;
      isRunItTwice = true;
      type = SHOWDOWN;
    }
    else if (nextLine.startsWith("*** SECOND SHOWDOWN ***")) {
      showdownCurrentNumber = 1;
      isRunItTwice = true;
      type = SHOWDOWN;
    }
    else if (nextLine.startsWith("*** THIRD SHOWDOWN ***")) {
      showdownCurrentNumber = 2;
      isRunItTwice = true;
      type = SHOWDOWN;
    }
    else if (nextLine.startsWith("*** SUMMARY ***")) {
      type = SUMMARY;
    }
    else if (nextLine.startsWith("Dealt to ")) {
      type = DEALT_TO_PLAYER;
    }
    else if (nextLine.contains(": folds")) {
      type = PLAYER_FOLDS;
    }
    else if (nextLine.contains(": calls ")) {
      type = PLAYER_CALLS;
    }
    else if (nextLine.endsWith(": checks")) {
      // endsWith rather than contains, so only a bare check line matches; parsePlayerAction then
      // takes the name as all but the last 8 characters.
      type = PLAYER_CHECKS;
    }
    else if (nextLine.contains(": bets ")) {
      type = PLAYER_BETS;
    }
    else if (nextLine.startsWith("Uncalled bet (")) {
      // Returned bets are caught before the raise test; parsePlayerAction records them as a
      // negative bet.
      type = PLAYER_BET_RETURNED;
    }
    else if (nextLine.contains(": raises ")) {
      type = PLAYER_RAISES;
    }
    else if (nextLine.contains(": shows [")) {
      type = PLAYER_SHOWS;
    }
    else if (nextLine.contains(": mucks hand")) {
      type = PLAYER_MUCKS;
    }
    else if (nextLine.endsWith(" from pot") || nextLine.contains(" from side pot") || nextLine.endsWith(" from main pot")) {
      // Win lines are recognised only by their pot suffix, and createResultDeclaration expects '
      // collected ' in them.
      type = PLAYER_WINS;
    }
    else if ((nextLine.contains(" wins ") || nextLine.contains("split the ")) && nextLine.contains("for eliminating ")) {
      // A bounty line needs both a winner phrase and 'for eliminating ', so plain pot wins never
      // land here.
      type = PLAYER_WINS_BOUNTY;
    }
    else if (nextLine.contains(" cashed out the hand for ") || nextLine.contains(": Receives Cashout (") || nextLine.contains(": Pays Cashout Risk (")) {
      type = PLAYER_CASHES_OUT;
    }
    else if (nextLine.equals("Hand cancelled")) {
      type = HAND_CANCELED;
    }
    else if (nextLine.startsWith("Total pot ")) {
      type = POT_SUMMARY;
    }

    else {
      type = UNKNOWN;
    }

    // Every line, whatever its type, goes into the getHandHistoryText buffer, whose contents are
    // passed into each Hand built.
    setNextToken(new Token(type, nextLine));
    getHandHistoryText().append(nextLine).append(SystemUtils.LINE_SEPARATOR);
  }

  /**
   * Uses a substring match rather than a prefix match, so a declaration with leading text still
   * starts a hand.
   */
  private boolean isGameDeclarationLine(String nextLine) {
    for (String prefix : HAND_HISTORY_FILE_STARTS) {
      if (nextLine.contains(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the next hand, or null when the current token is not a game declaration or the hand is
   * skipped. After a ring hand is split into two runs, isRunItTwice is still set. The next call
   * then returns the held second-run hand without reading input and sets clearRunItTwiceHand. The
   * call after that wipes the run state before parsing the next declaration.
   */
  @Override
  public Hand parseNextHand() {
    if (clearRunItTwiceHand) {
      //this is a force reset after a RIT second hand
      runItTwiceSecondHand = null;
      clearRunItTwiceHand = false;
      showdownCurrentNumber = -1;
      showdownPlayerResultsMap.clear();
    }
    if (isRunItTwice) {
      clearRunItTwiceHand = true;
      isRunItTwice = false;
      return runItTwiceSecondHand;
    }
    if (getNextToken().getType() != GAME_DECLARATION) {
      return null;
    }
    String gameDeclaration = getNextToken().getText();

    // Declarations containing ' Tournament ' take the tournament path; every other declaration is
    // parsed as a ring game.
    boolean tournamentHand = gameDeclaration.contains(" Tournament "); 
    if(tournamentHand)
      return parseTournamentHand();
    else
      return parseRingGameHand();
  }
  
  /**
   * Cash dropped into the current hand's pot, in cents. Reset by each game declaration and
   * reported as ADDED_TO_POT when positive.
   */
  private long cashDrop = 0;

  /**
   * Parses one cash-game hand, starting at its declaration. Returns null for an unsupported game
   * type, a cancelled hand, or a hand with no hero cards. The table declaration from the first
   * line is rebuilt once seats and blinds are known, taking the ante from the posted antes and the
   * size from the table line.
   */
  private Hand parseRingGameHand() {
    String firstLine = getNextToken().getText();
    boolean homeGame = false;
    // Declarations containing '#RC' are treated as fast-fold. The button is then fixed to seat 1,
    // and the table name is cut at its last dot.
    boolean zoomHand = firstLine.contains("#RC");
    long gameNumber = parseGameNumber(firstLine);
    TableDeclaration tableDeclarationTemp = tableGameType(firstLine);
    if (tableDeclarationTemp == null) {
      return null;
    }
    DateTime gameDate = parseGameDateTime(firstLine);

    skipUntil(TABLE_DECLARATION);
    boolean playMoney = isPlayMoney(zoomHand, firstLine);

    String tableName = tableName(zoomHand);

    TableSize maxPlayers = maxPlayersDeclaration(getNextToken().getText());
    int button;
    
    // Only non-fast-fold table lines are read for 'Seat #N is the button'.
    if (!zoomHand) {
    	button = buttonDeclaration();
    }
    else {
    	button = 1;
    }

    skipUntil(SEAT);
    SeatPlayer[] seatDeclarations = playerDeclarations();

    // A cancellation met while reading seats or blinds ends the hand with null.
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }

    List<PlayerAction> blinds = blindDeclarations();

    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }

    long ante = determineAnte(blinds);

    TableDeclaration tableDeclaration = new TableDeclaration(tableDeclarationTemp.getGameType(), tableDeclarationTemp.getBigBlind(), tableDeclarationTemp.getSmallBlind(),
            tableDeclarationTemp.getBigBet(), tableDeclarationTemp.getSmallBet(), ante, maxPlayers);

    // Positions need the seats, the posted blinds and the button together, so this runs only after
    // blindDeclarations.
    PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);
    dealingDownCards();

    // Null when no 'Dealt to' line with bracketed cards appears before the flop or EOF.
    String playerName = playerName();
    if (playerName == null) { // Data-mined / purchased hand
      noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber + ". Data-mined or purchased hands not supported.");
      return null;
    }
    Player hero = new Player(GGPOKER, playerName);
    Card[] heroHoleCards = heroHoleCards();

    // parsePlayerAction fills this with cards shown during play; summary cards are merged in later
    // with putAll and replace earlier entries for the same player.
    Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();

    Actions actions = readActions(cardsMap);

    List<Result> results = actions.getResultDeclarations();

    // A hand with a third showdown has all its results merged here and its run state reset, so it
    // yields one Hand with splitRuns false. With two showdowns, only the first run's results stay
    // on this hand; isRunItTwice stays set, so parseNextHand later returns the second-run hand.
    if (isRunItTwice && showdownPlayerResultsMap.containsKey(2)) {
      results = new ArrayList<Result>();
      for (List<Result> runResults : showdownPlayerResultsMap.values()) {
        results.addAll(runResults);
      }
      isRunItTwice = false;
      showdownPlayerResultsMap.clear();
      showdownCurrentNumber = -1;
    } else if (isRunItTwice) {
      results = showdownPlayerResultsMap.get(0);
    }

    // Computed after the reset above, so a hand with a third showdown is never split.
    boolean splitRuns = actions.isRunItTwice() && isRunItTwice;

    // Skips the remaining summary lines up to 'Total pot', the line that gives the total, the side
    // pots and the rake.
    while (getNextToken().getType() != POT_SUMMARY) { readNextToken(); }

    // Replacement characters are stripped from the pot line before the total and side pots are
    // split out.
    long totalPot = GGPotSplitter.parseTotalPot(removeUnicodeReplacementChars(getNextToken().getText()));
    List<Long> pots = GGPotSplitter.parsePot(removeUnicodeReplacementChars(getNextToken().getText()));
    long rake = parseRake(getNextToken().getText());
    long wholeHandRake = rake;

    // In a two-run hand each run carries half the total and half the rake, e.g. a total of 1000
    // cents gives 500 on each Hand, and RunItTwiceAdjuster halves the side pots.
    if (isRunItTwice) {
      totalPot /= 2;
      rake /= 2;
      pots = RunItTwiceAdjuster.halvePots(pots);
    }

    // Runs after the table declaration is final, so zero blind sizes can be filled from the
    // postings.
    correctBlinds(blinds, tableDeclaration);
    // extractCards reads the summary seat lines, so the pot line must already have been passed.
    cardsMap.putAll(extractCards(hero.getName(), heroHoleCards, seatDeclarations));
    GameProperties properties = new GameProperties();
    properties.put(GameProperties.Key.HOME_GAME, false);
    properties.put(GameProperties.Key.FAST_FOLD, zoomHand);
    properties.put(GameProperties.Key.RUN_IT_TWICE, splitRuns);
    // The cash drop is split evenly between the two run hands, e.g. 300 cents gives 150 on each.
    if (cashDrop > 0) {
      properties.put(GameProperties.Key.ADDED_TO_POT, splitRuns ? cashDrop / 2 : cashDrop);
    }
    // Without a split this hand keeps the whole rake. With a split, balanceRuns sets this run's
    // share, and the second hand gets the rest of wholeHandRake.
    long firstRunRake = rake;
    if (splitRuns) {
      // Blind actions are tagged with this hand's number because the second-run Hand reuses the
      // same blind list under gameNumber + 1.
      for (PlayerAction action : blinds) {
        action.setOriginalGameNumber(gameNumber);
      }
      List<PlayerAction> secondRunPostriverActions = RunItTwiceAdjuster.makeRunItTwiceReturningBets(actions, seatDeclarations, blinds);
      firstRunRake = RunItTwiceAdjuster.balanceRuns(blinds, actions, secondRunPostriverActions, showdownPlayerResultsMap.get(0), wholeHandRake);
      // The second run reuses the preflop, preturn and preriver actions with the boards of index 1
      // and the results of showdown 1. It is stored rather than returned and is handed out by the
      // next parseNextHand call.
      runItTwiceSecondHand =
          new Hand(GGPOKER, gameNumber + 1, Tournament.NULL_TOURNAMENT, RING_GAMES, playMoney, tableDeclaration, gameDate, tableName, seatDeclarations,
                  blinds, heroHoleCards, actions.getPreflopActions(), actions.getFlop(1), actions.getPreturnPlayerActions(), actions.getTurn(1),
                  actions.getPreriverPlayerActions(), actions.getRiver(1), secondRunPostriverActions, showdownPlayerResultsMap.get(1), hero,
                  wholeHandRake - firstRunRake, totalPot, pots, cardsMap, getHandHistoryText().toString(), properties, new ArrayList<HandBountyInfo>(),
                  actions.isRunItTwice());
    }

    // The returned hand uses the boards of index 0 and firstRunRake.
    return new Hand(GGPOKER, gameNumber, Tournament.NULL_TOURNAMENT, RING_GAMES, playMoney, tableDeclaration, gameDate, tableName, seatDeclarations, blinds,
            heroHoleCards, actions.getPreflopActions(), actions.getFlop(0), actions.getPreturnPlayerActions(), actions.getTurn(0),
            actions.getPreriverPlayerActions(), actions.getRiver(0), actions.getPostriverPlayerActions(), results, hero, firstRunRake, totalPot, pots, cardsMap,
            getHandHistoryText().toString(), properties, new ArrayList<HandBountyInfo>(), splitRuns);
  }

  /**
   * Fills a zero big or small blind in the table declaration with the amount of the first matching
   * posting. Limit games arrive with small blind 0 from tableGameType: stakes 0.50/1 give small
   * blind 0, which is then set from the first small-blind posting. With no such posting, findFirst
   * is empty and get throws NoSuchElementException; the size then stays zero and a warning is
   * logged.
   */
  private void correctBlinds(List<PlayerAction> blinds, TableDeclaration tableDeclaration) {
    if (tableDeclaration.getBigBlind() == 0) {
      try {
        long bb = blinds.stream().filter(playerAction -> playerAction.getActionType() == POSTS_BIG_BLIND).findFirst().get().getAmount();
        tableDeclaration.setBigBlind(bb);
        Log.info("Big blind corrected: " + bb + " cents.");
      } catch (NoSuchElementException e) {
        Log.warning("Cannot determine big blind, left as zero.");
      }
    }
    if (tableDeclaration.getSmallBlind() == 0) {
      try {
        long sb = blinds.stream().filter(playerAction -> playerAction.getActionType() == POSTS_SMALL_BLIND).findFirst().get().getAmount();
        tableDeclaration.setSmallBlind(sb);
        Log.info("Small blind corrected: " + sb + " cents.");
      } catch (NoSuchElementException e) {
        Log.warning("Cannot determine small blind, left as zero.");
      }
    }
  }

  /**
   * Play money is decided by the declaration text alone.
   */
  private boolean isPlayMoney(boolean zoomHand, String firstLine) {
    return firstLine.contains("Play Money");
  }

  /**
   * Takes the date text from the end of the declaration. A line ending in '(ET)' keeps both of its
   * last two ' - ' segments, so 'X - A - B (ET)' yields 'A - B (ET)'. Any other line keeps only
   * the part after the last ' - '.
   */
  private DateTime parseGameDateTime(String gameText) {
    if (gameText.endsWith("(ET)")) {
      int lastDash = StringUtils.lastIndexOf(gameText, " - ");
      int secondLastDash = StringUtils.lastIndexOf(gameText, " - ", lastDash - 1);
      String dateText = gameText.substring(secondLastDash + 3);
      return ggDateParser.parseGameDate(dateText);
    }
    else {
      return ggDateParser.parseGameDate(substringAfterLast(gameText, " - "));
    }
  }
  
  /**
   * Sums every fee listed after the rake on the pot line. The text after the last '| Rake ' gets
   * 'Rake ' put back in front and is split on '|'. The last space-separated word of each segment
   * is parsed, so 'Rake 0.5 | Jackpot 0.2' adds '0.5' and '0.2', which parseAmountInCents pads to
   * '0.50' and '0.20'. A pot line with no rake gives 0.
   */
  private long parseRake(String text) {
    String fees = substringAfterLast(text, "| Rake ");
    if (isBlank(fees)) {
      return 0;
    }
    long rake = 0;
    for (String fee : ("Rake " + fees).split("\\|")) {
      String amount = substringAfterLast(fee.trim(), " ");
      // A segment whose last word is blank is skipped rather than parsed.
      if(isNotBlank(amount)) {
        rake +=parseAmountInCents(amount);
      }
    }
    return rake;
  }

  /**
   * Builds the known-cards map from the summary seat lines, then sets the hero's own hole cards,
   * replacing anything the summary showed for that seat.
   */
  private Map<Player, Cards> extractCards(String playerName, Card[] playerDownCards, SeatPlayer[] seatDeclarations) {
    Map<Player, Cards> cardsMap = createCardsMap(seatDeclarations);

    for (SeatPlayer seatDeclaration : seatDeclarations) {
      if (seatDeclaration.getPlayer().getName().equals(playerName)) {
        Cards cards = new Cards(playerDownCards);
        cardsMap.put(seatDeclaration.getPlayer(), cards);
      }
    }
    return cardsMap;
  }

  /**
   * Consumes the summary seat lines, stopping at the first non-seat token, and records the cards
   * of every seat that showed or mucked. Cards come from the last bracket pair on the line. Seat
   * numbers missing from seatDeclarations are ignored.
   */
  private Map<Player, Cards> createCardsMap(final SeatPlayer[] seatDeclarations) {
    final Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();
    skipUntil(TokenType.SEAT);
    while (getNextToken().getType() == TokenType.SEAT) {
      String seatText = getNextToken().getText();
      if (seatText.contains(" mucked [") || seatText.contains(" showed [")) {
        int seatNumber = Integer.parseInt(substringBetween(seatText, "Seat ", ":"));
        for (SeatPlayer seatDeclaration : seatDeclarations) {
          if (seatDeclaration.getSeatNumber() == seatNumber) {
            String[] cardStrings = seatText.substring(seatText.lastIndexOf('[') + 1, seatText.lastIndexOf(']')).split(" ");
            Cards cards = CardUtils.toCards(cardStrings);
            cardsMap.put(seatDeclaration.getPlayer(), cards);
            break;
          }
        }
      }
      readNextToken();
    }

    return cardsMap;
  }

  /**
   * Parses one tournament hand with the same steps as a ring hand. Unlike a ring hand, it always
   * reads the button from the table line and never splits a run-it-twice hand into two Hands. It
   * also keeps the full pot and rake and attaches bounty results.
   */
  private Hand parseTournamentHand() {
    String tournamentText = getNextToken().getText();

    boolean playMoney = GGUtils.isPlayMoneyTournament(tournamentText);
    String tournamentNumber = substringBetween(tournamentText, " Tournament #", ",");
    long gameNumber = parseGameNumber(tournamentText);
    String[] parts = tournamentText.split(" - ", 3);
    DateTime gameDate = parseGameDateTime(tournamentText);
    TableDeclaration tableDeclarationTemp = tableGameType(tournamentText);
    if (tableDeclarationTemp == null) {
      return null;
    }

    // The description is the first ' - ' segment after its first ', '.
    String description = parts[0].substring(parts[0].indexOf(", ") + 2);

    skipUntil(TABLE_DECLARATION);
    // Spaces become dashes and the tournament number goes in front, as in the example.
    String tableName = tableName(false).replace(' ', '-');
    tableName = tournamentNumber + "-" + tableName; // T4543299-1-Table-1

    TableSize maxPlayers = maxPlayersDeclaration(getNextToken().getText());
    Tournament tournament = new Tournament(gameDate, description, tournamentNumber, tableDeclarationTemp.getGameType(), maxPlayers);

    int button = buttonDeclaration();

    skipUntil(SEAT);
    SeatPlayer[] seatDeclarations = playerDeclarations();
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }

    List<PlayerAction> blinds = blindDeclarations();
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }
    long ante = determineAnte(blinds);
    TableDeclaration tableDeclaration = new TableDeclaration(tableDeclarationTemp.getGameType(), tableDeclarationTemp.getBigBlind(),
            tableDeclarationTemp.getSmallBlind(), tableDeclarationTemp.getBigBet(), tableDeclarationTemp.getSmallBet(), ante, maxPlayers);

    PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);
    dealingDownCards();
    String playerName = playerName();
    if (playerName == null) { // Data-mined / purchased hand
      noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber + ". Data-mined or purchased hands not supported.");
      return null;
    }

    Player hero = new Player(GGPOKER, playerName());
    Card[] heroHoleCards = heroHoleCards();

    Map<Player, Cards> cardsMap = new HashMap<Player, Cards>();

    Actions actions = readActions(cardsMap);

    while (getNextToken().getType() != POT_SUMMARY) { readNextToken(); }

    long totalPot = GGPotSplitter.parseTotalPot(getNextToken().getText());
    List<Long> pots = GGPotSplitter.parsePot(getNextToken().getText());

    long rake = parseRake(getNextToken().getText());

    List<Result> results = actions.getResultDeclarations();

    // Results of runs 0 and 1 are merged into this one Hand and the run state is reset, so no held
    // second hand follows a tournament hand. Results filed under showdown 2 are not added.
    if (isRunItTwice) {
      results = new ArrayList<Result>();

      for (int run = 0; run < 2; run++) {
        if (showdownPlayerResultsMap.get(run) != null) {
          results.addAll(showdownPlayerResultsMap.get(run));
        }
      }

      isRunItTwice = false;
      showdownPlayerResultsMap.clear();
      showdownCurrentNumber = -1;
    }

    cardsMap.putAll(extractCards(hero.getName(), heroHoleCards, seatDeclarations));

    List<HandBountyInfo> bounties = actions.getBountyInfo();
    correctBlinds(blinds, tableDeclaration);

    return new Hand(GGPOKER, gameNumber, tournament, TOURNAMENTS, playMoney, tableDeclaration, gameDate, tableName, seatDeclarations, blinds, heroHoleCards,
            actions.getPreflopActions(), actions.getFlop(0), actions.getPreturnPlayerActions(), actions.getTurn(0), actions.getPreriverPlayerActions(),
            actions.getRiver(0), actions.getPostriverPlayerActions(), results, hero, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(),
            new GameProperties(), bounties, false);
  }

  /**
   * Returns the largest live ante, so a short all-in ante does not lower it: antes of 10, 10 and 5
   * give 10. Dead money is left out, and a hand with no antes gives 0.
   */
  private long determineAnte(List<PlayerAction> blinds) {
    long ante = 0;
    for (PlayerAction blind : blinds) {
      if (blind.getActionType() == POSTS_ANTE && !blind.isDeadMoney()) {
        ante = Math.max(ante, blind.getAmount());
      }
    }
    return ante;
  }

  /**
   * Sorts the remaining action tokens into four street buckets and collects boards, results,
   * bounties and a run-it-twice flag. Each board header switches the bucket, so an action lands on
   * the street of the last header seen. Boards are keyed by run: a shared flop or turn goes under
   * both 0 and 1, first-run boards under 0, and second or third boards under the index from runOf.
   */
  private Actions readActions(Map<Player, Cards> cardsMap) {
    List<Token> tokens = getRemainingTokens();

    List<PlayerAction> preflopActions = new ArrayList<PlayerAction>();
    List<PlayerAction> preturnPlayerActions = new ArrayList<PlayerAction>();
    List<PlayerAction> preriverPlayerActions = new ArrayList<PlayerAction>();
    List<PlayerAction> postriverPlayerActions = new ArrayList<PlayerAction>();

    Map<Integer, Card[]> flops = new HashMap<>();
    Map<Integer, Card> turns = new HashMap<>();
    Map<Integer, Card> rivers = new HashMap<>();

    List<PlayerAction> bucket = preflopActions;
    List<Result> resultDeclarations = new ArrayList<Result>();
    Street street = PREFLOP;
    boolean runItTwice = false;
    List<HandBountyInfo> bountyInfo = new ArrayList<>();

    for (Token token : tokens) {
      if (token.getType() == DEALING_FLOP) {
        bucket = preturnPlayerActions;
        // A single flop belongs to both runs, so a later second turn sits on the same flop.
        if (token.getText().startsWith("*** FLOP ***")) {
          flops.put(0, flop(token));
          flops.put(1, flop(token));
        }
        else if (token.getText().startsWith("*** FIRST FLOP ***")) {
          flops.put(0, flop(token));
          runItTwice = true;
        }
        else {
          flops.put(runOf(token), flop(token));
        }
        street = FLOP;
      }
      else if (token.getType() == DEALING_TURN) {
        if (token.getText().startsWith("*** TURN ***") || token.getText().startsWith("*** FIRST TURN ***")) {
          turns.put(0, turn(token));
          turns.put(1, turn(token));
        }
        else {
          turns.put(runOf(token), turn(token));
          runItTwice = true;
        }
        bucket = preriverPlayerActions;
        street = TURN;
      }
      else if (token.getType() == DEALING_RIVER) {
        // Once set, the flag is not cleared by a later river header.
        if (!runItTwice) {
            runItTwice = token.getText().startsWith("*** SECOND RIVER ***");
        }
        // '*** SECOND RIVER ***' does not contain '*** RIVER ***', so only the first or only river
        // is stored under index 0.
        if (token.getText().contains("*** RIVER ***") || token.getText().startsWith("*** FIRST RIVER ***")) {
          rivers.put(0, river(token));
        }
        else {
          rivers.put(runOf(token), river(token));
        }
        bucket = postriverPlayerActions;
        street = RIVER;
      }
      else if (token.getType() == PLAYER_WINS) {
        resultDeclarations.add(createResultDeclaration(token));
      }
      else if (token.getType() == PLAYER_WINS_BOUNTY) {
        bountyInfo.addAll(createBountyAction(token));
      }
      else if (token.getType() == PLAYER_CASHES_OUT) {
        resultDeclarations.add(createCashesOutDeclaration(token));
      }
      else if (token.getType() != DEALING_PREFLOP) {
        // Preflop headers carry no board; any other token is kept only when it is a player action.
        if (token.isPlayerAction()) {
          bucket.add(parsePlayerAction(token, street, cardsMap));
        }
      }
    }

    return new Actions(preflopActions, preturnPlayerActions, preriverPlayerActions, postriverPlayerActions,
            bountyInfo, flops, turns, rivers, resultDeclarations, runItTwice);
  }

  /**
   * Second boards map to run 1 and third boards to run 2.
   */
  private static int runOf(Token token) {
    return token.getText().startsWith("*** THIRD ") ? 2 : 1;
  }

  /**
   * Turns a bounty line into one entry per winner. For 'A, B split the X for eliminating C', X is
   * divided by the number of names with integer division, so a parsed 1001 gives 500 to each of
   * two players. 'A wins X for eliminating C' gives A the whole amount. The eliminated name ends
   * before ' and their own bounty', or at the end of the line.
   */
  private List<HandBountyInfo> createBountyAction(Token token) {
    String text = token.getText();
    String eliminatedPlayerName = substringAfter(text, " for eliminating ");
    eliminatedPlayerName = substringBefore(eliminatedPlayerName, " and their own bounty");
    Player eliminatedPlayer = new Player(GGPOKER, eliminatedPlayerName);

    List<HandBountyInfo> bounties = new ArrayList<>();

    if (text.contains(" split the ")) {
      String playerNames = substringBefore(text, " split the ");
      String[] split = playerNames.split(", ");
      String amountString = substringBetween(text, " split the ", " for eliminating ");
      long amount = parseAmountInCents(amountString);

      for (String playerName : split) {
        Player player = new Player(GGPOKER, playerName);
        long splitAmount = amount / split.length;
        HandBountyInfo bountyInfo = new HandBountyInfo(player, splitAmount, eliminatedPlayer);
        bounties.add(bountyInfo);
      }
    } else {
      String playerName = substringBefore(text, " wins ");
      Player player = new Player(GGPOKER, playerName);
      String amountString = substringBetween(text, " wins ", " for eliminating ");
      long amount = parseAmountInCents(amountString);
      HandBountyInfo bountyInfo = new HandBountyInfo(player, amount, eliminatedPlayer);
      bounties.add(bountyInfo);
    }

    return bounties;
  }

  /**
   * Reads tokens until the current one is SUMMARY, which stays current on return. While
   * isRunItTwice is set, win lines are filed in showdownPlayerResultsMap under the current
   * showdown index rather than returned, so readActions gets win lines only when the flag is off.
   */
  private List<Token> getRemainingTokens() {
    List<Token> tokens = new ArrayList<Token>();

    while (tokenTypeIsNot(null, SUMMARY)) {
      Token token = getNextToken();

      if (isRunItTwice && token.getType() == PLAYER_WINS) {
        if (!showdownPlayerResultsMap.containsKey(showdownCurrentNumber)) {
          showdownPlayerResultsMap.put(showdownCurrentNumber, new ArrayList<Result>());
        }
        showdownPlayerResultsMap.get(showdownCurrentNumber).add(createResultDeclaration(token));
      } else {
        tokens.add(token);
      }
      readNextToken();
    }
    return tokens;
  }

  /**
   * Parses 'P collected X from ...'. The amount starts 11 characters after the name (the length of
   * ' collected ') and ends at the last ' from '. 'P1 collected 12.5 from side pot-2' gives P1,
   * parseAmountInCents('12.5') and 'from side pot 2'. A ' from pot' line gets an empty
   * description.
   */
  private Result createResultDeclaration(Token token) {
    String text = token.getText();

    String playerName = text.substring(0, text.indexOf(" collected "));
    Player player = new Player(GGPOKER, playerName);

    int postPosition = text.lastIndexOf(" from ");
    String amountString = text.substring(playerName.length() + 11, postPosition);
    long amount = parseAmountInCents(amountString);

    String description;
    if (text.contains(" from main pot")) {
      description = "from main pot";
    }
    else if (text.contains(" from side pot-")) {
      // 15 is the length of ' from side pot-', so index points at the character after the dash,
      // and one character is taken.
      int index = text.indexOf(" from side pot-") + 15;
      description = "from side pot " + text.substring(index, index + 1);
    }
    else if (text.contains("from side pot")) {
      description = "from side pot";
    }
    else {
      description = "";
    }
    return new Result(player, amount, description);
  }

  /**
   * Handles two line shapes. 'P: Receives Cashout (X)' and 'P: Pays Cashout Risk (X)' take X from
   * the first parentheses, positive when received and negated when paid. 'P cashed out the hand
   * for X | ...' takes X before ' | ', or the rest of the line when there is no ' | '.
   */
  private Result createCashesOutDeclaration(Token token) {
    String text = token.getText();
    
    if (text.contains(": Receives Cashout (") || text.contains(": Pays Cashout Risk (")) {
      Player player = new Player(GGPOKER, substringBefore(text, ": "));
      long amount = parseAmountInCents(substringBetween(text, "(", ")"));
      return new Result(player, text.contains(": Pays Cashout Risk (") ? -amount : amount, "cashed out the hand");
    }
    
    String cashedOutText = " cashed out the hand for ";
    String playerName = text.substring(0, text.indexOf(cashedOutText));
    Player player = new Player(GGPOKER, playerName);
    String afterCashedOut = substringAfter(text, cashedOutText);
    String amountString = substringBefore(afterCashedOut, " | ");
    long amount = parseAmountInCents(amountString);
    String description = "cashed out the hand";
    return new Result(player, amount, description);
  }

  /**
   * Takes the text between the first and last single quote of the table line. Fast-fold names lose
   * everything from their last dot, so 'NLH 5.7' becomes 'NLH 5'; other names lose a trailing '
   * fast'.
   */
  private String tableName(boolean zoomPoker) {
    String quotedText = getNextToken().getText();
    String name = quotedText.substring(quotedText.indexOf('\'') + 1, quotedText.lastIndexOf('\''));
    if (zoomPoker) {
    	return substringBeforeLast(name, ".");
    }
    return removeEnd(name, " fast");
  }

  /**
   * The number sits between the first '#' and the next ':'. If it does not parse, the first two
   * characters are dropped and parsing is tried again, so 'RC123' gives 123. A second failure lets
   * NumberFormatException propagate.
   */
  private long parseGameNumber(String gameText) {
	String text = substringBetween(gameText, "#", ":");
	Long val = null;
	try {
		val = Long.parseLong(text);
	}
	catch(NumberFormatException e) {
		text = text.substring(2);
		val = Long.parseLong(text);
	}
    return val;
  }

  /**
   * Joining '] [' lets a flop written in two bracket groups, such as '[Ah Kd] [2c]', be read as
   * '[Ah Kd 2c]'. Only the first three cards are used.
   */
  private Card[] flop(Token token) {
    String text = token.getText();
    if (text.contains("] [")) {
      text = text.replace("] [", " ");
    }
    String cardsText = substringBetween(text, "[", "]");
    String[] split = cardsText.split(" ");
    Card card1 = toCard(split[0]);
    Card card2 = toCard(split[1]);
    Card card3 = toCard(split[2]);
    return new Card[]{card1, card2, card3};
  }

  /**
   * The new card is the content of the last bracket pair, so '[Ah Kd 2c] [5s]' gives 5s; river
   * works the same way.
   */
  private Card turn(Token token) {
    String text = token.getText();
    String textAfterBracket = substringAfterLast(text, "[");
    String cardString = substringBefore(textAfterBracket, "]");
    return toCard(cardString);
  }

  private Card river(Token token) {
    String text = token.getText();
    String textAfterBracket = substringAfterLast(text, "[");
    String cardString = substringBefore(textAfterBracket, "]");
    return toCard(cardString);
  }

  /**
   * True when the current token's type is not among the given types.
   */
  private boolean tokenTypeIsNot(TokenType... tokenTypes) {
    return !ArrayUtils.contains(tokenTypes, getNextToken().getType());
  }

  /**
   * Builds a PlayerAction for the given street from an action token. Names are cut at each marker,
   * and the fixed offsets are the marker lengths: 8 for ': calls ' and ': checks', 7 for ': bets
   * ', 9 for ': raises '. Shown cards are also put into cardsMap. Any other token type throws
   * IllegalStateException.
   */
  private PlayerAction parsePlayerAction(Token token, Street street, Map<Player, Cards> cardsMap) {
    String text = token.getText();
    TokenType tokenType = token.getType();
    boolean isAllIn = text.endsWith(IS_ALL_IN_SUFFIX);
    boolean capped = text.contains(HAS_REACHED_THE_CAP);

    switch (tokenType) {
      case PLAYER_FOLDS: {
        String playerName = text.substring(0, text.indexOf(": folds"));
        Player player = new Player(GGPOKER, playerName);
        return new PlayerAction(player, FOLDS, 0, street, isAllIn, capped);
      }
      case PLAYER_CALLS: {
        String playerName = text.substring(0, text.indexOf(": calls "));
        String amountText = text.substring(playerName.length() + 8);
        long amount = parseAmountFromPlayerAction(amountText);
        Player player = new Player(GGPOKER, playerName);
        return new PlayerAction(player, CALLS, amount, street, isAllIn, capped);
      }
      case PLAYER_CHECKS: {
        String playerName = text.substring(0, text.length() - 8);
        Player player = new Player(GGPOKER, playerName);
        return new PlayerAction(player, CHECKS, 0, street, isAllIn, capped);
      }
      case PLAYER_BETS: {
        String playerName = text.substring(0, text.indexOf(": bets "));
        Player player = new Player(GGPOKER, playerName);
        String amountText = text.substring(playerName.length() + 7);
        long amount = parseAmountFromPlayerAction(amountText);
        return new PlayerAction(player, BETS, amount, street, isAllIn, capped);
      }
      case PLAYER_RAISES: {
        String playerName = text.substring(0, text.indexOf(": raises "));
        Player player = new Player(GGPOKER, playerName);
        String amountText = text.substring(playerName.length() + 9);
        // A raise line states the total after ' to ', so 'raises 2 to 4' is stored as RAISES_TO 4.
        String toAmountString = substringAfterLast(amountText, " to ");
        long amount = parseAmountFromPlayerAction(toAmountString);
        return new PlayerAction(player, RAISES_TO, amount, street, isAllIn, capped);
      }
      case PLAYER_SHOWS: {
        String playerName = text.substring(0, text.indexOf(": shows "));
        Player player = new Player(GGPOKER, playerName);
        String description;
        // The hand description comes from the last parenthesised part, if there is one.
        if (text.contains("(")) {
          int openingBracketPos = text.lastIndexOf('(');
          int closingBracketPos = text.lastIndexOf(')');
          description = text.substring(openingBracketPos + 1, closingBracketPos);
        }
        else {
          description = "";
        }
        String cardsString = substringBetween(text, "shows [", "]");
        if (cardsString != null && !isBlank(cardsString)) {
          cardsMap.put(player, new Cards(toCards(cardsString)));
        }
        return new PlayerAction(player, SHOWS, 0, street, description, isAllIn, capped);
      }
      case PLAYER_MUCKS: {
        String playerName = text.substring(0, text.indexOf(": mucks hand"));
        Player player = new Player(GGPOKER, playerName);
        return new PlayerAction(player, MUCKS, 0, street, isAllIn, capped);
      }
      // For 'Uncalled bet (X) returned to P', X ends one character before ' returned to ', at the
      // closing parenthesis. It is recorded as a negative BETS amount on the current street.
      case PLAYER_BET_RETURNED: {
        String returnedTo = " returned to ";
        int pos = text.indexOf(returnedTo);
        String playerName = text.substring(pos + returnedTo.length());
        Player player = new Player(GGPOKER, playerName);

        String amountText = text.substring("Uncalled bet (".length(), pos - 1);
        long amount = -parseAmountInCents(amountText);

        return new PlayerAction(player, BETS, amount, street, false, false);
      }
    }
    throw new IllegalStateException("Don't know how to parse player action " + tokenType);
  }

  /**
   * Strips an all-in or cap suffix before parsing, so '4 and is all-in' parses '4'.
   */
  private long parseAmountFromPlayerAction(String amountText) {
    long amount;
    if (amountText.endsWith(IS_ALL_IN_SUFFIX)) {
      amount = parseAmountInCents(substringBefore(amountText, IS_ALL_IN_SUFFIX));
    }
    else if (amountText.contains(HAS_REACHED_THE_CAP)) {
      amount = parseAmountInCents(substringBefore(amountText, HAS_REACHED_THE_CAP));
    }
    else {
      amount = parseAmountInCents(amountText);
    }
    return amount;
  }

  /**
   * Leaves the current token on the line after '*** HOLE CARDS ***'.
   */
  private void dealingDownCards() {
    skipUntil(DEALING_DOWN_CARDS);
    readNextToken();
  }

  /**
   * Finds the hero, the player on the first 'Dealt to' line that shows cards in brackets. Lines
   * without cards are skipped, and reaching the flop or EOF gives null. On success the current
   * token stays on the hero's line for heroHoleCards.
   */
  private String playerName() {
    skipUntil(TokenType.DEALT_TO_PLAYER, DEALING_FLOP, EOF);
    while (getNextToken().getType() == TokenType.DEALT_TO_PLAYER) {
      String text = getNextToken().getText();
      String dealtTo = substringAfter(text, "Dealt to ");
      if (dealtTo.contains("[")) {
        return substringBeforeLast(dealtTo, " [");
      }
      else {
        readNextToken();
      }
    }
    return null;
  }

  /**
   * Reads the cards from the last bracket pair on the next 'Dealt to' line, then advances one
   * token.
   */
  private Card[] heroHoleCards() {
    skipUntil(TokenType.DEALT_TO_PLAYER);
    String text = getNextToken().getText();
    String afterBracket = substringAfterLast(text, "[");
    String cardsText = substringBefore(afterBracket, "]");
    Card[] cards = toCards(cardsText);
    readNextToken();
    return cards;
  }

  /**
   * Cards are separated by single spaces.
   */
  private Card[] toCards(String cardsText) {
    String[] cardStrings = cardsText.split(" ");
    Card[] cards = new Card[cardStrings.length];
    for (int i = 0; i < cardStrings.length; i++) {
      cards[i] = toCard(cardStrings[i]);
    }
    return cards;
  }

  /**
   * @param amount amount string as written in the hand history
   * @return value in cents.
   */
  private long parseAmountInCents(String amount) {
	// The 'Rs.' prefix is removed first so its dot is not taken for a decimal point. A single
	// decimal digit is then padded to two, so '0.5' becomes '0.50' and '12.5' becomes '12.50'.
	String corrected = StringUtils.removeStart(amount, "Rs.");
	if(corrected.contains(".")) {
		int cut = corrected.indexOf(".");
		if(corrected.substring(cut+1).length() == 1) {
			corrected = corrected + "0";
		}
	}
    // Replacement characters are turned into zeros before the final parse.
    corrected = removeUnicodeReplacementChars(corrected);
    return CustomNumberParser.parse(corrected);
  }

  /**
   * Replaces each U+FFFD with '0' and logs a warning, so the text still parses, though the digit
   * it stood for is unknown.
   */
  private String removeUnicodeReplacementChars(String text) {
    if (text.contains(new String(new char[] {'\ufffd'}))) {
      Log.warning("GGPoker hand contains U+FFFD characters (replacing with zero -> not accurate hand) in line: " + text);
      text = text.replaceAll(new String(new char[] {'\ufffd'}), "0");
    }
    return text;
  }

  /**
   * Reads blind, ante, straddle and dead-blind lines into actions and ignores any other line.
   * Stops at the hole cards header or a cancellation. Returns an empty list when the current token
   * is already the hole cards header. Otherwise at least one token is consumed, since each pass
   * advances one token.
   */
  private List<PlayerAction> blindDeclarations() {
    List<PlayerAction> blinds = new ArrayList<PlayerAction>();

    if (getNextToken().getType() == DEALING_DOWN_CARDS) {
      return blinds;
    }

    do {
      if (getNextToken().getType() == DEAD_BLIND) {
        String text = getNextToken().getText();

        String separator = ": posts missed blind ";
        Player player = new Player(GGPOKER, text.substring(0, text.indexOf(separator)));
        String rest = text.substring(text.indexOf(separator) + separator.length());
        // Dead blinds are marked as dead money, which determineAnte skips.
        blinds.add(PlayerAction.deadMoney(player, parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX)), rest.endsWith(IS_ALL_IN_SUFFIX)));
      }
      else if (getNextToken().getType() == BIG_BLIND) {
        String text = getNextToken().getText();

        String separator = ": posts big blind ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(GGPOKER, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
        long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
        blinds.add(new BigBlind(player, amountInCents, allIn));
      }
      else if (getNextToken().getType() == SMALL_BLIND) {
        String text = getNextToken().getText();

        String separator = ": posts small blind ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(GGPOKER, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
        long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
        blinds.add(new SmallBlind(player, amountInCents, allIn));
      }
      else if (getNextToken().getType() == SMALL_AND_BIG_BLIND) {
        String text = getNextToken().getText();

        String separator = ": posts small & big blinds ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(GGPOKER, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
        long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
        // A combined posting is split one third to the small blind and two thirds to the big
        // blind, so 150 gives 50 and 100. Only the big blind carries the all-in flag.
        blinds.add(new SmallBlind(player, amountInCents / 3, false));
        blinds.add(new BigBlind(player, (int) (amountInCents / 1.5), allIn));
      }
      else if (getNextToken().getType() == ANTE) {
        String text = getNextToken().getText();

        String separator = ": posts the ante ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(GGPOKER, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        // Only the first word after the marker is the amount, so any suffix is ignored and antes
        // are never all-in.
        long amountInCents = parseAmountInCents(rest.split(" ")[0]);
        blinds.add(new PlayerAction(player, POSTS_ANTE, amountInCents, PREFLOP, false, false));
      }
      else if (getNextToken().getType() == STRADDLE) {
        String text = getNextToken().getText();

        String separator = ": straddle ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(GGPOKER, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(IS_ALL_IN_SUFFIX);
        long amountInCents = parseAmountInCents(removeEnd(rest, IS_ALL_IN_SUFFIX));
        blinds.add(new Straddle(player, amountInCents, allIn));
      }
      readNextToken();
    }
    while (getNextToken().getType() != DEALING_DOWN_CARDS && getNextToken().getType() != HAND_CANCELED);

    return blinds;
  }

  /**
   * Reads the game type and stakes from the declaration, and returns null after a warning for
   * unsupported games. The ante comes from parentheses inside the stakes, and the size is always
   * TEN_PLAYERS; both callers replace these with the posted ante and the size from the table line.
   */
  private TableDeclaration tableGameType(String firstLine) {
    GameType gameType;
    try {
      gameType = parseGameType(firstLine);
    }
    catch (UnknownGameTypeException e) {
      warner.warn(e.getMessage() + ((getFile() == null) ? "" : "" + getFile().getAbsolutePath()));
      return null;
    }

    String blindsText = "";
    // With a currency code, the stakes lie between the first '(' and the code.
    if (firstLine.contains(" USD)")) {
      blindsText = firstLine.substring(firstLine.indexOf('(') + 1, firstLine.indexOf(" USD)"));
    }
    else if (firstLine.contains(" EUR)")) {
      blindsText = firstLine.substring(firstLine.indexOf('(') + 1, firstLine.indexOf(" EUR)"));
    }
    else if (!firstLine.contains(" INR)")) {
      // look for the first bracketed part that contains the blinds
      boolean foundBlinds = false;
      int start = 0;
      int end = 0;
      while (!foundBlinds) {
        start = firstLine.indexOf("(", end);
        // When no further '(' is found, the scan ends and the whole line is used as the stakes
        // text.
        if (start <= 0) {
          blindsText = firstLine;
          break;
        }
        end = firstLine.indexOf(")", start + 1);
        blindsText = firstLine.substring(start + 1, end);
        if (blindsText.contains("/")) {
          foundBlinds = true;
        }
        else {
          // Moves past this ')' so the next search starts after it.
          end = end + 1;
        }
      }
    }
    else {
      blindsText = firstLine.substring(firstLine.indexOf('(') + 1, firstLine.indexOf(" INR)"));
    }
    
    String betsText;
    
    // Anything after ' - ' inside the stakes is dropped.
    if (blindsText.contains(" - ")) {
      betsText = substringBefore(blindsText, " - ");
    }
    else {
      betsText = blindsText;
    }

    String[] bets = betsText.split("/"); // 0.25/0.50

    long ante;
    // The bracket scan of '(1/2(0.5))' leaves '1/2(0.5', so bets[1] is '2(0.5': the ante is parsed
    // from '0.5' and the big blind from '2'.
    if (bets[1].contains("(")) { // Handle small stakes games with Ante
      ante = parseAmountInCents(substringAfter(bets[1], "(").replace(")", ""));
      bets[1] = substringBefore(bets[1], "(");
    }
    else {
      ante = 0;
    }

    long smallBet;
    long bigBet;
    long smallBlind;
    long bigBlind;
    // Limit stakes are the small and big bet; the big blind is set to the small bet and the small
    // blind left at 0 for correctBlinds to fill.
    if (gameType == LIMIT_TEXAS_HOLDEM) {
      smallBet = parseAmountInCents(bets[0]);
      bigBet = parseAmountInCents(bets[1]);
      smallBlind = 0;
      bigBlind = smallBet;
    }
    else {
      smallBet = 0;
      bigBet = 0;
      smallBlind = parseAmountInCents(bets[0]);
      bigBlind = parseAmountInCents(bets[1]);
    }

    return new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, TableSize.TEN_PLAYERS);
  }

  /**
   * Maps declaration text to a game type by substring tests whose order matters. Capped hold'em is
   * tested before plain no-limit hold'em. Hi/Lo and 5- and 6-card Omaha come before plain Omaha,
   * and 'PLO-5' before 'PLO'. Three mixed or variant games, and any unmatched text, raise
   * UnknownGameTypeException.
   */
  private GameType parseGameType(String text) {
    if (text.contains("6+ Hold'em")) {
      throw new UnknownGameTypeException("Unsupported game type: 6+ Hold'em");
    }
    if (text.contains("Mixed Hold'em")) {
      throw new UnknownGameTypeException("Unsupported game type: Mixed Hold'em");
    }
    if (text.contains("Mixed NLH/PLO")) {
      throw new UnknownGameTypeException("Unsupported game type: Mixed NLH/PLO");
    }

    // Used only in the message of the final exception, but computed before any match is tried.
    String gameTypeString = getGameTypeString(text);

    if (text.contains("Hold'em No Limit") && text.contains(" Cap ")) {
      return CAP_NO_LIMIT_HOLDEM;
    }
    if (text.contains("Hold'em No Limit") || text.contains("Hold'em") && text.contains("No Limit")) {
      return NO_LIMIT_TEXAS_HOLDEM;
    }
    if (text.contains("Hold'em Pot Limit")) {
      return POT_LIMIT_HOLDEM;
    }
    if (text.contains("Hold'em Limit")) {
      return LIMIT_TEXAS_HOLDEM;
    }
    if (text.contains("6 Card Omaha Hi/Lo")) {
      return HI_LO_POT_LIMIT_OMAHA_6;
    }
    if (text.contains("5 Card Omaha Hi/Lo")) {
      return HI_LO_POT_LIMIT_OMAHA_5;
    }
    if (text.contains("Omaha Hi/Lo Limit") || text.contains("Omaha Hi/Lo Pot Limit")) {
      return HI_LO_LIMIT_OMAHA;
    }
    if (text.contains("5 Card Omaha Pot Limit") || text.contains("PLO-5")) {
      return POT_LIMIT_OMAHA_5;
    }
    if (text.contains("6 Card Omaha Pot Limit")) {
      return POT_LIMIT_OMAHA_6;
    }
    if (text.contains("Courchevel Pot Limit")) {
      return POT_LIMIT_OMAHA_COURCHEVEL;
    }
    if (text.contains("Courchevel Hi/Lo")) {
      return HI_LO_POT_LIMIT_OMAHA_COURCHEVEL;
    }
    if (text.contains("Omaha Pot Limit") || text.contains("PLO")) {
      return POT_LIMIT_OMAHA;
    }
    if (text.contains("Omaha No Limit") || text.contains("NLO")) {
      return NO_LIMIT_OMAHA;
    }
    if (text.contains("Omaha Hi/Lo No Limit")) {
      return HI_LO_NO_LIMIT_OMAHA;
    }

    throw new UnknownGameTypeException("Unsupported game type: " + gameTypeString);
  }

  /**
   * Extracts the game name between ': ' and the first '(' for error messages. Tournament
   * declarations are cut further: with ' - ', to the part after the first space between ', ' and '
   * - '; without it, to the last word.
   */
  private String getGameTypeString(String text) {
    String s = substringBetween(text, ": ", "(").trim();
    if (!s.contains("Tournament #")) {
      return s;
    }
    if (!s.contains(" - ")) {
      return substringAfterLast(s, " ");
    }
    s = substringBetween(s, ", ", " - ");
    s = substringAfter(s, " ");
    return s;
  }

  /**
   * Seat number from 'Seat #N is the button', or seat 1 when the line has none.
   */
  private int buttonDeclaration() {
    String text = getNextToken().getText();
    String afterSeatNumber = substringBetween(text, "Seat #", " is the button");
    if (isBlank(afterSeatNumber)) {
      return 1;
    }
    return Integer.parseInt(afterSeatNumber);
  }

  /**
   * Reads N from 'N-max' in the table line, so '6-max' gives 6; a missing or non-numeric value
   * gives TEN_PLAYERS.
   */
  private TableSize maxPlayersDeclaration(String text) {
    String s = substringBefore(text, "-max");
    String maxString = substringAfterLast(s, " ");
    Integer maxPlayers = Ints.tryParse(maxString);
    if (maxPlayers == null) {
      return TableSize.TEN_PLAYERS;
    }
    return TableSize.valueOf(maxPlayers);
  }

  /**
   * Reads seat lines until the first small blind, big blind, ante, hole cards or cancellation
   * token, skipping any other line.
   */
  private SeatPlayer[] playerDeclarations() {
    List<SeatPlayer> playerDeclarations = new ArrayList<SeatPlayer>();

    while (tokenTypeIsNot(SMALL_BLIND, BIG_BLIND, ANTE, TokenType.DEALING_DOWN_CARDS, HAND_CANCELED)) {
      if (getNextToken().getType() == TokenType.SEAT) {
        String text = getNextToken().getText();
        int chipsEnd = text.indexOf(" in chips");
        // Searching back from ' in chips' for '(' finds the stack's opening bracket even when the
        // name contains one.
        int chipsStart = text.lastIndexOf('(', chipsEnd) + 1;
        int colonPos = text.indexOf(':');
        // 5 is the length of 'Seat '. 'Seat 3: P1 (12.5 in chips)' gives seat 3, the name P1
        // (ending two characters before the stack, at ' ('), and a stack of
        // parseAmountInCents('12.5').
        int seatNumber = Integer.parseInt(text.substring(5, colonPos));
        String playerName = text.substring(colonPos + 2, chipsStart - 2);
        long stackSize = parseAmountInCents(text.substring(chipsStart, chipsEnd));
        boolean sittingOut = text.endsWith("is sitting out");

        playerDeclarations.add(new SeatPlayer(seatNumber, new Player(GGPOKER, playerName), stackSize, sittingOut));
      }
      readNextToken();
    }
    return playerDeclarations.toArray(new SeatPlayer[0]);
  }
}
