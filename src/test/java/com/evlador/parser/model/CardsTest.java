/*
 * Checks the HTML renderings of a card list, showing ranks with suit symbols in per-suit colours,
 * and how the two boolean flags and the night view change the wrapper, the bold tags and the
 * colours.
 */
package com.evlador.parser.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CardsTest {

    @Test
    void formatsCardsAsHtmlInSuitColours() {
        Cards cards = new Cards("Ah", "Ts");
        assertEquals("<html><font color=\"#FF0000\"><b>A\u2665</b></font> <font color=\"#000000\"><b>T\u2660</b></font>",
                cards.mapToHtml(false, true));
        assertEquals("<font color=\"#FFA07A\">A\u2665</font> <font color=\"#FFFFFF\">T\u2660</font>", cards.format(true, false));
        assertEquals("<font color=\"#FF0000\">A\u2665</font> <font color=\"#FFFFFF\">T\u2660</font>", cards.formatNightView());
    }
}
