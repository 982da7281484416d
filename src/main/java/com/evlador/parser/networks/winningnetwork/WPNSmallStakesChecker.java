package com.evlador.parser.networks.winningnetwork;

import com.evlador.parser.SmallStakesChecker;

public class WPNSmallStakesChecker extends SmallStakesChecker {
    @Override
    /**
     * for tournaments, we are using Entry+Rake part in the file name, which looks like this:
     *      ...pl hold'em #-1 $2+$0.20 on pc7 slow auto.ots.json
     *
     * but this is only to allow parsing. it is not real buy-in, so we return -2 here.
     * later on we can get entry and reak for tournaments more accurately from tournament summary file,
     */
    public long getBuyInCents(String s) {
        // Always CANNOT_DETERMINE, so this network's file names never supply a buy-in through this
        // checker.
        return CANNOT_DETERMINE;
    }
}
