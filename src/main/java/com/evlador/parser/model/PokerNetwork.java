/*
 * Catalogs the supported poker networks as enum constants, each with a numeric id, display text,
 * closed flag, file-detector instance, internal name and tournament-results flag. Static lookups
 * find a constant by id, display text or internal name by scanning values() in declaration order.
 * Two filters split the constants on the closed flag. Each detector is created once, when the enum
 * class initializes, so every constant keeps a single detector instance.
 */
package com.evlador.parser.model;

import com.evlador.parser.filedetector.BarrierePokerFileDetector;
import com.evlador.parser.filedetector.BetclicFileDetector;
import com.evlador.parser.filedetector.CoinPokerFileDetector;
import com.evlador.parser.filedetector.FileDetector;
import com.evlador.parser.filedetector.FullTiltFileDetector;
import com.evlador.parser.filedetector.GGPokerFileDetector;
import com.evlador.parser.filedetector.GlobalPokerFileDetector;
import com.evlador.parser.filedetector.IPokerFileDetector;
import com.evlador.parser.filedetector.MergeNetworkFileDetector;
import com.evlador.parser.filedetector.OngameNetworkFileDetector;
import com.evlador.parser.filedetector.PaiWangLuoDetector;
import com.evlador.parser.filedetector.PartyPokerFileDetector;
import com.evlador.parser.filedetector.PokerStarsFileDetector;
import com.evlador.parser.filedetector.RevolutionFileDetector;
import com.evlador.parser.filedetector.SharkScopePokerSimFileDetector;
import com.evlador.parser.filedetector.UnibetFileDetector;
import com.evlador.parser.filedetector.WinamaxPokerFileDetector;
import com.evlador.parser.filedetector.WinningNetworkFileDetector;
import com.evlador.parser.filedetector._888PokerFileDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration order does not follow the ids (POKER_STARS is 2, _888_POKER is 9, ONGAME is 3), so
 * use getId() rather than ordinal() for the numeric id. A new constant needs an unused id, because
 * findById returns the first match.
 */
public enum PokerNetwork {
    FULL_TILT_POKER(1, "Full Tilt Poker", true, new FullTiltFileDetector(), "fullTiltPoker", true),
    POKER_STARS(2, "PokerStars", false, new PokerStarsFileDetector(), "pokerstars", true),
    _888_POKER(9, "888 Poker", false, new _888PokerFileDetector(), "888poker", true),
    IPOKER(10, "iPoker", false, new IPokerFileDetector(), "ipoker", false),
    BARRIERE_POKER(8, "Barriere Poker", true, new BarrierePokerFileDetector(), "barrierePoker", false),
    /**
     * CEREUS_NETWORK is the only constant built without a detector, so getFileDetector() returns
     * null for it.
     */
    CEREUS_NETWORK(4, "Cereus Network", true, null, "cereusNetwork", false),
    MERGE_NETWORK(6, "Merge Network", false, new MergeNetworkFileDetector(), "mergeNetwork", false),
    PARTY_POKER(7, "PartyPoker", false, new PartyPokerFileDetector(), "partyPoker", false),
    ONGAME(3, "Ongame Network", true, new OngameNetworkFileDetector(), "ongameNetwork", false),
    WINAMAX_POKER(5, "Winamax Poker", false, new WinamaxPokerFileDetector(), "winamaxPoker", true),
    REVOLUTION(11, "Revolution", false, new RevolutionFileDetector(), "revolution", false),
    WINNING_NETWORK(12, "Winning Poker Network", false, new WinningNetworkFileDetector(), "winningNetwork", false),
    GGPOKER(13, "GGPoker", false, new GGPokerFileDetector(), "ggPoker", false),
    PAIWANGLUO(14, "PaiWangLuo Poker", false, new PaiWangLuoDetector(), "pwlPoker", false),
    BETCLIC(15, "Betclic Poker", false, new BetclicFileDetector(), "betclic", false),
    COINPOKER(16, "CoinPoker", false, new CoinPokerFileDetector(), "coinPoker", false),
    GLOBAL_POKER(17, "Global Poker", false, new GlobalPokerFileDetector(), "globalPoker", false),
    SHARKSCOPE_POKER_SIM(18, "SharkScope Poker Sim", false, new SharkScopePokerSimFileDetector(), "sharkscopePokerSim", true),
    UNIBET(19, "Unibet Poker", false, new UnibetFileDetector(), "unibetPoker", false);

    private final int id;
    private final String text;
    private final boolean closed;
    private final FileDetector fileDetector;
    private final String internalName;
    private final boolean tournamentResultsAvailable;

    PokerNetwork(int id, String text, boolean closed, FileDetector fileDetector, String internalName, boolean tournamentResultsAvailable) {
        this.id = id;
        this.text = text;
        this.closed = closed;
        this.fileDetector = fileDetector;
        this.internalName = internalName;
        this.tournamentResultsAvailable = tournamentResultsAvailable;
    }

    /**
     * Scans every constant. An id with no match, such as 0 or 20, throws IllegalArgumentException
     * instead of returning null, unlike the two name lookups below.
     */
    public static PokerNetwork findById(int id) {
        for (PokerNetwork pokerNetwork : values()) {
            if (pokerNetwork.getId() == id) {
                return pokerNetwork;
            }
        }
        throw new IllegalArgumentException("Invalid value for poker network id: " + id);
    }

    /**
     * Matches the display text exactly and case-sensitively: "PokerStars" finds POKER_STARS but
     * "pokerstars" does not. Returns null when nothing matches, including for a null argument,
     * because equals(null) is false.
     */
    public static PokerNetwork findByText(String string) {
        for (PokerNetwork value : PokerNetwork.values()) {
            if (value.getText().equals(string)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Same scan against internalName, so "pokerstars" resolves here to POKER_STARS. Unmatched or
     * null input returns null.
     */
    public static PokerNetwork findByInternalName(String internalName) {
        for (PokerNetwork value : PokerNetwork.values()) {
            if (value.getInternalName().equals(internalName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, in declaration order. With the constants as declared it
     * holds four networks: Full Tilt Poker, Barriere Poker, Cereus Network and Ongame Network.
     */
    public static List<PokerNetwork> getClosedPokerNetworks() {
        List<PokerNetwork> list = new ArrayList<>();
        for (PokerNetwork pokerNetwork : values()) {
            if (pokerNetwork.isClosed()) {
                list.add(pokerNetwork);
            }
        }
        return list;
    }

    /**
     * Complement of getClosedPokerNetworks(), also a fresh list in declaration order, so the two
     * lists together cover every constant exactly once.
     */
    public static List<PokerNetwork> getOpenPokerNetworks() {
        List<PokerNetwork> list = new ArrayList<>();
        for (PokerNetwork pokerNetwork : values()) {
            if (!pokerNetwork.isClosed()) {
                list.add(pokerNetwork);
            }
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Can be null (see CEREUS_NETWORK), so code looping over values() must check before using it.
     */
    public FileDetector getFileDetector() {
        return fileDetector;
    }

    public String getInternalName() {
        return internalName;
    }

    public boolean isTournamentResultsAvailable() {
        return tournamentResultsAvailable;
    }

    /**
     * Returns the display text, so concatenation and UI lists show "PokerStars" rather than the
     * constant name; name() still gives the constant name.
     */
    @Override
    public String toString() {
        return text;
    }
}
