/*
 * Builds a TableDeclaration from a table header line whose segments are separated by " - ". The
 * stakes and the game type are found by counting segments from the end. FullTiltGameTypeParser
 * reads the game type, and the stakes split into blinds or limit bets plus an optional ante. The
 * table size comes from keyword checks on the whole line.
 */
package com.evlador.parser.networks.fulltilt;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.TableDeclaration;
import com.evlador.parser.model.TableSize;
import com.evlador.parser.util.CustomNumberParser;

import java.util.Locale;

public class FullTiltTableDeclarationParser {

    public static TableDeclaration parseTableDeclaration(String text) {

        TableSize maxPlayers = parseTableSize(text);

        final String gameTypeString;
        final String betsPart;
        final String[] parts = text.split(" - ");
        final int len = parts.length;


        // A trailing "]" adds one segment at the end, so both candidate positions move one step
        // further from the end. If the nearer-to-start candidate contains a digit it is the
        // stakes; otherwise the two swap. For example, with parts [A, "0.50/1", "NL Hold'em", B,
        // C] and no "]", len-4 is "0.50/1". With too few segments the negative index throws.
        if (!text.endsWith("]")) {

            if (StringUtils.containsAny(parts[len - 4], "0123456789")) {
                betsPart = parts[len - 4];
                gameTypeString = parts[len - 3];

            } else {
                betsPart = parts[len - 3];
                gameTypeString = parts[len - 4];
            }
        } else if (StringUtils.containsAny(parts[len - 5], "0123456789")) {
            betsPart = parts[len - 5];
            gameTypeString = parts[len - 4];

        } else {
            betsPart = parts[len - 4];
            gameTypeString = parts[len - 5];
        }

        return tableGameType(betsPart, gameTypeString, maxPlayers);
    }

    private static TableDeclaration tableGameType(String betsPart, String gameTypeString, TableSize maxPlayers) {

        final GameType gameType = FullTiltGameTypeParser.parseGameType(gameTypeString);
        if (gameType == null)
            return null;

        // A third space-separated piece is read as the ante, so "1/2 ante 0.25" gives 0.25; with
        // fewer pieces the ante is 0.
        String[] betsPieces = betsPart.split(" ");
        final long ante;
        if (betsPieces.length > 2)
            ante = CustomNumberParser.parse(betsPieces[2]);
        else
            ante = 0;

        final String[] bets = betsPieces[0].split("/");


        final long smallBet, bigBet, smallBlind, bigBlind;
        // Only fixed-limit Hold'em is read as bets: "2/4" gives small bet 2, big bet 4, big blind
        // 2 and small blind 0. Every other type, pot-limit Hold'em included, reads the two numbers
        // as small and big blind and sets both bets to 0.
        if (gameType == GameType.LIMIT_TEXAS_HOLDEM) {
            smallBet = CustomNumberParser.parse(bets[0]);
            bigBet = CustomNumberParser.parse(bets[1]);
            smallBlind = 0;
            bigBlind = smallBet;

        } else {
            smallBet = 0;
            bigBet = 0;
            smallBlind = CustomNumberParser.parse(bets[0]);
            bigBlind = CustomNumberParser.parse(bets[1]);
        }

        return new TableDeclaration(gameType, bigBlind, smallBlind, bigBet, smallBet, ante, maxPlayers);
    }

    private static TableSize parseTableSize(String text) {
        final TableSize maxPlayers;
        String textUpper = text.toUpperCase(Locale.ENGLISH);
        // Six-max markers are matched case-sensitively and take precedence over heads-up ones,
        // which are matched on the upper-cased text. Anything else counts as nine players.
        if (text.contains("6 max")
                || text.contains("(deep 6)")
                || text.contains("(speed, 6)")) {
            maxPlayers = TableSize.SIX_PLAYERS;

        } else if (textUpper.contains("HEADS UP")
                || textUpper.contains("DEEP HU")
                || textUpper.contains("HEADS-UP")) {
            maxPlayers = TableSize.HEADS_UP;

        } else {
            maxPlayers = TableSize.NINE_PLAYERS;
        }
        return maxPlayers;
    }

}
