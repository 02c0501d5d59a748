package com.cyvanor.canasta;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.cyvanor.canasta.utils.DigitLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Table rules. They have two encodings: a compact byte form (toBytes/loadFromBytes) and an
 * int-based save-stream form (writeToStream/readFromStream). The two forms do not carry the same
 * fields.
 */
public class GameRules {
    public int playerCount;
    public int canastasNeeded;
    public int cardsDealt;
    public int cardsDrawn;
    // Levels 1 to 5 of the computer partner and of the computer opponents (Settings rating bars).
    public int partnerLevel;
    public int opponentsLevel;
    public boolean pileAlwaysFrozen;
    public boolean canAddToCanasta;
    public boolean jokersCanasta;
    public boolean timedTurns;
    public int finalScore;

    public GameRules() {
        initDefaults();
    }

    public GameRules(GameRules other) {
        this.playerCount = other.playerCount;
        this.finalScore = other.finalScore;
        this.canastasNeeded = other.canastasNeeded;
        this.cardsDealt = other.cardsDealt;
        this.cardsDrawn = other.cardsDrawn;
        this.partnerLevel = other.partnerLevel;
        this.opponentsLevel = other.opponentsLevel;
        this.pileAlwaysFrozen = other.pileAlwaysFrozen;
        this.canAddToCanasta = other.canAddToCanasta;
        this.jokersCanasta = other.jokersCanasta;
        this.timedTurns = other.timedTurns;
    }

    /**
     * Ranks only by playerCount, then cardsDrawn, then canastasNeeded. At the first difference it
     * returns -1 if this side matches GameStorage.rules, otherwise 1. It returns 0 when those
     * three fields are equal, whatever the other fields hold.
     */
    public int compareTo(GameRules other) {
        if(this.playerCount != other.playerCount) {
            return this.playerCount == GameStorage.rules.playerCount? -1 : 1;
        }

        if(this.cardsDrawn != other.cardsDrawn) {
            return this.cardsDrawn == GameStorage.rules.cardsDrawn? -1 : 1;
        }

        if(this.canastasNeeded != other.canastasNeeded) {
            return this.canastasNeeded == GameStorage.rules.canastasNeeded? -1 : 1;
        }

        return 0;
    }

    /**
     * The layout is an 11-byte record: a short finalScore, five signed bytes, then four flag
     * bytes. The order must mirror toBytes. partnerLevel is not in this form and keeps its
     * current value. If the array is short, the end-of-stream exception is swallowed, so fields
     * read before it are updated and the rest stay unchanged.
     */
    public void loadFromBytes(byte[] bytes) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

