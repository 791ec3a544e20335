/*
 * Rolls a socket count from 1 to 3 for a purity, with fixed odds for each purity.
 */
package Draratec.theosis;

import Draratec.theosis.model.Purity;

import java.util.Random;

public final class SocketsLogic {
    private SocketsLogic(){}
    private static final Random RNG = new Random();
    public static int socketsFor(Purity p){
        // r is in 1..100, so r<=40 is a 40% chance; NORMAL with r=55 gives 2.
        int r = RNG.nextInt(100)+1;
        return switch (p){
            case CRACKED -> 1;
            case CHIPPED -> r<=80?1:2;
            case FLAWED -> r<=60?1:2;
            case NORMAL -> r<=40?1: r<=80?2:3;
            case FLAWLESS -> r<=20?2:3; // 80% → 3
            case PERFECT -> 3;
        };
    }
}
