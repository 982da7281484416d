/*
 * Turns one network tournament-summary JSON file into the shared TournamentSummary model. Gson
 * reads the JSON into WPNTournamentSummary. The parser then adds values the JSON lacks: entry and
 * rake parsed from the file name, the game type from file-name keywords, and the hero from a name
 * file beside the summary or else the folder name. Each listed finisher becomes a
 * TournamentPlayerResult, the hero's row supplies position and winnings, and all money goes to
 * cents by multiplying by 100 and rounding.
 */
package com.evlador.parser.networks.winningnetwork;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentPlayerResult;
import com.evlador.parser.model.TournamentSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class WPNTournamentSummaryParser extends TournamentSummaryParser {

    private Reader reader = null;
    private String filename = null;
    private File file;
    public static final String WPN_PLAYER_NAME_FILE_NAME = "wpn_player_name.txt";
    /**
     * Matches dollar amounts on both sides of " + ", with one space on each side, such as "$2 +
     * $0.20". Each amount may have a decimal point.
     */
    private Pattern entryAndRakePattern = Pattern.compile("\\$[0-9]*\\.?[0-9]* \\+ \\$[0-9]*\\.?[0-9]*");
    /**
     * Without a file, filename and file stay null, so entry and rake are 0, the game type and
     * description are null, and the hero name is empty.
     */
    public WPNTournamentSummaryParser(Reader reader) {
        super(null);
        this.reader = reader;
    }

    public WPNTournamentSummaryParser(Reader reader, File file) {
        super(file);
        if (file != null) {
            this.filename = file.getName();
            this.file = file;
        }
        this.reader = reader;
    }

    @Override
    protected TournamentSummary summaryDeclaration() {
        // The same instance also serializes the summary back, so the stored text uses the same
        // snake_case keys.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        WPNTournamentSummary wpnTournamentSummary = gson.fromJson(reader,WPNTournamentSummary.class);
        if(wpnTournamentSummary==null) {
            Log.warning("Cannot parse json to WPNSummary with this reader.");
            return null;
        }
        long[] entryAndRake = getEntryAndRake();
        long buyInExcludingRake = entryAndRake[0];
        long rake = entryAndRake[1];
        wpnTournamentSummary.setBuyInExcludingRake(buyInExcludingRake);
        wpnTournamentSummary.setRake(rake);
        // A leading "T#" is stripped, so "T#123" becomes "123" both in the model and in the
        // serialized text.
        String tournamentNumber = wpnTournamentSummary.getTournamentNumber();
        if(tournamentNumber.startsWith("T#")) {
            tournamentNumber = tournamentNumber.substring(2);
            wpnTournamentSummary.setTournamentNumber(tournamentNumber);
        }

        // Entry plus rake in cents, for example 200 + 20 = 220 for "$2 + $0.20".
        long heroTotalStake = entryAndRake[0] + entryAndRake[1];
        int totalEntrants = wpnTournamentSummary.getPlayerCount();
        // Stays 0 unless a finisher's name equals the hero's; bounties are never filled and stay
        // 0.
        long heroWinningsExcludingBounties = 0;
        long heroBountiesWon = 0;
        Player hero = this.getHeroNameFromFile();
        wpnTournamentSummary.setHero(hero);
        DateTime startDate = wpnTournamentSummary.getStartDate();
        String currency = wpnTournamentSummary.getCurrency();
        PokerNetwork pokerNetwork = PokerNetwork.WINNING_NETWORK;
        GameType gameType = this.getGameTypeFromFileName();
        wpnTournamentSummary.setGameType(gameType);
        String description = this.filename;
        wpnTournamentSummary.setDescription(description);
        boolean playMoney = false;
        boolean zoomPoker = false;
        boolean fpp = false;
        // Serialized only after the derived setters run, so the text includes buy-in, rake, hero,
        // game type and description.
        String text = gson.toJson(wpnTournamentSummary);
        List<TournamentPlayerResult> playerResults = new ArrayList<TournamentPlayerResult>();
        // Remains 0 when the hero is not among the finishers.
        int heroPosition = 0;
        if(wpnTournamentSummary.getTournamentFinishesAndWinnings()!=null) {
            for (WPNTournamentSummary.PlayerResult wpnPlayerResult : wpnTournamentSummary.getTournamentFinishesAndWinnings()) {
                TournamentPlayerResult tpr = convert(wpnPlayerResult);
                playerResults.add(tpr);
                if (wpnPlayerResult.playerName.equals(hero.getName())) {
                    heroPosition = wpnPlayerResult.finishPosition;
                    heroWinningsExcludingBounties = Math.round(wpnPlayerResult.prize*100d);
                }
            }
        }
        // For example, a prize pool of 1500.5 becomes 150050 cents.
        long prizePool = Math.round(wpnTournamentSummary.getPrizePool()*100d);
        TournamentSummary tournamentSummary = new TournamentSummary(
                tournamentNumber,
                buyInExcludingRake,
                rake,
                heroTotalStake,
                totalEntrants,
                heroPosition,
                heroWinningsExcludingBounties,
                heroBountiesWon,
                hero,
                startDate,
                currency,
                pokerNetwork,
                gameType,
                description,
                playMoney,
                zoomPoker,
                fpp,
                text,
                playerResults,
                prizePool
        );
        Log.info("Tournament summary file parsed OK for #"+tournamentNumber);
        return tournamentSummary;
    }

    /**
     * A blank name is replaced in the passed object itself, so the caller's row changes too. The
     * prize goes to cents by rounding, for example 12.5 becomes 1250.
     */
    public static TournamentPlayerResult convert(WPNTournamentSummary.PlayerResult playerResult) {
        if (StringUtils.isBlank(playerResult.playerName)) {
            playerResult.playerName = Player.UNKNOWN_PLAYER_NAME;
        }
        Player p = new Player(PokerNetwork.WINNING_NETWORK, playerResult.playerName);
        long position = playerResult.finishPosition;
        long result = Math.round(playerResult.prize*100d);
        return new TournamentPlayerResult(p, position, result);
    }

    private GameType getGameTypeFromFileName() {
        if(this.filename==null) return null;
        String lf = this.filename.toLowerCase(Locale.ENGLISH);
        if(lf.contains("nl hold")) {
            return GameType.NO_LIMIT_TEXAS_HOLDEM;
        } else if(lf.contains("pl hold")) {
            return GameType.POT_LIMIT_HOLDEM;
        } else if(lf.contains("pl omaha hl")){
            return GameType.HI_LO_LIMIT_OMAHA;
        } else if(lf.contains("pl omaha")) {
            return GameType.POT_LIMIT_OMAHA;
        }
        // File names with none of these keywords default to no-limit hold'em.
        return GameType.NO_LIMIT_TEXAS_HOLDEM;
    }

    /**
     * Returns {entry, rake} in cents and uses only the first match in the file name; with no file
     * name, no match or a parse error, both stay 0.
     */
    private long[] getEntryAndRake() {
        long[] ret = new long[2];
        ret[0] = 0;
        ret[1] = 0;
        if(this.filename==null) return ret;
        Matcher m = this.entryAndRakePattern.matcher(filename);
        if(m.find()) {
            String group = m.group();
            try {
                // For "$2 + $0.20", the part before '+' trimmed and stripped of '$' is "2", giving
                // 200 cents. The part after it gives "0.20", and rounding turns 0.20 * 100 into
                // 20.
                String tmp = group.substring(0, group.indexOf("+")).trim().replace("$","");
                long entry = Math.round(Float.parseFloat(tmp)*100d);
                tmp = group.substring(group.indexOf("+") + 1).trim().replace("$","");
                long rake = Math.round(Float.parseFloat(tmp)*100d);
                ret[0] = entry;
                ret[1] = rake;
            } catch(Exception e) {
                Log.error("Cannot get entry and rake from filename: "+filename+", error: "+e.getMessage());
                Log.error("Setting entry and rake to zero.");
            }
        }
        return ret;
    }

    /**
     * Reads the first line of wpn_player_name.txt in the summary's folder and uses it trimmed when
     * it is not blank. Otherwise, when a file is known, the folder's name becomes the hero and is
     * written to that file, so later summaries in the folder read it back.
     */
    private Player getHeroNameFromFile() {
        String heroName = "";
        File heroNameFile = file == null ? null : new File(file.getParentFile(), WPN_PLAYER_NAME_FILE_NAME);
        if (heroNameFile != null && heroNameFile.exists()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(heroNameFile));
                try {
                    heroName = bufferedReader.readLine();
                } finally {
                    bufferedReader.close();
                }
                if (StringUtils.isNotBlank(heroName)) {
                    return new Player(PokerNetwork.WINNING_NETWORK, heroName.trim());
                }
            } catch (IOException e) {
                Log.error("Cannot read hero name from file: " + heroNameFile.getAbsolutePath());
            }
        }
        // Reached when the name file is missing, blank or unreadable. Writing replaces the whole
        // file with the folder name and CRLF.
        if (file != null) {
            heroName = file.getParentFile().getName();
            try {
                FileWriter fileWriter = new FileWriter(heroNameFile);
                fileWriter.write(heroName + "\r\n");
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                Log.error("Cannot write WPN hero name into file: " + heroNameFile.getAbsolutePath() + ", error: " + e.getMessage());
            }
        }
        // With no file, heroName is still the empty string, so the hero has an empty name.
        return new Player(PokerNetwork.WINNING_NETWORK, heroName);
    }
}