        try {
            finalScore = dis.readShort();
            playerCount = dis.readByte();
            canastasNeeded = dis.readByte();
            cardsDealt = dis.readByte();
            cardsDrawn = dis.readByte();
            opponentsLevel = dis.readByte();
            // Flags are stored inverted: 0 means true
            pileAlwaysFrozen = !(dis.readByte() != 0);
            canAddToCanasta = !(dis.readByte() != 0);
            jokersCanasta = !(dis.readByte() != 0);
            timedTurns = !(dis.readByte() != 0);
        } catch (IOException e) {
        }
    }

    /**
     * Byte values are signed on read, so counts above 127 come back negative, and finalScore above
     * 32767 wraps. For example, 10000 fits in the short.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeShort(finalScore);
            dos.writeByte(playerCount);
            dos.writeByte(canastasNeeded);
            dos.writeByte(cardsDealt);
            dos.writeByte(cardsDrawn);
            dos.writeByte(opponentsLevel);
            // Writes 0 for true, matching the inverted read in loadFromBytes.
            dos.writeByte(pileAlwaysFrozen? 0 : 1);
            dos.writeByte(canAddToCanasta? 0 : 1);
            dos.writeByte(jokersCanasta? 0 : 1);
            dos.writeByte(timedTurns? 0 : 1);
        } catch (IOException e) {
        }

        return baos.toByteArray();
    }

    public boolean isCustomized() {return false;}

    /**
     * The field order must mirror writeToStream. GameStorage.saveVersion must be set before this
     * call.
     */
    public void readFromStream(DataInputStream reader) throws Exception {
        playerCount = reader.readInt();
        if (GameStorage.saveVersion >= 16) {
            finalScore = reader.readInt();
        } else {
            // Saves before version 16 have no finalScore field, so the default is used.
            finalScore = 5000;
        }
        canastasNeeded = reader.readInt();
        cardsDealt = reader.readInt();
        cardsDrawn = reader.readInt();
        partnerLevel = reader.readInt();
        opponentsLevel = reader.readInt();
        pileAlwaysFrozen = reader.readBoolean();
        // Version 15 and older store computerMeldsAtOnce at this position. It must be consumed here
        // or every later field shifts.
        if(GameStorage.saveVersion <= 15) {
            GameStorage.computerMeldsAtOnce = reader.readBoolean();
        }
        canAddToCanasta = reader.readBoolean();
        // In saves before version 16, jokersCanasta is absent and keeps its previous value.
        // timedTurns is never stored in this stream.
        if (GameStorage.saveVersion >= 16) {
            jokersCanasta = reader.readBoolean();
        }
    }

    public boolean hasMoreThanTwoPlayers() {
        return this.playerCount > 2;
    }

    /**
     * Always writes the version-16-or-later layout, with no computerMeldsAtOnce and no timedTurns.
     */
    public void writeToStream(DataOutputStream writer) throws Exception {
        writer.writeInt(playerCount);
        writer.writeInt(finalScore);
        writer.writeInt(canastasNeeded);
        writer.writeInt(cardsDealt);
        writer.writeInt(cardsDrawn);
        writer.writeInt(partnerLevel);
        writer.writeInt(opponentsLevel);
        writer.writeBoolean(pileAlwaysFrozen);
        writer.writeBoolean(canAddToCanasta);
        writer.writeBoolean(jokersCanasta);
    }

    /**
     * Leaves partnerLevel and opponentsLevel untouched, so those values survive the
     * default-rules button.
     */
    public void resetToDefaults() {
        playerCount = 4;
        finalScore = 5000;
        canastasNeeded = 1;
        cardsDealt = 11;
        cardsDrawn = 1;
        pileAlwaysFrozen = false;
        canAddToCanasta = true;
        jokersCanasta = false;
        timedTurns = true;
    }

    public void initDefaults() {
        resetToDefaults();
        partnerLevel = 5;
        opponentsLevel = 4;
    }

    /**
     * Lists only fields that differ from defaults. partnerLevel, opponentsLevel and
     * timedTurns are never compared. Index 0 of on_off is "on", matching the spinners. The
     * dialog must contain R.id.rules.
     */
    public void describeDifferences(View dialog, Resources res, GameRules defaults) {
        String summary = "";
        if(playerCount != defaults.playerCount) {
            summary += "\n" + res.getString(R.string.Players) + ": " + playerCount;
        }

        if(canastasNeeded != defaults.canastasNeeded) {
            summary += "\n" + res.getString(R.string.CanastasNeeded) + ": " + canastasNeeded;
        }

        if(cardsDrawn != defaults.cardsDrawn) {
            summary += "\n" + res.getString(R.string.CardsDrawn) + ": " + cardsDrawn;
        }

        if(cardsDealt != defaults.cardsDealt) {
            summary += "\n" + res.getString(R.string.CardsDealt) + ": " + cardsDealt;
        }

        if(jokersCanasta != defaults.jokersCanasta) {
            summary += "\n" + res.getString(R.string.JokersCanasta) + ": " + res.getStringArray(R.array.on_off)[jokersCanasta? 0 : 1];
        }

        if(pileAlwaysFrozen != defaults.pileAlwaysFrozen) {
            summary += "\n" + res.getString(R.string.PileAlwaysFrozen) + ": " + res.getStringArray(R.array.on_off)[pileAlwaysFrozen? 0 : 1];
        }

        if(canAddToCanasta != defaults.canAddToCanasta) {
            summary += "\n" + res.getString(R.string.CanAddToCanasta) + ": " + res.getStringArray(R.array.on_off)[canAddToCanasta? 0 : 1];
        }

        if(finalScore != defaults.finalScore) {
            summary += "\n" + res.getString(R.string.FinalScore) + ": " + finalScore;
        }

        if(summary.length() > 0) {
            summary = res.getString(R.string.RulesAreDifferent) + summary;
        } else {
            summary = res.getString(R.string.RulesCoincide);
        }

        ((TextView) dialog.findViewById(R.id.rules)).setText(DigitLocalizer.localizeDigits(summary));
    }
}
