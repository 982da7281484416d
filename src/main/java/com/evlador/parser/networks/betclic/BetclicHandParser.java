/*
 * Turns Betclic text hand histories into Hand objects. readNextToken classifies each line by
 * prefix or content and appends it to the hand history text. parseNextHand gathers the header
 * block and parseGameHeaders fills a GameHeaders holder. parseGameHand then reads seats, hole
 * cards, blinds and the per-street actions, in that order, because each step consumes tokens from
 * the one shared reader. An uncalled bet is then worked out from the bet amounts and added to the
 * latest street with money in, adjusting results and pots. Tournament finishing lines collected
 * while reading actions supply the hero's place and winnings.
 */
package com.evlador.parser.networks.betclic;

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
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;
import com.evlador.parser.summary.ContributionCalculator;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.HashSHAUtils;
import com.evlador.parser.util.PositionUtils;
import com.evlador.parser.util.SystemUtils;

import java.io.File;
import java.io.Reader;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Keeps per-hand state in fields (summary flag, finishing lines) alongside the showdown marker
 * inherited from HandParser, so one instance parses the hands of one reader one after another.
 */
public class BetclicHandParser extends HandParser {

    /**
     * True once a "*** SUMMARY ***" line has been read and false again after a header or seat
     * line; only while it is true are " wins ... pot of " lines tokenized as PLAYER_WINS.
     */
    private boolean summarySection = false;

    /**
     * Parses the Date & Time header, whose text ends with a literal "(UTC)", and keeps the result
     * in UTC.
     */
    private final DateTimeFormatter utcDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss '(UTC)'").withZoneUTC();

    /**
     * Text that ends a blind, bet, call or raise line when the player went all-in; it is stripped
     * before the amount is parsed.
     */
    private final static String IS_ALL_IN_SUFFIX = " and is all-in";

    private final static String HAS_REACHED_THE_CAP = " and has reached the ";

    /**
     * Lines containing " finished " seen while reading actions; cleared at the start of each hand
     * and read after the actions to fill the hero's tournament result.
     */
    private final List<String> tournamentFinishedLinesList = new ArrayList<>();


    public BetclicHandParser(Reader reader, File fileName) {
        super(reader, fileName);
    }


    @Override
    protected Hand parseNextHand() throws HandWithoutHeroException, CardsUnknownException {
        // Clear before reading so finishing lines from the previous hand cannot be credited to
        // this one.
        tournamentFinishedLinesList.clear();
        while (true) {
            // Skip anything before the next header line; stopping on EOF as well keeps the loop
            // from running past the end of the input.
            if (getNextToken().getType() == TokenType.GAME_DECLARATION || getNextToken().getType() == TokenType.EOF) {
                break;
            }
            readNextToken();
        }

        // Null here means the input held no further hand.
        if (getNextToken().getType() == TokenType.EOF) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Header lines come in one consecutive block; they are joined with newlines so
        // parseGameHeaders can split them again.
        while (getNextToken().getType() == TokenType.GAME_DECLARATION) {
            stringBuilder.append(getNextToken().getText()).append("\n");
            readNextToken();//Read game declaration
        }
        GameHeaders headers = parseGameHeaders(stringBuilder);
        // Without a recognised Game Type line there is no game to build, so the hand is skipped by
        // returning null.
        if (headers.gameType == null) {
            return null;
        }
        // A hand whose headers named no table size is treated as six-handed.
        if (headers.tableSize == null) {
            headers.tableSize = TableSize.SIX_PLAYERS;
        }

        // The blind and ante values from the headers are passed for both blind pairs the
        // declaration takes.
        TableDeclaration tableDeclaration = new TableDeclaration(headers.gameType, headers.bb, headers.sb, headers.bb, headers.sb, headers.ante, headers.tableSize);

        return parseGameHand(headers, tableDeclaration);
    }

