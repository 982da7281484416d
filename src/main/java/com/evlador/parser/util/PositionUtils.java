/*
 * Gives every seat a table Position from the posted blinds and the button seat number. Blind
 * posters are tagged first. The BUTTON tag then goes to the seat whose number equals the button,
 * which can overwrite a blind tag on the same seat. If no seat has that number, the last array
 * entry with a lower number is used, wrapping to the last entry. If no big blind was found, one is
 * assumed two array slots after the button. The loop then walks backwards from the button, giving
 * each untagged seat the next Position constant declared after BUTTON. The array order is treated
 * as the seating order.
 */
package com.evlador.parser.util;

import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.Position;
import com.evlador.parser.model.SeatPlayer;

import java.util.List;

public class PositionUtils {

    public static void calculatePlayerPositions(SeatPlayer[] seatDeclarations, List<PlayerAction> blinds, int button) {

        setBlindPosition(seatDeclarations, blinds, PlayerActionType.POSTS_SMALL_BLIND, Position.SMALL_BLIND);
        setBlindPosition(seatDeclarations, blinds, PlayerActionType.POSTS_BIG_BLIND, Position.BIG_BLIND);

        int buttonPos = findButtonPosition(seatDeclarations, button);
        if (buttonPos == -1) {  // Button on an empty seat: use the last occupied seat before it
            for (int i = seatDeclarations.length - 1; i >= 0; i--) {
                SeatPlayer atSeat = seatDeclarations[i];
                // Scanning from the end picks the highest array index whose seat number is below
                // the button. When seats are listed in ascending order, that is the nearest
                // occupied seat before it.
                if(atSeat.getSeatNumber() < button) {
                    buttonPos = i;
                    seatDeclarations[buttonPos].setPosition(Position.BUTTON);
                    break;
                }
            }
            // No lower seat exists, such as a button of 1 with seats 3 to 9, so the position wraps
            // around to the last array entry.
            if (buttonPos == -1) {
                buttonPos = seatDeclarations.length - 1;
                seatDeclarations[buttonPos].setPosition(Position.BUTTON);
            }
        } else {
            seatDeclarations[buttonPos].setPosition(Position.BUTTON);
        }

        if (!hasBigBlind(seatDeclarations)) {
            int bigBlindPos = buttonPos + 2;                // if big blind currently unknown, assume 2 after button (holdem) //TODO: WHAT ABOUT HEADUP?
            // Wraps around the array. For example, with 6 seats and the button at index 4, index 6
            // becomes 0.
            if (bigBlindPos >= seatDeclarations.length) {
                bigBlindPos -= seatDeclarations.length;
            }
            seatDeclarations[bigBlindPos].setPosition(Position.BIG_BLIND);
        }

        Position[] positions = Position.values();
        int next = Position.BUTTON.ordinal() + 1;
        // Visits seats in descending index order, wrapping around, and stops on reaching the
        // button. For example, with 6 seats and buttonPos 2, it visits 1, 0, 5, 4, 3. Seats
        // already tagged as blinds keep their tags and do not use up a constant.
        for (int current = (buttonPos - 1 + seatDeclarations.length) % seatDeclarations.length; current != buttonPos; current = (current -1 + seatDeclarations.length) % seatDeclarations.length) {
            SeatPlayer atSeat = seatDeclarations[current];
            if(atSeat.getPosition() == Position.NULL) {
                atSeat.setPosition(positions[next++]);
            }
        }
    }

    private static boolean hasBigBlind(SeatPlayer[] seatDeclarations) {
        for (SeatPlayer seatDeclaration : seatDeclarations) {
            if (seatDeclaration.getPosition() == Position.BIG_BLIND) {
                return true;
            }
        }
        return false;
    }

    private static void setBlindPosition(SeatPlayer[] seatDeclarations, List<PlayerAction> blinds, PlayerActionType actionType, Position position) {
        for (PlayerAction blind : blinds) {
            if (blind.getActionType() == actionType) {
                setPosition(seatDeclarations, position, blind.getPlayer());
            }
        }
    }

    private static void setPosition(SeatPlayer[] seatDeclarations, Position position, Player player) {
        int result = findSeatForPlayer(seatDeclarations, player);
        if (result != -1) {
            SeatPlayer seatDeclaration = seatDeclarations[result];
            seatDeclaration.setPosition(position);
        }
    }


    private static int findSeatForPlayer(SeatPlayer[] seatDeclarations, Player player) {
        int result = -1;
        // There is no early exit, so if a player appears twice, the last matching index wins.
        for (int i=0;i<seatDeclarations.length;i++) {
            SeatPlayer seatDeclaration = seatDeclarations[i];
            if (seatDeclaration.getPlayer().equals(player)) {
                result = i;
            }
        }
        return result;
    }

    private static int findButtonPosition(SeatPlayer[] seatDeclarations, int button) {
        for (int i=0;i<seatDeclarations.length;i++) {
            SeatPlayer seatDeclaration = seatDeclarations[i];
            if (seatDeclaration.getSeatNumber() == button) {
                return i;
            }
        }
        return -1;
    }

}
