/*
 * Logs only the first warning passed in until resetWarning is called, so a warning repeated inside
 * a loop reaches the log once.
 */
package com.evlador.parser.parsingsupport;

import com.evlador.parser.logger.Log;

/**
 * Facilitates giving warnings once in the loop
 *
 */

public class Warner {
    private boolean warningGiven = false;

    public void warn(String warning) {
        if ( !warningGiven ) {
            Log.warning(warning);
            warningGiven = true;
        }
    }

    public void resetWarning() {
        warningGiven = false;
    }

    public boolean isWarningGiven() {
        return warningGiven;
    }
}