    private Hand parseGameHand(GameHeaders headers, TableDeclaration tableDeclaration) throws CardsUnknownException {
        // Reset the inherited showdown marker; readNextToken sets it to 0 when it meets a "***
        // SHOWDOWN ***" line, so a value of 0 or more later means this hand went to showdown.
        showdownCurrentNumber = -1;
        // Seat lines start the player section; playerDeclarations also records hero, button and
        // blind seats into headers as a side effect.
        skipUntil(TokenType.SEAT, TokenType.EOF);
        SeatPlayer[] players = playerDeclarations(headers);
        int button = headers.buttonPosition;
        Player hero = new Player(PokerNetwork.BETCLIC, headers.hero);

        String handId = headers.handId;
        // Hashes the textual hand id into a number; BigInteger.longValue then keeps only the
        // low-order 64 bits as the game number.
        BigInteger bigInt = HashSHAUtils.generateSHA256BigIntegerTruncated(handId);
        long gameNumber = bigInt.longValue();
        boolean playMoney = false;
        Map<String, Card[]> playersCards = new HashMap<>();
        // Reads the "name: [cards]" lines that follow the hole-cards marker, keyed by player name,
        // so the hero's cards can be looked up by the name taken from the seat marked Hero.
        getPlayerCards(playersCards);
        Card[] heroHands = playersCards.get(hero.getName());
        // A hand is only usable with the hero's own cards, so its absence aborts the hand with
        // CardsUnknownException.
        if (heroHands == null) {
            throw new CardsUnknownException("Betclic hand with no hero hands, hand id: " + handId);
        }
        // Blind and ante lines follow the pre-flop marker; blindDeclarations consumes the marker
        // itself before reading them.
        skipUntil(TokenType.DEALING_PREFLOP);
        // The seat flagged [SB] tells blindDeclarations who the real small blind is, so another
        // player's SB post can be recorded as dead money.
        List<PlayerAction> blindActions = blindDeclarations(playerInSeat(players, headers.smallBlindPosition));
        Tournament tournament = Tournament.NULL_TOURNAMENT;
        // Tournament hands get a Tournament built from header time, description, game id and table
        // settings; cash hands keep the shared NULL_TOURNAMENT.
        if (headers.isTournament) {
            tournament = new Tournament(headers.gameTime, headers.description, headers.gameId, tableDeclaration.getGameType(), tableDeclaration.getTableSize());
        }
        // Positions are derived from the seats, the posted blinds and the button seat, so blinds
        // must be parsed before this call.
        PositionUtils.calculatePlayerPositions(players, blindActions, button);
        Map<Player, Cards> playerCardsMap = new HashMap<>();
        // Re-keys the hole cards by Player so that cards revealed later by "shows [" lines can be
        // added to the same map.
        for (String playerName : playersCards.keySet()) {
            playerCardsMap.put(new Player(PokerNetwork.BETCLIC, playerName), new Cards(playersCards.get(playerName)));
        }
        List<Long> potList = new ArrayList<>();
        // potList is filled in order of the PLAYER_WINS lines, one entry per result, and is
        // adjusted below if a bet is returned.
        Actions actions = readActions(players, playerCardsMap, potList);
        Street lastStreetWithBet = Street.PREFLOP;
        PlayerAction returnedBet = null;
        //check for return of uncalled bet
        if (actions.getPreturnPlayerActions().isEmpty()) {
            List<PlayerAction> preflopActionsAndBlinds = new ArrayList<>(blindActions);
            preflopActionsAndBlinds.addAll(actions.getPreflopActions());
            // Check if any blind was all-in
            boolean anyBlindAllIn = blindActions.stream()
                .anyMatch(p -> p.isAllIn() && p.getActionType() != PlayerActionType.POSTS_ANTE);
            // With no flop actions the hand ended preflop, so the uncalled part is looked for
            // among blinds plus preflop actions. When a blind (not an ante) went all-in the blinds
            // count as called even if no one called.
            returnedBet = createReturnedUncalledBet(lastStreetWithBet, preflopActionsAndBlinds, anyBlindAllIn);
        }
        else {
            // Flop actions exist, so the returned bet, if any, belongs to the flop or later; the
            // street is advanced as each later list proves non-empty.
            lastStreetWithBet = Street.FLOP;
        }
        // No turn actions means the flop list was the last one with action; only the first street
        // that yields a returned bet is used.
        if (actions.getPreriverPlayerActions().isEmpty()) {
            if (returnedBet == null) {
                returnedBet = createReturnedUncalledBet(lastStreetWithBet, actions.getPreturnPlayerActions(), false);
            }
        } else {
            lastStreetWithBet = Street.TURN;
        }
        // Same check one street later: no river actions means the turn list is examined.
        if (actions.getPostriverPlayerActions().isEmpty()) {
            if (returnedBet == null) {
                returnedBet = createReturnedUncalledBet(lastStreetWithBet, actions.getPreriverPlayerActions(), false);
            }
        } else {
            lastStreetWithBet = Street.RIVER;
        }
        // use the river actions only if they contain money going in, otherwise the turn actions
        if (returnedBet == null) {
            // Reached when action went to the river and no earlier list produced a returned bet. A
            // river containing a bet, raise or call is examined; a river of only checks or folds
            // sends the check back to the turn list, with blinds treated as called.
            boolean postFlopActionWasCall = actions.getPostriverPlayerActions().stream()
                    .anyMatch(a -> a.getActionType() == PlayerActionType.BETS ||
                            a.getActionType() == PlayerActionType.RAISES_TO ||
                            a.getActionType() == PlayerActionType.CALLS);
            returnedBet = createReturnedUncalledBet(postFlopActionWasCall ? lastStreetWithBet : Street.TURN, postFlopActionWasCall ? actions.getPostriverPlayerActions() : actions.getPreriverPlayerActions(),
                    lastStreetWithBet == Street.FLOP || lastStreetWithBet == Street.TURN || lastStreetWithBet == Street.RIVER);
        }
        if (returnedBet != null) {
            // The returned bet is filed on the street chosen above, so the street lists stay
            // consistent with the uncalled amount.
            lastStreetWithBet = returnedBet.getStreet();
            if (lastStreetWithBet == Street.PREFLOP) {
                actions.getPreflopActions().add(returnedBet);
            }
            else if (lastStreetWithBet == Street.FLOP) {
                actions.getPreturnPlayerActions().add(returnedBet);
            }
            else if (lastStreetWithBet == Street.TURN) {
                actions.getPreriverPlayerActions().add(returnedBet);
            }
            else {
                actions.getPostriverPlayerActions().add(returnedBet);
            }
            // Without a showdown the first result is the uncontested win; adding the negative
            // returned amount removes the bet that came back. Example: result 500, returned bet
            // -200, new result 300.
            if (!actions.getResultDeclarations().isEmpty() && showdownCurrentNumber < 0) {
                Result result = actions.getResultDeclarations().get(0);
                result.setAmount(result.getAmount() + returnedBet.getAmount());
            }
            // The first pot entry mirrors the first result, so it is reduced by the same negative
            // amount.
            if (!potList.isEmpty() && showdownCurrentNumber < 0) {
                potList.set(0, potList.get(0) + returnedBet.getAmount());
            }
            // At showdown the results may or may not already exclude the returned bet, so
            // returnedBetNotAlsoWon decides before changing anything.
            if (showdownCurrentNumber >= 0) {
                returnedBetNotAlsoWon(returnedBet, blindActions, actions, potList);
            }
        }

        GameProperties gameProperties = new GameProperties();
        // Only finishing lines that start with the hero's name are used; buy-in is stored beside
        // the hero's place and winnings.
        if (!tournamentFinishedLinesList.isEmpty()) {
            for (String line : tournamentFinishedLinesList) {
                if (line.startsWith(hero.getName())) {
                    int position = extractHeroTournamentPosition(line);
                    long amountWon = extractHeroTournamentWinnings(line);
                    gameProperties.put(GameProperties.Key.TOURNAMENT_HERO_POSITION, position);
                    gameProperties.put(GameProperties.Key.TOURNAMENT_HERO_AMOUNT_WON, amountWon);
                    gameProperties.put(GameProperties.Key.TOURNAMENT_BUY_IN, headers.buyIn);
                }
            }
        }

        // Tournament tables are named from game id and table id combined; cash tables use the
        // table id alone.
        String tableName = headers.isTournament ? parseTournamentTableName(headers.gameId, headers.tableId) : headers.tableId;

        return new Hand(PokerNetwork.BETCLIC,
                gameNumber,
                tournament,
                headers.isTournament ? TableType.TOURNAMENTS : TableType.RING_GAMES,
                playMoney,
                tableDeclaration,
                headers.gameTime,
                tableName,
                players,
                blindActions,
                heroHands,
                actions.getPreflopActions(),
                actions.getFlop(0),
                actions.getPreturnPlayerActions(),
                actions.getTurn(0),
                actions.getPreriverPlayerActions(),
                actions.getRiver(0),
                actions.getPostriverPlayerActions(),
                actions.getResultDeclarations(),
                hero,
                headers.rake,
                headers.totalPot,
                potList,
                playerCardsMap,
                getHandHistoryText().toString(),
                gameProperties, new ArrayList<>(), false
        );
    }

    /**
     * Drops the leading characters the table id shares with the game id and joins the rest of the
     * game id to the full table id. Example: game id "ABC123" and table id "ABC7" share "ABC",
     * giving "123-ABC7".
     */
    public String parseTournamentTableName(final String gameId, final String tableId) {
        String tableName = "";
        // find common prefix
        int i = 0;
        // Counts matching characters from the start, stopping at the end of the shorter id or the
        // first mismatch.
        while (i < gameId.length() && i < tableId.length() && gameId.charAt(i) == tableId.charAt(i)) {
            i++;
        }
        tableName = gameId.substring(i) + "-" + tableId;
        // if its bigger then 50 chars keep last 10 charts of gameId + tableId
        if (tableName.length() > 50) {
            // For names over 50 characters only the last 10 characters of the game id are kept
            // before the full table id.
            tableName = gameId.substring(gameId.length() - 10) + "-" + tableId;
        }
        return tableName;
    }

