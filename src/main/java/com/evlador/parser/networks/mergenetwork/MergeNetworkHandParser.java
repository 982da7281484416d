/*
 * Reads a poker hand-history file in which each hand is one XML game element and turns every
 * complete game into a Hand passed to a HandHandler. A description line, read in the constructor
 * and again whenever one appears later, sets state that is shared by all following hands: game
 * type, tournament flag and table stakes. parse(HandHandler) gathers the lines from a game opening
 * line through the closing game line, skipping chat lines, and then parseNextHand parses that text
 * with DOM. The hand builder reads players, blinds, per-street actions, board cards, shown cards
 * and winners, and from these derives blinds, pots and rake.
 */
package com.evlador.parser.networks.mergenetwork;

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
import com.evlador.parser.model.Position;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.SmallBlind;
import com.evlador.parser.model.Street;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.model.TableType;
import com.evlador.parser.model.Tournament;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.util.CardUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.PositionUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MergeNetworkHandParser extends HandParser {

    /**
     * Time zone in which compact start times without an offset are read before they are converted
     * to the JVM default zone.
     */
    private static final DateTimeZone MERGE_NETWORK_TIMEZONE = DateTimeZone.forID("EST");
    private static final PokerNetwork POKER_NETWORK = PokerNetwork.MERGE_NETWORK;
    /**
     * These fields come only from the latest description line and apply to every hand parsed after
     * it; -1 stakes and a null game type mark an unsupported or tournament description.
     */
    private boolean isTournament = false;
    private long tableSmallBlind = 0;
    private long tableBigBlind = 0;
    private long tableSmallBet = 0;
    private long tableBigBet = 0;
    private GameType gameType = null;
    /**
     * Kept so each Hand's extended history starts with the description that governed it.
     */
    private String descriptionLine = null;

    /**
     * Tournament blinds carried from one hand to the next, used when a hand's blind events give no
     * usable amount.
     */
    private long smallBlindFromPreviousHand = 0;
    private long bigBlindFromPreviousHand = 0;

    public MergeNetworkHandParser(Reader logReader, File file) {
        super(logReader, file);
        try {
            // Only the first line is checked for a description; if it is not one, gameType stays
            // null and parse(HandHandler) returns at once without reading any hands.
            String line = readNext();
            if (line != null && line.startsWith("<description ")) {
                descriptionLine = line;
                handleDescriptionLine(descriptionLine);
            }

        } catch (IOException e) {
            // Read failures in the constructor surface as unchecked exceptions, so a parser object
            // is never built without its header state.
            throw new RuntimeException(e);
        }
    }

    private void handleDescriptionLine(String descriptionLine) {
        try {
            InputSource src = new InputSource(new StringReader(descriptionLine));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The line is parsed alone as a small XML document; this Xerces feature makes any
            // DOCTYPE declaration a parse error.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element node = factory.newDocumentBuilder().parse(src).getDocumentElement();

            String type = node.getAttribute("type");
            String stakes = node.getAttribute("stakes");

            // Holdem is recognised by a name prefix or by either of two exact numeric codes; Omaha
            // only by a name prefix.
            boolean isHoldem = type.startsWith("Holdem") || type.equals("2") || type.equals("23");
            boolean isOmaha = type.startsWith("Omaha");
            if (!isHoldem && !isOmaha) {
                Log.warning("Unsupported game type " + type + (getFile() == null ? "" : " in " + getFile().getAbsolutePath()));
                // For unsupported games all stakes become -1 and gameType becomes null, so a
                // description at the top of the file leaves parse(HandHandler) with nothing to do.
                isTournament = false;
                tableSmallBlind = -1;
                tableBigBlind = -1;
                tableSmallBet = -1;
                tableBigBet = -1;
                gameType = null;
                return;
            }

            // The numeric code "23" counts as a tournament here, as does any type ending in
            // "Tournament"; the other Holdem code does not.
            isTournament = type.equals("23") || type.endsWith("Tournament");

            if (isHoldem) {
                // Holdem stakes starting with "Pot Limit " or "Limit " pick those variants; any
                // other stakes text, including empty, falls back to no-limit.
                if (stakes.startsWith("Pot Limit ")) {
                    gameType = GameType.POT_LIMIT_HOLDEM;
                } else if (stakes.startsWith("Limit ")) {
                    gameType = GameType.LIMIT_TEXAS_HOLDEM;
                } else {
                    gameType = GameType.NO_LIMIT_TEXAS_HOLDEM;
                }
            } else {
                // Omaha has only two outcomes, so any stakes text that does not start with "Pot
                // Limit " yields no-limit Omaha.
                if (stakes.startsWith("Pot Limit ")) {
                    gameType = GameType.POT_LIMIT_OMAHA;
                } else {
                    gameType = GameType.NO_LIMIT_OMAHA;
                }
            }

            // Tournament blinds change from hand to hand, so table stakes are set to -1 and
            // parse(String) reads blinds from each hand's blind events instead.
            if (isTournament) {
                tableSmallBlind = -1;
                tableBigBlind = -1;
                tableSmallBet = -1;
                tableBigBet = -1;
            } else {
                String s;

                // Stakes text such as "No Limit (1/2)" gives "1/2" from the parentheses; without
                // parentheses the last space-separated word is used, so "No Limit 1/2" also gives
                // "1/2".
                if (stakes.contains("(")) {
                    s = StringUtils.substringBetween(stakes, "(", ")");
                } else {
                    s = StringUtils.substringAfterLast(stakes, " ");
                }

                String[] split = StringUtils.split(s, '/');

                // In limit games the two numbers are the small and big bet; if they parse to 200
                // and 400, the small blind is 100 and the big blind 200.
                if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
                    tableSmallBet = CustomNumberParser.parse(split[0]);
                    tableBigBet = CustomNumberParser.parse(split[1]);
                    tableSmallBlind = tableSmallBet / 2L;
                    tableBigBlind = tableSmallBet;
                } else {
                    // In non-limit games the two numbers are the small and big blind, and bet
                    // sizes stay zero.
                    tableSmallBlind = CustomNumberParser.parse(split[0]);
                    tableBigBlind = CustomNumberParser.parse(split[1]);
                    tableSmallBet = 0;
                    tableBigBet = 0;
                }
            }
        } catch (Exception e) {
            // Any failure here, including a stakes string without a '/' that makes split[1] out of
            // range, is rethrown unchecked and ends parsing.
            throw new RuntimeException(e);
        }
    }

    private String readNext() throws IOException {
        incrementLineNumber();
        return readNextLine();
    }

    public void readNextToken() {
    }

    public void parse(HandHandler handler) {
        // Hands are parsed only when a supported description set a game type.
        if (gameType == null) return;
        boolean eof = false;
        try {
            // Each pass handles one game; the loop stops at end of input, after a thread interrupt
            // between hands, or when an exception leaves it.
            do {
                String s = readNext();
                // Lines before the next game opening are skipped, except description lines, which
                // immediately replace the shared game type and stakes.
                while (s != null && !s.startsWith("<game ")) {
                    if (s.startsWith("<description ")) {
                        descriptionLine = s;
                        handleDescriptionLine(descriptionLine);
                    }
                    s = readNext();
                }
                if (s != null) {
                    // The hand-history buffer is reset per game so its text holds exactly one game
                    // element for the XML parser.
                    clearHandHistory();
                    appendToHandHistory(s);
                    String next;
                    do {
                        next = readNext();
                        if (next != null) {
                            // Lines containing a CHAT type attribute are left out of the buffer,
                            // so chat never reaches the hand text or its extended history.
                            boolean chatLine = next.contains("type=\"CHAT\"");
                            if (!chatLine) {
                                appendToHandHistory(next);
                            }
                        }
                    } while (next != null && !next.equals("</game>"));
                    // Input that ends before the closing game line marks end of file, and the
                    // partial game is dropped without being parsed.
                    if (next == null)
                        eof = true;
                    else {
                        Hand hand = parseNextHand();
                        if (hand != null) {
                            // The hand is stored as the previous hand before the handler sees it,
                            // so an error report for the next game refers to this one.
                            storePreviousHand(hand);
                            handler.handle(hand);
                        }
                    }
                } else
                    eof = true;
            }
            while (!eof && !Thread.currentThread().isInterrupted());
        } catch (Exception error) {
            error.printStackTrace();
            String message = "Unable to parse " + getFile() + " line " + getLineNumber() + ": " + error.getMessage();
            String filename = getFile() != null ? getFile().getAbsolutePath() : "";
            // Any exception, including an IllegalStateException for an unknown action, lands here;
            // it is reported with the file, line counter and last good hand, and no further games
            // in the file are read.
            ParserErrorReporter.reportError(filename, message, getLineNumber(), PokerNetwork.MERGE_NETWORK, getPreviousHand());
            error.printStackTrace();
            Log.error(error);
        }
    }

    public Hand parseNextHand() {
        // The buffered game text becomes the XML document that parse(String) reads.
        String handHistoryText = getHandHistoryText().toString();
        return parse(handHistoryText);
    }

    private Hand parse(String handHistoryText) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // As with the description line, DOCTYPE declarations are rejected before the game text
            // is parsed.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            StringReader characterStream = new StringReader(handHistoryText);
            InputSource in = new InputSource(characterStream);
            Document doc = db.parse(in);

            Element gameNode = doc.getDocumentElement();
            String id = gameNode.getAttribute("id");
            String[] split = id.split("-");
            // The game id has two numbers joined by '-'; "12345-67" becomes 12345 * 1000000 + 67 =
            // 12345000067, and an id without '-' fails on split[1].
            long gameNumber = Long.parseLong(split[0]) * 1000000L + Long.parseLong(split[1]);

            String realmoney = gameNode.getAttribute("realmoney");
            // Anything other than exactly "true", including a missing attribute, marks the hand as
            // play money.
            boolean playMoney = !realmoney.equals("true");

            String starttime = gameNode.getAttribute("starttime");
            DateTime gameDate = parseGameDate(starttime);

            String dataAttribute = gameNode.getAttribute("data");
            String tableName = extractTableName(dataAttribute);

            TableSize tableSize = extractTableSize(gameNode, tableName);
            Tournament tournament = extractTournament(gameDate, dataAttribute, tableSize);

            Element players = (Element) gameNode.getElementsByTagName("players").item(0);
            // Seat and player numbers in the XML start at 0 and are shifted by one everywhere, so
            // dealer "0" means button seat 1.
            int button = Integer.parseInt(players.getAttribute("dealer")) + 1;

            NodeList playerList = players.getElementsByTagName("player");
            Map<Integer, Player> seatPlayerMap = createSeatPlayerMap(playerList);
            long smallBlind = 0;
            long bigBlind = 0;
            long bigBet = 0;
            long smallBet = 0;
            long ante = 0;

            NodeList roundNodes = gameNode.getElementsByTagName("round");
            Element blindsNode = findBlindsNode(roundNodes);
            // A game with no BLINDS, PREFLOP, hero hole cards or end-of-game round yields null,
            // and parse(HandHandler) skips it without error.
            if (blindsNode == null) return null;
            List<PlayerAction> blindActions = getBlindActions(seatPlayerMap, blindsNode);

            SeatPlayer[] playersAtSeat = createsPlayersAtSeat(playerList);
            // Positions are computed on the seat array from the button and the blind events,
            // before any street actions are read.
            PositionUtils.calculatePlayerPositions(playersAtSeat, blindActions, button);

            Element preflopRoundNodes = findRound(roundNodes, "PREFLOP");
            if (preflopRoundNodes == null) return null;

            Element holeCardsNode = findHoleCardsNode(preflopRoundNodes);
            if (holeCardsNode == null) return null;

            // Tournament blinds come from the posted blind events; limit bets are derived from the
            // big blind, so a big blind of 400 gives a small bet of 400 and a big bet of 800.
            if (isTournament) {
                for (PlayerAction blindAction : blindActions) {
                    if (blindAction.getActionType() == PlayerActionType.POSTS_BIG_BLIND) {
                        bigBlind = blindAction.getAmount();
                        smallBet = bigBlind;
                        bigBet = smallBet * 2;
                    }
                    if (blindAction.getActionType() == PlayerActionType.POSTS_SMALL_BLIND) {
                        smallBlind = blindAction.getAmount();
                    }
                    if(blindAction.getActionType() == PlayerActionType.POSTS_ANTE){
                        ante = blindAction.getAmount();
                    }
                }
                // Missing blinds are filled from each other: only a 400 big blind gives a 200
                // small blind, only a 100 small blind gives a 200 big blind; if both are zero, the
                // previous hand's values are used.
                if (smallBlind == 0) {
                    smallBlind = bigBlind / 2;
                    if (smallBlind == 0) {
                        smallBlind = this.smallBlindFromPreviousHand;
                    }
                }
                if (bigBlind == 0) {
                    bigBlind = smallBlind * 2;
                    if (bigBlind == 0) {
                        bigBlind = this.bigBlindFromPreviousHand;
                    }
                }
                // The values saved here, filled or not, become the fallback for the next
                // tournament hand.
                this.smallBlindFromPreviousHand = smallBlind;
                this.bigBlindFromPreviousHand = bigBlind;
            } else {
                // Ring-game hands all use the stakes taken from the description line.
                smallBlind = this.tableSmallBlind;
                bigBlind = this.tableBigBlind;
                smallBet = this.tableSmallBet;
                bigBet = this.tableBigBet;
            }

            Element postFlopRoundNodes = findRound(roundNodes, "POSTFLOP");
            Element postturnRoundNodes = findRound(roundNodes, "POSTTURN");
            Element postriverRoundNodes = findRound(roundNodes, "POSTRIVER");
            Element showdownRoundNodes = findRound(roundNodes, "SHOWDOWN");
            Element endOfGame = findRound(roundNodes, "END_OF_FOLDED_GAME");
            Element endOfGameRoundNodes;
            // A folded-game end round is preferred; otherwise the regular end-of-game round is
            // used, and without either the hand is dropped.
            if (endOfGame != null) {
                endOfGameRoundNodes = endOfGame;
            } else {
                endOfGameRoundNodes = findRound(roundNodes, "END_OF_GAME");
            }
            if (endOfGameRoundNodes == null) return null;

            NodeList cardsNodes = gameNode.getElementsByTagName("cards");
            // Cards are gathered from every cards element in the game before the actions, so SHOW
            // actions can describe the shown hand.
            Map<Player, Cards> cardsMap = getCardsMap(seatPlayerMap, cardsNodes);

            List<PlayerAction> preflopActions = getPreflopActions(seatPlayerMap, preflopRoundNodes, cardsMap);
            List<PlayerAction> flopActions = getFlopActions(seatPlayerMap, postFlopRoundNodes, cardsMap);
            List<PlayerAction> turnActions = getTurnActions(seatPlayerMap, postturnRoundNodes, cardsMap);
            // Showdown events are added to the river actions and tagged as river actions.
            List<PlayerAction> riverActions = getRiverActions(seatPlayerMap, postriverRoundNodes, showdownRoundNodes, cardsMap);

            Card[] flop = getFlop(postFlopRoundNodes);
            Card turn = getTurn(postturnRoundNodes);
            Card river = getRiver(postriverRoundNodes);

            String playerName = holeCardsNode.getAttribute("player");
            // The player attribute of the hero's HOLE cards is 0-based, so "2" means seat 3.
            int heroPlayerNumber = Integer.parseInt(playerName) + 1;

            // The disconnect check takes the 0-based number again, which is why one is subtracted
            // back.
            boolean heroDisconnected = isHeroDisconnected(gameNode, heroPlayerNumber - 1);
            if (heroDisconnected) {
                Log.warning("Unable to parse game " + gameNumber + " due to disconnection");
                return null;
            }

            Player hero = seatPlayerMap.get(heroPlayerNumber);

            // The hero's hole cards come from the comma-separated cards attribute of the HOLE
            // element found in the preflop round.
            Card[] heroHoleCards = CardUtils.toCards(holeCardsNode.getAttribute("cards").split(",")).getCards();

            TableType tableType = (isTournament) ? TableType.TOURNAMENTS : TableType.RING_GAMES;

            // For ring games in limit these bets come from the description; in non-limit ring
            // games they are zero.
            TableDeclaration tableDeclaration = new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, tableSize);

            GameProperties properties = new GameProperties();

            List<Result> resultDeclarations = getResults(seatPlayerMap, endOfGameRoundNodes);
            long totalPot = getTotalPot(resultDeclarations);
            List<Long> pots = getPots(endOfGameRoundNodes);
            // The description line is prepended so the stored history can be parsed again with the
            // same game type and stakes.
            String extendedHandHistory = descriptionLine + "\n" + handHistoryText;
            List<PlayerAction> antes = new ArrayList<PlayerAction>();
            List<PlayerAction> blindsWithoutAntes = new ArrayList<PlayerAction>();
            // Antes are kept out of the preflop sum because a later raise-to resets a player's
            // running total, which would otherwise erase the ante.
            for (PlayerAction action : blindActions) {
                if (action.getActionType() == PlayerActionType.POSTS_ANTE) {
                    antes.add(action);
                } else {
                    blindsWithoutAntes.add(action);
                }
            }

            List<PlayerAction> blindsAndPreflopActions = new ArrayList<PlayerAction>();
            blindsAndPreflopActions.addAll(blindsWithoutAntes);
            blindsAndPreflopActions.addAll(preflopActions);

            long amountBetForAntes = calculateAmountBetForAntes(antes);
            long amountBetPreflop = calculateAmountBetForRound(blindsAndPreflopActions);
            long amountBetFlop = calculateAmountBetForRound(flopActions);
            long amountBetTurn = calculateAmountBetForRound(turnActions);
            long amountBetRiver = calculateAmountBetForRound(riverActions);
            // Everything put in, minus everything handed to winners (uncalled returns included),
            // is the rake; bets of 1000 with winnings of 950 give a rake of 50.
            long totalBets = amountBetForAntes + amountBetPreflop + amountBetFlop + amountBetTurn + amountBetRiver;
            long rake = totalBets - totalPot;

            // The total pot passed is the sum of the non-uncalled pots plus the rake.
            return new Hand(POKER_NETWORK, gameNumber, tournament, tableType, playMoney, tableDeclaration, gameDate,
                    tableName, playersAtSeat, blindActions, heroHoleCards, preflopActions, flop, flopActions,
                    turn, turnActions, river, riverActions, resultDeclarations, hero, rake, sum(pots) + rake, pots,
                    cardsMap, extendedHandHistory, properties, new ArrayList<>(), false);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Table name comes from the data attribute, else from the file name, else a fixed placeholder.
     */
    private String extractTableName(String dataAttribute) {
        if (StringUtils.isNotEmpty(dataAttribute))
            return extractTableNameFromDataAttribute(dataAttribute);
        if (getFile() != null)
            return extractTableNameFromFilename(getFile());
        return "Unknown-1";
    }

    /**
     * An explicit seats attribute decides the table size; otherwise it is inferred from the data
     * attribute and the table name.
     */
    private TableSize extractTableSize(Element gameNode, String tableName) {
        String seatsAttribute = gameNode.getAttribute("seats");
        if (StringUtils.isNotEmpty(seatsAttribute))
            return extractTableSizeFromSeatsAttribute(seatsAttribute);
        String dataAttribute = gameNode.getAttribute("data");
        return extractTableSizeFromDataAttribute(dataAttribute, tableName);
    }

    /**
     * Ring games get the shared null tournament; tournament details come from the data attribute,
     * else the file name, else placeholders.
     */
    private Tournament extractTournament(DateTime gameDate, String dataAttribute, TableSize tableSize) {
        if (!isTournament) return Tournament.NULL_TOURNAMENT;
        if (StringUtils.isNotEmpty(dataAttribute))
            return extractTournamentFromDataAttribute(gameDate, dataAttribute, tableSize);
        if (getFile() != null)
            return extractTournamentFromFilename(gameDate, tableSize, getFile().getName());
        return new Tournament(gameDate, "Unknown", "Unknown", gameType, tableSize);
    }

    private Tournament extractTournamentFromDataAttribute(DateTime gameDate, String dataAttribute,
                                                          TableSize tableSize) {
        // The data attribute is '|' separated: field 1 is the description, with "%2A" turned back
        // into '*', and field 2 gives the tournament number before its first '-'.
        String[] data = dataAttribute.split("\\|");
        String tournamentDescription = StringUtils.replace(data[1], "%2A", "*");
        String tournamentNumber = data[2].split("-")[0];
        return new Tournament(gameDate, tournamentDescription, tournamentNumber, gameType,
                                               tableSize);
    }

    private Tournament extractTournamentFromFilename(DateTime gameDate, TableSize tableSize,
                                                     String filename) {
        // For a file named "Name (123-4).xml" the description is "Name" and the number is "123".
        String tournamentDescription = StringUtils.substringBefore(filename, " (");
        String s = StringUtils.substringBetween(filename, "(", ")");
        String tournamentNumber = StringUtils.substringBefore(s, "-");
        return new Tournament(gameDate, tournamentDescription, tournamentNumber, gameType, tableSize);
    }

    private TableSize extractTableSizeFromDataAttribute(String dataAttribute, String tableName) {
        String[] data = dataAttribute.split("\\|");
        // The suffix checks run in order over field 1 of the data attribute, and the first match
        // decides the size.
        if (data[1].contains("(Heads Up)") || data[1].endsWith(" HU") || data[1].endsWith(" Heads Up"))
            return TableSize.HEADS_UP;
        if (data[1].endsWith("6 Handed") || data[1].endsWith("6 Max")) return TableSize.SIX_PLAYERS;
        if (data[1].endsWith("10 Handed")) return TableSize.TEN_PLAYERS;
        if (data[1].endsWith("(4 player)")) return TableSize.FOUR_PLAYERS;
        // When no suffix matches, the part of the table name before " (" is looked up in
        // MergeNetworkTableSizeHelper.
        String startOfRoomName = StringUtils.substringBefore(tableName, " (");
        TableSize tableSize = MergeNetworkTableSizeHelper.getTableSize(startOfRoomName);
        if(tableSize != null) return tableSize;
        // If the lookup finds nothing, tournaments default to ten seats and ring games to nine.
        return isTournament ? TableSize.TEN_PLAYERS : TableSize.NINE_PLAYERS;
    }

    private TableSize extractTableSizeFromSeatsAttribute(String seatsAttribute) {
        // The seats count is handed to TableSize.valueOf as it stands.
        return TableSize.valueOf(Integer.parseInt(seatsAttribute));
    }

    private String extractTableNameFromDataAttribute(String dataAttribute) {
        String[] data = dataAttribute.split("\\|");
        String tableData = data[1];
        String tableName;
        if (isTournament) {
            // Tournament tables use field 2 of the data attribute as their name; ring games use
            // field 1.
            tableName = data[2];
        } else {
            // For ring games the "(Heads Up) " marker is removed and "%2A" becomes '*' in the
            // name.
            String _tableName = StringUtils.remove(tableData, "(Heads Up) ");
            tableName = StringUtils.replace(_tableName, "%2A", "*");
        }
        return tableName;
    }

    private String extractTableNameFromFilename(File file) {
        String filename = file.getName();
        // The ".xml" extension is dropped whatever its case; tournament names are then the text
        // inside the first parentheses.
        String nameWithoutExtension = StringUtils.removeEndIgnoreCase(filename, ".xml");
        if (isTournament) {
            return StringUtils.substringBetween(nameWithoutExtension, "(", ")");
        }
        return nameWithoutExtension;
    }

    private DateTime parseGameDate(String starttime) {
        // Times containing '/' carry their own offset, and withOffsetParsed keeps that offset in
        // the result.
        if (starttime.contains("/")) {
            return DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss Z").withOffsetParsed().parseDateTime(starttime);
        }
        // Compact times are parsed as UTC only to get the fields, then the same wall-clock fields
        // are reinterpreted in EST and converted to the JVM default zone.
        return DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.UTC).parseDateTime(starttime)
                .withZoneRetainFields(MERGE_NETWORK_TIMEZONE).withZone(DateTimeZone.getDefault());
    }

    private long calculateAmountBetForAntes(List<PlayerAction> antes) {
        long amountBetForAntes = 0;
        for (PlayerAction action : antes) {
            amountBetForAntes += action.getAmount();
        }
        return amountBetForAntes;
    }

    private long calculateAmountBetForRound(List<PlayerAction> actions) {
        return sum(getTotalBetsForRound(actions));
    }

    /**
     * A raise-to replaces the player's running total for the round, while every other action adds
     * to it.
     */
    private Collection<Long> getTotalBetsForRound(List<PlayerAction> actions) {
        Map<Player, Long> roundBets = new HashMap<Player, Long>();
        for (PlayerAction action : actions) {
            Player player = action.getPlayer();
            long amount = action.getAmount();
            PlayerActionType actionType = action.getActionType();
            // Example: big blind 100, raise to 300, then call 200 gives 300 + 200 = 500; the 100
            // blind is absorbed by the raise-to.
            if (roundBets.containsKey(player) && actionType != PlayerActionType.RAISES_TO) {
                roundBets.put(player, roundBets.get(player) + amount);
            } else {
                roundBets.put(player, amount);
            }
        }
        return roundBets.values();
    }

    private long sum(Collection<Long> values) {
        long amountBetForRound = 0;
        for (long amount : values) {
            amountBetForRound += amount;
        }
        return amountBetForRound;
    }

    private SeatPlayer[] createsPlayersAtSeat(NodeList playerList) {
        int length = playerList.getLength();
        SeatPlayer[] preliminaryPlayersAtSeat = new SeatPlayer[length];
        for (int i = 0; i < length; i++) {
            Element playerElement = (Element) playerList.item(i);
            int seatNumber = Integer.parseInt(playerElement.getAttribute("seat")) + 1;
            String playerName = playerElement.getAttribute("nickname");
            long stackSize = CustomNumberParser.parse(playerElement.getAttribute("balance"));
            // A player counts as sitting out unless dealtin is exactly "true".
            boolean sittingOut = playerElement.getAttribute("dealtin").equals("true") ? false : true;
            Player player = new Player(POKER_NETWORK, playerName);
            // Each seat starts with Position.NULL; real positions are filled in later by
            // PositionUtils.
            SeatPlayer seatPlayer = new SeatPlayer(seatNumber, player, stackSize, sittingOut).setPosition(Position.NULL);
            preliminaryPlayersAtSeat[i] = seatPlayer;
        }
        return preliminaryPlayersAtSeat;
    }

    private Map<Integer, Player> createSeatPlayerMap(NodeList playerList) {
        Map<Integer, Player> seatPlayerMap = new HashMap<Integer, Player>();
        for (int i = 0; i < playerList.getLength(); i++) {
            Element playerElement = (Element) playerList.item(i);
            int seatNumber = Integer.parseInt(playerElement.getAttribute("seat")) + 1;
            String playerName = playerElement.getAttribute("nickname");
            Player player = new Player(POKER_NETWORK, playerName);
            seatPlayerMap.put(seatNumber, player);
        }
        // Maps 1-based seat numbers to players; the read-only view keeps the map unchanged by the
        // lookups that follow.
        return Collections.unmodifiableMap(seatPlayerMap);
    }

    /**
     * Expects the 0-based player number as written in the XML; any DISCONNECTED event for that
     * player anywhere in the game counts.
     */
    private boolean isHeroDisconnected(Element gameNode, int heroPlayerNumber) {
        NodeList events = gameNode.getElementsByTagName("event");
        for (int i = 0; i < events.getLength(); i++) {
            Element element = (Element) events.item(i);
            if ("DISCONNECTED".equals(element.getAttribute("type"))) {
                if (Integer.parseInt(element.getAttribute("player")) == heroPlayerNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    private long getTotalPot(List<Result> resultDeclarations) {
        long totalPot = 0;
        for (Result resultDeclaration : resultDeclarations) {
            totalPot += resultDeclaration.getAmount();
        }
        return totalPot;
    }

    /**
     * The TreeMap keeps pot numbers sorted, so the returned list runs from the lowest pot number
     * upward.
     */
    private List<Long> getPots(Element endOfGameRoundNodes) {
        Map<Integer, Long> map = new TreeMap<Integer, Long>();
        NodeList winnerNodes = endOfGameRoundNodes.getElementsByTagName("winner");
        for (int i = 0; i < winnerNodes.getLength(); i++) {
            Element winnerItem = (Element) winnerNodes.item(i);
            String uncalled1 = winnerItem.getAttribute("uncalled");
            // Winnings marked as uncalled are not counted towards the pots.
            boolean uncalled = Boolean.parseBoolean(uncalled1);
            if (!uncalled) {
                long amount = CustomNumberParser.parse(winnerItem.getAttribute("amount"));
                int potNumber = Integer.parseInt(winnerItem.getAttribute("potnumber"));
                // Several winners of the same pot, as in a split pot, have their amounts added
                // into one entry.
                if (map.containsKey(potNumber)) {
                    map.put(potNumber, map.get(potNumber) + amount);
                } else {
                    map.put(potNumber, amount);
                }
            }
        }
        List<Long> list = new ArrayList<Long>();
        for (int integer : map.keySet()) {
            list.add(map.get(integer));
        }
        return list;
    }

    /**
     * Every winner element becomes a Result, uncalled returns included, so getTotalPot counts
     * money returned to a bettor.
     */
    private List<Result> getResults(Map<Integer, Player> seatPlayerMap, Element endOfGameRoundNodes) {
        List<Result> list = new ArrayList<Result>();
        NodeList winnerNodes = endOfGameRoundNodes.getElementsByTagName("winner");
        int length = winnerNodes.getLength();
        for (int i = 0; i < length; i++) {
            Element winnerItem = (Element) winnerNodes.item(i);
            long amount = CustomNumberParser.parse(winnerItem.getAttribute("amount"));
            int playerNumber = Integer.parseInt(winnerItem.getAttribute("player")) + 1;
            Player player = seatPlayerMap.get(playerNumber);
            Result result = new Result(player, amount, "");
            list.add(result);
        }
        return list;
    }

    /**
     * The community cards attribute lists the whole board so far, so the turn is its fourth card
     * (index 3).
     */
    private Card getTurn(Element postturnRoundNodes) {
        Element communityCardsNode = findCommunityCardsNode(postturnRoundNodes);
        if (communityCardsNode == null) return null;
        return getTurn(communityCardsNode.getAttribute("cards").split(",")[3]);
    }

    private Card getRiver(Element postriverRoundNodes) {
        Element communityCardsNode = findCommunityCardsNode(postriverRoundNodes);
        if (communityCardsNode == null) return null;
        // The river is the fifth board card (index 4); getTurn(String) only converts one card
        // string.
        return getTurn(communityCardsNode.getAttribute("cards").split(",")[4]);
    }

    private Map<Player, Cards> getCardsMap(Map<Integer, Player> seatPlayerMap, NodeList cardsNodes) {
        HashMap<Player, Cards> map = new HashMap<Player, Cards>();
        if (cardsNodes == null) return map;
        for (int i = 0; i < cardsNodes.getLength(); i++) {
            Element item = (Element) cardsNodes.item(i);

            // "MUCKED" cards are stored the same way as shown and hole cards.
            String type = item.getAttribute("type");
            // Only SHOWN, HOLE and MUCKED cards are kept; COMMUNITY cards and any other type are
            // ignored.
            if (type.equals("SHOWN") || type.equals("HOLE") || type.equals("MUCKED")) {
                String s = item.getAttribute("cards");
                String[] split = s.split(",");
                // If one or two of the cards are of length 0 or are displayed as the word "null",
                // the cards weren't revealed. In this case, no cards are stored.
                boolean bothCardsShown = split.length == 2 && !"null".equals(split[0]) && !"null".equals(split[1]) && split[0].length() != 0 && split[1].length() != 0;
                // Two-card sets are kept only when both cards are present; four-card sets are kept
                // without that check, and any other count is dropped.
                if (bothCardsShown || split.length == 4) {
                    Cards cards = CardUtils.toCards(split);
                    int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                    Player player = seatPlayerMap.get(playerNumber);
                    // A later cards element for the same player replaces an earlier one, so cards
                    // shown at showdown override hole cards seen earlier.
                    map.put(player, cards);
                }
            }
        }
        return map;
    }

    private Card getTurn(String cards) {
        return CardUtils.toCard(cards);
    }

    private Card[] getFlop(Element postFlopRoundNodes) {
        Element element = findCommunityCardsNode(postFlopRoundNodes);
        // With no flop community cards the flop is null, as for hands that end preflop.
        if (element == null) {
            return null;
        } else {
            String s = element.getAttribute("cards");
            String[] strings = s.split(",");
            Cards cards = CardUtils.toCards(strings);
            return cards.getCards();
        }
    }

    private Element findHoleCardsNode(Element preflopNode) {
        return findAttributeForTag(preflopNode, "cards", "HOLE");
    }

    private Element findCommunityCardsNode(Element node) {
        if(node == null) return null;
        return findAttributeForTag(node, "cards", "COMMUNITY");
    }

    /**
     * Returns the first descendant with the given tag whose type attribute matches exactly, or
     * null when none does.
     */
    private Element findAttributeForTag(Element preflopNode, String tagName, String typeAttributeValue) {
        NodeList childNodes = preflopNode.getElementsByTagName(tagName);
        for (int i = 0; i < childNodes.getLength(); i++) {
            Element item = (Element) childNodes.item(i);
            if (item.getAttribute("type").equals(typeAttributeValue)) {
                return item;
            }
        }
        return null;
    }

    private List<PlayerAction> getPreflopActions(Map<Integer, Player> seatPlayerMap, Element element, Map<Player, Cards> cardsMap) {
        return getStreetActions(seatPlayerMap, element, Street.PREFLOP, cardsMap);
    }

    private List<PlayerAction> getFlopActions(Map<Integer, Player> seatPlayerMap, Element element, Map<Player, Cards> cardsMap) {
        return getStreetActions(seatPlayerMap, element, Street.FLOP, cardsMap);
    }

    private List<PlayerAction> getTurnActions(Map<Integer, Player> seatPlayerMap, Element element, Map<Player, Cards> cardsMap) {
        return getStreetActions(seatPlayerMap, element, Street.TURN, cardsMap);
    }

    /**
     * Showdown events go through the same mapping as river events, and the combined list cannot be
     * changed.
     */
    private List<PlayerAction> getRiverActions(Map<Integer, Player> seatPlayerMap, Element riverNodes, Element showdownRoundNodes, Map<Player, Cards> cardsMap) {
        List<PlayerAction> streetActions = getStreetActions(seatPlayerMap, riverNodes, Street.RIVER, cardsMap);
        List<PlayerAction> showdownActions = getStreetActions(seatPlayerMap, showdownRoundNodes, Street.RIVER, cardsMap);
        List<PlayerAction> combinedActions = new ArrayList<PlayerAction>();
        combinedActions.addAll(streetActions);
        combinedActions.addAll(showdownActions);
        return Collections.unmodifiableList(combinedActions);
    }

    private List<PlayerAction> getStreetActions(Map<Integer, Player> seatPlayerMap, Element streetNode, Street street, Map<Player, Cards> cardsMap) {
        List<PlayerAction> actions = new ArrayList<PlayerAction>();
        // A missing round, such as a street never reached, gives an empty list rather than null.
        if(streetNode == null) return actions;
        NodeList eventNodes = streetNode.getElementsByTagName("event");
        for (int j = 0; j < eventNodes.getLength(); j++) {
            Element item = (Element) eventNodes.item(j);
            String type = item.getAttribute("type");
            // Events that aren't betting actions are skipped.
            if (!(type.equals("CHAT") || type.equals("SIT_IN") || type.equals("SIT_OUT") || type.equals("DISCONNECTED") || type.equals("RECONNECTED") || type.equals("LEAVE"))) {
                String amountAttribute = item.getAttribute("amount");
                // A blank amount counts as zero, so checks and folds without an amount parse
                // without error.
                long amount = StringUtils.isBlank(amountAttribute) ? 0 : CustomNumberParser.parse(amountAttribute);
                int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                Player player = seatPlayerMap.get(playerNumber);
                switch (type) {
                    case "FOLD":
                        actions.add(new PlayerAction(player, PlayerActionType.FOLDS, amount, street, false, false));
                        break;
                    case "RAISE":
                        actions.add(new PlayerAction(player, PlayerActionType.RAISES_TO, amount, street, false, false));
                        break;
                    case "CALL":
                        actions.add(new PlayerAction(player, PlayerActionType.CALLS, amount, street, false, false));
                        break;
                    case "BET":
                        actions.add(new PlayerAction(player, PlayerActionType.BETS, amount, street, false, false));
                        break;
                    case "COMPLETE":
                        actions.add(new PlayerAction(player, PlayerActionType.BETS, amount, street, false, false));
                        break;
                    case "CHECK":
                        actions.add(new PlayerAction(player, PlayerActionType.CHECKS, amount, street, false, false));
                        break;
                    case "ALL_IN":
                        // An all-in is recorded as a bet flagged as all-in.
                        actions.add(new PlayerAction(player, PlayerActionType.BETS, amount, street, true, false));
                        break;
                    case "SHOW":
                        // The shown cards are taken from the cards map.
                        Cards cards = cardsMap.get(player);
                        String description = cards == null ? "" : Cards.join(cards.getCards(), " ");
                        actions.add(new PlayerAction(player, PlayerActionType.SHOWS, 0, street, description, false, false));
                        break;
                    case "MUCK":
                        actions.add(new PlayerAction(player, PlayerActionType.MUCKS, 0, street, false, false));
                        break;
                    default:
                        // Any event type not listed here stops the hand with an exception that
                        // parse(HandHandler) catches, ending the file.
                        throw new IllegalStateException("Unknown player action type " + type + " in file " + getFile().getName());
                }
            }
        }
        return actions;
    }

    private List<PlayerAction> getBlindActions(Map<Integer, Player> seatPlayerMap, Element blindsNode) {
        List<PlayerAction> blindActions = new ArrayList<PlayerAction>();
        NodeList eventNodes = blindsNode.getElementsByTagName("event");
        for (int j = 0; j < eventNodes.getLength(); j++) {
            Element item = (Element) eventNodes.item(j);
            String type = item.getAttribute("type");
            // An all-in in the blinds round is a big blind when it is the last event of the round
            // and a small blind otherwise.
            if (type.equals("ALL_IN")) {
                if (j == eventNodes.getLength() - 1) {
                    long amount = CustomNumberParser.parse(item.getAttribute("amount"));
                    int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                    blindActions.add(new BigBlind(seatPlayerMap.get(playerNumber), amount, true));
                } else {
                    long amount = CustomNumberParser.parse(item.getAttribute("amount"));
                    int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                    blindActions.add(new SmallBlind(seatPlayerMap.get(playerNumber), amount, true));
                }
            }
            if (type.equals("SMALL_BLIND")) {
                long amount = CustomNumberParser.parse(item.getAttribute("amount"));
                int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                Player player = seatPlayerMap.get(playerNumber);
                // A small blind is dropped when its player is not in the seat map or its amount is
                // zero, which lets the blind-filling code in parse(String) take over.
                if (player != null && amount != 0) {
                    blindActions.add(new SmallBlind(player, amount, false));
                }
            }
            if (type.equals("BIG_BLIND")) {
                long amount = CustomNumberParser.parse(item.getAttribute("amount"));
                int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                blindActions.add(new BigBlind(seatPlayerMap.get(playerNumber), amount, false));
            }
            if(type.equals("ANTE")) {
                long amount = CustomNumberParser.parse(item.getAttribute("amount"));
                int playerNumber = Integer.parseInt(item.getAttribute("player")) + 1;
                Player player = seatPlayerMap.get(playerNumber);
                // Antes are stored as preflop POSTS_ANTE actions in the same list and are
                // separated out again before totals are computed.
                PlayerAction action = new PlayerAction(player, PlayerActionType.POSTS_ANTE, amount, Street.PREFLOP, false, false);
                blindActions.add(action);
            }
        }
        return blindActions;
    }

    private Element findBlindsNode(NodeList roundNodes) {
        return findRound(roundNodes, "BLINDS");
    }

    /**
     * Returns the first round whose id matches exactly, or null when the game has no such round.
     */
    private Element findRound(NodeList roundNodes, String idAttribute) {
        for (int i = 0; i < roundNodes.getLength(); i++) {
            Element roundNode = (Element) roundNodes.item(i);
            if (roundNode.getAttribute("id").equals(idAttribute)) {
                return roundNode;
            }
        }
        return null;
    }
}
