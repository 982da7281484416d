/*
 * Turns a line-oriented poker hand history into Hand objects for ring games and tournaments.
 * readNextToken classifies each trimmed line into a typed Token, which becomes the single
 * lookahead, and appends the line to the accumulated hand text. parseNextHand then consumes tokens
 * in a fixed section order: game declaration, table line, seats, posts, hole cards, actions up to
 * the summary, pot and rake, then the summary seat lines. Run-it-twice state (isRunItTwice,
 * showdownCurrentNumber, showdownPlayerResultsMap, runItTwiceSecondHand, clearRunItTwiceHand) is
 * shared by the tokenizer and the parsers, so one two-board ring hand comes back as two Hands over
 * consecutive calls. cardsMissingError lets the summary's board line supply cards that failed to
 * parse.
 */
package com.evlador.parser.networks.pokerstars;

import static com.evlador.parser.commonslangrepackaged.StringUtils.isNumeric;
import static com.evlador.parser.commonslangrepackaged.StringUtils.lastIndexOf;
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
import static com.evlador.parser.model.GameType.NO_LIMIT_OMAHA_5;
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
import static com.evlador.parser.model.PlayerActionType.POSTS_GIANT_BLIND;
import static com.evlador.parser.model.PlayerActionType.POSTS_SMALL_BLIND;
import static com.evlador.parser.model.PlayerActionType.RAISES_TO;
import static com.evlador.parser.model.PlayerActionType.SHOWS;
import static com.evlador.parser.model.PokerNetwork.POKER_STARS;
import static com.evlador.parser.model.Street.PREFLOP;
import static com.evlador.parser.model.TableType.RING_GAMES;
import static com.evlador.parser.model.TableType.TOURNAMENTS;
import static com.evlador.parser.model.Tournament.NULL_TOURNAMENT;
import static com.evlador.parser.networks.pokerstars.PokerStarsUtils.containsCurrencySymbol;
import static com.evlador.parser.networks.pokerstars.PokerStarsUtils.isPlayMoneyTournament;
import static com.evlador.parser.parsingsupport.tokens.TokenType.*;
import static java.util.Arrays.asList;
import static java.util.Locale.ENGLISH;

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
import com.evlador.parser.model.GiantBlind;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.HandBountyInfo;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.SmallBlind;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.Warner;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Holds mutable per-hand state both in its own fields and in the inherited run-it-twice and token
 * fields, so one instance reads one stream, and its calls must not interleave.
 */
public class PokerStarsHandParser extends HandParser {

  /**
   * Home-game prefixes; isHomeGameDeclaration tests them only at the start of the declaration
   * line.
   */
  private static final String POKER_STARS_HOME_GAME_START = "PokerStars Home Game #";
  private static final String POKER_STARS_HOME_GAME_HAND_2 = "PokerStars Home Game Hand #";

  private static final List<String> HOME_GAME_STARTS = asList(POKER_STARS_HOME_GAME_START,
      POKER_STARS_HOME_GAME_HAND_2);

  /**
   * A declaration starting with one of these marks a fast-fold hand: its button is fixed to seat
   * 1, its table name is cut at the last dot and play money is judged from the stakes.
   */
  private static final List<String> ZOOM_HAND_STARTS =
      asList("PokerStars Zoom Hand #", "Betfair Zoom Hand #");

  /**
   * A line containing any of these anywhere becomes a GAME_DECLARATION token, so text ahead of the
   * prefix does not stop a match; this test runs before every other classification except end of
   * input.
   */
  private static final List<String> HAND_HISTORY_FILE_STARTS =
      asList("PokerStars Game #", "PokerStars Hand #", "Full Tilt Hand #", "PokerStars Zoom Hand #",
          "PokerStars Home Game #", POKER_STARS_HOME_GAME_HAND_2, "Sisal Hand #",
          "Betfair Hand #", "Betfair Zoom Hand #");

  /**
   * Stripped from amounts by parseAmountFromPlayerAction and used to set the all-in flag on
   * actions and blinds.
   */
  private static final String IS_ALL_IN_SUFFIX = " and is all-in";
  /**
   * Marks a capped action; everything from this marker on is dropped before an amount is parsed.
   */
  private static final String HAS_REACHED_THE_CAP = " and has reached the ";

  /**
   * Collects unsupported-game-type warnings; reset at the start of each parseNextHand call.
   */
  private final Warner warner = new Warner();
  /**
   * Kept apart from warner so isNoHeroWarning reports only the missing-hero case.
   */
  private final Warner noHeroPlayerWarner = new Warner();
  private final PokerStarsDateParser pokerStarsDateParser =
      new PokerStarsDateParser();
  /**
   * Set by flop, turn or river when card text cannot be parsed; the hand parsers then read one
   * line past the pot summary and, if it is a BOARD line, fill the missing streets with parseBoard
   * before clearing it.
   */
  private volatile boolean cardsMissingError = false;
  /**
   * Finds the first yyyy/mm/dd-shaped run; used by parseGameDateTime only when the line has no " -
   * " separator.
   */
  private final Pattern datePattern = Pattern.compile("(\\d{4}/\\d{2}/\\d{2})");
  /**
   * Matches a post with only an amount after "posts", optionally led by non-digit, non-space
   * characters such as a currency sign, e.g. "PlayerA: posts $0.15". Tested after the named post
   * types, so only unlabelled posts become DEAD_BLIND.
   */
  private static final Pattern PLAIN_POST =
      Pattern.compile("^.+: posts [^\\d\\s]*\\d[\\d.,]*( and is all-in)?$");
  // cards appended directly to a bet amount are stripped
  private static final Pattern CARDS_GLUED_TO_AMOUNT = Pattern.compile(
      "^(.+: (?:calls|bets|raises \\S+ to) \\D*\\d[\\d.,]*)(?:[2-9TJQKA][cdhs])+(\\s*)$");

  /**
   * The file is used here only in warning messages; lines come from the reader.
   */
  public PokerStarsHandParser(final Reader reader, final File file) {
    super(reader, file);
  }

  /**
   * True once warnNoHero has fired since the last parseNextHand call reset the warner.
   */
  public boolean isNoHeroWarning() {
    return noHeroPlayerWarner.isWarningGiven();
  }

