/*
 * Turns Unibet hand-history text into Hand objects, one hand per parseNextHand call. readNextToken
 * reads one trimmed line, classifies it into a TokenType by its prefix, suffix or an inner phrase,
 * stores it as the next token and appends it to the hand history. parseNextHand starts at a game
 * declaration and walks the header, table line, seats, button and blinds in order, then hands the
 * rest to readActions and finally reads the pot summary. heroPlayer is reset for each hand and may
 * be set inside readActions, while gameProperties is created once and reused across hands. Every
 * money amount passes through parseAmountInCents.
 */
package com.evlador.parser.networks.unibet;

import com.evlador.parser.HandParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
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
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;

import java.io.EOFException;
import java.io.File;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UnibetHandParser extends HandParser {
    private static final PokerNetwork POKER_NETWORK = PokerNetwork.UNIBET;
    /**
     * Only the text after "UTC " in the first line is parsed with this pattern, as time first and
     * then date, in the UTC zone.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormat.forPattern("HH:mm:ss yyyy/MM/dd").withZone(DateTimeZone.UTC);

    private final Warner warner = new Warner();
    /**
     * Warns when a hand is dropped because no hero could be identified.
     */
    private final Warner noHeroPlayerWarner = new Warner();
    /**
     * Pads decimal amounts to two fractional digits, so "1.5" becomes "1.50" before it reaches
     * CustomNumberParser.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    /**
     * Group 1 and group 2 are the small and big blind, each with an optional non-digit prefix such
     * as a currency sign. The pair must come after a comma or whitespace and be followed by a
     * dash, so ", €0.02/€0.05 -" yields "€0.02" and "€0.05".
     */
    private final Pattern blindsPattern = Pattern.compile("[,\\s]([^\\d\\s]*\\d+(?:\\.\\d+)?)/([^\\d\\s]*\\d+(?:\\.\\d+)?)\\s*-");

    /**
     * Cleared at the start of every hand, set from a "Dealt to" line carrying the "[Unibet"
     * marker, then rebuilt with the marker stripped before the Hand is built.
     */
    private Player heroPlayer = null;
    /**
     * Created lazily on the first hand and kept for later ones; parseTournamentInfo and the
     * tournament-finish branch of readActions write into it, so it must exist before they run.
     */
    private GameProperties gameProperties = null;

    public UnibetHandParser(Reader reader, File file) {
        super(reader, file);
    }

    @Override
    public void readNextToken() {
        // Once EOF has been tokenised, any further read is an error, so callers must stop looping
        // at EOF.
        if (getNextToken().getType() == TokenType.EOF) {
            throw new ParserException(new EOFException());
        }

        String nextLine = readNextLine();
        incrementLineNumber();

        TokenType type;
        // End of input becomes an EOF token with empty text rather than a null token.
        if (nextLine == null) {
            type = TokenType.EOF;
            nextLine = "";
        } else {
            nextLine = nextLine.trim();
            if (StringUtils.isBlank(nextLine)) {
                type = TokenType.EMPTY_LINE;
            } else if (nextLine.startsWith("Unibet Hand #")) {
                type = TokenType.GAME_DECLARATION;
            } else if (nextLine.startsWith("Table \"")) {
                type = TokenType.TABLE_DECLARATION;
            } else if (nextLine.startsWith("*** Seated players ***")) {
                type = TokenType.SEAT;
            } else if (nextLine.startsWith("Seat ") && nextLine.contains(":") && nextLine.contains("(") && nextLine.contains(")")) {
                type = TokenType.SEAT;
            } else if (nextLine.startsWith("*** Blinds and button ***")) {
                // The section header is dropped; the button and blind lines that follow are
                // classified on their own.
                type = TokenType.IGNORE;
            } else if (nextLine.endsWith(" has the button")) {
                type = TokenType.BUTTON;
            } else if (nextLine.contains(" posts small blind ")) {
                type = TokenType.SMALL_BLIND;
            } else if (nextLine.contains(" posts big blind ")) {
                type = TokenType.BIG_BLIND;
            } else if (nextLine.contains(" posts ante ")) {
                type = TokenType.ANTE;
            } else if (nextLine.startsWith("*** Hole cards ***")) {
                type = TokenType.DEALING_DOWN_CARDS;
            } else if (nextLine.startsWith("Dealt to ")) {
                type = TokenType.DEALT_TO_PLAYER;
            } else if (nextLine.startsWith("Dealt in ")) {
                type = TokenType.IGNORE;
            } else if (nextLine.startsWith("*** Preflop ***")) {
                type = TokenType.DEALING_PREFLOP;
            } else if (nextLine.startsWith("*** Flop ***")) {
                type = TokenType.DEALING_FLOP;
            } else if (nextLine.startsWith("*** Turn ***")) {
                type = TokenType.DEALING_TURN;
            } else if (nextLine.startsWith("*** River ***")) {
                type = TokenType.DEALING_RIVER;
            } else if (nextLine.startsWith("*** Showdown ***")) {
                type = TokenType.SHOWDOWN;
            } else if (nextLine.startsWith("*** Summary ***")) {
                type = TokenType.SUMMARY;
            } else if (nextLine.startsWith("Total pot ")) {
                type = TokenType.POT_SUMMARY;
            } else if (nextLine.endsWith(" folds")) {
                type = TokenType.PLAYER_FOLDS;
            } else if (nextLine.endsWith(" checks")) {
                type = TokenType.PLAYER_CHECKS;
            } else if (nextLine.contains(" calls ")) {
                type = TokenType.PLAYER_CALLS;
            } else if (nextLine.contains(" bets ")) {
                type = TokenType.PLAYER_BETS;
            } else if (nextLine.contains(" raises ")) {
                type = TokenType.PLAYER_RAISES;
            } else if (nextLine.contains(" shows [")) {
                type = TokenType.PLAYER_SHOWS;
            } else if (nextLine.contains(" mucks")) {
                type = TokenType.PLAYER_MUCKS;
            } else if (nextLine.contains(" wins ") && nextLine.contains(" bounty")) {
                type = TokenType.PLAYER_WINS_BOUNTY;
            } else if (nextLine.contains(" wins ")) {
                type = TokenType.PLAYER_WINS;
            } else if (nextLine.startsWith("Uncalled bet returned to ")) {
                type = TokenType.PLAYER_BET_RETURNED;
            } else if (nextLine.contains(" finished the tournament ")) {
                type = TokenType.PLAYER_COLLECTED;
            } else {
                type = TokenType.UNKNOWN;
            }
        }

        // Every line, including ignored and unknown ones, is kept in the hand-history text.
        setNextToken(new Token(type, nextLine));
        appendToHandHistory(nextLine);
    }

    @Override
    protected Hand parseNextHand() throws HandWithoutHeroException, CardsUnknownException {
        heroPlayer = null;

        if (getNextToken().getType() != TokenType.GAME_DECLARATION) {
            return null;
        }

        if (gameProperties == null) {
            gameProperties = new GameProperties();
        }

        String firstLine = getNextToken().getText();
        // The game number ends at the first comma in the comma-separated header form and at " -"
        // otherwise. For example, "Unibet Hand #123, ..." yields 123.
        boolean isComma = firstLine.contains(", ");
        long gameNumber = Long.parseLong(StringUtils.substringBetween(firstLine, "Unibet Hand #", isComma ? "," : " -"));
        boolean isTournament = firstLine.contains("Tournament #");
        boolean playMoney = firstLine.contains("Play Money");
        DateTime gameDate = parseGameDateTime(firstLine);
        GameType gameType = parseGameType(firstLine);
        // The table size set here is a placeholder; the real size and ante are filled in when the
        // declaration is rebuilt after the blinds.
        TableDeclaration tableInfo = parseTableLimits(firstLine, gameType);

        readNextToken();
        // Skips from the first line to the line carrying the quoted table name.
        skipUntil(TokenType.TABLE_DECLARATION);
        String tableDeclText = getNextToken().getText();

        String tableName = StringUtils.substringBetween(tableDeclText, "\"", "\"");
        if (tableName == null || tableName.isEmpty()) {
            Log.error("Could not parse table name from table declaration: " + tableDeclText);
            return null;
        }
        // Tournament tables without a dash get a "-1" suffix, so "Sunday" becomes "Sunday-1".
        if (isTournament && !tableName.contains("-")) {
            tableName += "-1";
        }

        TableSize maxPlayers = parseMaxPlayers(tableDeclText);

        Tournament tournament;
        TableType tableType;
        if (isTournament) {
            // The tournament number is the text between "Tournament #" and the next comma.
            String tournamentNumber = StringUtils.substringBetween(firstLine, "Tournament #", ",");
            String desc = "Tournament #" + tournamentNumber;
            tournament = new Tournament(gameDate, desc, tournamentNumber, gameType, maxPlayers);
            tableType = TableType.TOURNAMENTS;
            parseTournamentInfo(firstLine);
        } else {
            tournament = Tournament.NULL_TOURNAMENT;
            tableType = TableType.RING_GAMES;
        }

        readNextToken(); // Move to first seat

        // Parse seats; seat numbers are assigned in order of appearance
        List<SeatPlayer> seatList = new ArrayList<>();
        // Seat numbers come from the order of appearance, not from the text, so the third listed
        // player is seat 3 whatever the line says.
        int currentSeatNumber = 1;
        while (getNextToken().getType() == TokenType.SEAT) {
            String seatLine = getNextToken().getText();
            // The "Seated players" header is also a SEAT token and must be stepped over without
            // creating a seat.
            if (seatLine.startsWith("*** Seated players")) {
                readNextToken();
                continue;
            }
            int seatNumber = currentSeatNumber++;
            // The name lies between ": " and " (", and the stack lies inside the parentheses.
            String playerName = StringUtils.substringBetween(seatLine, ": ", " (").trim();
            String chipsStr = StringUtils.substringBetween(seatLine, "(", ")").trim();
            long stackSize = parseAmountInCents(chipsStr);
            seatList.add(new SeatPlayer(seatNumber, new Player(POKER_NETWORK, stripOutUnibet(playerName)), stackSize, false));
            readNextToken();
        }

        SeatPlayer[] seatDeclarations = seatList.toArray(new SeatPlayer[0]);
        skipUntil(TokenType.BUTTON);

        // Parse button
        String buttonLine = getNextToken().getText();
        // The button holder's name is everything before " has the button", with the Unibet marker
        // stripped so it compares with the stripped seat names.
        String buttonPlayerName = buttonLine.substring(0, buttonLine.indexOf(" has the button")).trim();
        buttonPlayerName = stripOutUnibet(buttonPlayerName);
        // Stays at seat 1 when no seated name matches the button line.
        int buttonSeat = 1;
        for (SeatPlayer sp : seatDeclarations) {
            if (sp.getPlayer().getName().equals(buttonPlayerName)) {
                buttonSeat = sp.getSeatNumber();
                break;
            }
        }

        // Moves onto the first blind or ante line, which parseBlinds expects as the current token.
        readNextToken();
        List<PlayerAction> blinds = parseBlinds();

        // The ante is the largest ante posted, or 0 when none was posted.
        long ante = determineAnte(blinds);
        TableDeclaration tableDeclaration = new TableDeclaration(gameType,
                tableInfo.getBigBlind(), tableInfo.getSmallBlind(),
                tableInfo.getBigBet(), tableInfo.getSmallBet(), ante, maxPlayers);

        // The seats, the posted blinds and the button seat are handed to PositionUtils so player
        // positions are set before the actions are read.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, buttonSeat);

        Map<Player, Cards> cardsMap = new HashMap<>();
        // Consumes tokens until a summary, the next game declaration or EOF, filling cardsMap with
        // dealt and shown cards.
        Actions actions = readActions(seatDeclarations, cardsMap, blinds);

        long totalPot = 0;
        long rake = 0;
        skipUntil(TokenType.POT_SUMMARY, TokenType.SUMMARY, TokenType.GAME_DECLARATION, TokenType.EOF);
        // On a summary header the parser steps one line further, expecting the pot line there.
        if (getNextToken().getType() == TokenType.POT_SUMMARY || getNextToken().getType() == TokenType.SUMMARY) {
            if (getNextToken().getType() == TokenType.SUMMARY) {
                readNextToken();
            }
            String potText = getNextToken().getText();
            // For "Total pot €1.00 | Rake €0.05", the rake comes from "€0.05" and the pot text is
            // cut to "Total pot €1.00" before the pot amount is read.
            if (potText.contains("Rake")) {
                rake = parseAmountInCents(StringUtils.substringAfter(potText, "Rake "));
                potText = StringUtils.substringBefore(potText, "Rake").replace("|", "").trim();
            }
            totalPot = parseAmountInCents(StringUtils.substringAfter(potText, "Total pot ").trim());
        }

        // Falls back to scanning card owners for the "[Unibet" marker when no dealt line set the
        // hero.
        if (heroPlayer == null) {
            for (Player p : cardsMap.keySet()) {
                if (p.getName().contains("[Unibet")) {
                    heroPlayer = p;
                    break;
                }
            }
        }
        // Hands without a hero are dropped with a warning and null is returned, rather than
        // throwing.
        if (heroPlayer == null) {
            noHeroPlayerWarner.warn("No hero player found in " + getFile() + " game " + gameNumber);
            return null;
        } else {
            // The hero is rebuilt with the marker removed, the same stripped form used for the
            // cardsMap keys.
            heroPlayer = new Player(heroPlayer.getPokerNetwork(), stripOutUnibet(heroPlayer.getName()));
        }

        // An empty card array stands in when the hero has no recorded hole cards.
        Card[] heroHoleCards = cardsMap.containsKey(heroPlayer) ? cardsMap.get(heroPlayer).getCards() : new Card[0];

        // Only a single pot is recorded, and only when a positive total was parsed.
        List<Long> pots = new ArrayList<>();
        if (totalPot > 0) {
            pots.add(totalPot);
        }

        // Only the first board is read, index 0 of each street map.
        return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney,
                tableDeclaration, gameDate, tableName, seatDeclarations, blinds,
                heroHoleCards, actions.getPreflopActions(), actions.getFlop(0),
                actions.getPreturnPlayerActions(), actions.getTurn(0), actions.getPreriverPlayerActions(),
                actions.getRiver(0), actions.getPostriverPlayerActions(), actions.getResultDeclarations(),
                heroPlayer, rake, totalPot, pots, cardsMap, getHandHistoryText().toString(),
                gameProperties, actions.getBountyInfo(), false);
    }

    /**
     * Reads the buy-in from the text between the first comma after "Tournament" and " - " and
     * stores it in gameProperties. For example, "€4.50 + €0.50" is split on the plus sign, and
     * each part is parsed and summed.
     */
    private void parseTournamentInfo(String firstLine) {
        int cut;
        cut = firstLine.indexOf("Tournament");
        if (cut > 0) {
            cut = firstLine.indexOf(",", cut);
            String tournamentInfo = firstLine.substring(cut);
            long buyIn = 0;

            tournamentInfo = StringUtils.substringBetween(tournamentInfo, ",", " - ");
            if (tournamentInfo.contains(" + ")) {
                String[] split = tournamentInfo.split("\\+");
                for (String amount : split) {
                    buyIn += parseAmountInCents(amount.trim());
                }
            } else {
                buyIn = parseAmountInCents(tournamentInfo.trim());
            }
            gameProperties.put(GameProperties.Key.TOURNAMENT_BUY_IN, buyIn);
        }
    }

    /**
     * Routes each action into the list for the current street: actions go to preflop until a flop
     * line switches to the pre-turn list, then the turn and river lines switch again. Only board
     * index 0 is filled, and results and bounties are kept apart from the street lists. The loop
     * ends on a summary, the next game declaration or EOF, leaving that token current.
     */
    private Actions readActions(SeatPlayer[] seatPlayers, Map<Player, Cards> cardsMap, List<PlayerAction> blinds) {
        List<PlayerAction> preflopActions = new ArrayList<>();
        List<PlayerAction> preturnPlayerActions = new ArrayList<>();
        List<PlayerAction> preriverPlayerActions = new ArrayList<>();
        List<PlayerAction> postriverPlayerActions = new ArrayList<>();
        List<Result> resultDeclarations = new ArrayList<>();
        Map<Integer, Card[]> flops = new HashMap<>();
        Map<Integer, Card> turns = new HashMap<>();
        Map<Integer, Card> rivers = new HashMap<>();
        List<HandBountyInfo> bountyInfo = new ArrayList<>();

        List<PlayerAction> currentStreetActions = preflopActions;
        Street street = Street.PREFLOP;

        while (getNextToken().getType() != TokenType.SUMMARY &&
               getNextToken().getType() != TokenType.EOF &&
               getNextToken().getType() != TokenType.GAME_DECLARATION) {
            Token token = getNextToken();
            TokenType type = token.getType();

            if (type == TokenType.DEALT_TO_PLAYER) {
                String text = token.getText();
                String playerName = StringUtils.substringBetween(text, "Dealt to ", " [");
                // The cards are taken after the last "[" so that an earlier bracket in the line is
                // not read as cards.
                int startCut = text.lastIndexOf("[");
                String cardsStr = text.substring(startCut + 1).replace("]", "").trim();
                if (playerName != null && cardsStr != null) {
                    Player player = new Player(POKER_NETWORK, playerName.trim());
                    Card[] cards = CardUtils.toCards(cardsStr.trim().split(" ")).getCards();
                    // The marker is checked before stripping, because it is the only sign on this
                    // line that the player is the hero.
                    if (player.getName().contains("[Unibet")) {
                        heroPlayer = player;
                    }
                    player = new Player(player.getPokerNetwork(), stripOutUnibet(player.getName()));
                    cardsMap.put(player, new Cards(cards));
                }
            } else if (type == TokenType.DEALING_FLOP) {
                street = Street.FLOP;
                currentStreetActions = preturnPlayerActions;
                Card[] flopCards = extractBoardCards(token.getText(), 3);
                if (flopCards != null) {
                    flops.put(0, flopCards);
                }
            } else if (type == TokenType.DEALING_TURN) {
                street = Street.TURN;
                currentStreetActions = preriverPlayerActions;
                Card turnCard = extractSingleBoardCard(token.getText());
                if (turnCard != null) {
                    turns.put(0, turnCard);
                }
            } else if (type == TokenType.DEALING_RIVER) {
                street = Street.RIVER;
                currentStreetActions = postriverPlayerActions;
                Card riverCard = extractSingleBoardCard(token.getText());
                if (riverCard != null) {
                    rivers.put(0, riverCard);
                }
            } else if (type == TokenType.PLAYER_WINS_BOUNTY) {
                // Bounty lines become HandBountyInfo entries, not street actions.
                bountyInfo.addAll(createBountyAction(token));
            } else if (type == TokenType.PLAYER_WINS) {
                resultDeclarations.add(parseResult(token.getText()));
            } else if (type.isPlayerAction() || type == TokenType.PLAYER_FOLDS ||
                       type == TokenType.PLAYER_CHECKS || type == TokenType.PLAYER_CALLS ||
                       type == TokenType.PLAYER_BETS || type == TokenType.PLAYER_RAISES ||
                       type == TokenType.PLAYER_SHOWS || type == TokenType.PLAYER_MUCKS ||
                       type == TokenType.PLAYER_BET_RETURNED) {
                // parsePlayerAction returns null for types it does not handle, and those tokens
                // are then dropped.
                PlayerAction action = parsePlayerAction(token, street, cardsMap);
                if (action != null) {
                    currentStreetActions.add(action);
                }
            } else if (type == TokenType.PLAYER_COLLECTED) {
                String text = token.getText();
                // Only the hero's tournament-finish line is recorded.
                if (text.startsWith(heroPlayer.getName())) {
                    int cut;
                    if ((cut = text.indexOf(", and won")) > 0) {
                        // Skipping ten characters passes ", and won " to reach the amount. Without
                        // that phrase, the hero's winnings are stored as 0.
                        text = text.substring(cut + 10);
                        long amountWon = parseAmountInCents(text.trim());
                        gameProperties.put(GameProperties.Key.TOURNAMENT_HERO_AMOUNT_WON, amountWon);
                    } else {
                        gameProperties.put(GameProperties.Key.TOURNAMENT_HERO_AMOUNT_WON, 0L);
                    }
                    text = token.getText();
                    text = StringUtils.substringBetween(text, "tournament in ", " place");
                    // Ordinal suffixes are stripped, so "3rd" becomes 3 and "21st" becomes 21.
                    text = text.replace("st", "").replace("nd", "")
                              .replace("rd", "").replace("th", "");
                    gameProperties.put(GameProperties.Key.TOURNAMENT_HERO_POSITION, Integer.parseInt(text));
                }
            }
            // Every token, including dealing lines and unrecognised ones, is consumed here, so
            // each loop pass advances exactly one line.
            readNextToken();
        }

        return new Actions(preflopActions, preturnPlayerActions, preriverPlayerActions,
                postriverPlayerActions, bountyInfo, flops, turns, rivers, resultDeclarations, false);
    }

    /**
     * Builds one PlayerAction from an action token. The all-in phrase is removed first so amounts
     * parse cleanly; for example, "Bob calls €2, and is all-in" gives an amount text of "€2" and
     * an all-in flag of true.
     */
    private PlayerAction parsePlayerAction(Token token, Street street, Map<Player, Cards> cardsMap) {
        String text = token.getText();
        TokenType type = token.getType();
        boolean isAllIn = text.contains(", and is all-in") || text.endsWith(" and is all-in");
        String cleanText = text.replace(", and is all-in", "").replace(" and is all-in", "").trim();

        if (type == TokenType.PLAYER_FOLDS) {
            String playerName = cleanText.substring(0, cleanText.indexOf(" folds"));
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.FOLDS, 0L, street, false, false);
        } else if (type == TokenType.PLAYER_CHECKS) {
            String playerName = cleanText.substring(0, cleanText.indexOf(" checks"));
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.CHECKS, 0L, street, false, false);
        } else if (type == TokenType.PLAYER_CALLS) {
            String playerName = cleanText.substring(0, cleanText.indexOf(" calls "));
            // The offset 7 is the length of " calls ", so the amount is everything after the name
            // and that phrase.
            String amountStr = cleanText.substring(playerName.length() + 7).trim();
            long amount = parseAmountInCents(amountStr);
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.CALLS, amount, street, isAllIn, false);
        } else if (type == TokenType.PLAYER_BETS) {
            String playerName = cleanText.substring(0, cleanText.indexOf(" bets "));
            // The offset 6 is the length of " bets ".
            String amountStr = cleanText.substring(playerName.length() + 6).trim();
            long amount = parseAmountInCents(amountStr);
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.BETS, amount, street, isAllIn, false);
        } else if (type == TokenType.PLAYER_RAISES) {
            String playerName = cleanText.substring(0, cleanText.indexOf(" raises "));
            // A raise is stored as RAISES_TO with the total after " to ", not the increment.
            String amountStr = StringUtils.substringAfter(cleanText, " to ").trim();
            long amount = parseAmountInCents(amountStr);
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.RAISES_TO, amount, street, isAllIn, false);
        } else if (type == TokenType.PLAYER_SHOWS) {
            // The last " shows [" is used, so a bracket inside the name does not cut it short.
            String playerName = cleanText.substring(0, cleanText.lastIndexOf(" shows ["));
            Player player = new Player(POKER_NETWORK, stripOutUnibet(playerName));
            String tmp = cleanText.substring(cleanText.lastIndexOf("["));
            String cardsStr = StringUtils.substringBetween(tmp, "[", "]");
            if (cardsStr != null && !StringUtils.isBlank(cardsStr)) {
                // Shown cards replace any cards stored for this player, including the hero's dealt
                // cards.
                cardsMap.put(player, CardUtils.toCards(cardsStr.trim().split(" ")));
            }
            // The hand description is whatever follows "], " after the cards.
            String description = StringUtils.substringAfter(tmp, "], ").trim();
            return new PlayerAction(player, PlayerActionType.SHOWS, 0L, street, description, isAllIn, false);
        } else if (type == TokenType.PLAYER_MUCKS) {
            String playerName = cleanText.substring(0, cleanText.indexOf(" mucks"));
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.MUCKS, 0L, street, isAllIn, false);
        } else if (type == TokenType.PLAYER_BET_RETURNED) {
            String playerName = StringUtils.substringBetween(cleanText, "Uncalled bet returned to ", ":").trim();
            String amountStr = StringUtils.substringAfter(cleanText, ":").trim();
            // A returned bet is recorded as a BETS action with a negative amount. For example,
            // "Uncalled bet returned to Bob: €1.20" yields the negation of the parsed "€1.20".
            long amount = -parseAmountInCents(amountStr);
            return new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)), PlayerActionType.BETS, amount, street, false, false);
        }
        return null;
    }

    /**
     * Takes the winner as the text before " wins " and the amount as the text after " bounty, ".
     * It returns a one-element list so the caller can use addAll.
     */
    private List<HandBountyInfo> createBountyAction(Token token) {
        String text = token.getText();
        String playerName = StringUtils.substringBefore(text, " wins ").trim();
        String sum = StringUtils.substringAfter(text, " bounty, ");
        HandBountyInfo bountyInfo = new HandBountyInfo(new Player(PokerNetwork.UNIBET, playerName), parseAmountInCents(sum), null);
        List<HandBountyInfo> bounties = new ArrayList<>();
        bounties.add(bountyInfo);
        return bounties;
    }

    /**
     * The amount starts six characters after the name, the length of " wins ", and any pot labels
     * are then removed.
     */
    private Result parseResult(String text) {
        String playerName = text.substring(0, text.indexOf(" wins "));
        String amountStr = text.substring(playerName.length() + 6).trim();
        // Strip the main/side pot labels around the won amount
        amountStr = amountStr.replace("from main pot", "");
        // The removals handle these forms: "€3.00 from main pot" leaves "€3.00 ", "€1.50 from side
        // pot #2" leaves "€1.50", and "side pot #1, €1.50" leaves "€1.50".
        amountStr = amountStr.replaceFirst("\\s*from side pot( #\\d+)?\\s*$", "");
        amountStr = amountStr.replaceFirst("^(main pot|side pot( #\\d+)?),\\s*", "");
        long amount = parseAmountInCents(amountStr);
        return new Result(new Player(POKER_NETWORK, stripOutUnibet(playerName)), amount, "");
    }

    /**
     * Reads consecutive small blind, big blind and ante lines in whatever order they come. It
     * stops at the first other token and leaves it current for readActions.
     */
    private List<PlayerAction> parseBlinds() {
        List<PlayerAction> blinds = new ArrayList<>();
        while (getNextToken().getType() == TokenType.SMALL_BLIND ||
               getNextToken().getType() == TokenType.BIG_BLIND ||
               getNextToken().getType() == TokenType.ANTE) {
            String text = getNextToken().getText();
            boolean isAllIn = text.contains("and is all-in");
            String cleanText = text.replace(", and is all-in", "").replace(" and is all-in", "").trim();

            if (getNextToken().getType() == TokenType.SMALL_BLIND) {
                String playerName = cleanText.substring(0, cleanText.indexOf(" posts small blind "));
                // The offsets 19, 17 and 12 in this method are the lengths of " posts small blind
                // ", " posts big blind " and " posts ante ".
                String amountStr = cleanText.substring(playerName.length() + 19).trim();
                blinds.add(new SmallBlind(new Player(POKER_NETWORK, stripOutUnibet(playerName)),
                        parseAmountInCents(amountStr), isAllIn));
            } else if (getNextToken().getType() == TokenType.BIG_BLIND) {
                String playerName = cleanText.substring(0, cleanText.indexOf(" posts big blind "));
                String amountStr = cleanText.substring(playerName.length() + 17).trim();
                blinds.add(new BigBlind(new Player(POKER_NETWORK, stripOutUnibet(playerName)),
                        parseAmountInCents(amountStr), isAllIn));
            } else if (getNextToken().getType() == TokenType.ANTE) {
                String playerName = cleanText.substring(0, cleanText.indexOf(" posts ante "));
                String amountStr = cleanText.substring(playerName.length() + 12).trim();
                blinds.add(new PlayerAction(new Player(POKER_NETWORK, stripOutUnibet(playerName)),
                        PlayerActionType.POSTS_ANTE, parseAmountInCents(amountStr), Street.PREFLOP, isAllIn, false));
            }
            readNextToken();
        }
        return blinds;
    }

    /**
     * Cuts everything from "[Unibet" onward and trims, so "Alice [Unibet x]" becomes "Alice";
     * names without the marker are returned unchanged.
     */
    private String stripOutUnibet(String playerName) {
        if (playerName.contains("[Unibet")) {
            playerName = playerName.substring(0, playerName.indexOf("[Unibet")).trim();
        }
        return playerName;
    }

    /**
     * Reads the first bracketed group and keeps at most count cards, so extra cards are ignored.
     * It returns null when the brackets are missing or empty.
     */
    private Card[] extractBoardCards(String text, int count) {
        String cardsStr = StringUtils.substringBetween(text, "[", "]");
        if (StringUtils.isBlank(cardsStr)) {
            return null;
        }
        String[] parts = cardsStr.trim().split(" ");
        Card[] cards = new Card[Math.min(parts.length, count)];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = CardUtils.toCard(parts[i]);
        }
        return cards;
    }

    /**
     * Uses the last bracketed group, so in a line like "[Ah Kd 2c] [7s]" only "7s" is read. It
     * returns null when that group is empty or missing.
     */
    private Card extractSingleBoardCard(String text) {
        String lastBracket = StringUtils.substringAfterLast(text, "[");
        String cardStr = StringUtils.substringBefore(lastBracket, "]").trim();
        if (StringUtils.isBlank(cardStr)) {
            return null;
        }
        return CardUtils.toCard(cardStr);
    }

    private DateTime parseGameDateTime(String text) {
        // The remaining text must match DATE_FORMATTER exactly; otherwise Joda throws
        // IllegalArgumentException.
        String dateStr = StringUtils.substringAfter(text, "UTC ").trim();
        return DATE_FORMATTER.parseDateTime(dateStr);
    }

    private GameType parseGameType(String text) {
        // The No Limit check must precede the plain Limit check, because "No Limit Hold'Em" also
        // contains "Limit Hold'Em". Unrecognised games default to No Limit Hold'em.
        if (text.contains("No Limit Hold'Em") || text.contains("No Limit Holdem")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if (text.contains("Pot Limit Omaha")) {
            return GameType.POT_LIMIT_OMAHA;
        } else if (text.contains("Limit Hold'Em")) {
            return GameType.LIMIT_TEXAS_HOLDEM;
        }
        return GameType.NO_LIMIT_TEXAS_HOLDEM;
    }

    private TableDeclaration parseTableLimits(String text, GameType gameType) {
        // Blinds appear as "<small>/<big> -", optionally with a currency prefix
        Matcher matcher = blindsPattern.matcher(text);
        if (matcher.find()) {
            String smallBlind = matcher.group(1);
            String bigBlind = matcher.group(2);
            long sb = parseAmountInCents(smallBlind.trim());
            long bb = parseAmountInCents(bigBlind.trim());
            // Both blinds double as the small and big bet. Ante and size are placeholders.
            return new TableDeclaration(gameType, bb, sb, bb, sb, 0L, TableSize.TEN_PLAYERS);
        } else {
            // Fallback: try generic split
            String[] parts = text.split(" - ");
            for (String part : parts) {
                if (part.contains("/")) {
                    String[] blinds = part.split("/");
                    long sb = parseAmountInCents(blinds[0].trim());
                    long bb = parseAmountInCents(blinds[1].trim());
                    return new TableDeclaration(gameType, bb, sb, bb, sb, 0L, TableSize.TEN_PLAYERS);
                }
            }
            return new TableDeclaration(gameType, 0L, 0L, 0L, 0L, 0L, TableSize.TEN_PLAYERS);
        }
    }

    /**
     * Reads a single digit just before "-max", so "6-max" gives 6 and "10-max" reads "0", which
     * maps to ten players. Without a digit there, or when the digit would sit at index 0, six
     * players is assumed.
     */
    private TableSize parseMaxPlayers(String text) {
        int cut = text.indexOf("-max");
        if (cut != -1 && --cut > 0 && Character.isDigit(text.charAt(cut))) {
            int value = Integer.parseInt("" + text.charAt(cut));
            if (value == 0) {
                return TableSize.TEN_PLAYERS;
            } else {
                return TableSize.valueOf(value);
            }
        }
        return TableSize.SIX_PLAYERS;
    }

    /**
     * Uses the largest ante rather than a sum, so one player's ante is the table ante.
     */
    private long determineAnte(List<PlayerAction> blinds) {
        long ante = 0;
        for (PlayerAction blind : blinds) {
            if (blind.getActionType() == PlayerActionType.POSTS_ANTE) {
                ante = Math.max(ante, blind.getAmount());
            }
        }
        return ante;
    }

    /**
     * Removes euro, dollar and pound signs and thousands separators. Decimal values are
     * reformatted to two places, so "€1,234.5" becomes "1234.50", while whole numbers such as
     * "1500" pass through unchanged to CustomNumberParser.
     */
    private long parseAmountInCents(String amount) {
        String cleaned = amount.replace("€", "").replace("$", "").replace("£", "").replace(",", "").trim();
        if (cleaned.contains(".")) {
            cleaned = decimalFormat.format(Double.parseDouble(cleaned));
        }
        return CustomNumberParser.parse(cleaned);
    }
}
