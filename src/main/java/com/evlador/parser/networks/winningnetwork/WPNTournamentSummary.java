/*
 * Holds one tournament summary: the fields read from JSON plus values the parser works out
 * afterwards. The parser fills it with Gson using lower-case-with-underscores naming, so each JSON
 * key is the snake_case form of a field name, for example spec_version or
 * tournament_finishes_and_winnings. The parser then sets the buy-in, rake, hero, game type and
 * description through the setters, and serializes the whole object back to JSON as the summary's
 * text.
 */
package com.evlador.parser.networks.winningnetwork;

import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Player;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class WPNTournamentSummary {
    private String specVersion;
    private String networkName;
    private String tournamentNumber;
    private String startDateUtc;
    private String endDateUtc;
    private String currency;
    private Float prizePool;
    private Integer playerCount;
    /**
     * Finish rows in JSON order; null when the key is absent, which the parser checks before
     * iterating.
     */
    private PlayerResult[] tournamentFinishesAndWinnings;
    private String siteName;
    private String internalVersion;
    /**
     * Never in the JSON; the parser sets it from a name file or the folder name. It is included
     * when the object is serialized back.
     */
    private Player hero;

    /**
     * Taken from the file name by the parser, not from JSON, so it is null when no file name is
     * known.
     */
    private GameType gameType;

    /**
     * Cents taken from the file name's entry-and-rake text; both this and rake stay 0 when no
     * match is found.
     */
    private long buyInExcludingRake;
    private long rake;

    /**
     * Set to the summary's file name, or null when the parser was built from a reader alone.
     */
    private String description;

    @Override
    public String toString() {
        return "WPNTournamentSummary{" +
                "specVersion='" + specVersion + '\'' +
                ", networkName='" + networkName + '\'' +
                ", tournamentNumber='" + tournamentNumber + '\'' +
                ", startDateUtc='" + startDateUtc + '\'' +
                ", endDateUtc='" + endDateUtc + '\'' +
                ", currency='" + currency + '\'' +
                ", prizePool=" + prizePool +
                ", playerCount=" + playerCount +
                ", tournamentFinishesAndWinnings=" + Arrays.toString(tournamentFinishesAndWinnings) +
                ", siteName='" + siteName + '\'' +
                ", internalVersion='" + internalVersion + '\'' +
                ", hero=" + hero +
                ", gameType=" + gameType +
                ", buyInExcludingRake=" + buyInExcludingRake +
                ", rake=" + rake +
                ", description='" + description + '\'' +
                '}';
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getTournamentNumber() {
        return tournamentNumber;
    }

    public String getStartDateUtc() {
        return startDateUtc;
    }

    public String getEndDateUtc() {
        return endDateUtc;
    }

    /**
     * Parses the stored UTC string with a fixed pattern that needs a numeric offset at the end; a
     * string in another shape makes the parse throw instead of returning null.
     */
    public DateTime getStartDate() {
        return DateTime.parse(getStartDateUtc(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }

    public String getCurrency() {
        return currency;
    }

    public Float getPrizePool() {
        return prizePool;
    }

    public Integer getPlayerCount() {
        return playerCount;
    }

    public PlayerResult[] getTournamentFinishesAndWinnings() {
        return tournamentFinishesAndWinnings;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setTournamentNumber(String tournamentNumber) {
        this.tournamentNumber = tournamentNumber;
    }

    public void setStartDateUtc(String startDateUtc) {
        this.startDateUtc = startDateUtc;
    }

    public void setEndDateUtc(String endDateUtc) {
        this.endDateUtc = endDateUtc;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrizePool(Float prizePool) {
        this.prizePool = prizePool;
    }

    public void setPlayerCount(Integer playerCount) {
        this.playerCount = playerCount;
    }

    public void setTournamentFinishesAndWinnings(PlayerResult[] tournamentFinishesAndWinnings) {
        this.tournamentFinishesAndWinnings = tournamentFinishesAndWinnings;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(String internalVersion) {
        this.internalVersion = internalVersion;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType type) {
        this.gameType = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Non-static inner class whose package-private fields are read and written directly by the
     * parser's convert method. Gson fills it from each element of the finishes array.
     */
    public class PlayerResult {
        String playerName;
        Integer finishPosition;
        Float prize;  // floating point is not a very accurate number to represent money
        Float ticketValue;
    }

    public Player getHero() {
        return hero;
    }

    public void setHero(Player hero) {
        this.hero = hero;
    }

    /**
     * Cents, for example 200 for a $2 entry; set by the parser and not read from JSON.
     */
    public long getBuyInExcludingRake() {
        return buyInExcludingRake;
    }

    public void setBuyInExcludingRake(long buyInExcludingRake) {
        this.buyInExcludingRake = buyInExcludingRake;
    }

    public long getRake() {
        return rake;
    }

    public void setRake(long rake) {
        this.rake = rake;
    }
}