    /**
     * Returns the name of the player seated at the given seat number, or null when no seat
     * matches; null entries in the array are skipped.
     */
    private static String playerInSeat(SeatPlayer[] playerDeclarations, int smallBlindPosition) {
        for (SeatPlayer player : playerDeclarations) {
            if (player != null && player.getSeatNumber() == smallBlindPosition) {
                return player.getPlayer().getName();
            }
        }
        return null;
    }

    /**
     * Collects blind, combined blind and ante posts as PlayerActions in the order they appear. The
     * token current on entry is consumed whatever its type, which steps past the pre-flop marker
     * the caller stopped on; the loop ends at the first token that is no blind or ante.
     */
    private List<PlayerAction> blindDeclarations(String smallBlindPlayer) {
        List<PlayerAction> result = new ArrayList<>();
        TokenType tokenType = getNextToken().getType();
        do {
            if (tokenType == TokenType.BIG_BLIND) {
                String blindString = getNextToken().getText();
                blindString = removeTimestampPrefix(blindString);
                String regex = ": Posts BB";
                String name = blindString.substring(0, blindString.indexOf(regex));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String postfix = blindString.substring(name.length() + regex.length());
                boolean allIn = postfix.endsWith(IS_ALL_IN_SUFFIX);
                long amountValue = parseAmountInCents(StringUtils.removeEnd(postfix, IS_ALL_IN_SUFFIX));
                result.add(new BigBlind(player, amountValue, allIn));
            } else if (tokenType == TokenType.SMALL_BLIND) {
                String sbString = getNextToken().getText();
                sbString = removeTimestampPrefix(sbString);
                String regex = ": Posts SB";
                String name = sbString.substring(0, sbString.indexOf(regex));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String postfix = sbString.substring(name.length() + regex.length());
                boolean allIn = postfix.endsWith(IS_ALL_IN_SUFFIX);
                long amountValue = parseAmountInCents(StringUtils.removeEnd(postfix, IS_ALL_IN_SUFFIX));
                // An SB post by someone other than the player in the [SB] seat becomes dead money;
                // when the SB seat is unknown (null) every SB post counts as the small blind.
                if (smallBlindPlayer != null && !smallBlindPlayer.equals(name)) {
                    result.add(PlayerAction.deadMoney(player, amountValue, allIn));
                } else {
                    result.add(new SmallBlind(player, amountValue, allIn));
                }
            } else if (tokenType == TokenType.SMALL_AND_BIG_BLIND) {
                String blindString = getNextToken().getText();
                blindString = removeTimestampPrefix(blindString);
                String regex = ": Posts ";
                String name = blindString.substring(0, blindString.indexOf(regex));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String postfix = blindString.substring(name.length() + regex.length());
                boolean allIn = postfix.endsWith(IS_ALL_IN_SUFFIX);
                long amountValue = parseAmountInCents(StringUtils.removeEnd(postfix, IS_ALL_IN_SUFFIX));
                // One combined "SB and BB" post is split into a third for the small blind and two
                // thirds for the big blind. Example: 300 becomes a 100 small blind and a 200 big
                // blind, the all-in flag going only to the big blind.
                result.add(new SmallBlind(player, amountValue / 3L, false));
                result.add(new BigBlind(player, (int) (amountValue / 1.5), allIn));
            } else if (tokenType == TokenType.ANTE) {
                String antingString = getNextToken().getText();
                antingString = removeTimestampPrefix(antingString);
                String regex = ": Posts Ante ";
                String name = antingString.substring(0, antingString.indexOf(regex));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String postfix = antingString.substring(name.length() + regex.length());
                // Only the first space-separated word after ": Posts Ante " is the amount; any
                // trailing text is dropped.
                long amountValue = parseAmountInCents(postfix.split(" ")[0]);
                result.add(new PlayerAction(player, PlayerActionType.POSTS_ANTE, amountValue, Street.PREFLOP, false, false));
            }
            // Advancing here is what lets the loop test the next line's type in the while
            // condition.
            readNextToken();
            tokenType = getNextToken().getType();
        } while (tokenType == TokenType.BIG_BLIND || tokenType == TokenType.SMALL_BLIND
                || tokenType == TokenType.ANTE || tokenType == TokenType.SMALL_AND_BIG_BLIND);

        return result;
    }


    /**
     * Reads every remaining token of the hand in one pass and sorts it by street. betList points
     * at the list of the current street and is switched by each dealing marker, so each player
     * action lands on the street whose marker came last. Boards are kept in maps keyed 0 and 1 so
     * a hand dealt on two boards can hold both.
     */
    private Actions readActions(SeatPlayer[] playerDeclarations, Map<Player, Cards> playerCardsMap, List<Long> potList) {
        List<Token> remainingTokens = getRemainingTokens();
        List<PlayerAction> preflopBets = new ArrayList<>();
        List<PlayerAction> preturnBets = new ArrayList<>();
        List<PlayerAction> prerunBets = new ArrayList<>();
        List<PlayerAction> runBets = new ArrayList<>();
        Map<Integer, Card[]> flops = new HashMap<>();
        Map<Integer, Card> turns = new HashMap<>();
        Map<Integer, Card> rivers = new HashMap<>();
        List<PlayerAction> betList = preflopBets;
        List<Result> showdownResults = new ArrayList<>();
        Street currentStreet = Street.PREFLOP;
        boolean twoBoards = false;
        List<HandBountyInfo> bountyInfo = new ArrayList<>();

        // Bounty info is not filled here; the list is passed on as created.
        for (Token action : remainingTokens) {
            if (action.getType() == TokenType.DEALING_FLOP) {
                betList = preturnBets;
                // A single-board flop is stored under both keys so code reading either board finds
                // it; "FIRST FLOP" fills board 0 and marks two boards, any other flop text fills
                // board 1.
                if (action.getText().startsWith("*** FLOP ***")) {
                    flops.put(0, flop(action));
                    flops.put(1, flop(action));
                } else if (action.getText().startsWith("*** FIRST FLOP ***")) {
                    flops.put(0, flop(action));
                    twoBoards = true;
                } else {
                    flops.put(1, flop(action));
                }
                currentStreet = Street.FLOP;
            } else if (action.getType() == TokenType.DEALING_TURN) {
                // A plain or first turn fills both boards; any other turn text fills only board 1
                // and marks two boards.
                if (action.getText().startsWith("*** TURN ***") || action.getText().startsWith("*** FIRST TURN ***")) {
                    turns.put(0, turn(action));
                    turns.put(1, turn(action));
                } else {
                    turns.put(1, turn(action));
                    twoBoards = true;
                }
                betList = prerunBets;
                currentStreet = Street.TURN;
            } else if (action.getType() == TokenType.DEALING_RIVER) {
                // Once a second river is seen the hand is marked as two-board; an earlier true
                // value is never reset.
                if (!twoBoards) {
                    twoBoards = action.getText().startsWith("*** SECOND RIVER ***");
                }
                // A plain or first river goes to board 0, any other river text to board 1.
                if (action.getText().contains("*** RIVER ***") || action.getText().startsWith("*** FIRST RIVER ***")) {
                    rivers.put(0, river(action));
                } else {
                    rivers.put(1, river(action));
                }
                betList = runBets;
                currentStreet = Street.RIVER;
            } else if (action.getType() == TokenType.DEALING_PREFLOP) {
                // nothing to record for the pre-flop marker
            } else if (action.getType() == TokenType.PLAYER_WINS) {
                // Each win line becomes a Result and also appends its amount to potList.
                showdownResults.add(createResultDeclaration(potList, action));
            }  else if (action.isPlayerAction()) {
                // Player actions are parsed with the current street so each PlayerAction records
                // where it happened.
                betList.add(parsePlayerAction(playerDeclarations, action, currentStreet, playerCardsMap));
            }
        }
        // Result lists for each street are handed over unchanged; parseGameHand adds the returned
        // bet to them afterwards.
        return new Actions(preflopBets, preturnBets, prerunBets, runBets, bountyInfo, flops, turns, rivers, showdownResults, twoBoards);
    }

