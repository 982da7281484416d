/*
 * Carries the parsed summary of one tournament from the hero's side: identification, buy-in and
 * rake, hero stake, finish and winnings, play-money, zoom and fpp flags, the summary text and
 * per-player results. Every field is set once by the constructor and only read afterwards through
 * getters. The constructor rejects a null hero, start date or game type. Every other reference,
 * including pokerNetwork, currency, description, text and playerResults, may be null and is
 * returned as given.
 */
package com.evlador.parser.model;

import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

public class TournamentSummary {

    private final String tournamentNumber;
    private final String currency;
    private final long buyInExcludingRake;
    private final long rake;
    private final long heroTotalStake;
    private final int totalEntrants;
    private final int heroPosition;
    /**
     * Winnings and bounties are stored separately; nothing here adds them together.
     */
    private final long heroWinningsExcludingBounties;
    private final long heroBountiesWon;
    private final Player hero;
    private final DateTime startDate;
    private final String description;
    private final GameType gameType;
    private final PokerNetwork pokerNetwork;
    private final boolean playMoney;
    private final boolean zoomPoker;
    private final boolean fpp;
    private final String text;
    /**
     * Stored and returned by reference, so changes made through the caller's list or through
     * getPlayerResults() show up in this summary.
     */
    private final List<TournamentPlayerResult> playerResults;
    private final long prizePool;

    /**
     * Takes twenty positional arguments, many of them long or int, so swapping two of them still
     * compiles. Note that currency comes after startDate and description comes after gameType,
     * which differs from the field order.
     */
    public TournamentSummary(String tournamentNumber, long buyInExcludingRake, long rake, long heroTotalStake,
                             int totalEntrants, int heroPosition, long heroWinningsExcludingBounties, long heroBountiesWon,
                             Player hero, DateTime startDate, String currency, PokerNetwork pokerNetwork,
                             GameType gameType, String description, boolean playMoney, boolean zoomPoker, boolean fpp, String text,
                             List<TournamentPlayerResult> playerResults, long prizePool) {
        this.tournamentNumber = tournamentNumber;
        this.buyInExcludingRake = buyInExcludingRake;
        this.rake = rake;
        this.heroTotalStake = heroTotalStake;
        this.totalEntrants = totalEntrants;
        this.heroPosition = heroPosition;
        this.heroWinningsExcludingBounties = heroWinningsExcludingBounties;
        this.heroBountiesWon = heroBountiesWon;
        this.currency = currency;
        this.playMoney = playMoney;
        this.zoomPoker = zoomPoker;
        this.text = text;
        this.playerResults = playerResults;
        this.prizePool = prizePool;
        this.hero = Objects.requireNonNull(hero);
        this.startDate = Objects.requireNonNull(startDate);
        this.pokerNetwork = pokerNetwork;
        this.gameType = Objects.requireNonNull(gameType);
        this.description = description;
        this.fpp = fpp;
    }

    public String getCurrency() {
        return currency;
    }

    public long getBuyInExcludingRake() {
        return buyInExcludingRake;
    }

    public long getRake() {
        return rake;
    }

    public Player getHero() {
        return hero;
    }

    public int getTotalEntrants() {
        return totalEntrants;
    }

    public int getHeroPosition() {
        return heroPosition;
    }

    public String getTournamentNumber() {
        return tournamentNumber;
    }

    public long getHeroTotalStake() {
        return heroTotalStake;
    }

    public long getHeroWinningsExcludingBounties() {
        return heroWinningsExcludingBounties;
    }

    public long getHeroBountiesWon() {
        return heroBountiesWon;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    @Override
    public String toString() {
        // Includes the whole text field and every player result, so the output can be long when
        // there are many results.
        return "TournamentSummary{" +
                "tournamentNumber='" + tournamentNumber + '\'' +
                ", currency='" + currency + '\'' +
                ", buyInExcludingRake=" + buyInExcludingRake +
                ", rake=" + rake +
                ", heroTotalStake=" + heroTotalStake +
                ", totalEntrants=" + totalEntrants +
                ", heroPosition=" + heroPosition +
                ", heroWinningsExcludingBounties=" + heroWinningsExcludingBounties +
                ", heroBountiesWon=" + heroBountiesWon +
                ", hero=" + hero +
                ", startDate=" + startDate +
                ", description='" + description + '\'' +
                ", gameType=" + gameType +
                ", pokerNetwork=" + pokerNetwork +
                ", playMoney=" + playMoney +
                ", zoomPoker=" + zoomPoker +
                ", fpp=" + fpp +
                ", text='" + text + '\'' +
                ", playerResults=" + playerResults +
                ", prizePool=" + prizePool +
                '}';
    }

    public boolean isPlayMoney() {
        return playMoney;
    }

    public boolean isFpp() {
        return fpp;
    }

    public String getDescription() {
        return description;
    }

    public GameType getGameType() {
        return gameType;
    }

    public PokerNetwork getPokerNetwork() {
        return pokerNetwork;
    }

    public String getText() {
        return text;
    }

    public boolean isZoomPoker() {
        return zoomPoker;
    }

    public List<TournamentPlayerResult> getPlayerResults() {
        return playerResults;
    }

    public long getPrizePool() {
        return prizePool;
    }
}