  @Override
  public void readNextToken() {
    if (getNextToken().getType() == TokenType.EOF) {
      throw new ParserException(new EOFException());
    }
    String nextLine = readNextLine();
    // Character 160 is the non-breaking space; turning it into a plain space lets the substring
    // searches below, which all use ' ', match, and lets trim remove it.
    nextLine = replaceChars(nextLine, (char) 160, ' ');
    if (nextLine != null) {
      // Cuts cards glued onto a call, bet or raise amount, e.g. "PlayerA: calls $0.50AhKd" becomes
      // "PlayerA: calls $0.50"; the whole match, trailing whitespace included, is replaced by
      // group 1.
      nextLine = CARDS_GLUED_TO_AMOUNT.matcher(nextLine).replaceFirst("$1");
    }
    // The counter advances even when the end of input is reached.
    incrementLineNumber();
    if (nextLine != null) {
      // Trimmed so the startsWith, endsWith and equals tests below see no surrounding whitespace.
      nextLine = nextLine.trim();
    }
    // The first matching branch wins, so order matters: declarations beat seat lines, chat lines
    // (" said, \"") are ignored before any action pattern can match text inside them, named posts
    // come before PLAIN_POST, and " collected " lines count as PLAYER_COLLECTED only during a
    // numbered showdown.
    TokenType type;
    if (nextLine == null) {
      type = EOF;
      // The EOF token carries empty text, so callers reading getText never receive null.
      nextLine = "";
    } else if (isGameDeclarationLine(nextLine)) {
      type = GAME_DECLARATION;
    } else if (nextLine.startsWith("Table '")) {
      type = TABLE_DECLARATION;
    } else if (nextLine.startsWith("Seat ") && nextLine.contains(":") &&
        isNumeric(substringBetween(nextLine, "Seat ", ":"))) {
      type = SEAT;
    } else if (nextLine.contains(" said, \"")) {
      type = IGNORE;
    } else if (nextLine.contains(": posts small & big blinds ")) {
      type = SMALL_AND_BIG_BLIND;
    } else if (nextLine.contains(": posts small blind ")) {
      type = SMALL_BLIND;
    } else if (nextLine.contains(": posts big blind ")) {
      type = BIG_BLIND;
    } else if (nextLine.contains(": posts giant blind ")) {
      type = GIANT_BLIND;
    } else if (nextLine.contains(": posts the ante ")) {
      type = ANTE;
    } else if (PLAIN_POST.matcher(nextLine).matches()) {
      type = DEAD_BLIND;
    } else if (nextLine.equals("*** HOLE CARDS ***")) {
      type = DEALING_DOWN_CARDS;
    } else if (nextLine.startsWith("*** PRE-FLOP ***")) {
      type = DEALING_PREFLOP;
    } else if (nextLine.startsWith("*** FLOP ***") || nextLine.startsWith("*** FIRST FLOP ***")) {
      type = DEALING_FLOP;
    } else if (nextLine.startsWith("*** SECOND FLOP ***")) {
      type = DEALING_FLOP;
      // The inherited flag is set while tokenizing; parseRingGameHand reads it after readActions
      // has consumed the hand, to halve pot and rake, and parseNextHand reads it to hand out the
      // stored second run.
      isRunItTwice = true;
    } else if (nextLine.startsWith("*** TURN ***") || nextLine.startsWith("*** FIRST TURN ***")) {
      type = DEALING_TURN;
    } else if (nextLine.startsWith("*** SECOND TURN ***")) {
      type = DEALING_TURN;
      isRunItTwice = true;
    } else if (nextLine.startsWith("*** RIVER ***") || nextLine.startsWith("*** FIRST RIVER ***")) {
      type = DEALING_RIVER;
    } else if (nextLine.startsWith("*** SECOND RIVER ***")) {
      type = DEALING_RIVER;
      isRunItTwice = true;
    } else if (nextLine.startsWith("*** SHOW DOWN ***")) {
      // A single showdown ends run-it-twice mode, and -1 stops " collected " lines from being
      // classified as PLAYER_COLLECTED.
      isRunItTwice = false;
      showdownCurrentNumber = -1;
      type = SHOWDOWN;
    } else if (nextLine.startsWith("*** FIRST SHOW DOWN ***")) {
      // Index 0 or 1 selects the list in showdownPlayerResultsMap that getRemainingTokens fills
      // from the following " collected " lines.
      isRunItTwice = true;
      showdownCurrentNumber = 0;
      type = SHOWDOWN;
    } else if (nextLine.startsWith("*** SECOND SHOW DOWN ***")) {
      isRunItTwice = true;
      showdownCurrentNumber = 1;
      type = SHOWDOWN;
    } else if (nextLine.startsWith("*** SUMMARY ***")) {
      type = SUMMARY;
      showdownCurrentNumber = -1;
    } else if (showdownCurrentNumber >= 0 && nextLine.indexOf(" collected ") > 3) {
      type = PLAYER_COLLECTED;
    } else if (nextLine.startsWith("Board [")) {
      type = BOARD;
      // Also resets the showdown index, which SUMMARY has normally already done.
      showdownCurrentNumber = -1;
    } else if (nextLine.startsWith("Dealt to ")) {
      type = DEALT_TO_PLAYER;
    } else if (nextLine.contains(": folds")) {
      type = PLAYER_FOLDS;
    } else if (nextLine.contains(": calls ")) {
      type = PLAYER_CALLS;
    } else if (nextLine.endsWith(": checks")) {
      type = PLAYER_CHECKS;
    } else if (nextLine.contains(": bets ")) {
      type = PLAYER_BETS;
    } else if (nextLine.startsWith("Uncalled bet (")) {
      type = PLAYER_BET_RETURNED;
    } else if (nextLine.contains(": raises ")) {
      type = PLAYER_RAISES;
    } else if (nextLine.contains(": shows [")) {
      type = PLAYER_SHOWS;
    } else if (nextLine.contains(": mucks hand")) {
      type = PLAYER_MUCKS;
    } else if (nextLine.endsWith(" from pot") || nextLine.contains(" from side pot") ||
        nextLine.endsWith(" from main pot")) {
      type = PLAYER_WINS;
    } else if ((nextLine.contains(" wins ") || nextLine.contains("split the "))
        && nextLine.contains("for eliminating ")) {
      type = PLAYER_WINS_BOUNTY;
    } else if (nextLine.contains(" cashed out the hand for ")) {
      type = PLAYER_CASHES_OUT;
    } else if (nextLine.equals("Hand cancelled")) {
      type = HAND_CANCELED;
    } else if (nextLine.startsWith("Total pot ") && nextLine.contains("| Rake ")) {
      type = POT_SUMMARY;
    } else {
      type = UNKNOWN;
    }
    setNextToken(new Token(type, nextLine));
    // Every normalized line, the empty EOF line included, is appended to the text that later
    // becomes the Hand's history.
    getHandHistoryText().append(nextLine).append(SystemUtils.LINE_SEPARATOR);
  }

