/*
 * Parses SharkScope Poker Sim tournament summaries by renaming their "Tournament #" header to
 * PokerStars form. The inherited PokerStars summary parser then does the parsing, and each result
 * is rebuilt with SHARKSCOPE_POKER_SIM players and network. The whole input is read into memory in
 * the constructor before the superclass sees it. Unlike the hand parser, each player here is
 * created fresh with no shared map. The hero and the hero's entry in the result list are therefore
 * separate objects with the same name.
 */
package com.evlador.parser.networks.sharkscopepokersim;

import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentPlayerResult;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.networks.pokerstars.PokerStarsTournamentSummaryParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class SharkScopePokerSimTournamentSummaryParser extends PokerStarsTournamentSummaryParser {

    public SharkScopePokerSimTournamentSummaryParser(Reader reader, File file) {
        // The static helper runs before the superclass constructor, so it produces the rewritten
        // reader without touching instance state.
        super(createPokerStarsCompatibleReader(reader), file);
    }

    @Override
    protected TournamentSummary summaryDeclaration() {
        TournamentSummary summary = super.summaryDeclaration();
        // A null from the superclass means no further summary was found, and it is returned
        // unchanged.
        if (summary == null) {
            return null;
        }

        return convertToSharkScopePokerSim(summary);
    }

    private static Reader createPokerStarsCompatibleReader(Reader reader) {
        String text = readFully(reader);
        // Every occurrence in the text is replaced, not only the header line.
        String normalized = text.replace("SharkScope Poker Sim Tournament #", "PokerStars Tournament #");
        return new StringReader(normalized);
    }

    /**
     * Lines are rejoined with the platform separator, including one after the last line. An
     * IOException surfaces as UncheckedIOException.
     */
    private static String readFully(Reader reader) {
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static TournamentSummary convertToSharkScopePokerSim(TournamentSummary summary) {
        // Only the hero's name is kept; the player is recreated on the SharkScope Poker Sim
        // network.
        Player convertedHero = new Player(PokerNetwork.SHARKSCOPE_POKER_SIM, summary.getHero().getName());
        List<TournamentPlayerResult> convertedResults = new ArrayList<>(summary.getPlayerResults().size());

        for (TournamentPlayerResult playerResult : summary.getPlayerResults()) {
            // Position and result are copied unchanged; only the player's network changes.
            Player convertedPlayer = new Player(PokerNetwork.SHARKSCOPE_POKER_SIM, playerResult.getPlayer().getName());
            convertedResults.add(new TournamentPlayerResult(
                    convertedPlayer,
                    playerResult.getPosition(),
                    playerResult.getResult()
            ));
        }

        // Every field except the hero, the player results and the network is copied directly from
        // the PokerStars-parsed summary.
        return new TournamentSummary(
                summary.getTournamentNumber(),
                summary.getBuyInExcludingRake(),
                summary.getRake(),
                summary.getHeroTotalStake(),
                summary.getTotalEntrants(),
                summary.getHeroPosition(),
                summary.getHeroWinningsExcludingBounties(),
                summary.getHeroBountiesWon(),
                convertedHero,
                summary.getStartDate(),
                summary.getCurrency(),
                PokerNetwork.SHARKSCOPE_POKER_SIM,
                summary.getGameType(),
                summary.getDescription(),
                summary.isPlayMoney(),
                summary.isZoomPoker(),
                summary.isFpp(),
                summary.getText(),
                convertedResults,
                summary.getPrizePool()
        );
    }
}
