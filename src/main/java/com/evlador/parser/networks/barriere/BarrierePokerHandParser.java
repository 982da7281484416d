/*
 * Parses Barriere Poker text hand histories into Hand objects, using a hand-written reader over
 * the inherited LineNumberReader. parse loops over the stream, calls parseNextHand once per hand
 * and passes each result to a handler. parseNextHand walks the header, seats, blinds, hole cards,
 * each street, showdown and summary in a fixed order, and throws ParserException when a required
 * literal is missing. Seat names go into symbolTable, which the later lines need in order to tell
 * where a player name ends, and revealed hole cards collect in cardsMap; both are cleared at the
 * start of every hand. Consumed text is appended to the hand history text, so each Hand also
 * carries its raw source.
 */
package com.evlador.parser.networks.barriere;

import com.evlador.parser.HandParser;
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
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.PositionUtils;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BarrierePokerHandParser extends HandParser {

    /**
     * Matches the date, time and offset tokens of the header once they are joined with single
     * spaces; ZZ is a zone offset such as +01:00.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss ZZ");

    private static final PokerNetwork POKER_NETWORK = PokerNetwork.BARRIERE_POKER;

    /**
     * Names of the players seated in the current hand, taken from the Seat lines. isSymbol and
     * readSymbol use it to find where a name starts and ends in later lines, since a name is read
     * up to ' (' and may contain spaces.
     */
    private final Set<String> symbolTable;

    /**
     * Hole cards known for the current hand, keyed by player: the hero's dealt cards plus any
     * shown or mucked at showdown.
     */
    private final Map<Player, Cards> cardsMap;

    /**
     * Both per-hand collections start empty, and each parseNextHand call clears them again.
     */
    public BarrierePokerHandParser(final Reader hhReader, final File file) {
        super(hhReader, file);

        symbolTable = new HashSet<>();
        cardsMap = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Hand parseFirst() {
        // Reads from the current reader position and returns null when no further hand header is
        // found.
        return parseNextHand();
    }

    @Override
    public void readNextToken() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parse(final HandHandler handler) {
        // Stops when the thread is interrupted or parseNextHand finds no further header; after a
        // failed hand it keeps going.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                while (Character.isWhitespace(lookAhead())) {
                    readChar();
                }

                // Starts a fresh raw text buffer so the next Hand holds only its own text.
                clearHandHistory();

                final Hand hand = parseNextHand();
                if (hand != null) {
                    // Stored before the handler runs, so a later failure can be reported together
                    // with the last good hand through getPreviousHand.
                    storePreviousHand(hand);
                    handler.handle(hand);
                } else {
                    break;
                }
            } catch (Exception e) {

                // With no source file there is nothing to report against, so the error is only
                // logged. The loop then retries from the current reader position, where skipUntil
                // looks for the next header.
                if (getFile() != null) {
                    int lineNumber = getReader().getLineNumber();
                    String message = "Unable to parse " + getFile() + " line " + lineNumber + ": "
                            + e.getMessage();
                    ParserErrorReporter.reportError(getFile().getAbsolutePath(), message,
                            lineNumber, PokerNetwork.BARRIERE_POKER, getPreviousHand());
                }
                Log.error(e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Hand parseNextHand() {
        // Reset first so that names and cards from the previous hand cannot match in this one.
        symbolTable.clear();
        cardsMap.clear();

        // look for the optional version string
        readIf("Version: 1.1");
        readUntilNotWhiteSpace();

        clearHandHistory();

        // Skips any text before the header and leaves the header itself unread; null means end of
        // input, which ends parse.
        String line = skipUntil("BarrierePoker.fr Game #");
        if (line == null) {
            return null;
        }

        read("BarrierePoker.fr Game #");

        // Game number, with commas skipped by readLong, e.g. '1,234' gives 1234.
        final long gameNumber = readLong();

        read(":");
        readUntilNotWhiteSpace();

        // Ring games name their table right after the colon. When 'Table' is absent the header
        // must go on with MTT or STT, or the hand is rejected.
        final boolean tourmanent = !readIf("Table");
        String tableNumber;
        String tableIdentifier;
        String description;
        TableType tableType;

        if (!tourmanent) {
            readUntilNotWhiteSpace();
            // A ring game keeps its table name token as the identifier and has no tournament
            // number or description.
            tableIdentifier = readUntilWhiteSpace();
            tableType = TableType.RING_GAMES;
            description = "";
            tableNumber = "";
        } else if (readIf("MTT ")) {
            tableType = TableType.TOURNAMENTS;
            read("Tournament #");
            tableNumber = String.valueOf(readLong());
            final long tableString = 1;
            // Tournament tables always get the suffix 1, so tournament 4567 has the identifier
            // '4567-1'.
            tableIdentifier = tableNumber + "-" + tableString;
            // Text up to 'Level' is the tournament description. readUntil consumes 'Level' itself,
            // and the level number after it is read and discarded.
            description = readUntil("Level").trim();

            readUntilNotWhiteSpace();

            readInt();
            read(":");
        } else if (readIf("STT ")) {
            tableType = TableType.TOURNAMENTS;
            read("Tournament #");
            tableNumber = String.valueOf(readLong());
            final long tableString = 1;
            tableIdentifier = tableNumber + "-" + tableString;
            description = readUntil("Level").trim();

            readUntilNotWhiteSpace();

            readInt();
            read(":");
        } else {
            throw new ParserException("Unknown hand history type");
        }
        readUntilNotWhiteSpace();

        final boolean playMoney;
        // Tournaments count as real money when the description starts with a euro sign; ring games
        // when a euro sign comes before the small blind, and that sign is consumed here.
        if (tourmanent) {
            playMoney = !description.startsWith("\u20ac"); // EURO
        } else {
            playMoney = !readIf("\u20ac"); // EURO
        }

        // Blinds are in hundredths: '0.25' gives 25 and '2' gives 200.
        final long smallBlind = readDecimalAmount();
        read("/");
        readIf("\u20ac"); // EURO
        final long bigBlind = readDecimalAmount();

        readUntilNotWhiteSpace();

        final long ante;
        // Antes are optional and default to zero.
        if (readIf("Antes")) {
            readUntilNotWhiteSpace();
            ante = readDecimalAmount();

            readUntilNotWhiteSpace();
        } else {
            ante = 0;
        }
        // Seat count written before 'Handed'; a count that TableSize cannot map throws instead of
        // guessing.
        final int maxPlayers = readInt();
        TableSize tableSize = TableSize.valueOf(maxPlayers);
        if (tableSize == TableSize.UNKNOWN) {
            throw new IllegalStateException("Can't determine table size: " + maxPlayers);
        }

        readUntilNotWhiteSpace();
        read("Handed");
        readUntilNotWhiteSpace();
        // Only No Limit Hold'em is accepted. Pot Limit Omaha raises its own exception type, and
        // any other game fails in read.
        if (readIf("Pot Limit Omaha")) {
            throw new UnknownGameTypeException("Unsupported game type: Pot Limit Omaha");
        }
        read("No Limit Hold'em");
        final GameType gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;

        readUntilNotWhiteSpace();
        // Each token read also consumes the whitespace after it, so three reads take the date,
        // time and offset in order.
        final String date = readUntilWhiteSpace();
        final String time = readUntilWhiteSpace();
        final String timeZone = readUntilWhiteSpace();

        final String dateString = date + " " + time + " " + timeZone;
        // withOffsetParsed keeps the offset given in the text instead of converting to the default
        // zone.
        final DateTime gameDate = DATE_FORMAT.withOffsetParsed().parseDateTime(dateString);

        // Bet sizes stay zero for this no-limit game.
        final long bigBet = 0;
        final long smallBet = 0;

        final TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind,
                smallBlind, bigBet, smallBet, ante, tableSize);

        final List<SeatPlayer> seatDeclarationList = new ArrayList<SeatPlayer>();
        String heroName = null;

        readUntilNotWhiteSpace();
        // Each seat line looks like 'Seat #3: name (€12.50)', optionally followed by ' HERO'; the
        // loop ends at the first line that does not start with Seat.
        while (readIf("Seat")) {
            readUntilNotWhiteSpace();
            read("#");
            final int seat = readInt();
            read(":");

            readUntilNotWhiteSpace();

            // The name runs up to ' (', which readUntil consumes, so names containing spaces are
            // kept whole.
            final String name = readUntil(" (");
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();
            read(")");
            // Sitting out is not read from this format and is always false.
            final boolean sittingOut = false;

            final boolean hero = readIf(" HERO");
            if (hero) {
                heroName = name;
            }

            readUntilNotWhiteSpace();
            final SeatPlayer declaration = new SeatPlayer(seat, new Player(POKER_NETWORK, name),
                    amount, sittingOut);
            seatDeclarationList.add(declaration);

            // Registering the name here is what lets the later blind, action and result lines
            // recognise it.
            symbolTable.add(name);
        }

        // heroName stays null if no seat line carries HERO.
        final Player hero = new Player(POKER_NETWORK, heroName);

        final SeatPlayer[] seatDeclarations =
                seatDeclarationList.toArray(new SeatPlayer[seatDeclarationList.size()]);

        // Preferred seat is #3
        read("Preferred seat is #");
        // The preferred seat line is required, but its number is discarded.
        readInt();

        readUntilNotWhiteSpace();

        // The button is in seat #9
        int button = -1;
        // The button line may come before or after the blinds; -1 marks that it has not been seen
        // yet.
        if (readIf("The button is in seat #")) {
            button = readInt();
            readUntilNotWhiteSpace();
        }

        // parseBlinds consumes the HOLE CARDS header only when it reaches it. When the button line
        // follows the blinds, parseBlinds stops at that line because it does not start with a
        // name.
        final List<PlayerAction> blinds = parseBlinds();

        // In that case the header is still unread, so it is read explicitly after the button.
        if (button == -1) {
            if (!readIf("The button is in seat #")) {
                throw new ParserException("Can't find button declaration");
            }
            button = readInt();
            readUntilNotWhiteSpace();

            read("*** HOLE CARDS ***");
        }

        readUntilNotWhiteSpace();

        Card[] flop = null;
        Card turn = null;
        Card river = null;

        // The hero's dealt cards are stored in cardsMap under the hero, together with any cards
        // revealed later.
        final Card[] heroHoleCards = heroHoleCards();
        cardsMap.put(hero, new Cards(heroHoleCards));

        final List<PlayerAction> preflopActions = new ArrayList<PlayerAction>();
        final List<PlayerAction> flopActions = new ArrayList<PlayerAction>();
        final List<PlayerAction> turnActions = new ArrayList<PlayerAction>();
        final List<PlayerAction> riverActions = new ArrayList<PlayerAction>();

        readUntilNotWhiteSpace();
        // An action line starts with a seated name or with the uncalled-bet text; anything else,
        // such as a street header, ends the street.
        while (isSymbol() || isNext("Uncalled bet of ")) {
            preflopActions.add(readStreetAction(Street.PREFLOP));
        }

        readUntilNotWhiteSpace();
        // Later streets are optional because a hand can end before them; the new board card or
        // cards are captured once per street.
        if (readIf("*** FLOP ***")) {
            flop = parseFlop();
            readUntilNotWhiteSpace();

            while (isSymbol() || isNext("Uncalled bet of ")) {
                flopActions.add(readStreetAction(Street.FLOP));
            }
        }

        readUntilNotWhiteSpace();
        if (readIf("*** TURN ***")) {
            turn = parseTurn();
            readUntilNotWhiteSpace();

            while (isSymbol() || isNext("Uncalled bet of ")) {
                turnActions.add(readStreetAction(Street.TURN));
            }
        }

        readUntilNotWhiteSpace();
        if (readIf("*** RIVER ***")) {
            river = parseRiver();
            readUntilNotWhiteSpace();

            while (isSymbol() || isNext("Uncalled bet of ")) {
                riverActions.add(readStreetAction(Street.RIVER));
            }
        }

        readUntilNotWhiteSpace();
        // The showdown header is required even when nobody shows, and its lines are stored as
        // river actions.
        read("*** SHOWDOWN ***");
        readUntilNotWhiteSpace();
        while (isSymbol()) {
            readUntilNotWhiteSpace();
            riverActions.add(readStreetAction(Street.RIVER));
        }

        read("*** SUMMARY ***");

        // parseResults also consumes 'Total pots ', which leaves the total amount as the next
        // text.
        final List<Result> resultDeclarations = parseResults();

        // 
        // Total pot 2,315 Main pot 1,855. Side pot-1 460. | Rake 115 
        //

        readIf("\u20ac"); // EURO
        // Only the total amount is read here, in hundredths as with the blinds.
        final long totalPot = readDecimalAmount();

        readUntilNotWhiteSpace();

        // Runs only after seats, blinds and button are all known, because it takes all three.
        PositionUtils.calculatePlayerPositions(seatDeclarations, blinds, button);

        long rake = 0;
        // Rake is optional and stays zero when the marker is absent.
        if (readIf("| Rake ")) {
            readIf("\u20ac"); // EURO
            rake = readDecimalAmount();
        }

        final List<Long> pots = new ArrayList<Long>();
        // A zero total leaves pots empty; otherwise the list holds that single total.
        if (totalPot > 0) {
            pots.add(totalPot);
        }
        final Tournament tournament;
        // Tournament details use the header description and tournament number; ring games get the
        // shared null tournament.
        if (tableType == TableType.TOURNAMENTS) {
            tournament = new Tournament(gameDate, description, tableNumber, gameType, tableSize);
        } else {
            tournament = Tournament.NULL_TOURNAMENT;
        }

        final boolean missingSmallBet = false;

        // cardsMap is copied into an unmodifiable map because this parser clears and reuses it for
        // the next hand.
        final Hand hand = new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney,
                tableDeclaration, gameDate, tableIdentifier, seatDeclarations, blinds,
                heroHoleCards, preflopActions, flop, flopActions, turn, turnActions, river,
                riverActions, resultDeclarations, hero, rake, totalPot, pots,
                Collections.unmodifiableMap(new HashMap<>(cardsMap)), getHandHistoryText().toString(),
                new GameProperties(), new ArrayList<>(), missingSmallBet);
        return hand;
    }

    /**
     * Reads the hero hole cards.
     * 
     * @return the hero hole cards
     */
    private Card[] heroHoleCards() {
        // Expects 'Dealt to <name> [ c1 c2 ]'. The name must be a seated name, and each card token
        // ends at whitespace.
        read("Dealt to ");
        readSymbol();
        read(" [ ");
        final Card card1 = CardUtils.toCard(readUntilWhiteSpace());
        readUntilNotWhiteSpace();
        final Card card2 = CardUtils.toCard(readUntilWhiteSpace());
        read("]");
        return new Card[] {card1, card2};
    }

    /**
     * Reads the blinds.
     * 
     * @return list of blinds
     */
    private List<PlayerAction> parseBlinds() {
        final List<PlayerAction> blinds = new ArrayList<PlayerAction>();

        readUntilNotWhiteSpace();
        // Loops until the HOLE CARDS header is consumed or the next text is not a seated name;
        // every posting must start with a seated player's name.
        while (!readIf("*** HOLE CARDS ***")) {
            readUntilNotWhiteSpace();
            if (!isSymbol()) {
                break;
            }
            final String name = readSymbol();
            readUntilNotWhiteSpace();
            final Player player = new Player(POKER_NETWORK, name);

            if (readIf("posts the small blind of ")) {
                readIf("\u20ac"); // EURO
                final long amount = readDecimalAmount();
                readUntilNotWhiteSpace();
                final boolean allIn = readIf("and is all-in");
                final PlayerAction playerAction = new SmallBlind(player, amount, allIn);
                blinds.add(playerAction);
            } else if (readIf("posts the big blind of ")) {
                readIf("\u20ac"); // EURO
                final long amount = readDecimalAmount();
                readUntilNotWhiteSpace();
                final boolean allIn = readIf("and is all-in");
                final PlayerAction playerAction = new BigBlind(player, amount, allIn);
                blinds.add(playerAction);
            } else if (readIf("posts the dead blind of ")) {
                readIf("\u20ac"); // EURO
                final long amount = readDecimalAmount();
                readUntilNotWhiteSpace();
                final boolean allIn = readIf("and is all-in");
                final PlayerAction playerAction = new SmallBlind(player, amount, allIn);
                blinds.add(playerAction);
            } else if (readIf("posts the ante of ")) {
                readIf("\u20ac"); // EURO
                final long amount = readDecimalAmount();
                readUntilNotWhiteSpace();
                final boolean allIn = readIf("and is all-in");
                // Antes use the PlayerAction factory instead of a blind subclass.
                final PlayerAction playerAction = PlayerAction.ante(player, amount, allIn);
                blinds.add(playerAction);
            } else {
                // A seated name followed by any other posting text is rejected.
                throw new ParserException("Unexpected state");
            }

            readUntilNotWhiteSpace();
        }
        return blinds;
    }

    /**
     * Reads the results of a hand.
     * 
     * @return the results of a hand
     */
    private List<Result> parseResults() {
        final List<Result> resultDeclarations = new ArrayList<Result>();

        readUntilNotWhiteSpace();

        // Reads one 'name collects amount' line at a time until 'Total pots ' is matched and
        // consumed; a name that is not seated makes readSymbol throw.
        while (!readIf("Total pots ")) {
            final String name = readSymbol();
            final Player player = new Player(POKER_NETWORK, name);
            read(" collects ");
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();

            // Results in this format carry no description.
            final Result resultDeclaration = new Result(player, amount, "");
            resultDeclarations.add(resultDeclaration);

            readUntilNotWhiteSpace();
        }

        return resultDeclarations;
    }

    /**
     * Reads the river.
     * 
     * @return the river
     */
    private Card parseRiver() {
        readUntilNotWhiteSpace();
        // [ 2d 2s 3c 4h] [ Js ]
        read("[ ");
        // The first bracket repeats the four earlier board cards, which are skipped; only the new
        // card in the second bracket is kept.
        readUntilWhiteSpace();
        readUntilWhiteSpace();
        readUntilWhiteSpace();
        readUntilWhiteSpace();
        read("]");

        read(" [ ");
        final Card river = CardUtils.toCard(readUntilWhiteSpace());
        read("]");

        return river;
    }

    /**
     * Reads the turn.
     * 
     * @return the turn
     */
    private Card parseTurn() {
        readUntilNotWhiteSpace();
        // [ 2d 2s 3c] [ Js ]
        read("[ ");
        // The three flop cards repeated in the first bracket are skipped; only the turn card in
        // the second bracket is kept.
        readUntilWhiteSpace();
        readUntilWhiteSpace();
        readUntilWhiteSpace();
        read("]");

        read(" [ ");
        final Card turn = CardUtils.toCard(readUntilWhiteSpace());
        read("]");

        return turn;
    }

    /**
     * Reads the flop.
     * 
     * @return the flop
     */
    private Card[] parseFlop() {
        readUntilNotWhiteSpace();
        // [ 2d 2s 3c]
        read("[ ");
        // Each card token must end in whitespace, so the closing bracket is read separately.
        final Card flop1 = CardUtils.toCard(readUntilWhiteSpace());
        final Card flop2 = CardUtils.toCard(readUntilWhiteSpace());
        final Card flop3 = CardUtils.toCard(readUntilWhiteSpace());
        read("]");
        return new Card[] {flop1, flop2, flop3};
    }

    /**
     * Reads a player action on a particular street.
     * 
     * @param street the street
     * @return a player action
     */
    private PlayerAction readStreetAction(final Street street) {
        readUntilNotWhiteSpace();

        PlayerAction playerAction;

        // An uncalled bet is stored as a BETS action with the negated amount under the player it
        // is returned to, e.g. 0.44 gives -44. It has no time suffix.
        if (readIf("Uncalled bet of ")) {
            // Uncalled bet of €0,44 returned to <player>
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();
            read(" returned to ");
            final String name = readSymbol();
            final Player player = new Player(POKER_NETWORK, name);
            playerAction =
                    new PlayerAction(player, PlayerActionType.BETS, -amount, street, false, false);
            return playerAction;
        }

        // Every other action begins with a seated name, which readSymbol matches against the
        // symbol table.
        final String name = readSymbol();
        readUntilNotWhiteSpace();
        final Player player = new Player(POKER_NETWORK, name);

        if (readIf("folds")) {
            playerAction = PlayerAction.fold(player, street);
            // Folds, calls, bets, raises and checks each end with a time-taken suffix; shows,
            // mucks and dead blinds do not.
            readTimeTaken();
        } else if (readIf("calls")) {
            readUntilNotWhiteSpace();
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();
            readUntilNotWhiteSpace();
            final boolean allIn = readIf("and is all-in");
            playerAction =
                    new PlayerAction(player, PlayerActionType.CALLS, amount, street, allIn, false);
            readTimeTaken();
        } else if (readIf("bets")) {
            readUntilNotWhiteSpace();
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();
            readUntilNotWhiteSpace();
            final boolean allIn = readIf("and is all-in");
            playerAction =
                    new PlayerAction(player, PlayerActionType.BETS, amount, street, allIn, false);
            readTimeTaken();
        } else if (readIf("raises")) {
            readUntilNotWhiteSpace();
            readIf("\u20ac"); // EURO
            // The raise increment is read and discarded and only the 'to' total is kept, e.g.
            // 'raises 2.00 to 3.00' stores 300 as RAISES_TO.
            readDecimalAmount();
            read(" to ");
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();
            readUntilNotWhiteSpace();
            final boolean allIn = readIf("and is all-in");
            playerAction =
                    new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, allIn,
                            false);
            readTimeTaken();
        } else if (readIf("checks")) {
            playerAction = PlayerAction.check(player, street);
            readTimeTaken();
        } else if (readIf("shows")) {
            // shows [ As 2s] and has [ ...] (High card/Ace high)
            // shows [ As 2s] (Three of a kind, 4's)
            read(" [ ");
            final Card card1 = CardUtils.toCard(readUntilWhiteSpace());
            final String card2String = readUntilWhiteSpace();
            // A second card of 'xx' means the cards are not fully known, so nothing is stored for
            // that player.
            if (!card2String.equals("xx")) {
                final Card card2 = CardUtils.toCard(card2String);
                cardsMap.put(player, new Cards(card1, card2));
            }
            read("]");

            final String description;

            // After ' and has [ ' come five tokens, which are skipped, and then the hand
            // description in parentheses, which becomes the action's description.
            final boolean andHas = readIf(" and has [ ");
            if (andHas) {
                readUntilWhiteSpace();
                readUntilWhiteSpace();
                readUntilWhiteSpace();
                readUntilWhiteSpace();
                readUntilWhiteSpace();
                read("] (");
                description = readUntil(')');
            } else {
                description = "";
            }

            playerAction =
                    new PlayerAction(player, PlayerActionType.SHOWS, 0, street, description, false,
                            false);
        } else if (readIf("mucks")) {
            read(" [ ");
            final Card card1 = CardUtils.toCard(readUntilWhiteSpace());
            final Card card2 = CardUtils.toCard(readUntilWhiteSpace());
            // Mucked cards are listed, so they are recorded like shown ones.
            cardsMap.put(player, new Cards(card1, card2));
            read("]");
            playerAction = new PlayerAction(player, PlayerActionType.MUCKS, 0, street, false, false);
        } else if (readIf("doesn't show hand")) {
            // No cards are given, so nothing goes into cardsMap.
            playerAction = new PlayerAction(player, PlayerActionType.MUCKS, 0, street, false, false);
        } else if (readIf("posts the dead blind of ")) {
            readIf("\u20ac"); // EURO
            final long amount = readDecimalAmount();
            readUntilNotWhiteSpace();
            final boolean allIn = readIf("and is all-in");
            playerAction = new SmallBlind(player, amount, allIn);
        } else {
            try {
                // The rest of the line is put into the message to show which text was not
                // understood.
                throw new ParserException("Unexpected state '" + getReader().readLine() + "'");
            } catch (IOException e) {
                throw new ParserException(e);
            }
        }

        // Trailing whitespace is skipped so the caller's name check looks at the start of the next
        // line.
        readUntilNotWhiteSpace();
        return playerAction;
    }

    /**
     * Reads a decimal value of the format [-]
     * <i>(digit) </i> [[,]
     * <i>(digit) </i> ]\* [ . (digit)* ].
     * 
     * @return a long
     */
    private long readDecimalAmount() {
        boolean minus = false;
        if (readIf("-")) {
            minus = true;
        }
        long value = readDigit();
        // Commas are skipped and a dot only sets a flag, so the digits on both sides are joined:
        // '2,315' gives 231500 and '12.50' gives 1250.
        boolean decimal = false;
        while (true) {
            final char lookAhead = lookAhead();
            if (Character.isDigit(lookAhead)) {
                value *= 10;
                value += readDigit();
            } else if (lookAhead == ',') {
                readChar();
            } else if (lookAhead == '.') {
                readChar();
                decimal = true;
            } else {
                break;
            }
        }
        if (minus) {
            value = -value;
        }
        if (decimal) {
            return value;
        }
        // With no dot, the whole amount is scaled to hundredths.
        return value * 100;
    }

    /**
     * Consumes a suffix such as "(12')" after an action; the number is discarded.
     */
    private void readTimeTaken() {
        readUntilNotWhiteSpace();
        read("(");
        readInt();
        read("')");
    }

    /**
     * Returns true if the next characters on the input stream match a known symbol.
     * 
     * @return true if the next characters on the input stream match a known symbol
     */
    private boolean isSymbol() {
        // True when any seated name starts at the current position; nothing is consumed.
        for (String pattern : symbolTable) {
            if (isNext(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the next characters on the input stream match the given pattern.
     * 
     * @param pattern the pattern to look for
     * @return true if the next characters on the input stream match the given pattern
     */
    private boolean isNext(final String pattern) {
        try {
            final LineNumberReader reader = getReader();
            // The mark limit covers the pattern length and reset returns to the same spot, so this
            // check never moves the reader or adds to the history text.
            reader.mark(pattern.length() * 2);

            boolean isNext = true;
            for (int i = 0; i < pattern.length(); i++) {
                final char ch = (char) reader.read();

                final char pch = pattern.charAt(i);
                if (ch != pch) {
                    isNext = false;
                    break;
                }
            }

            reader.reset();
            return isNext;
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Reads a symbol. The parser builds a symbol table with all players. On reading a player
     * action it determines by being in the symbol table if the text is a player name or contains
     * extraneous garbage.
     * 
     * @return the string
     */
    private String readSymbol() {
        // the longest seated name that is next, so that "Alex" is not read out of "Alexandre"
        String longest = null;
        for (String symbol : symbolTable) {
            if (isNext(symbol) && (longest == null || symbol.length() > longest.length())) {
                longest = symbol;
            }
        }
        // A full match is consumed through read, which also appends it to the history text.
        if (longest != null) {
            read(longest);
            return longest;
        }
        // Used when no whole seated name is next. Characters are taken one at a time while they
        // still begin some name, and an error is thrown as soon as none does.
        String result = "";
        while (true) {
            result += readChar();
            if (!isPossibleMatch(result)) {
                throw new ParserException("Invalid player name: '" + result + "'");
            }
            for (String symbol : symbolTable) {
                if (symbol.equals(result)) {
                    return result;
                }
            }
        }
    }

    /**
     * Returns true if the given string is a prefix of any symbol of the symbol table.
     * 
     * @param s string
     * @return true if the given string is a prefix of any symbol of the symbol table.
     */
    private boolean isPossibleMatch(final String s) {
        for (final String symbol : symbolTable) {
            if (symbol.startsWith(s)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Skips white space.
     */
    private void readUntilNotWhiteSpace() {
        while (Character.isWhitespace(lookAhead())) {
            readChar();
        }
    }

    /**
     * Reads a whitespace terminated string.
     * 
     * @return a whitespace terminated string
     */
    private String readUntilWhiteSpace() {
        String result = "";
        while (true) {
            final char ch = readChar();
            if (Character.isWhitespace(ch) || ch == '\uffff') {
                break;
            }
            result += ch;
        }
        return result;
    }

    /**
     * Reads until the specified terminator is found.
     * 
     * @param terminator the terminator
     * @return a string
     */
    private String readUntil(final char terminator) {
        // The terminator is consumed but not returned, and running out of input throws.
        String result = "";
        while (true) {
            final char ch = readChar();
            if (ch == terminator) {
                break;
            }
            if (ch == '\uffff') {
                throw new ParserException("Unexpected end of input while looking for '" + terminator + "'");
            }
            result += ch;
        }
        return result;
    }

    /**
     * Reads until the specified terminator is found.
     * 
     * @param terminator the terminator
     * @return a string
     */
    private String readUntil(final String terminator) {
        try {
            String result = "";
            while (true) {
                final LineNumberReader reader = getReader();
                // At each position the terminator is tried with raw reads; on a mismatch the
                // reader is reset and one character is consumed through readChar. For example,
                // readUntil(" (") on 'Big Fish (€5.00)' returns 'Big Fish' and leaves '€5.00)'
                // next.
                reader.mark(terminator.length());

                int i = 0;
                for (; i < terminator.length(); i++) {
                    final char ch = (char) getReader().read();
                    final char pch = terminator.charAt(i);
                    if (pch != ch) {
                        break;
                    }
                }

                if (i == terminator.length()) {
                    // The raw reads bypass readChar, so the matched terminator is appended here to
                    // keep the history text complete.
                    getHandHistoryText().append(terminator);
                    break;
                }

                reader.reset();

                final char ch = readChar();
                if (ch == '\uffff') {
                    throw new ParserException("Unexpected end of input while looking for '" + terminator + "'");
                }
                result += ch;
            }

            return result;
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Skips the input stream until the specified terminator is found.
     * 
     * @param terminator the terminator
     * @return a string
     */
    private String skipUntil(final String terminator) {
        try {
            String result = "";
            while (true) {
                final LineNumberReader reader = getReader();
                // Works like readUntil, but the terminator is left unread, and null is returned at
                // end of input or when the reader reports not ready. Skipped characters pass
                // through readChar, so they land in the history text.
                reader.mark(terminator.length());

                int i = 0;
                for (; i < terminator.length(); i++) {
                    if (!reader.ready()) {
                        return null;
                    }

                    final char ch = (char) reader.read();
                    if (ch == '\uffff') {
                        return null;
                    }

                    final char pch = terminator.charAt(i);
                    if (pch != ch) {
                        break;
                    }
                }

                reader.reset();

                if (i == terminator.length()) {
                    return result;
                }

                // Checked before consuming, so end of input returns null instead of adding the end
                // marker to the result.
                if (!reader.ready() || lookAhead() == '\uffff') {
                    return null;
                }

                final char ch = readChar();
                result += ch;
            }
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Reads a decimal value of the format [-]
     * <i>(digit) </i> [[,]
     * <i>(digit) </i> ]\* .
     * 
     * @return a long
     */
    private long readLong() {
        boolean minus = false;
        if (readIf("-")) {
            minus = true;
        }
        // Same comma handling as readDecimalAmount but without scaling: '1,234' gives 1234.
        long value = readDigit();
        while (true) {
            final char lookAhead = lookAhead();
            if (Character.isDigit(lookAhead)) {
                value *= 10;
                value += readDigit();
            } else if (lookAhead == ',') {
                readChar();
            } else {
                break;
            }
        }
        if (minus) {
            return -value;
        }
        return value;
    }

    /**
     * Reads a decimal value of the format [-]
     * <i>(digit) </i> [[,]
     * <i>(digit) </i> ]\* .
     * 
     * @return an int
     */
    private int readInt() {
        boolean minus = false;
        if (readIf("-")) {
            minus = true;
        }
        // Same as readLong but returns an int, e.g. '-12' gives -12.
        int value = readDigit();
        while (true) {
            final char lookAhead = lookAhead();
            if (Character.isDigit(lookAhead)) {
                value *= 10;
                value += readDigit();
            } else if (lookAhead == ',') {
                readChar();
            } else {
                break;
            }
        }
        if (minus) {
            return -value;
        }
        return value;
    }

    /**
     * Returns the next character on the input stream without removing it.
     * 
     * @return the next character on the input stream without removing it
     */
    private char lookAhead() {
        try {
            // A mark of 2 lets the peek read past one code-19 character and still reset. That
            // character is passed over exactly as in safeReadChar, so the peeked char equals what
            // readChar returns next.
            getReader().mark(2);

            char ch = (char) getReader().read();
            if (ch == (char) 19) {
                ch = (char) getReader().read();
            }

            getReader().reset();
            return ch;
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Reads a character from the input.
     * 
     * @return a character from the input
     */
    private char readChar() {
        final char ch = safeReadChar();
        // Every character consumed here is added to the hand history text that ends up in the
        // Hand.
        getHandHistoryText().append(ch);
        return ch;
    }

    /**
     * Reads a character without adding it to the hand history text.
     * 
     * @return a character from the input
     */
    private char safeReadChar() {
        try {
            char ch = (char) getReader().read();
            // A single code-19 character is dropped and the character after it is returned in its
            // place.
            if (ch == (char) 19) {
                ch = (char) getReader().read();
            }
            return ch;
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

    /**
     * Reads a digit.
     * 
     * @return a digit
     */
    private int readDigit() {
        final char ch = readChar();
        if (Character.isDigit(ch)) {
            // Returns the digit's numeric value, e.g. '7' gives 7.
            return ch - '0';
        }
        throw new ParserException("Expected digit but found " + ch);
    }

    /**
     * Reads the given expected string.
     * 
     * @param expected the expected string
     */
    private void read(final String expected) {
        for (int i = 0; i < expected.length(); i++) {
            final char ch = readChar();
            final char expectedChar = expected.charAt(i);
            // On a mismatch the rest of the line goes into the message; characters already matched
            // stay consumed.
            if (ch != expectedChar) {
                try {
                    throw new ParserException("Expected '" + expected + "' but found '" + ch
                            + getReader().readLine() + "'");
                } catch (IOException e) {
                    throw new ParserException(e);
                }
            }
        }
    }

    /**
     * Reads the given string if present.
     * 
     * @param expected the expected string
     * @return true if the expected string was found
     */
    private boolean readIf(final String expected) {
        try {
            final LineNumberReader reader = getReader();
            // Raw reads under a mark let a failed match reset to the start with nothing consumed.
            // On success the match is appended to the history text, since readChar was bypassed.
            reader.mark(expected.length());
            for (int i = 0; i < expected.length(); i++) {
                final char ch = (char) getReader().read();
                final char expectedChar = expected.charAt(i);
                if (ch != expectedChar) {
                    reader.reset();
                    return false;
                }
            }
            getHandHistoryText().append(expected);
            return true;
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }

}