  /**
   * Substring search rather than prefix search, as described at HAND_HISTORY_FILE_STARTS.
   */
  private boolean isGameDeclarationLine(final String nextLine) {
    for (String start : HAND_HISTORY_FILE_STARTS) {
      if (nextLine.contains(start)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses the next hand in the hand history file and creates a hand
   *
   * @return null when no hand was parsed
   */
  @Override
  public Hand parseNextHand() throws HandWithoutHeroException {
    // At end of input null is returned only when no stored second run is waiting and no clean-up
    // is pending.
    if ((getNextToken().getType() == EOF) && !isRunItTwice && !clearRunItTwiceHand) {
      return null;
    }
    // Warnings are per call, so isNoHeroWarning reflects only the latest hand.
    noHeroPlayerWarner.resetWarning();
    warner.resetWarning();
    // Clean-up after a stored second run was returned; it also empties the per-showdown results
    // before the next hand fills them.
    if (clearRunItTwiceHand) {
      runItTwiceSecondHand = null;
      clearRunItTwiceHand = false;
      showdownCurrentNumber = -1;
      showdownPlayerResultsMap.clear();
    }
    // isRunItTwice is still true after a numbered showdown because SUMMARY does not reset it;
    // returning here consumes no tokens, so the lookahead stays on the next declaration.
    if (isRunItTwice) {
      clearRunItTwiceHand = true;
      isRunItTwice = false;
      return runItTwiceSecondHand;
    }
    if (getNextToken().getType() != GAME_DECLARATION) {
      return null;
    }
    String declaration = getNextToken().getText();
    // Tournament declarations contain " Tournament "; every other declaration is parsed as a ring
    // game.
    boolean tournamentHand = declaration.contains(" Tournament ");
    if (tournamentHand) {
      return parseTournamentHand();
    }

    return parseRingGameHand();
  }

  /**
   * Each helper reads from the current lookahead and advances it, so the call order below follows
   * the line order of a hand and cannot be rearranged.
   */
  private Hand parseRingGameHand() throws HandWithoutHeroException {
    final String firstLine = getNextToken().getText();

    final boolean homeGame = isHomeGameDeclaration(firstLine);
    final boolean zoomHand = ZOOM_HAND_STARTS.stream().anyMatch(firstLine::startsWith);

    // Takes the text between the first '#' and the next ':'.
    final long gameNumber = parseGameNumber(firstLine);
    final TableDeclaration tableDeclarationTemp = tableGameType(firstLine);
    // tableGameType has already logged a warning through warner for an unsupported game.
    if (tableDeclarationTemp == null) { // invalid or unsupported game type
      return null;
    }
    final DateTime gameDate = parseGameDateTime(firstLine);
    // From here the lookahead is the Table line, which isPlayMoney (for non-fast-fold hands),
    // tableName, maxPlayersDeclaration and buttonDeclaration all read before skipUntil(SEAT) moves
    // on.
    skipUntil(TABLE_DECLARATION);
    final boolean playMoney = isPlayMoney(zoomHand, firstLine);
    final String tableName = tableName(zoomHand);
    final TableSize maxPlayers = maxPlayersDeclaration(getNextToken().getText());
    final int button;
    if (!zoomHand) {
      button = buttonDeclaration();
    } else {
      // Fast-fold tables get seat 1 as the button without reading the table line.
      button = 1;
    }
    skipUntil(SEAT);
    // Stops at the first small blind, big blind, ante or cancel token; a cancelled hand yields
    // null.
    SeatPlayer[] seatDeclarations = playerDeclarations();
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }
    // The table big blind from the declaration lets combined and unlabelled posts be split into
    // live blind and dead money.
    List<PlayerAction> blinds = blindDeclarations(tableDeclarationTemp.getBigBlind());
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }
    // determine defined ante from blinds
    final long ante = determineAnte(blinds);
    // tableGameType filled the ante with 0 and the size with TEN_PLAYERS; the hand's real values
    // replace them here.
    final TableDeclaration tableDeclaration =
        new TableDeclaration(tableDeclarationTemp.getGameType(),
            tableDeclarationTemp.getBigBlind(), tableDeclarationTemp.getSmallBlind(),
            tableDeclarationTemp.getBigBet(), tableDeclarationTemp.getSmallBet(), ante, maxPlayers);
    // Runs only after both the seats and the blinds are known.
    PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);
    // Leaves the lookahead on the line after "*** HOLE CARDS ***".
    dealingDownCards();
    final String playerName = playerName();
    // A null or blank name means no "Dealt to" line appeared before the flop, summary, next
    // declaration or end of input; the hand is dropped with a warning.
    if (StringUtils.isBlank(playerName)) {
      warnNoHero(gameNumber);
      return null;
    }
    final Player hero = new Player(POKER_STARS, playerName);
    // Reads the cards on the same "Dealt to" line and throws HandWithoutHeroException when its
    // brackets are empty.
    final Card[] heroHoleCards = heroHoleCards();
    // Filled with cards shown during the action, then merged with cards from the summary seat
    // lines.
    final Map<Player, Cards> cardsMap = new HashMap<>();
    Actions actions = readActions(cardsMap);
    while (getNextToken().getType() != SUMMARY) {
      readNextToken();
    }
    // Moves past "*** SUMMARY ***" onto the line expected to be the "Total pot" line.
    readNextToken();
    long totalPot = 0;
    long rake = 0;
    List<Long> pots = new ArrayList<>();
    long statedRake = 0;
    // Without a pot summary line, pot and rake stay 0 and the pot list stays empty.
    if (getNextToken().getType() == POT_SUMMARY) {
      totalPot = PokerStarsPotSplitter.parseTotalPot(getNextToken().getText());
      pots = PokerStarsPotSplitter.parsePot(getNextToken().getText());
      rake = parseRake(getNextToken().getText());
      // The unhalved rake is kept so the two runs can later be given shares that add up to it.
      statedRake = rake;
      // rake and pots will be adjusted further down if running it twice
      if (isRunItTwice) {
        totalPot = totalPot / 2;
        rake = rake / 2;
        pots = RunItTwiceAdjuster.halvePots(pots);
      }
    }
    // Only for single-board hands: the next line is checked for a BOARD line, whose cards fill the
    // streets that failed to parse.
    if (cardsMissingError && !actions.isRunItTwice()) {
      readNextToken();
      cardsMissingError = false;
      if (getNextToken().getType() == BOARD) {
        Log.info("Using board to fix missing cards.");
        parseBoard(getNextToken().getText(), actions);
      }
    }
    // Summary seat lines consume the rest of the hand here; an entry from the summary replaces one
    // collected during the action for an equal Player key.
    cardsMap.putAll(extractCards(hero.getName(), heroHoleCards, seatDeclarations));
    GameProperties properties = new GameProperties();
    properties.put(GameProperties.Key.HOME_GAME, homeGame);
    properties.put(GameProperties.Key.FAST_FOLD, zoomHand);
    properties.put(GameProperties.Key.RUN_IT_TWICE, actions.isRunItTwice());
    // Single-board hands use the halved values only when isRunItTwice was set; otherwise these are
    // the totals.
    long firstRunRake = rake;
    long firstRunPot = totalPot;
    // The second run's post-river actions come from RunItTwiceAdjuster, balanceRuns returns the
    // first run's rake, and the second run takes the remainder: stated rake 51 and first-run rake
    // 25 give 26.
    if (actions.isRunItTwice()) {
      List<PlayerAction> secondRunPostriverActions =
          RunItTwiceAdjuster.makeRunItTwiceReturningBets(actions, seatDeclarations, blinds);
      for (PlayerAction action : blinds) {
        action.setOriginalGameNumber(gameNumber);
      }
      firstRunRake =
          RunItTwiceAdjuster.balanceRuns(blinds, actions, secondRunPostriverActions,
              showdownPlayerResultsMap.get(0), statedRake);
      final long secondRunRake = statedRake - firstRunRake;
      final long secondRunPot = totalPot;
      // The second run becomes its own Hand numbered gameNumber + 1, with board index 1 and
      // showdown 1 results; it shares the same pots list, cards map, history text and properties
      // object with the first run.
      runItTwiceSecondHand =
          new Hand(POKER_STARS, gameNumber + 1, NULL_TOURNAMENT, RING_GAMES,
          playMoney, tableDeclaration, gameDate, tableName, seatDeclarations, blinds, heroHoleCards,
          actions.getPreflopActions(),
          actions.getFlop(1), actions.getPreturnPlayerActions(), actions.getTurn(1),
          actions.getPreriverPlayerActions(), actions.getRiver(1), secondRunPostriverActions,
          showdownPlayerResultsMap.get(1), hero, secondRunRake, secondRunPot,
          pots, cardsMap, getHandHistoryText().toString(), properties,
          new ArrayList<HandBountyInfo>(), actions.isRunItTwice());
    }
    // The first run uses board index 0, and its results come from the showdown 0 list instead of
    // the PLAYER_WINS lines when isRunItTwice is set.
    return new Hand(POKER_STARS, gameNumber, NULL_TOURNAMENT, RING_GAMES, playMoney,
        tableDeclaration, gameDate, tableName, seatDeclarations, blinds, heroHoleCards,
        actions.getPreflopActions(), actions.getFlop(0),
        actions.getPreturnPlayerActions(), actions.getTurn(0),
        actions.getPreriverPlayerActions(), actions.getRiver(0), actions.getPostriverPlayerActions(),
        !isRunItTwice ? actions.getResultDeclarations() :
            showdownPlayerResultsMap.get(0), hero, firstRunRake, firstRunPot, pots, cardsMap,
        getHandHistoryText().toString(), properties, new ArrayList<HandBountyInfo>(),
        actions.isRunItTwice());
  }

  /**
   * For fast-fold hands the first parenthesised group of the declaration is used: in
   * "($0.05/$0.10)" the text "$0.05" is checked by containsCurrencySymbol, and a symbol means real
   * money. Other hands require the lookahead to be the Table line and look for "(Play Money)".
   */
  private boolean isPlayMoney(final boolean zoomHand, final String firstLine) {
    if (zoomHand) {
      String stakeLevels = substringBetween(firstLine, "(", ")");
      return !containsCurrencySymbol(stakeLevels.split("/")[0]);
    }
    String text = getNextToken().getText();
    return text.contains("(Play Money)");
  }

