/*
 * Supplies a fixed hand history text shared by the string-based demos, so they run without any
 * file on disk. The text holds two consecutive hands from one table. Each hand opens with a game
 * header line, runs through the betting streets and ends with a summary block, and a single blank
 * line separates the two.
 */
package com.evlador.parser.examples;

/**
 * Holds only a static final constant that the demos read directly.
 */
public class Samples {

    /**
     * The amounts agree across both hands, so the text can check parsed numbers. In the first hand
     * the button puts in $0.06 + $0.12 + $0.82 = $1.00 from $3 and starts the next hand with $2.
     * The all-in small blind collects the $2.20 pot less $0.10 rake, $2.10, which becomes that
     * seat's next starting stack. In the second hand $0.08 of the $1.86 raise comes back uncalled,
     * and the $4 pot less $0.20 rake gives the $3.80 collected. Non-betting lines, such as a
     * timeout and a player joining, are mixed in.
     */
    public static final String SAMPLE_HAND_HISTORY_TEXT = "PokerStars Game #42404026107:  Hold'em No Limit ($0.01/$0.02 USD) - 2010/04/09 7:41:37 ET\n" +
            "Table 'Florya X' 9-max Seat #5 is the button\n" +
            "Seat 5: PlayerOne ($3 in chips)\n" +
            "Seat 6: PlayerTwo ($1 in chips)\n" +
            "Seat 8: PlayerThree ($2.28 in chips)\n" +
            "PlayerTwo: posts small blind $0.01\n" +
            "PlayerThree: posts big blind $0.02\n" +
            "*** HOLE CARDS ***\n" +
            "Dealt to PlayerOne [4d 8h]\n" +
            "PlayerOne: raises $0.04 to $0.06\n" +
            "PlayerTwo: calls $0.05\n" +
            "PlayerThree: calls $0.04\n" +
            "*** FLOP *** [7c 9h 6d]\n" +
            "PlayerTwo: checks\n" +
            "PlayerThree: checks\n" +
            "PlayerOne: bets $0.12\n" +
            "PlayerTwo: calls $0.12\n" +
            "PlayerThree: calls $0.12\n" +
            "*** TURN *** [7c 9h 6d] [8c]\n" +
            "PlayerTwo: bets $0.02\n" +
            "PlayerThree: calls $0.02\n" +
            "PlayerOne: raises $0.18 to $0.20\n" +
            "PlayerTwo: raises $0.62 to $0.82 and is all-in\n" +
            "PlayerThree: folds\n" +
            "PlayerOne: calls $0.62\n" +
            "*** RIVER *** [7c 9h 6d 8c] [2h]\n" +
            "*** SHOW DOWN ***\n" +
            "PlayerTwo: shows [Tc 3d] (a straight, Six to Ten)\n" +
            "PlayerOne: shows [4d 8h] (a pair of Eights)\n" +
            "PlayerTwo collected $2.10 from pot\n" +
            "*** SUMMARY ***\n" +
            "Total pot $2.20 | Rake $0.10\n" +
            "Board [7c 9h 6d 8c 2h]\n" +
            "Seat 5: PlayerOne (button) showed [4d 8h] and lost with a pair of Eights\n" +
            "Seat 6: PlayerTwo (small blind) showed [Tc 3d] and won ($2.10) with a straight, Six to Ten\n" +
            "Seat 8: PlayerThree (big blind) folded on the Turn\n" +
            "\n" +
            "PokerStars Game #42404052280:  Hold'em No Limit ($0.01/$0.02 USD) - 2010/04/09 7:42:39 ET\n" +
            "Table 'Florya X' 9-max Seat #6 is the button\n" +
            "Seat 5: PlayerOne ($2 in chips)\n" +
            "Seat 6: PlayerTwo ($2.10 in chips)\n" +
            "Seat 8: PlayerThree ($2.08 in chips)\n" +
            "PlayerThree: posts small blind $0.01\n" +
            "PlayerOne: posts big blind $0.02\n" +
            "*** HOLE CARDS ***\n" +
            "Dealt to PlayerOne [5h 4d]\n" +
            "PlayerTwo has timed out\n" +
            "PlayerTwo: folds\n" +
            "PlayerThree: calls $0.01\n" +
            "PlayerOne: raises $0.08 to $0.10\n" +
            "PlayerThree: calls $0.08\n" +
            "*** FLOP *** [9d 8h 3s]\n" +
            "PlayerThree: checks\n" +
            "PlayerOne: bets $0.12\n" +
            "PlayerThree: calls $0.12\n" +
            "*** TURN *** [9d 8h 3s] [6c]\n" +
            "PlayerThree: checks\n" +
            "PlayerFour joins the table at seat #4\n" +
            "PlayerOne: bets $0.52\n" +
            "PlayerThree: raises $1.34 to $1.86 and is all-in\n" +
            "PlayerOne: calls $1.26 and is all-in\n" +
            "Uncalled bet ($0.08) returned to PlayerThree\n" +
            "*** RIVER *** [9d 8h 3s 6c] [Ah]\n" +
            "*** SHOW DOWN ***\n" +
            "PlayerThree: shows [9s 8c] (two pair, Nines and Eights)\n" +
            "PlayerOne: shows [5h 4d] (high card Ace)\n" +
            "PlayerThree collected $3.80 from pot\n" +
            "*** SUMMARY ***\n" +
            "Total pot $4 | Rake $0.20\n" +
            "Board [9d 8h 3s 6c Ah]\n" +
            "Seat 5: PlayerOne (big blind) showed [5h 4d] and lost with high card Ace\n" +
            "Seat 6: PlayerTwo (button) folded before Flop (didn't bet)\n" +
            "Seat 8: PlayerThree (small blind) showed [9s 8c] and won ($3.80) with two pair, Nines and Eights\n";

}