    /**
     * Collects tokens up to the next header line, EOF or blank line, which together end the hand.
     */
    private List<Token> getRemainingTokens() {
        List<Token> list = new ArrayList<>();
        while (tokenTypeIsNot(null, TokenType.GAME_DECLARATION, TokenType.EOF, TokenType.EMPTY_LINE)) {
            Token token = getNextToken();
            Token nextToken = getNextToken();
            // Both getNextToken calls return the same lookahead token, so a line is recorded as a
            // finishing line when its own text contains " finished ".
            if (isTournamentResultLine(nextToken.getText())) {
                tournamentFinishedLinesList.add(token.getText());
            }
            list.add(token);
            readNextToken();
        }
        return list;
    }

    /**
     * Builds a Result from a summary win line: the name is the text before " wins ", the amount
     * the text after the last " of ". The pattern is "main pot", the side-pot number with a
     * leading space, "from side pot" when no number is found, or empty for other wins.
     */
    private Result createResultDeclaration(List<Long> potAmounts, Token action) {
        String actionText = action.getText();
        String name = actionText.substring(0, actionText.indexOf(" wins "));
        Player player = new Player(PokerNetwork.BETCLIC, name);
        // Using the last " of " keeps the amount correct even if an earlier part of the line
        // contains " of ".
        int i = actionText.lastIndexOf(" of ");
        String amountString = actionText.substring(i + 4).trim();
        long amount = parseAmountInCents(amountString);
        String patternString = "";
        if (actionText.contains(" main pot")) {
            patternString = "main pot";
        } else if (actionText.contains(" side-pot ")) {
            patternString = "from side pot";
            // The ordinal between "wins" and "side" has its suffix removed. Example: "X wins 2nd
            // side-pot of 1.50" gives " 2nd ", then "2", and the pattern " 2".
            String streetText = StringUtils.substringBetween(actionText, "wins", "side");
            if (!streetText.isEmpty()) {
                streetText = streetText.replace("st", "");
                streetText = streetText.replace("nd", "");
                streetText = streetText.replace("rd", "");
                streetText = streetText.replace("th", "");
                streetText = streetText.trim();
                patternString = " " + Integer.parseInt(streetText);
            }
        }
        // Every result amount is appended, so potList entries follow the order of the win lines.
        potAmounts.add(amount);
        return new Result(player, amount, patternString);
    }

    /**
     * Returns the first three cards inside the first bracket pair; a board printed as "[Ah Kd]
     * [2c]" is first merged into "[Ah Kd 2c]".
     */
    private Card[] flop(Token action) {
        String flopString = action.getText();
        if (flopString.contains("] [")) {
            flopString = flopString.replace("] [", " ");
        }
        String allCards = StringUtils.substringBetween(flopString, "[", "]");
        String[] split = allCards.split(" ");
        Card one = CardUtils.toCard(split[0]);
        Card two = CardUtils.toCard(split[1]);
        Card three = CardUtils.toCard(split[2]);
        return new Card[]{one, two, three};
    }

    /**
     * Reads the last bracket group; when it lists four cards the turn is the fourth, otherwise the
     * first card of the group. Example: "*** TURN *** [Ah Kd 2c] [7s]" gives 7s.
     */
    private Card turn(Token action) {
        String text = action.getText();
        String substringAfterLast = StringUtils.substringAfterLast(text, "[");
        String substringBefore = StringUtils.substringBefore(substringAfterLast, "]");
        String[] split = substringBefore.split(" ");
        if (split.length == 4) { // whole board listed: the turn is the fourth card
            return CardUtils.toCard(split[3]);
        } else {
            return CardUtils.toCard(split[0]);
        }
    }

    /**
     * Same rule as turn one card later: a five-card group gives its fifth card, otherwise the
     * first card of the last bracket group is the river.
     */
    private Card river(Token action) {
        String text = action.getText();
        String substringAfterLast = StringUtils.substringAfterLast(text, "[");
        String substringBefore = StringUtils.substringBefore(substringAfterLast, "]");
        String[] split = substringBefore.split(" ");
        if (split.length == 5) { // whole board listed: the river is the fifth card
            return CardUtils.toCard(split[4]);
        } else {
            return CardUtils.toCard(split[0]);
        }
    }


    /**
     * True when the lookahead token's type is none of the given types.
     */
    private boolean tokenTypeIsNot(TokenType... tokenTypes) {
        return !ArrayUtils.contains(tokenTypes, getNextToken().getType());
    }