  private boolean isHomeGameDeclaration(final String text) {
    for (String start : HOME_GAME_STARTS) {
      if (text.startsWith(start)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Three date layouts are tried in turn; a line with none of them throws ParserException.
   */
  private DateTime parseGameDateTime(final String text) {
    // For a line ending in "(ET)" the date text starts after the second-to-last " - ", so both
    // trailing segments reach the date parser.
    if (text.endsWith("(ET)")) {
      int lastDash = lastIndexOf(text, " - ");
      int secondLastDash = lastIndexOf(text, " - ", lastDash - 1);
      final String dateText = text.substring(secondLastDash + 3);
      return pokerStarsDateParser.parseGameDate(dateText);
    }
    if (text.contains(" - ")) {
      // Otherwise everything after the last " - " is the date text.
      return pokerStarsDateParser.parseGameDate(substringAfterLast(text, " - "));
    }
    Matcher matcher = datePattern.matcher(text);
    // Last resort: from the first yyyy/mm/dd-shaped match to the end of the line.
    if (matcher.find()) {
      int start = matcher.start();
      return pokerStarsDateParser.parseGameDate(text.substring(start));
    }
    throw new ParserException("Unable to parse game date from " + text);
  }

  /**
   * From "Total pot $10 | Rake $0.50" the text "$0.50" is passed to parseAmountInCents.
   */
  private long parseRake(String text) {
    final String amountText = substringAfterLast(text, "| Rake ");
    return parseAmountInCents(amountText);
  }

  /**
   * Cards from the summary seat lines are taken first, then the hero's entry is overwritten with
   * the hole cards from the "Dealt to" line, matched by name.
   */
  private Map<Player, Cards> extractCards(final String playerName,
      final Card[] playerDownCards,
      final SeatPlayer[] seatDeclarations) {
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
   * Skips to the summary seat lines and consumes every consecutive SEAT token, leaving the
   * lookahead on the first line after them. Only lines with " mucked [" or " showed [" give cards,
   * taken from the last bracket pair and split on spaces; a seat number with no matching
   * declaration is ignored.
   */
  private Map<Player, Cards> createCardsMap(final SeatPlayer[] seatDeclarations) {
    Map<Player, Cards> cardsMap = new HashMap<>();
    skipUntil(SEAT);
    while (getNextToken().getType() == SEAT) {
      String seatText = getNextToken().getText();
      if (seatText.contains(" mucked [") || seatText.contains(" showed [")) {
        int seatNumber = Integer.parseInt(substringBetween(seatText, "Seat ", ":"));
        for (SeatPlayer seatDeclaration : seatDeclarations) {
          if (seatDeclaration.getSeatNumber() == seatNumber) {
            final String[] strings =
                seatText.substring(seatText.lastIndexOf('[') + 1, seatText.lastIndexOf(']'))
                    .split(" ");
            Cards cards = CardUtils.toCards(strings);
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
   * Parses the next hand in the hand history file and creates a hand
   *
   * @return null when no hand was parsed
   */
  private Hand parseTournamentHand() throws HandWithoutHeroException {
    final String declaration = getNextToken().getText();
    boolean playMoney = isPlayMoneyTournament(declaration);
    // From "Tournament #123, $1+$0.10 USD Hold'em No Limit - Level I" this gives "123".
    final String tournamentNumber = substringBetween(declaration, " Tournament #", ",");
    long gameNumber = parseGameNumber(declaration);
    // At most three parts; only parts[0] is used below.
    String[] parts = declaration.split(" - ", 3);
    DateTime gameDate = parseGameDateTime(declaration);
    final TableDeclaration tableDeclarationTemp = tableGameType(declaration);
    if (tableDeclarationTemp == null) { // invalid or unsupported game type
      return null;
    }
    // With parts[0] ending "Tournament #123, $1+$0.10 USD Hold'em No Limit" the description
    // becomes "$1+$0.10 USD Hold'em No Limit".
    String description = parts[0].substring(parts[0].indexOf(", ") + 2);
    skipUntil(TABLE_DECLARATION);
    // Spaces become dashes first, so the check below prefixes only names with neither spaces nor
    // dashes: table "Alpha" in tournament 123 becomes "123-Alpha", while "123 1" stays "123-1".
    String tableName = tableName(false).replace(' ', '-');
    // Table name is not always unique (e.g. Mini Sit & Go's always have the same name).
    if (!tableName.contains("-") && !tableName.contains(" ")) {
      tableName = tournamentNumber + "-" + tableName;
    }
    final TableSize maxPlayers = maxPlayersDeclaration(getNextToken().getText());
    Tournament tournament = new Tournament(gameDate, description, tournamentNumber,
        tableDeclarationTemp.getGameType(), maxPlayers);
    // Tournament tables always read the button from the table line.
    final int button = buttonDeclaration();
    skipUntil(SEAT);
    SeatPlayer[] seatDeclarations = playerDeclarations();
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }
    List<PlayerAction> blinds = blindDeclarations(tableDeclarationTemp.getBigBlind());
    if (getNextToken().getType() == HAND_CANCELED) {
      return null;
    }
    final long ante = determineAnte(blinds);
    final TableDeclaration tableDeclaration =
        new TableDeclaration(tableDeclarationTemp.getGameType(),
            tableDeclarationTemp.getBigBlind(), tableDeclarationTemp.getSmallBlind(),
            tableDeclarationTemp.getBigBet(), tableDeclarationTemp.getSmallBet(), ante, maxPlayers);
    PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);
    dealingDownCards();
    final String playerName = playerName();
    // Only null means no hero here; no "Dealt to" line was found before the flop, summary, next
    // declaration or end of input.
    if (playerName == null) {
      warnNoHero(gameNumber);
      return null;
    }
    Player hero = new Player(POKER_STARS, playerName());
    Card[] heroHoleCards = heroHoleCards();
    final Map<Player, Cards> cardsMap = new HashMap<>();
    Actions actions = readActions(cardsMap);
    while (getNextToken().getType() != SUMMARY) {
      readNextToken();
    }
    readNextToken();
    long totalPot = 0L;
    long rake = 0L;
    List<Long> pots = new ArrayList<>();
    if (getNextToken().getType() == POT_SUMMARY) {
      totalPot = PokerStarsPotSplitter.parseTotalPot(getNextToken().getText());
      pots = PokerStarsPotSplitter.parsePot(getNextToken().getText());
      rake = parseRake(getNextToken().getText());
    }
    // Unlike the ring-game path this does not test for two runs before using the board line.
    if (cardsMissingError) {
      readNextToken();
      cardsMissingError = false;
      if (getNextToken().getType() == BOARD) {
        Log.info("Using board to fix missing cards.");
        parseBoard(getNextToken().getText(), actions);
      }
    }
    cardsMap.putAll(extractCards(hero.getName(), heroHoleCards, seatDeclarations));
    // Bounty lines were gathered by readActions from PLAYER_WINS_BOUNTY tokens.
    List<HandBountyInfo> bounties = actions.getBountyInfo();
    return new Hand(POKER_STARS, gameNumber, tournament,
        TOURNAMENTS, playMoney, tableDeclaration, gameDate, tableName,
        seatDeclarations, blinds, heroHoleCards, actions.getPreflopActions(),
        actions.getFlop(0),
        actions.getPreturnPlayerActions(), actions.getTurn(0),
        actions.getPreriverPlayerActions(), actions.getRiver(0), actions.getPostriverPlayerActions(),
        actions.getResultDeclarations(),
        hero, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(), new GameProperties(),
        bounties, false);
  }

  /**
   * The largest live ante wins, so antes of 10, 10 and 5 (a short stack) give 10; antes turned
   * into dead money are ignored.
   */
  private long determineAnte(List<PlayerAction> blinds) {
    long ante = 0L;
    for (PlayerAction blind : blinds) {
      if ((blind.getActionType() == POSTS_ANTE) && (!blind.isDeadMoney())) {
        ante = Math.max(ante, blind.getAmount());
      }
    }
    return ante;
  }

  /**
   * Consumes every token up to SUMMARY and sorts player actions into four lists by street; each
   * street header switches the target list and the street recorded on later actions. Boards are
   * stored per run index: a single flop or turn goes under both 0 and 1 so the second run shares
   * it, while "FIRST" and "SECOND" headers fill only their own index and mark the hand as run
   * twice.
   */
  private Actions readActions(final Map<Player, Cards> cardsMap) {
    List<Token> tokens = getRemainingTokens();
    List<PlayerAction> preflopActions = new ArrayList<>();
    List<PlayerAction> preturnPlayerActions = new ArrayList<>();
    List<PlayerAction> preriverPlayerActions = new ArrayList<>();
    List<PlayerAction> postriverPlayerActions = new ArrayList<>();
    Map<Integer, Card[]> flops = new HashMap<>();
    Map<Integer, Card> turns = new HashMap<>();
    Map<Integer, Card> rivers = new HashMap<>();
    List<PlayerAction> bucket = preflopActions;
    List<Result> resultDeclarations = new ArrayList<>();
    Street street = Street.PREFLOP;
    boolean runItTwice = false;
    List<HandBountyInfo> bountyInfo = new ArrayList<>();
    for (Token token : tokens) {
      if (token.getType() == DEALING_FLOP) {
        bucket = preturnPlayerActions;
        if (token.getText().startsWith("*** FLOP ***")) {
          flops.put(0, flop(token));
          // flop is called twice, so the two runs hold separate arrays with the same cards.
          flops.put(1, flop(token));
        } else if (token.getText().startsWith("*** FIRST FLOP ***")) {
          flops.put(0, flop(token));
          runItTwice = true;
        } else {
          flops.put(1, flop(token));
        }
        street = Street.FLOP;
      } else if (token.getType() == DEALING_TURN) {
        if (token.getText().startsWith("*** TURN ***") ||
            token.getText().startsWith("*** FIRST TURN ***")) {
          turns.put(0, turn(token));
          turns.put(1, turn(token));
        } else {
          turns.put(1, turn(token));
          runItTwice = true;
        }
        bucket = preriverPlayerActions;
        street = Street.TURN;
      } else if (token.getType() == DEALING_RIVER) {
        // Once set by an earlier street the flag stays; otherwise only a second river sets it.
        if (!runItTwice) {
          runItTwice = token.getText().startsWith("*** SECOND RIVER ***");
        }
        // contains, not startsWith, for the single-river header; anything else goes to index 1.
        if (token.getText().contains("*** RIVER ***") ||
            token.getText().startsWith("*** FIRST RIVER ***")) {
          rivers.put(0, river(token));
        } else {
          rivers.put(1, river(token));
        }
        bucket = postriverPlayerActions;
        street = Street.RIVER;
      } else if (token.getType() == PLAYER_WINS) {
        // After a second-run header, winner lines are skipped; the per-showdown results come from
        // showdownPlayerResultsMap instead.
        if (!runItTwice) {
          resultDeclarations.add(createResultDeclaration(token));
        }
      } else if (token.getType() == PLAYER_WINS_BOUNTY) {
        bountyInfo.addAll(createBountyAction(token));
      } else if (token.getType() == PLAYER_CASHES_OUT) {
        resultDeclarations.add(createCashesOutDeclaration(token));
      } else if (token.getType() == DEALING_PREFLOP) {
      } else if (token.getType() == PLAYER_COLLECTED) {
      } else if (token.isPlayerAction()) {
        // The street given is the one set by the most recent street header.
        bucket.add(parsePlayerAction(token, street, cardsMap));
      }
    }
    return new Actions(preflopActions, preturnPlayerActions, preriverPlayerActions,
        postriverPlayerActions,
        bountyInfo, flops, turns, rivers, resultDeclarations, runItTwice);
  }

  /**
   * The eliminated name is the text after " for eliminating ", cut before " and their own bounty"
   * when present. For "PlayerA, PlayerB split the $10 for eliminating PlayerC" each listed name
   * gets the amount divided by the number of names, by integer division, so 1000 split three ways
   * gives 333 each.
   */
  private List<HandBountyInfo> createBountyAction(final Token token) {
    String text = token.getText();
    String eliminatedPlayerName = substringAfter(text, " for eliminating ");
    eliminatedPlayerName = substringBefore(eliminatedPlayerName, " and their own bounty");
    Player eliminatedPlayer = new Player(POKER_STARS, eliminatedPlayerName);
    List<HandBountyInfo> bounties = new ArrayList<>();
    if (text.contains(" split the ")) {
      String playerNames = substringBefore(text, " split the ");
      String[] split = playerNames.split(", ");
      String amountString = substringBetween(text, " split the ", " for eliminating ");
      long amount = parseAmountInCents(amountString);
      for (String playerName : split) {
        Player player = new Player(POKER_STARS, playerName);
        long splitAmount = amount / split.length;
        HandBountyInfo bountyInfo = new HandBountyInfo(player, splitAmount, eliminatedPlayer);
        bounties.add(bountyInfo);
      }
    } else {
      // Single winner: the name is the text before " wins " and the amount lies between " wins "
      // and " for eliminating ".
      String playerName = substringBefore(text, " wins ");
      Player player = new Player(POKER_STARS, playerName);
      String amountString = substringBetween(text, " wins ", " for eliminating ");
      long amount = parseAmountInCents(amountString);
      HandBountyInfo bountyInfo = new HandBountyInfo(player, amount, eliminatedPlayer);
      bounties.add(bountyInfo);
    }
    return bounties;
  }

  /**
   * Collects tokens from the current lookahead up to, but not including, SUMMARY, and also stops
   * on a token whose type is null. The tokenizer updates showdownCurrentNumber as each line is
   * read, so a collected line is filed under the showdown header that preceded it.
   */
  private List<Token> getRemainingTokens() {
    List<Token> tokens = new ArrayList<>();
    while (tokenTypeIsNot(null, SUMMARY)) {
      Token token = getNextToken();
      if (isRunItTwice && token.getType() == PLAYER_COLLECTED) {
        if (!showdownPlayerResultsMap.containsKey(showdownCurrentNumber)) {
          showdownPlayerResultsMap.put(showdownCurrentNumber, new ArrayList<Result>());
        }
        showdownPlayerResultsMap.get(showdownCurrentNumber).add(createResultDeclaration(token));
      }
      tokens.add(token);
      readNextToken();
    }
    return tokens;
  }

  /**
   * The name is the text before the first " collected "; the amount lies between the 11 characters
   * of " collected " and the last " from ". "PlayerA collected $5.25 from side pot-2" gives
   * "$5.25" and "from side pot 2"; only one character after the dash is kept, and a plain " from
   * pot" gives an empty description.
   */
  private Result createResultDeclaration(final Token token) {
    String text = token.getText();
    String playerName = text.substring(0, text.indexOf(" collected "));
    Player player = new Player(POKER_STARS, playerName);
    int post = text.lastIndexOf(" from ");
    String amountText = text.substring(playerName.length() + 11, post);
    long amount = parseAmountInCents(amountText);
    final String description;
    if (text.contains(" from main pot")) {
      description = "from main pot";
    } else if (text.contains(" from side pot-")) {
      int index = text.indexOf(" from side pot-") + 15;
      description =
          "from side pot " + text.substring(index, index + 1);
    } else if (text.contains("from side pot")) {
      description = "from side pot";
    } else {
      description = "";
    }
    return new Result(player, amount, description);
  }

  /**
   * From "PlayerA cashed out the hand for $4.80 | ..." the amount text is "$4.80"; without " | "
   * the whole remainder is parsed.
   */
  private Result createCashesOutDeclaration(final Token token) {
    final String cashedOutText = " cashed out the hand for ";
    String text = token.getText();
    String playerName = text.substring(0, text.indexOf(cashedOutText));
    Player player = new Player(POKER_STARS, playerName);
    String amountText = substringAfter(text, cashedOutText);
    final String amountString = substringBefore(amountText, " | ");
    long amount = parseAmountInCents(amountString);
    final String description = "cashed out the hand";
    return new Result(player, amount, description);
  }

  /**
   * The name lies between the first and last single quote of the Table line. Fast-fold names are
   * cut at the last dot, so "Aquila.3" gives "Aquila"; other names lose a trailing " fast".
   */
  private String tableName(final boolean zoomPoker) {
    String text = getNextToken().getText();
    String tableText = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
    if (zoomPoker) {
      return substringBeforeLast(tableText, ".");
    }
    return removeEnd(tableText, " fast");
  }

  /**
   * "Hand #12345: Tournament #678, ..." gives 12345, because the first '#' is used; non-numeric
   * text throws NumberFormatException.
   */
  private long parseGameNumber(final String text) {
    return Long.parseLong(substringBetween(text, "#", ":"));
  }

  /**
   * Any "] [" joins bracket groups into one, so "[Ah Kd] [2c]" reads as "Ah Kd 2c"; the first
   * three cards form the flop. A parse failure sets cardsMissingError, logs and returns null.
   */
  private Card[] flop(final Token token) {
    String text = token.getText();
    if (text.contains("] [")) {
      text = text.replace("] [", " ");
    }
    String cardsText = substringBetween(text, "[", "]");
    String[] split = cardsText.split(" ");
    try {
      Card card1 = CardUtils.toCard(split[0]);
      Card card2 = CardUtils.toCard(split[1]);
      Card card3 = CardUtils.toCard(split[2]);
      return new Card[]{card1, card2, card3};
    } catch (Exception e) {
      cardsMissingError = true;
      Log.error("Flop cards missing: " + e.getMessage());
    }
    return null;
  }

  /**
   * Takes the last bracket group, e.g. "7s" from "[Ah Kd 2c] [7s]"; failure sets cardsMissingError
   * and returns null.
   */
  private Card turn(final Token token) {
    String text = token.getText();
    String text2 = substringAfterLast(text, "[");
    String cardString = substringBefore(text2, "]");
    try {
      return CardUtils.toCard(cardString);
    } catch (Exception e) {
      cardsMissingError = true;
      Log.error("Turn card missing: " + e.getMessage());
    }
    return null;
  }

  /**
   * Same last-bracket rule as turn; failure sets cardsMissingError and returns null.
   */
  private Card river(final Token token) {
    String text = token.getText();
    String text2 = substringAfterLast(text, "[");
    String cardString = substringBefore(text2, "]");
    try {
      return CardUtils.toCard(cardString);
    } catch (Exception e) {
      cardsMissingError = true;
      Log.error("River card missing: " + e.getMessage());
    }
    return null;
  }

  /**
   * True when the lookahead's type is none of the given types; a null entry in the list matches a
   * token whose type is null.
   */
  private boolean tokenTypeIsNot(final TokenType... tokenTypes) {
    return !ArrayUtils.contains(tokenTypes, getNextToken().getType());
  }

  /**
   * The offsets 8, 7 and 9 are the lengths of ": calls ", ": bets " and ": raises ", and 8 also
   * the length of ": checks". The all-in and cap flags come from the whole line, so they apply to
   * every action type except returned bets.
   */
  private PlayerAction parsePlayerAction(final Token token, final Street street,
      final Map<Player, Cards> cardsMap) {
    String text = token.getText();
    TokenType tokenType = token.getType();
    boolean isAllIn = text.endsWith(IS_ALL_IN_SUFFIX);
    boolean capped = text.contains(HAS_REACHED_THE_CAP);
    switch (tokenType) {
      case PLAYER_FOLDS:
        String playerName = text.substring(0, text.indexOf(": folds"));
        Player player = new Player(POKER_STARS, playerName);
        return new PlayerAction(player, FOLDS, 0, street, isAllIn, capped);
      case PLAYER_CALLS:
        playerName = text.substring(0, text.indexOf(": calls "));
        String amountText = text.substring(playerName.length() + 8);
        long amount = parseAmountFromPlayerAction(amountText);
        player = new Player(POKER_STARS, playerName);
        return new PlayerAction(player, CALLS, amount, street, isAllIn, capped);
      case PLAYER_CHECKS:
        playerName = text.substring(0, text.length() - 8);
        player = new Player(POKER_STARS, playerName);
        return new PlayerAction(player, CHECKS, 0, street, isAllIn, capped);
      case PLAYER_BETS:
        playerName = text.substring(0, text.indexOf(": bets "));
        player = new Player(POKER_STARS, playerName);
        amountText = text.substring(playerName.length() + 7);
        amount = parseAmountFromPlayerAction(amountText);
        return new PlayerAction(player, BETS, amount, street, isAllIn, capped);
      case PLAYER_RAISES:
        playerName = text.substring(0, text.indexOf(": raises "));
        player = new Player(POKER_STARS, playerName);
        amountText = text.substring(playerName.length() + 9);
        // A raise records the total it raises to: "PlayerA: raises $2 to $3" gives "$3".
        String toAmountString = substringAfterLast(amountText, " to ");
        amount = parseAmountFromPlayerAction(toAmountString);
        return new PlayerAction(player, RAISES_TO, amount, street, isAllIn, capped);
      case PLAYER_SHOWS:
        playerName = text.substring(0, text.indexOf(": shows "));
        player = new Player(POKER_STARS, playerName);
        final String description;
        // The description is the text in the last parentheses, e.g. "a pair of Kings", and stays
        // empty when the last ')' comes before the last '('.
        if (text.contains("(") && text.contains(")")) {
          int openingBracketPos = text.lastIndexOf('(');
          int closingBracketPos = text.lastIndexOf(')');
          if (closingBracketPos > openingBracketPos) {
            description = text.substring(openingBracketPos + 1, closingBracketPos);
          } else {
            description = "";
          }
        } else {
          description = "";
        }
        String cardsString = substringBetween(text, "shows [", "]");
        // Only non-blank shown cards are stored, replacing any earlier entry for an equal player.
        if ((cardsString != null) && !StringUtils.isBlank(cardsString)) {
          cardsMap.put(player, new Cards(toCards(cardsString)));
        }
        return new PlayerAction(player, SHOWS, 0, street, description, isAllIn, capped);
      case PLAYER_MUCKS:
        playerName = text.substring(0, text.indexOf(": mucks hand"));
        player = new Player(POKER_STARS, playerName);
        return new PlayerAction(player, MUCKS, 0, street, isAllIn, capped);
      case PLAYER_BET_RETURNED:
        final String returnedTo = " returned to ";
        int pos = text.indexOf(returnedTo);
        playerName = text.substring(pos + returnedTo.length());
        player = new Player(POKER_STARS, playerName);
        // From "Uncalled bet ($2) returned to PlayerA" this takes "$2": the substring stops before
        // the ')' in front of " returned to ". The return is stored as a negative BETS amount.
        amountText = text.substring("Uncalled bet (".length(), pos - 1);
        amount = -parseAmountInCents(amountText);
        return new PlayerAction(player, BETS, amount, street, false, false);
      default:
        throw new IllegalStateException("Don't know how to parse player action " + tokenType);
    }
  }

  /**
   * "$3 and is all-in" and "$3 and has reached the ..." both parse as "$3".
   */
  private long parseAmountFromPlayerAction(String amountText) {
    if (amountText.endsWith(IS_ALL_IN_SUFFIX)) {
      return parseAmountInCents(substringBefore(amountText, IS_ALL_IN_SUFFIX));
    }
    if (amountText.contains(HAS_REACHED_THE_CAP)) {
      return parseAmountInCents(substringBefore(amountText, HAS_REACHED_THE_CAP));
    }
    return parseAmountInCents(amountText);
  }

  /**
   * Read until we find card info
   */
  private void dealingDownCards() {
    // Leaves the lookahead on the first line after "*** HOLE CARDS ***".
    skipUntil(DEALING_DOWN_CARDS);
    readNextToken();
  }

  private void warnNoHero(final long gameNumber) {
    noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber + ": no line deals cards to the hero. Either the hand history is in a language other than English, which is not supported (set PokerStars' hand history language to English), or the hand was not played from this account (data-mined or purchased hands are not supported).");
  }

  /**
   * Leaves the lookahead on the "Dealt to" line so heroHoleCards can read its cards. When that
   * line has no '[', the following line is read and its name taken instead; "Dealt to PlayerA [Ah
   * Kd]" gives "PlayerA", the text before the last " [".
   */
  private String playerName() {
    skipUntil(DEALT_TO_PLAYER, DEALING_FLOP, SUMMARY, GAME_DECLARATION, EOF);
    if (getNextToken().getType() == DEALT_TO_PLAYER) {
      String dealtText = getNextToken().getText();
      // without cards on this line, the cards are on the next one
      if (!dealtText.contains("[")) {
        readNextToken();
        dealtText = getNextToken().getText();
      }
      String afterPrefix = substringAfter(dealtText, "Dealt to ");
      return substringBeforeLast(afterPrefix, " [");
    }
    return null;
  }

  /**
   * Uses the last bracket group of the "Dealt to" line, e.g. "Ah Kd"; empty brackets throw
   * HandWithoutHeroException, and on success the lookahead moves past the line.
   */
  private Card[] heroHoleCards() throws HandWithoutHeroException {
    skipUntil(DEALT_TO_PLAYER);
    String text = getNextToken().getText();
    String afterBracket = substringAfterLast(text, "[");
    String cardsText = substringBefore(afterBracket, "]");
    if (StringUtils.isBlank(cardsText)) {
      throw new HandWithoutHeroException("No hero hand given: " + text);
    }
    Card[] cards = toCards(cardsText);
    readNextToken();
    return cards;
  }

  /**
   * Cards are separated by single spaces; each piece goes to CardUtils.toCard.
   */
  private Card[] toCards(final String cardsText) {
    String[] cardStrings = cardsText.split(" ");
    Card[] cards = new Card[cardStrings.length];
    for (int i = 0; i < cardStrings.length; i++) {
      cards[i] = CardUtils.toCard(cardStrings[i]);
    }
    return cards;
  }


  /**
   * "Rs.500" is passed on as "500".
   */
  private long parseAmountInCents(String amount) {
    // Strip the rupee prefix
    String corrected = StringUtils.removeStart(amount, "Rs.");
    return CustomNumberParser.parse(corrected);
  }

  /**
   * Reads blinds for a hand
   *
   * @return list with blinds declarations
   */
  private List<PlayerAction> blindDeclarations(long tableBigBlind) {
    List<PlayerAction> blinds = new ArrayList<>();
    do {
      if (getNextToken().getType() == BIG_BLIND) {
        String text = getNextToken().getText();
        String separator = ": posts big blind ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(POKER_STARS, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(" and is all-in");
        long amountInCents =
            parseAmountInCents(StringUtils.removeEnd(rest, " and is all-in"));
        blinds.add(new BigBlind(player, amountInCents, allIn));
      } else if (getNextToken().getType() == SMALL_BLIND) {
        String text = getNextToken().getText();
        String separator = ": posts small blind ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(POKER_STARS, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(" and is all-in");
        long amountInCents =
            parseAmountInCents(StringUtils.removeEnd(rest, " and is all-in"));
        blinds.add(new SmallBlind(player, amountInCents, allIn));
      } else if (getNextToken().getType() == SMALL_AND_BIG_BLIND) {
        String text = getNextToken().getText();
        String separator = ": posts small & big blinds ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(POKER_STARS, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        // e.g. Player: posts small & big blinds $0.05 and is all-in
        boolean allIn = rest.endsWith(" and is all-in");
        long amountInCents =
            parseAmountInCents(StringUtils.removeEnd(rest, " and is all-in"));
        // Sometimes (rarely) can't split the sum in half.  Calculate the big blind sum first, then the small blind sum
        final long bigBlindPart;
        // With a table big blind of 10 a combined post of 15 splits into BB 10 and SB 5. Without a
        // usable table blind the big part is the amount minus a third: 15 gives BB 10 and SB 5,
        // while 10 with table BB 10 gives BB 7 and SB 3. Only the big blind part carries the
        // all-in flag.
        if (tableBigBlind > 0 && tableBigBlind < amountInCents) {
          bigBlindPart = tableBigBlind;
        } else {
          bigBlindPart = amountInCents - (amountInCents / 3);
        }
        blinds.add(new SmallBlind(player, amountInCents - bigBlindPart, false));
        blinds.add(new BigBlind(player, bigBlindPart, allIn));
      } else if (getNextToken().getType() == ANTE) {
        String text = getNextToken().getText();
        String separator = ": posts the ante ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(POKER_STARS, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        // Only the first word after the marker is parsed, so a trailing all-in note is ignored and
        // antes are never flagged all-in.
        long amountInCents = parseAmountInCents(rest.split(" ")[0]);
        blinds.add(
            new PlayerAction(player, POSTS_ANTE, amountInCents, PREFLOP, false, false));
      } else if (getNextToken().getType() == GIANT_BLIND) {
        String text = getNextToken().getText();
        String separator = ": posts giant blind ";
        String playerName = text.substring(0, text.indexOf(separator));
        Player player = new Player(POKER_STARS, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(" and is all-in");
        long amountInCents =
            parseAmountInCents(StringUtils.removeEnd(rest, " and is all-in"));
        blinds.add(new GiantBlind(player, amountInCents, allIn));
      } else if (getNextToken().getType() == DEAD_BLIND) {
        String text = getNextToken().getText();
        String separator = ": posts ";
        // The last ": posts " is used to separate name from amount.
        String playerName = text.substring(0, text.lastIndexOf(separator));
        Player player = new Player(POKER_STARS, playerName);
        String rest = text.substring(playerName.length() + separator.length());
        boolean allIn = rest.endsWith(" and is all-in");
        long amountInCents =
            parseAmountInCents(StringUtils.removeEnd(rest, " and is all-in"));
        // the live part is the giant blind if one was posted, otherwise the big blind;
        // whatever exceeds it is dead money
        long giantBlind = 0L;
        // Only giant blinds earlier in the list count.
        for (PlayerAction b : blinds) {
          if (b.getActionType() == POSTS_GIANT_BLIND) {
            giantBlind = Math.max(giantBlind, b.getAmount());
          }
        }
        final long topBlind = giantBlind > 0L ? giantBlind : tableBigBlind;
        // With table big blind 10, a post of 15 gives dead money 5 plus a live big blind of 10,
        // and a post of 5 gives dead money 5 with no live part; the dead part carries the all-in
        // flag only when there is no live part.
        final long livePart = (topBlind > 0L && amountInCents >= topBlind) ? topBlind : 0L;
        if (amountInCents > livePart) {
          blinds.add(PlayerAction.deadMoney(player, amountInCents - livePart, livePart == 0L && allIn));
        }
        if (livePart > 0L) {
          blinds.add(giantBlind > 0L ? new GiantBlind(player, livePart, allIn) : new BigBlind(player, livePart, allIn));
        }
      }
      readNextToken();
    } while (getNextToken().getType() != DEALING_DOWN_CARDS &&
        getNextToken().getType() != HAND_CANCELED);
    return deadSmallBlindsAreDeadMoney(blinds);
  }

  /**
   * Of the small blinds posted by players who did not also post the big blind, only the first
   * stays a small blind; the others become dead money.
   */
  private static List<PlayerAction> deadSmallBlindsAreDeadMoney(List<PlayerAction> blinds) {
    // Collected first, so the small half of a combined post is never turned into dead money,
    // wherever it sits in the list.
    Set<Player> postedBigBlind = new HashSet<>();
    for (PlayerAction b : blinds) {
      if (b.getActionType() == POSTS_BIG_BLIND) {
        postedBigBlind.add(b.getPlayer());
      }
    }
    List<PlayerAction> revised = new ArrayList<>(blinds.size());
    boolean liveSmallBlindSeen = false;
    // List order decides which small blind stays live; all other entries pass through unchanged
    // and in order.
    for (PlayerAction b : blinds) {
      if (b.getActionType() == POSTS_SMALL_BLIND && !postedBigBlind.contains(b.getPlayer())) {
        if (liveSmallBlindSeen) {
          // a second pure SB line is dead money
          revised.add(PlayerAction.deadMoney(b.getPlayer(), b.getAmount(), b.isAllIn()));
        } else {
          liveSmallBlindSeen = true; // the first is the real small blind
          revised.add(b);
        }
      } else {
        revised.add(b);
      }
    }
    return revised;
  }

  /**
   * The blinds come from a parenthesised group: one ending in " USD)", " EUR)" or " INR)" is found
   * with findBlindText, otherwise up to four groups are tried for one containing '/'. Limit
   * hold'em reads small bet and big bet, with the big blind set to the small bet and the small
   * blind 0; every other game reads small and big blind. Ante 0 and TEN_PLAYERS are filled in so
   * the callers can replace them.
   */
  private TableDeclaration tableGameType(final String text) {
    GameType gameType;
    try {
      gameType = parseGameType(text);
    } catch (UnknownGameTypeException e) {
      // Unsupported games give a warning naming the file when there is one, and null.
      warner.warn(e.getMessage() + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
      return null;
    }
    String blindText = "";
    if (text.contains(" USD)")) {
      blindText = findBlindText(text, " USD)");
    } else if (text.contains(" EUR)")) {
      blindText = findBlindText(text, " EUR)");
    } else if (text.contains(" INR)")) {
      blindText = findBlindText(text, " INR)");
    } else {
      int start = -1;
      int count = 0;
      do {
        start = text.indexOf('(', start+1);
        int end = text.indexOf(')', start+1);
        String test = text.substring(start, end);
        if (test.contains("/")) {
          blindText = test.substring(1);
          String[] split = blindText.split("/", 2);
          // A group is accepted when its first part, without spaces, commas and dots and with one
          // leading non-digit dropped, is numeric: "($0.05/$0.10)" tests "005" and yields
          // "$0.05/$0.10".
          String numberTestString = split[0].replaceAll(" ", "").replaceAll(",", "").replace(".", "");
          if (!Character.isDigit(numberTestString.charAt(0))) {
            numberTestString = numberTestString.substring(1);
          }
          if (isNumeric(numberTestString)) {
            break;
          }
        } else {
          start++;
        }
      } while (++count < 4);

    }
    String blindsBeforeDash;
    if (blindText.contains(" - ")) { // the blinds can be followed by the level and a dash (e.g. "(50/100 - Level XIX)" or "(22124&22125/44249&44251 INR - Extra Blinds Round)"
      blindsBeforeDash = StringUtils.substringBefore(blindText, " - ");
    } else {
      blindsBeforeDash = blindText;
    }
    String[] bets = blindsBeforeDash.split("/");
    long smallBet;
    long bigBet;
    long smallBlind;
    long bigBlind;
    // "($0.10/$0.20)" gives small bet "$0.10", big bet "$0.20", and a big blind equal to the small
    // bet.
    if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
      smallBet = parseAmountInCents(bets[0]);
      bigBet = parseAmountInCents(bets[1]);
      smallBlind = 0L;
      bigBlind = smallBet;
    } else {
      smallBet = 0L;
      bigBet = 0L;
      smallBlind = parseAmountInCents(bets[0]);
      bigBlind = parseAmountInCents(bets[1]);
    }
    return new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, 0L,
        TableSize.TEN_PLAYERS);
  }

  /**
   * Walks backward from three characters before the ending, growing the window one character at a
   * time, until it starts with '('. "($0.01/$0.02 USD)" with ending " USD)" returns "$0.01/$0.02".
   * The whole line comes back when no '(' is found within 30 steps or the scan reaches the start
   * of the line.
   */
  private String findBlindText(String text, String ending) {
    int end = text.indexOf(ending);
    int count = 0;
    int start = end - 3;
    do {
      count++;
      String test = text.substring(start, end);
      if (test.startsWith("(")) {
        return test.substring(1);
      }
      start--;
      if (start == 0) {
        return text;
      }
    } while (count < 30);
    return text;
  }

  /**
   * Mixed formats are rejected first. After that order matters because of substring overlap: "6
   * Card Omaha Hi/Lo Pot Limit" also contains "Omaha Hi/Lo Pot Limit", and "5 Card Omaha Pot
   * Limit" also contains "Omaha Pot Limit", so the card-count checks must come first.
   */
  private GameType parseGameType(final String text) {
    if (text.contains("6+ Hold'em")) { // not supported
      throw new UnknownGameTypeException("Unsupported game type: 6+ Hold'em");
    }
    if (text.contains("Mixed Hold'em")) { // not supported
      throw new UnknownGameTypeException("Unsupported game type: Mixed Hold'em");
    }
    if (text.contains("Mixed NLH/PLO")) { // not supported
      throw new UnknownGameTypeException("Unsupported game type: Mixed NLH/PLO");
    }
    if (text.contains("8-Game")) { // not supported
      throw new UnknownGameTypeException("Unsupported game type: 8-Game");
    }
    if (text.contains("HORSE")) { // not supported
      throw new UnknownGameTypeException("Unsupported game type: HORSE");
    }
    // Used only in the final error message.
    final String gameTypeString = getGameTypeString(text);
    // Capped games are tested before plain no-limit hold'em, which would otherwise claim them.
    if (text.contains(" Cap ") && (text.contains("Hold'em No Limit") ||
        text.toUpperCase(ENGLISH).contains("ALL-IN POKER"))) {
      return CAP_NO_LIMIT_HOLDEM;
    }
    // && binds tighter than ||, so any line holding both "Hold'em" and "No Limit" anywhere is
    // no-limit hold'em.
    if (text.contains("Hold'em No Limit") || text.contains("Hold'em") && text.contains("No Limit")) {
      return NO_LIMIT_TEXAS_HOLDEM;
    } else if (text.contains("Hold'em Pot Limit")) {
      return POT_LIMIT_HOLDEM;
    } else if (text.contains("Hold'em Limit")) {
      return LIMIT_TEXAS_HOLDEM;
    } else if (text.contains("6 Card Omaha Hi/Lo")) {
      return HI_LO_POT_LIMIT_OMAHA_6;
    } else if (text.contains("5 Card Omaha Hi/Lo")) {
      return HI_LO_POT_LIMIT_OMAHA_5;
    } else if (text.contains("Omaha Hi/Lo Limit") || text.contains("Omaha Hi/Lo Pot Limit")) {
      return HI_LO_LIMIT_OMAHA;
    } else if (text.contains("5 Card Omaha Pot Limit")) {
      return POT_LIMIT_OMAHA_5;
    } else if (text.contains("5 Card Omaha No Limit")) {
      return NO_LIMIT_OMAHA_5;
    } else if (text.contains("6 Card Omaha Pot Limit")) {
      return POT_LIMIT_OMAHA_6;
    } else if (text.contains("Courchevel Pot Limit")) {
      return POT_LIMIT_OMAHA_COURCHEVEL;
    } else if (text.contains("Courchevel Hi/Lo")) {
      return HI_LO_POT_LIMIT_OMAHA_COURCHEVEL;
    } else if (text.contains("Omaha Pot Limit")) {
      return POT_LIMIT_OMAHA;
    } else if (text.contains("Omaha No Limit")) {
      return NO_LIMIT_OMAHA;
    } else if (text.contains("Omaha Hi/Lo No Limit")) {
      return HI_LO_NO_LIMIT_OMAHA;
    } else {
      throw new UnknownGameTypeException("Unsupported game type: " + gameTypeString);
    }
  }

  /**
   * Takes the text between the first ": " and the following "(". For tournament text without " - "
   * the last word is kept; otherwise the part between ", " and " - " loses its first word, so
   * "Tournament #123, $1+$0.10 USD Hold'em No Limit - Level I" gives "USD Hold'em No Limit".
   */
  private String getGameTypeString(final String text) {
    String s = text.contains(" (") ? substringBetween(text, ": ", " (").trim() :
        substringBetween(text, ": ", "(").trim();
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
   * @return Seat number with the button or 1 if seat number cannot be parsed
   */
  private int buttonDeclaration() {
    // declaration has format "Table 'Example' 9-max Seat #3 is the button"

    String text = getNextToken().getText();
    // The lookahead must be the Table line. Only missing or blank text gives 1; other non-numeric
    // text makes Integer.parseInt throw NumberFormatException.
    String afterSeatNumber = substringBetween(text, "Seat #", " is the button");
    if (StringUtils.isBlank(afterSeatNumber)) {
      return 1;

    }
    return Integer.parseInt(afterSeatNumber);
  }

  /**
   * Extracts max number of players from text like
   * <p>
   * Table 'Registration in progress' 2-max
   */
  private TableSize maxPlayersDeclaration(String text) {
    // "...' 2-max" gives "2" as the last word before "-max"; a line without "-max" or with a
    // non-numeric word falls back to TEN_PLAYERS.
    String s = substringBefore(text, "-max");
    String maxString = substringAfterLast(s, " ");
    Integer maxPlayers = Ints.tryParse(maxString);
    if (maxPlayers == null) {
      return TableSize.TEN_PLAYERS;
    }
    return TableSize.valueOf(maxPlayers);
  }

  /**
   * Reads the players from seat declarations until the small blind, big blind or ante
   * declaration.
   *
   * @return list with players
   */
  private SeatPlayer[] playerDeclarations() {
    // Seat tokens are parsed and other tokens are skipped. "Seat 3: PlayerA ($1.50 in chips) is
    // sitting out" gives seat 3 (characters from index 5 up to the colon), name "PlayerA", stack
    // "$1.50" and sitting out. The '(' searched for is the last one before " in chips", so a name
    // containing '(' still parses.
    List<SeatPlayer> playerDeclarations = new ArrayList<>();
    while (tokenTypeIsNot(SMALL_BLIND, BIG_BLIND, ANTE, HAND_CANCELED)) {
      if (getNextToken().getType() == SEAT) {
        String text = getNextToken().getText();
        int chipsEnd = text.toLowerCase(ENGLISH).indexOf(" in chips");
        int chipsStart = text.lastIndexOf('(', chipsEnd) + 1;
        int colonPos = text.indexOf(':');
        int seatNumber = Integer.parseInt(text.substring(5, colonPos));
        String playerName = text.substring(colonPos + 2, chipsStart - 2);
        long stackSize = parseAmountInCents(text.substring(chipsStart, chipsEnd));
        boolean sittingOut = text.endsWith("is sitting out");
        playerDeclarations
            .add(
                new SeatPlayer(seatNumber, new Player(POKER_STARS, playerName), stackSize,
                    sittingOut));
      }
      readNextToken();
    }
    return playerDeclarations.toArray(new SeatPlayer[0]);
  }

  /**
   * "Board [Ah Kd 2c 7s 9h]" supplies only the run-0 streets that are still null; each setter gets
   * a new map holding just index 0. Filling the flop takes the first three cards.
   */
  private void parseBoard(final String board, final Actions actions) {
    String afterBracket = substringAfterLast(board, "[");
    String cardsText = substringBefore(afterBracket, "]");
    Card[] cards = toCards(cardsText);
    if (actions.getFlop(0) == null) {
      Card[] flopCards = new Card[3];
      for (int i = 0; i < 3; i++) {
        flopCards[i] = cards[i];
      }
      Map<Integer, Card[]> flopMap = new HashMap<>();
      flopMap.put(0, flopCards);
      actions.setFlops(flopMap);
    }
    if (actions.getTurn(0) == null && cards.length >= 4) {
      Map<Integer, Card> turnMap = new HashMap<>();
      turnMap.put(0, cards[3]);
      actions.setTurns(turnMap);
    }
    if (actions.getRiver(0) == null && cards.length >= 5) {
      Map<Integer, Card> riverMap = new HashMap<>();
      riverMap.put(0, cards[4]);
      actions.setRivers(riverMap);
    }
  }

}
