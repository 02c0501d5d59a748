/*
 * Restores settings, statistics and a saved game from the private file "Canasta", which holds a
 * count followed by length-prefixed chunks. Each chunk overwrites savedBytes, so only the last one
 * is used. Settings come from single bytes and 4-byte big-endian ints at fixed offsets, statistics
 * fill two HandStats records, the bytes from offset 1000 go to the game, and the file is deleted
 * only after all of that succeeds.
 */
package com.cyvanor.canasta;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

public class SaveStorage {
    /**
     * Holds the last chunk read; readSavedInt depends on loadSavedGame having filled it.
     */
    static byte[] savedBytes;

    /**
     * Reads four bytes big-endian, so 00 00 01 02 gives 258; a null buffer or fewer than four
     * bytes gives 0.
     */
    public static int readSavedInt(int offset) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(savedBytes, offset, 4));
            return din.readInt();
        } catch (Exception ignore) {
        }
        return 0;
    }

    public static void loadSavedGame(MainActivity activity) throws Exception {
        // Cleared first so a failed read does not leave the previous file's bytes.
        savedBytes = null;
        // Reads settings, statistics and the saved game from the save file, then deletes the file
        FileInputStream fis = activity.openFileInput("Canasta");
        DataInputStream din = new DataInputStream(fis);

        try {
            // With zero chunks savedBytes stays null and the byte reads below throw.
            int chunks = din.readInt();
            for (int i = 0; i < chunks; i++) {
                int length = din.readInt();
                savedBytes = new byte[length];
                din.readFully(savedBytes);
            }
        } finally {
            // Streams close even when reading fails; the exception then reaches the caller and the
            // file is kept.
            din.close();
            fis.close();
        }
        GameStorage.saveVersion = 9;
        GameStorage.backgroundColor = readSavedInt(143);

        GameStorage.deckStyle = savedBytes[147];
        // Values of 100 or more become -1.
        GameStorage.gamesPlayed = savedBytes[153] >= 100 ? -1 : savedBytes[153];

        GameStorage.cardSpeed = 50;
        GameStorage.rules.canAddToCanasta = true;
        GameStorage.meldingSpeed = savedBytes[154] != 0 ? 67 : 100;
        GameStorage.rules.playerCount = savedBytes[162] == 0 ? 4 : 2;
        GameStorage.rules.canastasNeeded = savedBytes[163] == 0 ? 1 : 2;
        // Each option stores an offset from its smallest value, for example byte 1 gives 13 cards
        // dealt and byte 0 gives 1 card drawn.
        GameStorage.rules.cardsDealt = 11 + savedBytes[159] * 2;
        GameStorage.rules.cardsDrawn = savedBytes[160] + 1;
        GameStorage.rules.partnerLevel = savedBytes[158] + 2;
        GameStorage.rules.opponentsLevel = savedBytes[157] + 2;
        GameStorage.rules.pileAlwaysFrozen = savedBytes[161] != 0;
        GameStorage.computerMeldsAtOnce = (savedBytes[156] == 0);

        // For 2 players, handStats[0] is read from 750; for 4 players, handStats[1] from 500.
        // Per-player fields hold four 4-byte slots, and playerCount of them are read.
        for (int playerCount = 2; playerCount <= 4; playerCount += 2) {
            HandStats stats = activity.handStats[playerCount == 2 ? 0 : 1];
            int offset = playerCount == 2 ? 250 : 0;

            // The fixed fields use base to base+35 and the per-player arrays end at base+228, so
            // the four-player block ends before the two-player block at 750.
            stats.gamesStarted = readSavedInt(500 + offset);
            stats.gamesFinished = readSavedInt(504 + offset);
            stats.gamesWon = readSavedInt(508 + offset);
            stats.pointDifference = readSavedInt(512 + offset);
            stats.handsPlayed = readSavedInt(532 + offset);
            stats.bestResult = new int[2];
            stats.bestResult[0] = readSavedInt(516 + offset);
            stats.bestResult[1] = readSavedInt(520 + offset);
            stats.worstResult = new int[2];
            stats.worstResult[0] = readSavedInt(524 + offset);
            stats.worstResult[1] = readSavedInt(528 + offset);

            // Two-player cardsMelded[1], for example, comes from 536 + 250 + 4 = 790.
            for (int j = 0; j < playerCount; j++) {
                stats.cardsMelded[j] = readSavedInt(536 + offset + j * 4);
                stats.redCanastasMade[j] = readSavedInt(552 + offset + j * 4);
                stats.blackCanastasMade[j] = readSavedInt(568 + offset + j * 4);
                stats.pointsMelded[j] = readSavedInt(584 + offset + j * 4);
                stats.redThrees[j] = readSavedInt(600 + offset + j * 4);
                stats.cardsFromDeck[j] = readSavedInt(616 + offset + j * 4);
                stats.cardsFromPile[j] = readSavedInt(632 + offset + j * 4);
                stats.pilesTaken[j] = readSavedInt(648 + offset + j * 4);
                stats.goneOut[j] = readSavedInt(664 + offset + j * 4);
                stats.cardsLeft[j] = readSavedInt(680 + offset + j * 4);
                stats.pointsLeft[j] = readSavedInt(696 + offset + j * 4);
                stats.totalPoints[j] = readSavedInt(712 + offset + j * 4);
            }
        }
        // Game data runs from offset 1000 to the end, and the byte at index 1 is passed with it.
        DataInputStream gameIn = new DataInputStream(new ByteArrayInputStream(savedBytes, 1000, savedBytes.length - 1000));
        activity.game.readSavedGame(gameIn, savedBytes[1]);
        activity.deleteFile("Canasta");
    }
}