    /**
     * Builds one PlayerAction from an action token after removing any timestamp prefix. Each case
     * cuts the name at its own marker and skips that marker's length to reach the amount; all-in
     * and cap flags come from the whole line.
     */
    private PlayerAction parsePlayerAction(SeatPlayer[] playerDeclarations, Token token,
                                           Street deal, Map<Player, Cards> playerCardsMap) {
        String text = removeTimestampPrefix(token.getText());
        TokenType type = token.getType();
        boolean allIn = text.endsWith(" and is all-in");
        boolean cap = text.contains(" and has reached the ");
        switch (type) {
            case PLAYER_FOLDS: {
                String name = text.substring(0, text.indexOf(": Folds"));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                return new PlayerAction(player, PlayerActionType.FOLDS, 0, deal, allIn, cap);
            }
            case PLAYER_CALLS: {
                String name = text.substring(0, text.indexOf(": Calls "));
                // 8 is the length of ": Calls ", so rest starts at the amount.
                String rest = text.substring(name.length() + 8);
                long amount = parseAmountFromPlayerAction(rest);
                Player player = new Player(PokerNetwork.BETCLIC, name);
                return new PlayerAction(player, PlayerActionType.CALLS, amount, deal, allIn, cap);
            }
            case PLAYER_CHECKS: {
                // The name is everything except the trailing ": Checks", which is 8 characters.
                String name = text.substring(0, text.length() - 8);
                Player player = new Player(PokerNetwork.BETCLIC, name);
                return new PlayerAction(player, PlayerActionType.CHECKS, 0, deal, allIn, cap);
            }
            case PLAYER_BETS: {
                String name = text.substring(0, text.indexOf(": Bets "));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String rest = text.substring(name.length() + 7);
                long amount = parseAmountFromPlayerAction(rest);
                return new PlayerAction(player, PlayerActionType.BETS, amount, deal, allIn, cap);
            }
            case PLAYER_RAISES: {
                String name = text.substring(0, text.indexOf(": Raises "));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String rest = text.substring(name.length() + 9);
                long amount = 0;
                // A normal raise takes the amount after the last "to ", i.e. the raise-to total.
                if (!allIn) {
                    String substringAfterTo = StringUtils.substringAfterLast(rest, "to ");
                    amount = parseAmountFromPlayerAction(substringAfterTo);
                } else {
                    // An all-in raise printed without "to " is valued at the player's starting
                    // stack from the seat list; if the name is not seated the error is logged and
                    // the amount stays 0.
                    if (!rest.contains("to ")) {
                        boolean found = false;
                        for (SeatPlayer p : playerDeclarations) {
                            if (p.getPlayer().getName().equals(name)) {
                                amount = p.getStackSize();
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Log.error("Could not find player " + name + " in seat players for raise amount: " + text);
                        }
                    } else {
                        // With "to " present, the all-in suffix is removed from the text after it
                        // before parsing.
                        amount = parseAmountFromPlayerAction(StringUtils.removeEnd(StringUtils.substringAfterLast(rest, "to "), " and is all-in").trim());
                    }
                }
                return new PlayerAction(player, PlayerActionType.RAISES_TO, amount, deal, allIn, cap);
            }

            case PLAYER_SHOWS: {
                String name = text.substring(0, text.indexOf(" shows ["));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String evaluation = "";
                // The hand evaluation is the text inside the last pair of parentheses, used only
                // when the closing one comes after the opening one.
                if(text.contains("(") && text.contains(")")) {
                    int openingBracketPos = text.lastIndexOf('(');
                    int closingBracketPos = text.lastIndexOf(')');

                    if(closingBracketPos > openingBracketPos) { // Ensure valid structure
                        evaluation = text.substring(openingBracketPos + 1, closingBracketPos);
                    }
                }
                String cardsString = StringUtils.substringBetween(text, " shows [", "]");
                if (cardsString != null && !StringUtils.isBlank(cardsString)) {
                    cardsString = cardsString.trim();
                    // Hole cards already known for the player are kept; shown cards are added only
                    // for players not yet in the map.
                    if (!playerCardsMap.containsKey(player)) {
                        playerCardsMap.put(player, new Cards(toCards(cardsString)));
                    }
                }
                return new PlayerAction(player, PlayerActionType.SHOWS, 0, deal, evaluation, allIn, cap);
            }

            case PLAYER_MUCKS: {
                String name = text.substring(0, text.indexOf(": Mucks hand"));
                Player player = new Player(PokerNetwork.BETCLIC, name);
                return new PlayerAction(player, PlayerActionType.MUCKS, 0, deal, allIn, cap);
            }
            case PLAYER_BET_RETURNED: {
                String regex = " returned to ";
                int pos = text.indexOf(regex);
                String name = text.substring(pos + regex.length());
                Player player = new Player(PokerNetwork.BETCLIC, name);
                String amountString = text.substring("Uncalled bet (".length(), pos - 1);
                long amount = -1;
                return new PlayerAction(player, PlayerActionType.BETS, amount, deal, false, false);
            }
            // Any token type without a case here is an error, so callers must only pass
            // player-action tokens.
            default:
                throw new IllegalStateException("Don't know how to parse player action " + type);
        }
    }

    /**
     * Removes a leading "HH:MM:SS - " stamp. Example: "12:34:56 - Alice: Folds" becomes "Alice:
     * Folds"; text without the stamp or null is returned as given.
     */
    private String removeTimestampPrefix(String text) {
        if (text == null) return null;
        String timestampPattern = "^\\d{2}:\\d{2}:\\d{2} - ";

        // If timestamp is missing return the text
        if (!text.matches(timestampPattern + ".*")) {
            return text;
        }

        // Else removing the timestamp
        return text.replaceFirst(timestampPattern, "");
    }


    /**
     * Strips a trailing all-in text, or the cap text and all that follows it, before parsing the
     * amount. Example: "1.50 and is all-in" is parsed as "1.50".
     */
    private long parseAmountFromPlayerAction(String substringAfterTo) {
        long amount;
        if (substringAfterTo.endsWith(" and is all-in")) {
            amount = parseAmountInCents(StringUtils.substringBefore(substringAfterTo, " and is all-in"));
        } else if (substringAfterTo.contains(" and has reached the ")) {
            amount = parseAmountInCents(StringUtils.substringBefore(substringAfterTo, " and has reached the "));
        } else {
            amount = parseAmountInCents(substringAfterTo);
        }
        return amount;
    }

    /**
     * All amount parsing goes through CustomNumberParser so amounts share one numeric form.
     */
    private long parseAmountInCents(String str) {
        return CustomNumberParser.parse(str);
    }


    private Result createCashesOutDeclaration(Token action) {
        String regex = " cashed out the hand for ";
        String actionText = action.getText();
        String name = actionText.substring(0, actionText.indexOf(regex));
        Player player = new Player(PokerNetwork.BETCLIC, name);
        String substringRight = StringUtils.substringAfter(actionText, regex);
        String amountString = StringUtils.substringBefore(substringRight, " | ");
        long amount = parseAmountInCents(amountString);
        String patternString = "cashed out the hand";
        return new Result(player, amount, patternString);
    }


    /**
     * Fills a GameHeaders from the header block, matching each trimmed line by its prefix and
     * continuing to the next line once matched. Game type and mode lines with unknown values throw
     * UnknownGameTypeException; other unknown lines are only logged. Several fields are also
     * joined with ", " into the description.
     */
    private GameHeaders parseGameHeaders(StringBuilder headers) {
        String[] headerLines = StringUtils.split(headers.toString(), "\n");
        GameHeaders result = new GameHeaders();
        StringBuilder description = new StringBuilder();
        for (String headerLine : headerLines) {
            headerLine = headerLine.trim();
            if (headerLine.startsWith("Site: ")) {
                continue;
            }
            // "Cash" marks a cash game; "Tournament" or "Spin" marks a tournament.
            if (headerLine.startsWith("Game Mode:")) {
                result.gameMode = headerLine.substring(10).trim();
                if (headerLine.contains("Cash")) {
                    result.isTournament = false;
                } else if (headerLine.contains("Tournament") || headerLine.contains("Spin")) {
                    result.isTournament = true;
                } else {
                    throw new UnknownGameTypeException(headerLine);
                }
                continue;
            }
            if (headerLine.startsWith("Game Type:")) {
                if (headerLine.contains("NL Texas Hold'em")) {
                    result.gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
                } else if (headerLine.contains("Omaha") && headerLine.contains(" PL")) {
                    result.gameType = GameType.POT_LIMIT_OMAHA;
                } else {
                    throw new UnknownGameTypeException(headerLine);
                }
                // The game type text after the colon starts the description when this line comes
                // first.
                description.append(StringUtils.substringAfter(headerLine, ":").trim()).append(", ");
                continue;
            }
            if (headerLine.startsWith("Tournament Type:")) {
                description.append(StringUtils.substringAfter(headerLine, ":").trim()).append(", ");
                continue;
            }
            if (headerLine.startsWith("Game Name:")) {
                description.append(StringUtils.substringAfter(headerLine, ":").trim()).append(", ");
                // The size is read from the lowercased name. Every Game Name line assigns a size,
                // falling back to ten players; gameName is therefore stored in lower case too.
                headerLine = headerLine.toLowerCase(Locale.ENGLISH);
                if (headerLine.contains(" hu ")) {
                    result.tableSize = TableSize.HEADS_UP;
                } else if (headerLine.contains(" 3 max")) {
                    result.tableSize = TableSize.THREE_PLAYERS;
                } else if (headerLine.contains(" 4 max")) {
                    result.tableSize = TableSize.FOUR_PLAYERS;
                } else if (headerLine.contains(" 5 max")) {
                    result.tableSize = TableSize.FIVE_PLAYERS;
                } else if (headerLine.contains(" 6 max")) {
                    result.tableSize = TableSize.SIX_PLAYERS;
                } else if (headerLine.contains(" 7 max")) {
                    result.tableSize = TableSize.SEVEN_PLAYERS;
                } else if (headerLine.contains(" 8 max")) {
                    result.tableSize = TableSize.EIGHT_PLAYERS;
                } else if (headerLine.contains(" 9 max")) {
                    result.tableSize = TableSize.NINE_PLAYERS;
                } else if (headerLine.contains(" 10 max")) {
                    result.tableSize = TableSize.TEN_PLAYERS;
                } else {
                    result.tableSize = TableSize.TEN_PLAYERS;
                }
                result.gameName = headerLine.substring(10).trim();
                continue;
            }
            if (headerLine.startsWith("Multiplier: x")) {
                result.multiplier = Integer.parseInt(headerLine.substring(13).trim());
                // A multiplier sets the size only if no Game Name line set it earlier; a Game Name
                // line after it overwrites the size.
                if (result.tableSize == null) {
                    result.tableSize = TableSize.valueOf(result.multiplier);
                }
                description.append("x").append(result.multiplier).append(", ");
                continue;
            }
            if (headerLine.startsWith("Game ID:")) {
                result.gameId = StringUtils.substringAfter(headerLine, ":").trim();
                continue;
            }
            if (headerLine.startsWith("Hand ID:")) {
                result.handId = StringUtils.substringAfter(headerLine, ": ").trim();
                continue;
            }

            if (headerLine.startsWith("Buy In:")) {
                // A buy-in mentioning "free" is 0; otherwise the text after ": " is parsed.
                if (!headerLine.toLowerCase(Locale.ENGLISH).contains("free")) {
                    result.buyIn = CustomNumberParser.parse(StringUtils.substringAfter(headerLine, ": ").trim());
                } else {
                    result.buyIn = 0;
                }
                description.append(headerLine.trim()).append(", ");
                continue;
            }

            if (headerLine.startsWith("Prize pool::")) {
                description.append(headerLine.trim()).append(", ");
                continue;
            }

            if (headerLine.startsWith("Prize pool:")) {
                description.append(headerLine.trim()).append(", ");
                continue;
            }

            if (headerLine.startsWith("Date & Time:")) {
                String dateString = StringUtils.substringAfter(headerLine, ": ").trim();
                result.gameTime = utcDateFormatter.parseDateTime(dateString);
                continue;
            }
            if (headerLine.startsWith("Table ID:")) {
                result.tableId = StringUtils.substringAfter(headerLine, ": ").trim();
                continue;
            }
            if (headerLine.startsWith("Ante: ")) {
                result.ante = CustomNumberParser.parse(StringUtils.substringAfter(headerLine, ": ").trim());
                continue;
            }

            if (headerLine.startsWith("Blinds: ")) {
                // Splits "Blinds: sb/bb" on the slash; the first piece still carries the "Blinds:
                // " label and is handed to CustomNumberParser as is.
                String[] blinds = headerLine.split("/");
                result.sb = CustomNumberParser.parse(blinds[0]);
                result.bb = CustomNumberParser.parse(blinds[1]);
                continue;
            }

            if (headerLine.startsWith("Total Pot:")) {
                result.totalPot = CustomNumberParser.parse(StringUtils.substringAfter(headerLine, ": "));
                continue;
            }

            if (headerLine.startsWith("Rake:")) {
                result.rake = CustomNumberParser.parse(StringUtils.substringAfter(headerLine, ": "));
                continue;
            }
            // Unknown header lines are logged and skipped rather than failing the hand.
            Log.error("Unrecognized hand header: " + headerLine);
        }
        // Drops the trailing ", " left by the last appended part.
        if (!description.isEmpty()) {
            result.description = description.substring(0, description.length() - 2);
            // Caps the description at 99 characters: the first 96 plus "...".
            if (result.description.length() > 100) {
                result.description = result.description.substring(0, 96) + "...";
            }
        } else {
            result.description = "";
        }

        return result;
    }

    /**
     * Reads seat lines until the hole-cards marker or EOF, skipping other tokens. Each seat yields
     * a SeatPlayer with the stack from the text before ", " inside the parentheses; markers [BB,
     * [SB and [BTN and a line ending in "Hero]" are written into headers.
     */
    private SeatPlayer[] playerDeclarations(GameHeaders headers) {
        List<SeatPlayer> result = new ArrayList<>();
        while (tokenTypeIsNot(TokenType.DEALING_DOWN_CARDS, TokenType.EOF)) {
            if (getNextToken().getType() == TokenType.SEAT) {
                String seatDeclaration = getNextToken().getText().trim();
                // The seat number is the text between "Seat " and the first colon.
                int seatNumber = Integer.parseInt(StringUtils.substringBetween(seatDeclaration, "Seat ", ":").trim());
                String name = StringUtils.substringBetween(seatDeclaration, ": ", " (").trim();
                // Hero, button and blind seats are taken from markers on the seat line; seats not
                // marked leave the int fields at 0.
                if (seatDeclaration.endsWith("Hero]")) {
                    headers.hero = name;
                    headers.heroPosition = seatNumber;
                }
                if (seatDeclaration.contains(" [BB")) {
                    headers.bigBlindPosition = seatNumber;
                }
                if (seatDeclaration.contains(" [SB")) {
                    headers.smallBlindPosition = seatNumber;
                }
                if (seatDeclaration.contains(" [BTN")) {
                    headers.buttonPosition = seatNumber;
                }
                long stackSize = CustomNumberParser.parse(StringUtils.substringBefore(StringUtils.substringBetween(seatDeclaration, "(", ")"), ", "));
                result.add(new SeatPlayer(seatNumber, new Player(PokerNetwork.BETCLIC, name), stackSize, false));
            }
            readNextToken();
        }
        return result.toArray(new SeatPlayer[]{});
    }


    /**
     * At showdown, reduces the returned player's winnings only if the results appear to include
     * the bet that came back. If the summed results are no more than the contribution total less
     * the returned amount, nothing changes. Otherwise the last result of that player worth at
     * least the returned amount is reduced, along with the matching pot entry.
     */
    private static void returnedBetNotAlsoWon(PlayerAction returnedBet, List<PlayerAction> blindActions, Actions actions, List<Long> potList) {
        // The returned bet is stored as a negative BETS amount, so negating it gives the positive
        // sum handed back.
        long returnedAmount = -returnedBet.getAmount();
        List<PlayerAction> preflopActions = new ArrayList<>(blindActions);
        preflopActions.addAll(actions.getPreflopActions());
        // Contributions are totalled over blinds and every street; the returned bet has already
        // been added to one of these lists by the caller.
        long contribution = ContributionCalculator.total(preflopActions, actions.getPreturnPlayerActions(), actions.getPreriverPlayerActions(), actions.getPostriverPlayerActions());
        long potSize = 0;
        for (Result result : actions.getResultDeclarations()) {
            potSize += result.getAmount();
        }
        if (potSize <= contribution - returnedAmount) { // the winnings don't include the returned bet
            return;
        }
        List<Result> showdownResults = actions.getResultDeclarations();
        // Scanning from the end finds the player's last qualifying result. Example: a 1000 win
        // with 200 returned becomes 800.
        for (int i = showdownResults.size() - 1; i >= 0; i--) {
            Result result = showdownResults.get(i);
            if (result.getPlayer().equals(returnedBet.getPlayer()) && result.getAmount() >= returnedAmount) {
                long amount = result.getAmount();
                result.setAmount(amount - returnedAmount);
                // The pot entry holding the old amount is found by value and updated to the new
                // amount.
                int j = potList.lastIndexOf(amount);
                if (j >= 0) {
                    potList.set(j, amount - returnedAmount);
                }
                break;
            }
        }
    }

    /**
     * Works out the part of the biggest bet in the given actions that no other player matched.
     *
     * @param finalStreet the street the returned bet is recorded on
     * @param actionList the actions of the street being checked
     * @param forceCall whether to treat the blinds as called even if no action in actionList calls them
     * @return a negative BETS PlayerAction for the uncalled amount, or null if there is none
     */
    private PlayerAction createReturnedUncalledBet(Street finalStreet, List<PlayerAction> actionList, boolean forceCall) {
        Player lastBettingPlayer = null;
        Map<Player, Long> amounts = new HashMap<>();
        Set<Player> livePlayers = new HashSet<>();
        // If forceCall is true, assume blinds called
        boolean blindsCalled = forceCall;
        // Calls add to what the player already put in; bets, raises and blinds replace it, since
        // their amounts are totals for the street.
        for (PlayerAction a : actionList) {
            PlayerActionType actionType = a.getActionType();
            if (actionType == PlayerActionType.POSTS_SMALL_BLIND || actionType == PlayerActionType.POSTS_BIG_BLIND) {
                amounts.put(a.getPlayer(), a.getAmount());
                lastBettingPlayer = a.getPlayer();
                livePlayers.add(a.getPlayer());
            } else if (actionType == PlayerActionType.BETS || actionType == PlayerActionType.RAISES_TO) {
                amounts.put(a.getPlayer(), a.getAmount());
                lastBettingPlayer = a.getPlayer();
                livePlayers.add(a.getPlayer());
                blindsCalled = true;
            } else if (actionType == PlayerActionType.CALLS) {
                Long amountTmp = amounts.get(a.getPlayer());
                amountTmp = (amountTmp == null ? 0: amountTmp) + a.getAmount();
                amounts.put(a.getPlayer(), amountTmp);
                livePlayers.add(a.getPlayer());
                blindsCalled = true;
            } else if (actionType == PlayerActionType.FOLDS) {
                livePlayers.remove(a.getPlayer());
            }
        }
        // Amounts sorted largest first; the uncalled part is the gap between the two largest.
        List<Long> amountSet = new ArrayList<>(amounts.values());
        amountSet.sort(Comparator.reverseOrder());
        // With only blinds and folds, e.g. SB 50, BB 100 and SB folds, there is no returned bet
        // unless forceCall was set.
        if (!blindsCalled) {
            return null;
        }
        // don't make fake return bet if no one put money in on this action
        if (amounts.size() < 1) {
            return null;
        }
        // Only a blind, bet or raise sets lastBettingPlayer, so a list of only calls returns null
        // here.
        if (lastBettingPlayer == null) {
            return null;
        }
        long uncalledAmount = 0;
        // A single contributor gets all of it back. Example with two: UTG raises to 300 over
        // blinds 50 and 100 and all fold; the amounts sort to 300, 100, 50, giving 200 back to
        // UTG.
        if (amounts.size() == 1) {
            uncalledAmount = amountSet.get(0);
        }
        else {
            long max = amountSet.get(0);
            long nextMax = amountSet.get(1);
            uncalledAmount = max - nextMax;
        }
        if (uncalledAmount == 0) {
            return null;
        }
        // The uncalled sum is stored negated so it can be added directly to results and pots.
        return new PlayerAction(lastBettingPlayer, PlayerActionType.BETS, -1 * uncalledAmount, finalStreet, false, false);
    }


    /**
     * Reads one line and turns it into the lookahead token, setting EOF at end of input. Checks
     * run in order, so the first match decides the type; every line read is also appended to the
     * hand history text.
     */
    @Override
    protected void readNextToken() {
        String nextLine = readNextLine();
        incrementLineNumber();
        if (nextLine == null) {
            setNextToken(new Token(TokenType.EOF, ""));
            return;
        }
        TokenType type;
        // Blank lines become EMPTY_LINE, which getRemainingTokens treats as the end of a hand.
        if (StringUtils.isBlank(nextLine)) {
            type = TokenType.EMPTY_LINE;
        } else if (nextLine.startsWith("Site: Betclic") ||
                nextLine.startsWith("Game Mode:") ||
                nextLine.startsWith("Game Type:") ||
                nextLine.startsWith("Tournament Type:") ||
                nextLine.startsWith("Game Name:") ||
                nextLine.startsWith("Game ID:") ||
                nextLine.startsWith("Prize pool:") ||
                nextLine.startsWith("Multiplier:") ||
                nextLine.startsWith("Buy In: ") ||
                nextLine.startsWith("Hand ID:") ||
                nextLine.startsWith("Date & Time:") ||
                nextLine.startsWith("Table ID:") ||
                nextLine.startsWith("Ante:") ||
                nextLine.startsWith("Blinds:") ||
                nextLine.startsWith("Total Pot:") ||
                nextLine.startsWith("Rake:")) {
            // A header line starts a new hand, so the summary flag from the previous hand is
            // cleared.
            summarySection = false;
            type = TokenType.GAME_DECLARATION;
        } else if (nextLine.startsWith("Seat ") && nextLine.contains(":") && StringUtils.isNumeric(StringUtils.substringBetween(nextLine, "Seat ", ":"))) {
            summarySection = false;
            type = TokenType.SEAT;
        } else if (nextLine.startsWith("------------")) {
            type = TokenType.UNKNOWN;
        } else if(nextLine.contains(": Posts SB and BB")) {
            type = TokenType.SMALL_AND_BIG_BLIND;
        } else if (nextLine.contains(": Posts SB")) {
            type = TokenType.SMALL_BLIND;
        } else if (nextLine.contains(": Posts BB")) {
            type = TokenType.BIG_BLIND;
        } else if (nextLine.contains(": Posts Ante")) {
            type = TokenType.ANTE;
        } else if (nextLine.equals("*** HOLE CARDS ***")) {
            type = TokenType.DEALING_DOWN_CARDS;
        } else if (nextLine.endsWith(": Folds")) {
            type = TokenType.PLAYER_FOLDS;
        } else if (nextLine.contains(": Calls ")) {
            type = TokenType.PLAYER_CALLS;
        } else if (nextLine.endsWith(": Checks")) {
            type = TokenType.PLAYER_CHECKS;
        } else if (nextLine.contains(": Bets ")) {
            type = TokenType.PLAYER_BETS;
        } else if (nextLine.contains(": Raises to")) {
            type = TokenType.PLAYER_RAISES;
        } else if (nextLine.startsWith("*** PRE-FLOP ***")) {
            type = TokenType.DEALING_PREFLOP;
        } else if (nextLine.startsWith("*** FLOP ***")) {
            type = TokenType.DEALING_FLOP;
        } else if (nextLine.startsWith("*** TURN ***")) {
            type = TokenType.DEALING_TURN;
        } else if (nextLine.startsWith("*** RIVER ***")) {
            type = TokenType.DEALING_RIVER;
        } else if (nextLine.startsWith("*** SHOWDOWN ***")) {
            // Marks that this hand reached showdown; parseGameHand reads the marker after the
            // actions.
            showdownCurrentNumber = 0;
            type = TokenType.SHOWDOWN;
        } else if (nextLine.contains(" shows [")) {
            type = TokenType.PLAYER_SHOWS;
        } else if (nextLine.startsWith("*** SUMMARY ***")) {
            // From here on, win lines are recognised as PLAYER_WINS.
            summarySection = true;
            type = TokenType.SUMMARY;
        } else if (summarySection && nextLine.contains(" wins ") && nextLine.contains("pot of ")) {
            type = TokenType.PLAYER_WINS;
        } else {
            type = TokenType.IGNORE;
        }
        setNextToken(new Token(type, nextLine));
        getHandHistoryText().append(nextLine).append(SystemUtils.LINE_SEPARATOR);
    }

    /**
     * Mutable holder for one hand's header values; parseGameHeaders fills most fields and
     * playerDeclarations adds hero name and the hero, button and blind seats.
     */
    class GameHeaders {
        boolean isTournament;
        GameType gameType;
        TableSize tableSize;
        String gameMode;
        String gameName;
        String description;
        String gameId;
        String handId;
        String tableId;
        int multiplier;
        DateTime gameTime;
        long totalPot;
        long rake;
        long bb;
        long sb;
        long ante;
        String hero;
        int heroPosition;
        int buttonPosition;
        int smallBlindPosition;
        int bigBlindPosition;
        long buyIn;
    }

    /**
     * Reads lines after the hole-cards marker while each contains " [", storing "name: [cards]" by
     * name; the first line without " [" ends the loop and stays as the current token. The cards
     * are the text after the last "[" with "]" removed.
     */
    private void getPlayerCards(Map<String, Card[]> playerCards) {
        boolean cardsFound = false;
        // do-while because the current token is the hole-cards marker itself, so a line must be
        // read before the first check.
        do {
            readNextToken();
            String cardInfo = getNextToken().getText();
            cardsFound = cardInfo.contains(" [");
            if (cardsFound) {
                String name = StringUtils.substringBefore(cardInfo, ": [").trim();
                String cardsString = StringUtils.substringAfterLast(getNextToken().getText(), "[").replace("]", "").trim();
                Card[] cards = toCards(cardsString);
                playerCards.put(name, cards);
            }
        } while (cardsFound);
    }

    /**
     * Converts space-separated card codes in order, so the array length equals the number of codes
     * given.
     */
    private Card[] toCards(final String cardsText) {
        final String[] cards = cardsText.split(" ");
        final Card[] result = new Card[cards.length];
        for (int i = 0; i < cards.length; i++) {
            result[i] = CardUtils.toCard(cards[i]);
        }
        return result;
    }

    /**
     * A line counts as a tournament finishing line when it contains " finished "; null is never
     * one.
     */
    private boolean isTournamentResultLine(String text) {
        return text != null && text.contains(" finished ");

    }

    

    /**
     * Reads the place from a finishing line. Example: "Alice finished 3rd and wins 10 EUR" gives
     * "3rd and wins 10 EUR", then "3rd", then "3", then 3. Unparsable text is logged and gives 0.
     */
    private int extractHeroTournamentPosition(String text) {
        String position = StringUtils.substringAfter(text, " finished ");
        if (position.contains(" and ")) {
            position = StringUtils.substringBefore(position, " and ").trim();
        }
        // Ordinal suffixes are removed so only digits are left to parse.
        position = position.replace("th", "").replace("nd", "").replace("st", "").replace("rd", "");
        try {
            // NumberFormat with the US locale parses the leading number of the remaining text.
            return NumberFormat.getInstance(Locale.US).parse(position).intValue();
        } catch (ParseException e) {
            Log.error("Unable to parse Betlic tournament hero position from: " + position);
            return 0;
        }
    }

    /**
     * Returns 0 for a finishing line without " and ", without " and wins ", or with an unparsable
     * amount; otherwise the amount is parsed with CustomNumberParser.
     */
    private long extractHeroTournamentWinnings(String text) {
        long amountWon = 0;
        if (!text.contains(" and ")) {
            return amountWon;
        }
        String winningsText = StringUtils.substringAfter(text, " and wins ");
        if (winningsText.isEmpty()) {
            return amountWon;
        }
        // The currency text is removed before parsing. Example: "10 EUR" becomes "10".
        winningsText = winningsText.replace("EUR", "").trim();
        try {
            amountWon = CustomNumberParser.parse(winningsText);
        } catch (NumberFormatException e) {
            Log.error("Cannot parse Betclic winnings from: " + text);
        }
        return amountWon;
    }

}
