/*
 * Describes a table's stakes and limits: game type, blinds, bets, ante and table size. Only the
 * two blinds can change in place. A different table size produces a new object through
 * addMaxPlayers.
 */
package com.evlador.parser.model;

import java.util.Objects;

public class TableDeclaration {
    private final GameType tableGameType;
    /**
     * The blinds are not final, so the setters below can change them after construction; every
     * other field is fixed.
     */
    private long bigBlind;
    private long smallBlind;
    private final long bigBet;
    private final long smallBet;
    private final long ante;
    private final TableSize tableSize;

    public TableDeclaration(GameType tableGameType, long bigBlind, long smallBlind, long bigBet, long smallBet, long ante, TableSize tableSize) {
        this.tableGameType = tableGameType;
        this.bigBlind = bigBlind;
        this.smallBlind = smallBlind;
        this.bigBet = bigBet;
        this.smallBet = smallBet;
        this.ante = ante;
        // Table size is required; pass TableSize.UNKNOWN rather than null when the size is not
        // known.
        this.tableSize = Objects.requireNonNull(tableSize);
    }

    public GameType getGameType() {
        return tableGameType;
    }

    public long getBigBlind() {
        return bigBlind;
    }

    public long getSmallBlind() {
        return smallBlind;
    }

    public long getBigBet() {
        return bigBet;
    }

    public long getSmallBet() {
        return smallBet;
    }

    public long getAnte() {
        return ante;
    }

    public TableSize getTableSize() {
        return tableSize;
    }

    /**
     * Copies every field, including the current blind values, into a new instance with the given
     * size. This instance stays unchanged, so callers must use the returned object. A null
     * argument throws NullPointerException from the constructor.
     */
    public TableDeclaration addMaxPlayers(TableSize maxPlayers) {
        return new TableDeclaration(tableGameType, bigBlind, smallBlind, bigBet, smallBet, ante, maxPlayers);
    }

    public void setBigBlind(long bigBlind) {
        this.bigBlind = bigBlind;
    }

    public void setSmallBlind(long smallBlind) {
        this.smallBlind = smallBlind;
    }

    @Override
    public String toString() {
        return "gameType=" + tableGameType +
                ", bigBlind=" + bigBlind +
                ", smallBlind=" + smallBlind +
                ", bigBet=" + bigBet +
                ", smallBet=" + smallBet +
                ", ante=" + ante +
                ", maxPlayers=" + tableSize;
    }
}
