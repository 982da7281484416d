/*
 * Maps a game name from a table header to a GameType and throws UnknownGameTypeException for
 * anything it does not match. Omaha names must match exactly, while Hold'em names are matched by
 * suffix in an order that tests the more specific suffixes first.
 */
package com.evlador.parser.networks.fulltilt;

import com.evlador.parser.model.GameType;
import com.evlador.parser.parsingsupport.exceptions.UnknownGameTypeException;

public class FullTiltGameTypeParser {

    public static GameType parseGameType(String gameTypeString) {

        if (gameTypeString.equals("PL Omaha Hi")) {
            return GameType.POT_LIMIT_OMAHA;

        } else if (gameTypeString.equals("NL Omaha Hi")) {
            return GameType.NO_LIMIT_OMAHA;

        } else if (gameTypeString.equals("CAP PL Omaha Hi")) {
            return GameType.CAP_POT_LIMIT_OMAHA;

        } else if (gameTypeString.endsWith("Cap No Limit Hold'em")
                || gameTypeString.endsWith("CAP NL Hold'em")) {
            // This must be tested before the plain no-limit branch, because "Cap No Limit Hold'em"
            // ends with "No Limit Hold'em" and "CAP NL Hold'em" ends with "NL Hold'em".
            return GameType.CAP_NO_LIMIT_HOLDEM;

        } else if (gameTypeString.endsWith("NL Hold'em")
                || gameTypeString.endsWith("No Limit Hold'em")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;

        } else if (gameTypeString.endsWith("Pot Limit Hold'em")
                || gameTypeString.endsWith("PL Hold'em")) {
            return GameType.POT_LIMIT_HOLDEM;

        } else if (gameTypeString.endsWith("Limit Hold'em")
                || gameTypeString.endsWith("FL Hold'em")) {
            // This is tested last because "Limit Hold'em" is also a suffix of the no-limit,
            // pot-limit and cap names above.
            return GameType.LIMIT_TEXAS_HOLDEM;

        } else {
            throw new UnknownGameTypeException("Unsupported game type " + gameTypeString);
        }
    }

}
