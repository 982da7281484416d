/*
 * Turns a text hand history into Hand objects, one per parseNextHand call, with null once the
 * input has no further hand header. readNextToken classifies each line into a token by substring
 * tests and also sums any "Hand result" line into handResults. parseNextHand then consumes tokens
 * in a fixed order: header, optional table info, seats, button, blinds, hero cards, flop, turn,
 * river, showdown, pot summary and result lines. Each step leaves the current token on the first
 * line it does not own, for the next step to test. highestTableSeatNumber persists across hands,
 * while cardsMap and handResults are cleared per hand and heroPlayerName is reset per seat block.
 */
package com.evlador.parser.networks.paiwangluo;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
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
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class PWLHandParser extends HandParser {

    /**
     * Reads the text after the last " - " of the header as year-month-day and 24-hour time, in the
     * JVM default time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Largest seat count seen so far; every assignment only raises it, except that 7 or 8 is
     * lifted to 9, and it is never reset between hands, so one parser instance keeps the largest
     * size it has met. getTableSize maps it to a TableSize.
     */
    private int highestTableSeatNumber = 0;
    /**
     * Cards revealed by show or muck lines of the current hand, filled by parsePlayerAction;
     * cleared at the start of each hand and copied into the returned Hand.
     */
    private final Map<Player, Cards> cardsMap = new HashMap<>();
    // Sum of each player's "Hand result" lines for the current hand
    private final Map<String, Long> handResults = new HashMap<>();
    /**
     * The hero's real screen name, taken from the seat line marked " [ME]"; resultDeclarations
     * uses it to spot the hero's win line, which can carry the name instead of the marker.
     */
    private volatile String heroPlayerName;
    /**
     * Per-player amount for the current street, zeroed for every seated player before the blinds
     * and again at each dealt street.
     */
    final Map<Player, Long> amountBetOnCurrentStreet = new HashMap<>();

    public PWLHandParser(Reader reader, File file) {
        super(reader, file);
    }

    @Override
    protected Hand parseNextHand() throws HandWithoutHeroException, CardsUnknownException {
        // Lines before the next header, such as leftovers of a hand that returned early, are
        // discarded here.
        while (getNextToken().getType() != TokenType.GAME_DECLARATION && getNextToken().getType() != TokenType.EOF) {
            readNextToken();
        }

        // Null tells the caller there are no more hands; the early returns below also give null,
        // for a single skipped hand.
        if (getNextToken().getType() != TokenType.GAME_DECLARATION) {
            // No more game declarations - GAME OVER
            return null;
        }
        // Without this reset, shown cards and result sums of the previous hand would leak into
        // this one.
        cardsMap.clear();
        handResults.clear();
        String gameHeader = getNextToken().getText();
        boolean isTournament = gameHeader.contains("Tournament");

        // Everything after the first colon of a tournament header is kept as the tournament
        // description.
        String tournamentDescription = (isTournament ? StringUtils.substringAfter(gameHeader, ":").trim() :"");

        GameType gameType = parseGameType(gameHeader);
        long gameNumber = parseGameNumber(gameHeader);

        String dateSection = StringUtils.substringAfterLast(gameHeader, " - ").trim();
        DateTime gameDate;
        try {
            gameDate = parseGameDate(dateSection);
        } catch (ParseException e) {
            Log.error("Cannot parse " + PokerNetwork.PAIWANGLUO.getText() + " hand date: " + e.getMessage());
            return null;
        }

        boolean playMoney = false;
        // The same header test picks the "ID#" marker as table name start further down.
        boolean fastFold = gameHeader.contains("Zone Poker");

        // The current token is still the header, so the blinds are read from the header line
        // itself, e.g. " (1/2) " gives "1" and "2" around the slash; -1 marks blinds still
        // unknown.
        String blindText = getNextToken().getText();
        long smallBlind;
        long bigBlind;
        if (blindText.contains("(")) {
            blindText = StringUtils.substringBetween(gameHeader, " (", ") ");
            smallBlind = CustomNumberParser.parse(blindText.substring(0, blindText.indexOf("/")));
            bigBlind = CustomNumberParser.parse(blindText.substring(blindText.indexOf("/") + 1).replace(")", "").trim());
        } else {
            smallBlind = -1; // Taken from the posted blinds later
            bigBlind = -1;
        }
        // Moves past the header so the next test sees the line after it.
        readNextToken();

        // A table info line overrides header blinds: "Stakes: 1-2, " gives small "1" and big "2"
        // around the dash.
        if(getNextToken().getText().startsWith("Table Info:")){
            String tableInfo = getNextToken().getText();
            blindText = StringUtils.substringBetween(tableInfo, "Stakes: ", ", ");
            smallBlind = CustomNumberParser.parse(blindText.substring(0, blindText.indexOf("-")));
            bigBlind = CustomNumberParser.parse(blindText.substring(blindText.indexOf("-") + 1).trim());
            readNextToken(); // Skip rest of table info

            // Guess the max number of seats from the table type
            if (highestTableSeatNumber < 9 && tableInfo.contains("TableType:")) {
                // If TableType: MTT or STT, assume 9 seats
                if (tableInfo.contains(": MTT") || tableInfo.contains(": STT")) {
                    highestTableSeatNumber = 9;
                } else if (tableInfo.contains(": JACKPOT")) {
                    // If Jackpot, assume at least 3 seats
                    if (highestTableSeatNumber < 3) {
                        highestTableSeatNumber = 3;
                    }
                }
            }
        }
        // Consumes all seat lines and sets heroPlayerName, which resultDeclarations later relies
        // on.
        List<SeatPlayer> seatDeclarations = playerDeclarations();
        boolean isHeroFound = false;


        if (isTournament) {
            // For tournaments the number of seat lines counts, not the seat numbers; "Seating
            // Info" lines are not in this list.
            int tmp = seatDeclarations.size();
            if (tmp > highestTableSeatNumber) {
                highestTableSeatNumber = tmp;
            }
        }
        // Determine max seats, whether hero is seated and the dealer seat
        int button = -1;
        // Seat names are already rewritten, so the hero shows up as "Hero"; a seat named "Dealer"
        // marks the button.
        for (SeatPlayer seatPlayer : seatDeclarations) {
            if (seatPlayer.getPlayer().getName().equals("Hero")) {
                isHeroFound = true;
            }
            if (!isTournament && seatPlayer.getSeatNumber() > highestTableSeatNumber) {
                highestTableSeatNumber = seatPlayer.getSeatNumber();
            }
            if (seatPlayer.getPlayer().getName().equals("Dealer")) {
                button = seatPlayer.getSeatNumber();
            }
        }
        //Common anomalies
        if (highestTableSeatNumber == 7 || highestTableSeatNumber == 8) {            
            // After this, highestTableSeatNumber is never 7 or 8 when the table size is derived
            // below.
            highestTableSeatNumber = 9;
        }

        if (!isHeroFound) {
            // No need to log anomalies about hands without heros
            Log.info("Hand without hero: " + gameHeader);
            // The rest of this hand's lines are skipped by the header search on the next call.
            return null;
        }
        // Null when the seat count is outside 2 to 10.
        TableSize tableSize = getTableSize();

        // Table name runs from "ID#" (fast fold) or "TBL" up to ", " when the header has one, else
        // up to a space; "#" is then removed, so "TBL#12, " yields "12".
        String tableName = StringUtils.substringBetween(gameHeader, fastFold ? "ID#" : "TBL", gameHeader.contains(", ") ? ", " : " ").replace("#", "").trim();

        Tournament tournament;
        if (isTournament) {
        	String tournamentNumber = StringUtils.substringBetween(gameHeader, "Tournament #", " ");
        	// Tournament tables are named "<tournament number>-<table>", e.g. "345-12".
        	tableName = tournamentNumber + "-" + tableName;
            tournament = new Tournament(gameDate, tournamentDescription, tournamentNumber, gameType, tableSize);
        } else {
            tournament = Tournament.NULL_TOURNAMENT;
        }

        TableType tableType = isTournament ? TableType.TOURNAMENTS : TableType.RING_GAMES;

        // Parse button location
        if (button < 0) {
            // Only searched when no seat was named "Dealer"; leaves the current token on the first
            // button, blind or ante line.
            button = buttonDeclaration();
        }

        if (button < 0) {
            // Button seat number not declared. Guess that the button is the seat of the highest UTG name.
            String lastname = "UTG";
            for (SeatPlayer seatPlayer : seatDeclarations) {
                String playerName = seatPlayer.getPlayer().getName();
                if (playerName.startsWith("UTG") && playerName.compareTo(lastname) > 0) {
                    button = seatPlayer.getSeatNumber();
                    lastname = playerName;
                }
            }
        }

        // Zeroed before the blind posts, as for every later street.
        initAmountBetOnCurrentStreet(seatDeclarations);
        // Consumes everything up to the hole cards header, button line included.
        List<PlayerAction> blinds = blindDeclarations();
        if (smallBlind == -1) {
            // Blinds still unknown are taken from the posts; if a type is posted more than once
            // the last post wins, and with no post the value stays -1.
            for (PlayerAction pa : blinds) {
                if (pa.getActionType() == PlayerActionType.POSTS_BIG_BLIND) {
                    bigBlind = pa.getAmount();
                } else if (pa.getActionType() == PlayerActionType.POSTS_SMALL_BLIND) {
                    smallBlind = pa.getAmount();
                }
            }
        }
        long ante = inferAnte(blinds);
        // Fixed bet sizes stay 0 for every game type parsed here.
        long smallBet = 0;
        long bigBet = 0;

        TableDeclaration tableDeclaration = new TableDeclaration(
                gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);
        // Null when no "Card dealt to" line carries "[ME]", which drops the whole hand.
        Card[] heroHoleCards = heroHoleCards();
        if (heroHoleCards == null) {
            // No need to log anomalies about hands without heros
            Log.info("Hand without hero cards: " + gameHeader);
            return null;
        }
        // Blinds are passed along as the actions already made on the street.
        List<PlayerAction> preflopActions = preFlopPlayerActions(blinds);
        Set<Player> playersWhoMadePreFlopAction = new HashSet<>();
        for (PlayerAction preflopAction : preflopActions) {
            playersWhoMadePreFlopAction.add(preflopAction.getPlayer());
        }
        SeatPlayer finalSeatDeclarations[] = seatDeclarations.toArray(new SeatPlayer[seatDeclarations.size()]);

        // Positions come from the seat list, the blind posts and the button seat, which can still
        // be -1.
        PositionUtils.calculatePlayerPositions(finalSeatDeclarations, blinds, button);

        Card[] flop;
        List<PlayerAction> flopActions;
        // A street is parsed only when its header is the current token; each one zeroes the
        // per-street amounts first.
        if (getNextToken().getType() == TokenType.DEALING_FLOP) {
            initAmountBetOnCurrentStreet(seatDeclarations);
            flop = flop(getNextToken().getText());
            flopActions = flopPlayerActions();
        } else {
            flop = null;
            flopActions = Collections.emptyList();
        }
        Card turn;
        List<PlayerAction> turnActions;
        if (getNextToken().getType() == TokenType.DEALING_TURN) {
            initAmountBetOnCurrentStreet(seatDeclarations);
            turn = turn(getNextToken().getText());
            turnActions = turnPlayerActions();
        } else {
            turn = null;
            turnActions = Collections.emptyList();
        }
        Card river;
        List<PlayerAction> riverActions;
        if (getNextToken().getType() == TokenType.DEALING_RIVER) {
            initAmountBetOnCurrentStreet(seatDeclarations);
            river = river(getNextToken().getText());
            riverActions = riverPlayerActions();
        } else {
            river = null;
            // Mutable, unlike the empty lists above, because showdown lines are appended to it
            // below even when the hand ended before the river.
            riverActions = new ArrayList<>();
        }

        // Show down of losing players
        while (getNextToken().getType() != TokenType.POT_SUMMARY
                && getNextToken().getType() != TokenType.PLAYER_WINS
                && getNextToken().getType() != TokenType.GAME_DECLARATION
                && getNextToken().getType() != TokenType.EOF) {
            if (getNextToken().getType() == TokenType.PLAYER_SHOWS
                    || getNextToken().getType() == TokenType.PLAYER_MUCKS
                    || getNextToken().getType() == TokenType.PLAYER_BET_RETURNED) {
                // Showdown lines are recorded as river actions, whatever street the hand ended on.
                PlayerAction playerAction = parsePlayerAction(getNextToken(), Street.RIVER, new ArrayList<>());
                riverActions.add(playerAction);
            }
            readNextToken();
        }

        // Total pot
        long totalPot;
        if (getNextToken().getType() == TokenType.POT_SUMMARY) {
            // Taken from the "Total Pot" line, e.g. "Total Pot(1000)" gives 1000.
            totalPot = parseTotalPot(getNextToken().getText());
        } else {
            totalPot = 0;
        }

        // Reads win lines up to a blank-text line or the next header.
        List<Result> resultDeclarations = resultDeclarations(bigBlind);
        
        if (gameType == GameType.HI_LO_LIMIT_OMAHA) {
            // Only for hi-lo Omaha, where the summary can understate split-pot winnings.
            useHandResultsWhereTheSummaryShowsLess(resultDeclarations);
        }        

        // Collect pots
        List<Long> pots = new ArrayList<>();
        long rake;

        // Rake is the total pot minus the summed results, e.g. pot 1000 with results 600 and 380
        // gives rake 20; pots gets one entry per result line, not per side pot.
        if (!resultDeclarations.isEmpty() && totalPot > 0) {
            long diff = 0;
            for (Result resultDeclaration : resultDeclarations) {
                pots.add(resultDeclaration.getAmount());
                diff += resultDeclaration.getAmount() ;
            }
            rake = totalPot - diff;

        } else {
            // Without results or a known total pot no rake can be derived
            rake = 0;
        }

        Player heroPlayer = new Player(PokerNetwork.PAIWANGLUO, "Hero");
        // A copy, so clearing the field at the next hand leaves the returned Hand's map untouched;
        // the hero's cards are added or overwrite any shown ones.
        Map<Player, Cards> cardsMap = new HashMap<>(this.cardsMap);
        cardsMap.put(heroPlayer, new Cards(heroHoleCards));

        GameProperties properties = new GameProperties();
        properties.put(GameProperties.Key.FAST_FOLD, fastFold);
        return new Hand(PokerNetwork.PAIWANGLUO, gameNumber, tournament, tableType, false,
                tableDeclaration,
                gameDate, tableName, finalSeatDeclarations,
                blinds,
                heroHoleCards,
                preflopActions,
                flop, flopActions,
                turn, turnActions,
                river, riverActions,
                resultDeclarations, heroPlayer, rake,
                totalPot, pots,
                cardsMap, getHandHistoryText().toString(), properties, new ArrayList<>(), false);

    }

    /**
     * Takes the name before each action's marker, mapping a " [ME]" name to "Hero", and the amount
     * after it; an all-in flag is set whenever the text contains ": All-in", and capped is always
     * false.
     */
    private PlayerAction parsePlayerAction(Token nextToken, Street street, List<PlayerAction> previousActionsList) {
        String text = nextToken.getText();
        TokenType tokenType = nextToken.getType();
        boolean isAllIn = text.contains(": All-in");
        boolean capped = false;

        PlayerAction playerAction;
        switch (tokenType) {
            case PLAYER_FOLDS:
                {
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, ": Folds").trim());
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);

                    playerAction = new PlayerAction(player, PlayerActionType.FOLDS, 0, street, isAllIn, capped);
                }
                break;
            case PLAYER_CALLS:
                {
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, ": Calls ").trim());
                    String amountText = StringUtils.substringAfter(text, ": Calls ").trim();

                    long amount = parseAmountFromPlayerAction(amountText);
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                    playerAction = new PlayerAction(player, PlayerActionType.CALLS, amount, street, isAllIn, capped);
                }
                break;
            case PLAYER_CHECKS:
                {
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, ": Checks").trim());
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                    playerAction = new PlayerAction(player, PlayerActionType.CHECKS, 0, street, isAllIn, capped);
                }
                break;
            case PLAYER_BETS:
                {
                    // All-in bets read "name: All-in 50" instead of "name: Bets 50", so the marker
                    // around name and amount changes with the flag.
                    String separatorText = isAllIn ? ": All-in " : ": Bets ";
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, separatorText).trim());
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                    String amountText = StringUtils.substringAfter(text, separatorText).trim();

                    long amount = parseAmountFromPlayerAction(amountText);
                    playerAction = new PlayerAction(player, PlayerActionType.BETS, amount, street, isAllIn, capped);
                }
                break;
            case PLAYER_RAISES:
            case PLAYER_RAISES_TO:
                {
                    String separatorText = isAllIn ? ": All-in" : ": Raises ";
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, separatorText).trim());
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);

                    // The amount after the last " to " is the raise total, e.g. "Raises 20 to 30"
                    // gives 30, stored as RAISES_TO.
                    String toAmountString = StringUtils.substringAfterLast(text, " to ").trim();
                    long amount = parseAmountFromPlayerAction(toAmountString);
                    playerAction = new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, isAllIn, capped);
                }
                break;
            case PLAYER_SHOWS:
                {
                    // The name is not trimmed here; the description is the text between the last
                    // '[' and the last '-'.
                    String playerName = checkAgainstHeroPlayerName(text.substring(0, text.indexOf(": Shows ")));
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                    String description;
                    if (text.contains("[")) {
                        int openingBracketPos = text.lastIndexOf('[');
                        int closingBracketPos = text.lastIndexOf('-');
                        description = text.substring(openingBracketPos + 1, closingBracketPos);
                    } else {
                        description = "";
                    }
                    // Cards are stored only when a lowercase "shows [" marker is present with a
                    // non-blank card text before the '-'.
                    String cardsString = StringUtils.substringBetween(text, "shows [", "-");
                    if (cardsString != null && !StringUtils.isBlank(cardsString)) {
                        cardsMap.put(player, new Cards(toCards(cardsString)));
                    }
                    playerAction = new PlayerAction(player, PlayerActionType.SHOWS, 0, street, description, isAllIn, capped);
                }
                break;
            case PLAYER_MUCKS:
                {
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, ": ").trim());
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                    // Removing these markers leaves only the card bracket, so a muck line without
                    // cards records no cards.
                    text = text.replace("[Mucked]", "").replace("[ME]", "");
                    if (text.contains("[")) {
                        String cardsString = StringUtils.substringBetween(text, "[", "]");
                        cardsMap.put(player, new Cards(toCards(cardsString)));
                    }
                    playerAction = new PlayerAction(player, PlayerActionType.MUCKS, 0, street, isAllIn, capped);
                }
                break;
            case PLAYER_BET_RETURNED:
                {
                    // The returned amount after the last "of bet" is negated and stored as a bet,
                    // so it offsets the player's earlier bet on that street.
                    String playerName = checkAgainstHeroPlayerName(StringUtils.substringBefore(text, " : Return ").trim());
                    Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                    long amount = -parseAmountInCents(StringUtils.substringAfterLast(text, "of bet").trim());
                    playerAction = new PlayerAction(player, PlayerActionType.BETS, amount, street, false, false);
                }
                break;
            default:
                throw new IllegalStateException("Don't know how to parse player action " + tokenType);
        }

        return playerAction;
    }

    /**
     * Needs the leading space: "p1 [ME]" becomes "Hero", "p1[ME]" does not.
     */
    private String checkAgainstHeroPlayerName(String playerName) {
        // A name marked with " [ME]" is the hero
        if (playerName.contains(" [ME]")) {
            return "Hero";
        } else {
            return playerName;
        }
    }

    private long parseAmountFromPlayerAction(String s) {
        return parseAmountInCents(s);
    }

    /**
     * Strips a "Rs." prefix and pads a single decimal digit, so "1.5" becomes "1.50" while "2" and
     * "1.25" stay as they are, before CustomNumberParser reads it.
     */
    private long parseAmountInCents(String amount) {
        String corrected = StringUtils.removeStart(amount, "Rs.");
        if (corrected.contains(".")) {
            int cut = corrected.indexOf(".");
            if (corrected.substring(cut + 1).length() == 1) {
                corrected += "0";
            }
        }
        return CustomNumberParser.parse(corrected);
    }

    private int buttonDeclaration() {
        // Stops on the first button, blind or ante line, leaving it current so blindDeclarations
        // starts there.
        while (getNextToken().getType() != TokenType.BUTTON && getNextToken().getType() != TokenType.SMALL_BLIND && getNextToken().getType() != TokenType.BIG_BLIND && getNextToken().getType() != TokenType.ANTE) {
            readNextToken();
        }
        if (getNextToken().getType() == TokenType.BUTTON) {
            String text = getNextToken().getText();
            // Format: ... Set dealer [seat number]
            return Integer.parseInt(StringUtils.substringBetween(text, "Set dealer [", "]").trim());
        } else {
            return -1;
        }
    }

    /**
     * The first ante post sets the ante for the whole table; 0 when nobody posted one.
     */
    private long inferAnte(List<PlayerAction> blinds) {
        for (PlayerAction pa : blinds) {
            if (pa.getActionType() == PlayerActionType.POSTS_ANTE) {
                return pa.getAmount();
            }
        }
        return 0;
    }

    private GameType parseGameType(String gameHeader) {
        // Lower-cased so tests ignore case; "omaha" with "hilo" is hi-lo, other Omaha is pot
        // limit; Hold'em is pot limit only when "pot limit" appears without "no limit"; anything
        // else gives null.
        String test = gameHeader.toLowerCase(Locale.ENGLISH);

        if (test.contains("omaha")) {
            if (test.contains("hilo")) {
                return GameType.HI_LO_LIMIT_OMAHA;
            } else {
                return GameType.POT_LIMIT_OMAHA;
            }

        } else if (test.contains("holdem")) {
            if (test.contains("no limit")) {
                return GameType.NO_LIMIT_TEXAS_HOLDEM;
            } else if (test.contains("pot limit")) {
                return GameType.POT_LIMIT_HOLDEM;
            } else {
                return GameType.NO_LIMIT_TEXAS_HOLDEM;
            }
        }

        return null;
    }

    private DateTime parseGameDate(String dateSection) throws ParseException {
        return new DateTime(sdf.parse(dateSection).getTime());
    }

    private long parseGameNumber(String gameHeader) {
        // "Hand #123: ..." yields "123:" up to the space, and the colon is dropped before parsing.
        String text = StringUtils.substringBetween(gameHeader, "Hand #", " ");
        text = text.replace(":", "").trim();
        return Long.parseLong(text);
    }

    private TableSize getTableSize() {
        // Seat counts map one to one onto sizes from 2 to 10.
        switch (highestTableSeatNumber) {
            case 2:
                return TableSize.HEADS_UP;
            case 3:
                return TableSize.THREE_PLAYERS;
            case 4:
                return TableSize.FOUR_PLAYERS;
            case 5:
                return TableSize.FIVE_PLAYERS;
            case 6:
                return TableSize.SIX_PLAYERS;
            case 7:
                return TableSize.SEVEN_PLAYERS;
            case 8:
                return TableSize.EIGHT_PLAYERS;
            case 9:
                return TableSize.NINE_PLAYERS;
            case 10:
                return TableSize.TEN_PLAYERS;
            default:
                return null;
        }
    }

    private List<SeatPlayer> playerDeclarations() {
        // Placeholder until a " [ME]" seat line is found, so a previous hand's hero name is not
        // reused.
        heroPlayerName = "not yet set hero";

        List<String> seatList = new ArrayList<>();
        // The first token is taken without a test, then seat lines and ignored lines such as table
        // info or table entries are read until any other token appears.
        do {
            if (getNextToken().getType() == TokenType.SEAT) {
                seatList.add(getNextToken().getText());
            }
            readNextToken();

        } while (getNextToken().getType() == TokenType.SEAT
                // Can have a table info token inserted
                || getNextToken().getType() == TokenType.IGNORE);

        List<SeatPlayer> seatPlayers = new ArrayList<>();
        for (String seatText : seatList) {
            // "Seating Info: a,b,c" holds no player; its three comma-separated entries raise the
            // seat count to at least 3.
            if (seatText.startsWith("Seating Info: ")) {
                String[] seatingInfo = StringUtils.substringAfter(seatText, ": ").split(",");
                if (highestTableSeatNumber < seatingInfo.length) {
                    highestTableSeatNumber = seatingInfo.length;
                }
                continue;
            }

            // "Seat 3: p1 (1500 in chips)" gives name "p1" between ": " and "(", seat 3 between
            // "Seat" and ": ", and stack "1500" up to "in ch".
            String playerName = StringUtils.substringBetween(seatText, ": ", "(").trim();
            if (playerName.contains(" [ME]")) {
                heroPlayerName = playerName.replace(" [ME]", "").trim();
                playerName = "Hero";
            }

            Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
            int seatNumber = Integer.parseInt(StringUtils.substringBetween(seatText, "Seat", ": ").trim());
            long stackSide;
            if (seatText.contains("in chips")) {
                stackSide = CustomNumberParser.parse(StringUtils.substringBetween(seatText, "(", "in ch").trim());
            } else {
                stackSide = CustomNumberParser.parse(StringUtils.substringBetween(seatText, "(", ")").trim());
            }

            boolean isSittingOut = seatText.contains("sitting out");
            SeatPlayer seatPlayer = new SeatPlayer(seatNumber, player, stackSide, isSittingOut);
            seatPlayers.add(seatPlayer);
        }
        return seatPlayers;
    }

    /**
     * A leftover button line is skipped first; then every line up to the hole cards header is
     * inspected, and lines of no known kind are passed over.
     */
    private List<PlayerAction> blindDeclarations() {
        if (getNextToken().getType() == TokenType.BUTTON) {
            readNextToken();
        }
        List<PlayerAction> playerActions = new ArrayList<>();
        while (getNextToken().getType() != TokenType.DEALING_DOWN_CARDS) {
            String text = getNextToken().getText();
            String playerName = getPlayerName(text);
            if (getNextToken().getType() == TokenType.BIG_BLIND) {
                // Amount after the last "lind ", i.e. after "Blind ".
                long amount = CustomNumberParser.parse(StringUtils.substringAfterLast(text, "lind ").trim());
                PlayerAction playerAction = new PlayerAction(new Player(PokerNetwork.PAIWANGLUO, playerName),
                        PlayerActionType.POSTS_BIG_BLIND, amount, Street.PREFLOP, false, false);
                playerActions.add(playerAction);
            } else if (getNextToken().getType() == TokenType.SMALL_BLIND) {
                long amount = CustomNumberParser.parse(StringUtils.substringAfterLast(text, "lind ").trim());
                PlayerAction playerAction = new PlayerAction(new Player(PokerNetwork.PAIWANGLUO, playerName),
                        PlayerActionType.POSTS_SMALL_BLIND, amount, Street.PREFLOP, false, false);
                playerActions.add(playerAction);
            } else if (getNextToken().getType() == TokenType.DEAD_BLIND) {
                // A "posts chip" line counts as a big blind post, with the amount after "chip ".
                long amount = CustomNumberParser.parse(StringUtils.substringAfterLast(text, "chip ").trim());
                PlayerAction playerAction = new PlayerAction(new Player(PokerNetwork.PAIWANGLUO, playerName),
                        PlayerActionType.POSTS_BIG_BLIND, amount, Street.PREFLOP, false, false);
                playerActions.add(playerAction);
            } else if (getNextToken().getType() == TokenType.SMALL_AND_BIG_BLIND) {
                // One line posting both blinds yields a small blind and a big blind post of the
                // same amount.
                long amount = CustomNumberParser.parse(StringUtils.substringAfterLast(text, "lind ").trim());
                PlayerAction playerAction = new PlayerAction(new Player(PokerNetwork.PAIWANGLUO, playerName),
                        PlayerActionType.POSTS_SMALL_BLIND, amount, Street.PREFLOP, false, false);
                playerActions.add(playerAction);
                playerAction = new PlayerAction(new Player(PokerNetwork.PAIWANGLUO, playerName),
                        PlayerActionType.POSTS_BIG_BLIND, amount, Street.PREFLOP, false, false);
                playerActions.add(playerAction);
            } else if (getNextToken().getType() == TokenType.ANTE) {
                long amount = CustomNumberParser.parse(StringUtils.substringAfterLast(text, "chip ").trim());
                PlayerAction playerAction = new PlayerAction(new Player(PokerNetwork.PAIWANGLUO, playerName),
                        PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, false, false);
                playerActions.add(playerAction);
            } else if (text.contains(" : All-in ")) {
                Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                long amount = CustomNumberParser.parse(StringUtils.substringAfterLast(text, "All-in ").trim());
                // An all-in counts as a blind if this player already posted an ante or nobody posted one yet;
                // otherwise it is taken as an ante
                boolean postedAnte = playerActions.stream().anyMatch(action -> action.getPlayer().equals(player) && action.getActionType() == PlayerActionType.POSTS_ANTE);
                boolean blindNotAnte = postedAnte || playerActions.stream().noneMatch(action -> action.getActionType() == PlayerActionType.POSTS_ANTE);
                PlayerActionType type;
                if (blindNotAnte && text.startsWith("Big Blind")) {
                    type = PlayerActionType.POSTS_BIG_BLIND;
                } else if (blindNotAnte && text.startsWith("Small Blind")) {
                    type = PlayerActionType.POSTS_SMALL_BLIND;
                } else {
                    type = PlayerActionType.POSTS_ANTE;
                }
                playerActions.add(new PlayerAction(player, type, amount, Street.PREFLOP, true, false));
            }


            readNextToken();
        }
        return playerActions;
    }

    private void initAmountBetOnCurrentStreet(List<SeatPlayer> initialSeatDeclarations) {
        // Sets the amount for every seated player, so players missing from a street still get a
        // zero entry.
        for (SeatPlayer seatDeclaration : initialSeatDeclarations) {
            amountBetOnCurrentStreet.put(seatDeclaration.getPlayer(), 0L);
        }
    }

    private Card[] heroHoleCards() {
        boolean cardsDealt;
        do {
            // Reads first, so the hole cards header itself is consumed; reading goes on while
            // lines contain "Card dealt to".
            readNextToken();
            String text = getNextToken().getText();
            if (text.contains("Card dealt to")) {
                if (text.contains("[ME]")) {
                    // "Card dealt to p1 [ME] [Ah Kd]" gives "Ah Kd" after the last '['; the search
                    // returns null once a line without that phrase appears.
                    String cardText = StringUtils.substringAfterLast(getNextToken().getText(), "[").replace("]", "").trim();
                    return toCards(cardText);
                }
                cardsDealt = true;
            } else {
                cardsDealt = false;
            }

        } while (cardsDealt);

        return null;
    }

    private List<PlayerAction> preFlopPlayerActions(List<PlayerAction> blinds) throws CardsUnknownException {
        // Stops at show, muck or flop lines; the stop token stays current for the street test in
        // parseNextHand.
        return collectPlayerActionsUntil(Street.PREFLOP, Collections.unmodifiableList(blinds), TokenType.PLAYER_SHOWS, TokenType.PLAYER_MUCKS, TokenType.DEALING_FLOP);
    }

    private Card[] flop(String flopText) {
        // Flop cards are the space-separated text inside the first brackets.
        String cardText = StringUtils.substringBetween(flopText, "[", "]").trim();
        return toCards(cardText);
    }

    private List<PlayerAction> flopPlayerActions() throws CardsUnknownException {
        return collectPlayerActionsUntil(Street.FLOP, Collections.emptyList(), TokenType.PLAYER_SHOWS, TokenType.PLAYER_MUCKS, TokenType.DEALING_TURN);
    }

    private Card turn(String turnText) {
        // Uses only the text after the last '[', so "[Ah Kd 2c] [7s]" gives 7s; the river parses
        // the same way.
        String cardText = StringUtils.substringAfterLast(turnText, "[").replace("]", "").trim();
        return toCards(cardText)[0];
    }

    private List<PlayerAction> turnPlayerActions() throws CardsUnknownException {
        return collectPlayerActionsUntil(Street.TURN, Collections.emptyList(), TokenType.PLAYER_SHOWS, TokenType.PLAYER_MUCKS, TokenType.DEALING_RIVER);
    }

    private Card river(String riverText) {
        String cardText = StringUtils.substringAfterLast(riverText, "[").replace("]", "").trim();
        return toCards(cardText)[0];
    }

    private List<PlayerAction> riverPlayerActions() throws CardsUnknownException {
        // The river has no later street header, so only show and muck lines, or the common stops,
        // end it.
        return collectPlayerActionsUntil(Street.RIVER, Collections.emptyList(), TokenType.PLAYER_SHOWS, TokenType.PLAYER_MUCKS);
    }

    /**
     * Previous actions seed the list of actions so far; only tokens marked as player actions are
     * parsed, and every other line up to a stop token is skipped. Stop tokens are not consumed.
     */
    private List<PlayerAction> collectPlayerActionsUntil(Street street, List<PlayerAction> previousActions, TokenType... tokenType) throws CardsUnknownException {
        List<PlayerAction> playerActions = new ArrayList<>();

        Map<Player, Long> playerBet = new HashMap<>();
        for (PlayerAction action : previousActions) {
            final PlayerActionType actionType = action.getActionType();
            if (actionType == PlayerActionType.POSTS_SMALL_BLIND || actionType == PlayerActionType.POSTS_BIG_BLIND) {
                playerBet.put(action.getPlayer(), action.getAmount());
            }
        }

        List<PlayerAction> actionsSoFar = new ArrayList<>(previousActions);
        while (!getNextToken().getType().isResult() && !ArrayUtils.contains(tokenType, getNextToken().getType())
                && getNextToken().getType() != TokenType.SUMMARY
                && getNextToken().getType() != TokenType.PLAYER_SHOWS
                && getNextToken().getType() != TokenType.PLAYER_DOES_NOT_SHOW) {

            if (getNextToken().isPlayerAction()) {
                PlayerAction action = parsePlayerAction(getNextToken(), street, actionsSoFar);
                playerActions.add(action);
                actionsSoFar.add(action);
            }
            readNextToken();
        }
        return playerActions;
    }

    private long parseTotalPot(String text) {
        String potText = StringUtils.substringBetween(text, "(", ")").trim();
        return parseAmountInCents(potText);
    }

    private Card[] toCards(String cardsText) {
        // Cards are separated by single spaces and each converted by CardUtils.
        String cardStrings[] = cardsText.split(" ");
        Card cards[] = new Card[cardStrings.length];
        for (int i = 0; i < cardStrings.length; i++) {
            cards[i] = CardUtils.toCard(cardStrings[i]);
        }
        return cards;
    }

    private String getPlayerName(String text) {
        // Blind lines separate name and text with " : ", spaces on both sides.
        String playerName = StringUtils.substringBefore(text, " : ").trim();
        playerName = checkAgainstHeroPlayerName(playerName);
        return playerName;
    }

    @Override
    protected void readNextToken() {
        try {
            // Reading past EOF raises EOFException, which surfaces as ParserException, so every
            // loop must stop at the EOF token.
            if (getNextToken().getType() == TokenType.EOF) {
                throw new EOFException();
            }
            TokenType type;
            String nextLine = readNextLine();
            if (nextLine == null) {
                type = TokenType.EOF;
                nextLine = "";
            } else {
                // Only one blank line is skipped; a second one in a row is returned as an empty
                // line of unknown type.
                if (nextLine.isEmpty()) {
                    //Assume it is the end of hand.
                    nextLine = readNextLine();
                }
                if (nextLine == null) {
                    type = TokenType.EOF;
                    nextLine = "";
                    setNextToken(new Token(type, nextLine));
                    appendToHandHistory(nextLine);
                    incrementLineNumber();
                    return; //RETURN
                } else {
                    String lowerCaseNL = nextLine.toLowerCase(Locale.ENGLISH);
                    // Test order matters: any line with " Hand #" is a header, folds and checks
                    // win over later tests, and "seat+" summary lines are kept out of the blind,
                    // show and muck types.
                    if (nextLine.contains(" Hand #")) {
                        type = TokenType.GAME_DECLARATION;
                    } else if ((nextLine.startsWith("Seat ") && nextLine.contains(": "))
                            || nextLine.startsWith("Seating Info: ")) {
                        type = TokenType.SEAT;
                    } else if (nextLine.contains("Set dealer [")) {
                        type = TokenType.BUTTON;
                    } else if (nextLine.startsWith("*** HOLE CARDS ***")) {
                        type = TokenType.DEALING_DOWN_CARDS;
                    } else if (nextLine.startsWith("*** FLOP ***")) {
                        type = TokenType.DEALING_FLOP;
                    } else if (nextLine.startsWith("*** TURN ***")) {
                        type = TokenType.DEALING_TURN;
                    } else if (nextLine.startsWith("*** RIVER ***")) {
                        type = TokenType.DEALING_RIVER;
                    } else if (nextLine.startsWith("*** SUMMARY ***")) {
                        type = TokenType.SUMMARY;
                    } else if (nextLine.startsWith("Total Pot") && nextLine.contains("(")) {
                        type = TokenType.POT_SUMMARY;
                    } else if (nextLine.contains("Card dealt to") && nextLine.contains("[ME]")) {
                        type = TokenType.DEALT_TO_PLAYER;

                    } else if (lowerCaseNL.contains("table enter user") || lowerCaseNL.contains("draw for dealer ") || lowerCaseNL.startsWith("table info")) {
                        // Table entries, dealer draws and table info are not needed here
                        type = TokenType.IGNORE;
                    } else if (lowerCaseNL.contains(": folds")) {
                        type = TokenType.PLAYER_FOLDS;
                    } else if (lowerCaseNL.contains(": checks")) {
                        type = TokenType.PLAYER_CHECKS;
                    } else if (!lowerCaseNL.startsWith("seat+") && lowerCaseNL.contains(": small blind ")) {
                        type = TokenType.SMALL_BLIND;
                    } else if (!lowerCaseNL.startsWith("seat+") && lowerCaseNL.contains(": big blind ")) {
                        type = TokenType.BIG_BLIND;
                    } else if (lowerCaseNL.contains(": posts chip")) {
                        type = TokenType.DEAD_BLIND;
                    } else if (lowerCaseNL.contains(": ante chip")) {
                        type = TokenType.ANTE;
                    } else if (lowerCaseNL.contains(": calls ")) {
                        type = TokenType.PLAYER_CALLS;
                    } else if (lowerCaseNL.contains(": bets ")
                            || lowerCaseNL.contains(": all-in ")) {
                        type = TokenType.PLAYER_BETS;
                    } else if (lowerCaseNL.contains(": raises ")
                            || lowerCaseNL.contains(": all-in(raise)")) {
                        type = TokenType.PLAYER_RAISES_TO;
                    } else if (nextLine.contains("Return uncalled portion")) {
                        type = TokenType.PLAYER_BET_RETURNED;
                    } else if (!lowerCaseNL.startsWith("seat+") && lowerCaseNL.contains("[does not show]")) {
                        type = TokenType.PLAYER_DOES_NOT_SHOW;
                    } else if (!lowerCaseNL.startsWith("seat+") && lowerCaseNL.contains(": mucks ") || lowerCaseNL.contains(" mucked")) {
                        type = TokenType.PLAYER_MUCKS;
                    } else if (lowerCaseNL.startsWith("seat+") && !lowerCaseNL.contains(" lost ") && !lowerCaseNL.contains(" lose ")
                            && (lowerCaseNL.contains(" $") || lowerCaseNL.contains("[does not show]") || lowerCaseNL.contains(" with ")
                            || lowerCaseNL.contains(" hi ") || lowerCaseNL.contains(" low "))) {
                        type = TokenType.PLAYER_WINS;
                    } else {
                        type = TokenType.UNKNOWN;
                    }
                }
            }
            // Done for every line as it is read, so result sums are gathered whichever step
            // consumes the line.
            recordHandResult(nextLine);
            setNextToken(new Token(type, nextLine));
            appendToHandHistory(nextLine);
            incrementLineNumber();
        } catch (IOException ex) {
            throw new ParserException(ex);
        }
    }

    // Remember every result line, by player name. A player who wins several split pots
    // can have multiple result lines.
    private void recordHandResult(String line) {
        // "p1 : Hand result 1.5" gives player "p1" and amount "1.50" after padding; a label with
        // "[ME]" becomes "Hero", and several lines for one player are summed.
        int at = line.indexOf(" : Hand result");
        if (at < 0) return;
        String label = line.substring(0, at);
        String player = label.contains("[ME]") ? "Hero" : label.trim();
        String amount = StringUtils.substringAfterLast(line, " ").trim();
        try {
            handResults.merge(player, parseAmountInCents(amount), Long::sum);
        } catch (RuntimeException e) {
            // A line whose amount does not parse is logged and left out of the sum.
            Log.warning("Unreadable hand result: " + line);
        }
    }

    // The summary can show less for a player than the sum of that player's hand result lines.
    // In that case the higher hand result amount is used; players missing from the summary are added.
    private void useHandResultsWhereTheSummaryShowsLess(List<Result> results) {
        // E.g. p1 has summary results 60 and 40 but hand results summing to 150: the first result
        // becomes 60 + 150 - 100 = 110, making the total 150. A player with a positive sum and no
        // summary result gets a new "wins" result.
        for (Map.Entry<String, Long> handResult : handResults.entrySet()) {
            Player player = new Player(PokerNetwork.PAIWANGLUO, handResult.getKey());
            long fromSummary = 0;
            int first = -1;
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).getPlayer().equals(player)) {
                    fromSummary += results.get(i).getAmount();
                    if (first < 0) first = i;
                }
            }
            if (first >= 0 && handResult.getValue() > fromSummary) {
                Result result = results.get(first);
                results.set(first, new Result(player, result.getAmount() + handResult.getValue() - fromSummary, result.getDescription()));
            } else if (first < 0 && handResult.getValue() > 0) {
                results.add(new Result(player, handResult.getValue(), "wins"));
            }
        }
    }

    private List<Result> resultDeclarations(long bigBlind) {
        List<Result> resultDeclarations = new ArrayList<Result>();
        // Stops at an empty line, which includes the EOF token, or at the next header; only win
        // lines yield results.
        while (!getNextToken().getText().trim().isEmpty() && getNextToken().getType() != TokenType.GAME_DECLARATION) {

            String text = getNextToken().getText();

            TokenType tokenType = getNextToken().getType();

            if (tokenType == TokenType.PLAYER_WINS) {
                String playerName = "";
                // A hero win line can carry either the [ME] marker or the real screen name
                // followed by a space.
                if (text.contains(" [ME]") || text.contains(heroPlayerName + " ")) {
                    playerName = "Hero";
                } else if (text.contains(": Big Blind")) {
                    playerName = "Big Blind";
                } else if (text.contains(": Small Blind")) {
                    playerName = "Small Blind";
                } else {
                    // Other winners are the word between ": " and the next space.
                    playerName = StringUtils.substringBetween(text, ": ", " ").trim();
                }
                Player player = new Player(PokerNetwork.PAIWANGLUO, playerName);
                long amount = 0;
                boolean isOmahaHiLow = false;
                // Hi-lo lines add both halves, e.g. "HI 30 with ..." and "LOW 20 [" give 50.
                if (text.contains(" HI ")) {
                    amount += parseAmountInCents(StringUtils.substringBetween(text, " HI ", text.contains(" with") ? " with" : " [").trim());
                    isOmahaHiLow = true;
                }
                if (text.contains(" LOW ")) {
                    amount += parseAmountInCents(StringUtils.substringBetween(text, " LOW ", " [").trim());
                    isOmahaHiLow = true;
                }
                if (!isOmahaHiLow) {
                    String text1 = null;
                    // Without HI or LOW, the amount follows "$" or the name up to " with" or a
                    // space; currency prefixes and the [ME] marker are removed before parsing.
                    if (text.contains("$")) {
                        text1 = StringUtils.substringBetween(text, "$", text.contains(" with") ? " with" : " ").trim();
                    } else {
                        text1 = StringUtils.substringBetween(text, (playerName.equals("Hero") ? "[ME]" : ": " + playerName) + " ", text.contains(" with") ? " with" : " ");
                    }
                    if (text1 != null) {
                        text1 = text1.trim();
                        String cleaned = StringUtils.remove(text1, "[ME]");
                        cleaned = StringUtils.removeStart(cleaned, "USD ");
                        cleaned = StringUtils.removeStart(cleaned, "EUR ");
                        cleaned = StringUtils.removeStart(cleaned, "$");
                        cleaned = StringUtils.removeStart(cleaned, "\u20ac");
                        cleaned = cleaned.trim();
                        amount = parseAmountInCents(cleaned);

                    } else if (text.endsWith("Big Blind [Does not show]")) {
                        // An uncontested big blind with no shown cards and no readable amount is
                        // credited the big blind.
                        amount = bigBlind;
                    }
                }
                // The first bracketed text of the line, such as cards or a no-show note, becomes
                // the description.
                String description = "wins with [" + StringUtils.substringBetween(text, "[", "]") + "]";
                resultDeclarations.add(new Result(player, amount, description));
            }
            readNextToken();
        }
        return resultDeclarations;
    }
}
