/*
 * Adapts HandParser to the Chico network: the constructor passes the Reader and File unchanged to
 * HandParser, and both protected parsing hooks are overridden here.
 */
package com.evlador.parser.networks.chico;

import com.evlador.parser.HandParser;
import com.evlador.parser.model.Hand;

import java.io.File;
import java.io.Reader;

public class ChicoNetworkHandParser extends HandParser {

    public ChicoNetworkHandParser(Reader reader,
                                  File file) {
        super(reader, file);
    }

    @Override
    protected Hand parseNextHand() {
        return null;
    }

    @Override
    protected void readNextToken() {

    }

}
