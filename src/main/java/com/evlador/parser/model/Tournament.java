/*
 * Identifies a tournament by its number and carries its start date, description, game type and a
 * table size that can be set later. Equality, hashing and ordering all use only the tournament
 * number.
 */
package com.evlador.parser.model;

import java.util.Objects;

import org.joda.time.DateTime;

public class Tournament implements Comparable<Tournament> {

    /**
     * Placeholder with an epoch start date and a null game type and table size, so callers reading
     * those from it get null.
     */
    public static final Tournament NULL_TOURNAMENT = new Tournament(new DateTime(0L), "", "", null, null);

    private final String tournamentNumber;
    private final String description;
    private final DateTime startDate;
    private final GameType gameType;
    private TableSize tableSize;

    public Tournament(DateTime startDate, String description, String tournamentNumber, GameType gameType, TableSize tableSize) {
        this.tableSize = tableSize;
        this.startDate = Objects.requireNonNull(startDate);
        this.description = description;
        this.tournamentNumber = Objects.requireNonNull(tournamentNumber);
        this.gameType = gameType;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public String getDescription() {
        return description;
    }

    public String getTournamentNumber() {
        return tournamentNumber;
    }

    public GameType getGameType() {
        return gameType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tournament that = (Tournament) o;

        return tournamentNumber.equals(that.tournamentNumber);

    }

    @Override
    public int hashCode() {
        return tournamentNumber.hashCode();
    }

    @Override
    public int compareTo(Tournament o) {
        // Compares numbers as strings, so "9" sorts after "10". This ordering stays consistent
        // with equals because both use only the number.
        return this.tournamentNumber.compareTo(o.tournamentNumber);
    }

    @Override
    public String toString() {
        return tournamentNumber;
    }

    public TableSize getTableSize() {
        return tableSize;
    }

    /**
     * Table size is not part of equality or hashing, so changing it does not disturb a
     * tournament's place in a set or map.
     */
    public void setTableSize(TableSize tableSize) {
        this.tableSize = tableSize;
    }
}
