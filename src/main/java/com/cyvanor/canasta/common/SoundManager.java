/*
 * Plays game sound effects and voice messages, and records voice, through Android media APIs. Work
 * is split between callers and a queue: UI-thread requests and MediaPlayer or recorder callbacks
 * only append PendingEvents. drainEvents later pops them in order and hands each to handleEvent,
 * which plays, stops or releases. From Honeycomb on, effects use per-resource SoundPool slots that
 * load on first request and play when loading completes; below it, every effect gets its own
 * MediaPlayer tracked in players. Voice messages are written to numbered temp files, prepared
 * asynchronously, and their file is deleted when the player is released.
 */
package com.cyvanor.canasta.common;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

// Plays sound effects through a SoundPool where available, otherwise through
// MediaPlayer instances, and records and plays voice messages.
public class SoundManager implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaRecorder.OnInfoListener, SoundPool.OnLoadCompleteListener {

    // event types queued for drainEvents
    private final static int PLAYER_SOUND = 1;
    private final static int PLAYER_PREPARED = 2;
    private final static int PLAYER_COMPLETED = 3;
    private final static int PLAYER_ERROR = 4;
    private final static int PLAYER_MAXDURATION = 5;
    private final static int PLAYER_MAXFILESIZE = 6;
    private final static int PLAYING_BLOCKED = 7;
    private final static int SOUND_STOP = 8;

    /**
     * Maps a 0–100 setting onto a 0–1 gain along the curve (e^(s/100) − 1)/(e − 1), so low
     * settings are quieter than linear: 0 gives 0, 100 gives 1, and 50 gives about 0.38
     * (0.6487/1.7183).
     */
    public static float toVolume(int setting) {
        float volume = (float) ((Math.exp((float)setting/100f)-1)/(Math.E-1));
        // Clamping keeps out-of-range settings usable: a negative setting gives a negative value
        // and becomes 0, and anything above 100 becomes 1.
        if (volume<0)
            volume=0;
        if (volume>1)
            volume=1;
        return volume;
    }

    // set while paused; MediaPlayer sounds are skipped then
    private boolean playbackBlocked;

    // lets one turn sound through while playback is blocked
    private boolean turnPending;

    /**
     * Created only when hasSoundPool is true and construction succeeds; release sets it back to
     * null.
     */
    private SoundPool soundPool;

    /**
     * Per-resource SoundPool state: soundId is the sample id returned by load, loaded is set by
     * onLoadComplete, and activeStreams holds the stream ids that stopSoundPool must stop.
     */
    private class SoundSlot {
        public int soundId;
        public boolean loaded;
        public boolean playRequested;
        public Set<Integer> activeStreams;

        public SoundSlot(int soundId) {
            this.soundId = soundId;
            this.loaded = false;
            // Starts true because the first playSoundPool call only loads the sample;
            // onLoadComplete then plays it, unless stopSoundPool cleared this flag in the
            // meantime.
            this.playRequested = true;
            this.activeStreams = new HashSet();
        }
    }

    /**
     * Carries either an int argument (a resource id) or the MediaPlayer a callback reported,
     * depending on which constructor built it.
     */
    private class PendingEvent {
        public int eventType;
        public int eventArg;
        public MediaPlayer eventPlayer;

        public PendingEvent(int eventType, int eventArg) {
            this.eventType = eventType;
            this.eventArg = eventArg;
        }
        public PendingEvent(int eventType, MediaPlayer eventPlayer) {
            this.eventType = eventType;
            this.eventPlayer = eventPlayer;
        }
    }

    /**
     * Filled from the UI thread and from media callbacks, and drained front first by drainEvents;
     * every access locks this list.
     */
    private final ArrayList<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();
    /**
     * Keyed by raw resource id, and every access goes through synchronized(soundSlots), including
     * the nested call from onLoadComplete.
     */
    private final Hashtable<Integer, SoundSlot> soundSlots = new Hashtable<Integer, SoundSlot>();
    private MainActivity activity;

    private MediaRecorder recorder;
    private boolean recording;
    private long recordStartTime;
    private String recordFileName;
    private String recordFilePath;

    /**
     * Live MediaPlayer handles; entries leave only through releasePlayer, which also frees the
     * player.
     */
    private ArrayList<SoundHandle> players;

    /**
     * Temp voice files are named prefix + number + extension, e.g. temp3.3gp, so deleteTempFiles
     * can find them by prefix and suffix.
     */
    private String tempFilePrefix = "temp";
    private String fileExtension = ".3gp";

    private void deleteTempFiles() {
        // delete temporary sound files left over from earlier runs
        String[] files = this.activity.fileList();
        if (files == null)
            return;
        for (String name : files) {
            if (name.startsWith(this.tempFilePrefix) && name.endsWith(this.fileExtension))
                this.activity.deleteFile(name);
        }
    }

    /**
     * Tries numbers from 1 upward and returns the first name absent from fileList. With temp1.3gp
     * and temp3.3gp present it returns temp2.3gp; with no list at all it returns temp1.3gp.
     */
    private String nextTempFileName() {
        // find an unused file name and return it
        String[] files = this.activity.fileList();
        String fileName = null;
        boolean used = true;
        int nextNumber = 0;
        while (used) {
            nextNumber++;
            fileName = tempFilePrefix + nextNumber + fileExtension;
            if (files != null) {
                int i = 0;
                while (i < files.length && !files[i].equals(fileName))
                    i++;
                used = (i < files.length);
            }
            else
                used = false;
        }
        return fileName;
    }

    /**
     * Every failure is swallowed, so construction never throws but may leave soundPool null.
     */
    public SoundManager(MainActivity activity) {
        try {
            this.activity = activity;
            // Routes the hardware volume keys to the music stream, which the pre-Lollipop pool
            // also plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.players = new ArrayList<SoundHandle>();

            this.recording = false;
            this.recordFileName = "audiorecord.3gp";
            this.recordFilePath = this.activity
                    .getFileStreamPath(this.recordFileName).getAbsolutePath();

            // Clears temp voice files from earlier runs before any new one is numbered.
            deleteTempFiles();
            if (hasSoundPool()) {
                // Lollipop and later build the pool with game-usage attributes, and older versions
                // use the deprecated constructor; both allow at most 10 streams at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    this.soundPool = new SoundPool.Builder()
                            .setMaxStreams(10)
                            .setAudioAttributes(audioAttributes)
                            .build();
                } else {
                    //noinspection deprecation
                    this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                }
                this.soundPool.setOnLoadCompleteListener(this);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The SoundPool path is chosen from API level 11 (Honeycomb) upward.
     */
    private boolean hasSoundPool() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Frees the pool and its loaded samples; MediaPlayer handles in players are not touched here.
     */
    public void release() {
        if (!hasSoundPool())
            return;
        this.soundPool.release();
        this.soundPool.setOnLoadCompleteListener(null);
        this.soundPool = null;
    }

    public void pause() {
        // queue a stop of all playback and block further sounds
        queueEvent(PLAYING_BLOCKED, 0);
        // The actual stop waits until drainEvents handles PLAYING_BLOCKED, but these flags take
        // effect at once for any playRaw that runs before then.
        this.playbackBlocked = true;
        // playRaw clears this as soon as a sound passes the block check, so while blocked only one
        // turn sound gets through.
        this.turnPending = true;
    }

    /**
     * turnPending is left as it is, so only the next sound that playRaw starts clears it.
     */
    public void resume() {
        this.playbackBlocked = false;
    }

    public void playSound(int soundID) {
        // on the UI thread the sound is queued for drainEvents
        if (GameStorage.soundVolume == 0)
            return;
        // Other threads call playRaw directly, which serializes on this object.
        if (Looper.getMainLooper()==Looper.myLooper())
            queueEvent(PLAYER_SOUND, soundID);
        else
            playRaw(soundID, false);
    }

    /**
     * Creates a player for a voice file in app storage and prepares it asynchronously; onPrepared
     * queues PLAYER_PREPARED, and handleEvent starts playback. The handle's value is the path, so
     * releasePlayer later deletes the file.
     */
    synchronized public void prepareFile(int id, String path) {
        try {
            SoundHandle p = new SoundHandle(id, path, new MediaPlayer());
            FileInputStream inputStream = new FileInputStream(
                    this.activity.getFileStreamPath(path));
            p.player.setDataSource(inputStream.getFD());
            // Closing right after setDataSource is allowed, since the player no longer needs the
            // caller's descriptor once that call returns.
            inputStream.close();
            p.player.setOnPreparedListener(this);
            p.player.setOnCompletionListener(this);
            p.player.setOnErrorListener(this);
            // Voice messages use the talkVolume setting, and effects use soundVolume.
            applyVolume(p.player, GameStorage.talkVolume);
            p.player.prepareAsync();
            // Added only after every setup call succeeded; an exception earlier leaves the handle
            // untracked.
            this.players.add(p);
        } catch (Throwable t) {
        }
    }

    /**
     * On the SoundPool path, neither the volume check nor the pause block below applies.
     */
    synchronized public void playRaw(int resID, boolean looping) {
        if (hasSoundPool()) {
            playSoundPool(resID, looping);
            return;
        }
        // clear up some players if about to exceed the maximum
        if (this.players.size() >= 10) {
            try {
                for (int j=0; j<this.players.size(); j++)
                    if ((this.players.get(j).player==null
                            || !this.players.get(j).player.isPlaying())
                            && releasePlayer(this.players.get(j)))
                        j--;
            }
            catch (Throwable t) {}
        }
        try {
            if (GameStorage.soundVolume==0)
                return;
            // While blocked, only R.raw.turn passes, and only while turnPending is still set from
            // pause.
            if (this.playbackBlocked && !(resID==R.raw.turn && this.turnPending))
                return;
            this.turnPending = false;
            // MediaPlayer.create prepares synchronously, so start can follow at once; if it
            // returns null, the NullPointerException below is swallowed and nothing is tracked.
            SoundHandle p = new SoundHandle(
                    resID, MediaPlayer.create(this.activity, resID));
            p.player.setLooping(looping);
            applyVolume(p.player, GameStorage.soundVolume);
            p.player.setOnErrorListener(this);
            // A looping player never completes, so it stays in players until stopSound,
            // stopAllPlayers or an error releases it.
            p.player.setOnCompletionListener(this);
            p.player.start();
            this.players.add(p);
        } catch (Throwable t) {
        }
    }

    /**
     * Writes received voice bytes to a fresh temp file and passes its bare name to prepareFile,
     * which resolves it again with getFileStreamPath.
     */
    public void playBytes(int id, byte[] byteArray) {
        if (GameStorage.talkVolume==0)
            return;
        try {
            File file = this.activity.getFileStreamPath(nextTempFileName());
            file.deleteOnExit();
            FileOutputStream outputStream = new FileOutputStream(file);    
            outputStream.write(byteArray);
            outputStream.close();
            prepareFile(id, file.getName());
        } catch (Throwable t) {
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player==null)
            return;
        try {
            queuePlayerEvent(PLAYER_COMPLETED, player);
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player==null)
            return false;
        try {
            queuePlayerEvent(PLAYER_ERROR, player);
        } catch (Throwable t) {
        }
        // Returning false marks the error as unhandled, so MediaPlayer also calls onCompletion;
        // the second event finds the handle already gone and does nothing.
        return false;
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        try {
            // Recorder limit events carry no player; queuePlayerEvent lets these two types through
            // with null.
            if (what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                queuePlayerEvent(PLAYER_MAXDURATION, null);
            if (what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                queuePlayerEvent(PLAYER_MAXFILESIZE, null);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // A non-zero status means loading failed; the slot stays unloaded, and playSoundPool keeps
        // returning early for it.
        if (status != 0)
            return;
        synchronized (this.soundSlots) {
            for (int resId : this.soundSlots.keySet()) {
                // The slot is found by sample id because the callback gives no resource id. The
                // replay re-enters the soundSlots lock, which Java monitors allow.
                if (this.soundSlots.get(resId).soundId == sampleId) {
                    this.soundSlots.get(resId).loaded = true;
                    if (this.soundSlots.get(resId).playRequested)
                        playSoundPool(resId, false);
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // only file-based players are prepared asynchronously
        try {
            queuePlayerEvent(PLAYER_PREPARED, player);
        } catch (Throwable t) {
        }
    }

    /**
     * Records microphone audio as AMR-NB in 3GP to one fixed file. The 60000 ms and 65536-byte
     * limits match the 60 and 64 passed to the toast strings handleEvent shows when onInfo reports
     * them.
     */
    public void startRecording() {
        try {
            this.recorder=new MediaRecorder();
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            this.recorder.setOutputFile(this.recordFilePath);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            this.recorder.setOnInfoListener(this);
            this.recorder.setMaxDuration(60000);
            this.recorder.setMaxFileSize(65536);
            try {
                // A failed prepare is ignored, and start is still attempted.
                this.recorder.prepare();
            } catch (IOException e) {
            }
            // Set before start, so stopRecording acts and cleans up even if start throws.
            this.recording = true;
            this.recordStartTime = System.currentTimeMillis();
            this.recorder.start();
        }
        catch (Throwable t) {}
    }

    private void queueEvent(int eventType, int eventArg) {
        synchronized (this.pendingEvents) {
            this.pendingEvents.add(new PendingEvent(eventType, eventArg));
        }
    }

    private void queuePlayerEvent(int eventType, MediaPlayer player) {
        // Drops callbacks without a player, except the two recorder limit events, which never have
        // one.
        if (player==null && eventType!=PLAYER_MAXDURATION && eventType!=PLAYER_MAXFILESIZE)
            return;
        synchronized (this.pendingEvents) {
            this.pendingEvents.add(new PendingEvent(eventType, player));
        }
    }

    private static void applyVolume(MediaPlayer p, int relativeVolume) {
        float volume = toVolume(relativeVolume);
        p.setVolume(volume, volume);
    }

    /**
     * Deletes the file of a file-backed handle (value is a String path), then resets and releases
     * the player. Returns whether the handle was in players, and loops over players step back only
     * on true.
     */
    private boolean releasePlayer(SoundHandle p) {
        if (p==null)
            return false;
        if (p.value!=null && p.value instanceof String) {
            try {
                activity.deleteFile((String) p.value);
            } catch (Exception e) {
            }
        }
        try {
            if (p.player!=null) {
                p.player.reset();
                p.player.release();
            }
            return this.players.remove(p);
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * autoPause pauses every SoundPool stream; each MediaPlayer handle is then released and
     * removed, with j stepping back after each removal.
     */
    synchronized private void stopAllPlayers() {
        try {
            if (hasSoundPool())
                this.soundPool.autoPause();
            for (int j=0; j<this.players.size(); j++) {
                if (releasePlayer(this.players.get(j)))
                    j--;
            }
        } catch (Throwable t) {}
    }

    synchronized private void stopAllPlayback() {
        try {
            stopAllPlayers();
            stopRecording();
        } catch (Throwable t) {
        }
    }

    public void stopSound(int soundResID) {
        // Mirrors playSound: main-thread calls are queued as SOUND_STOP, and other threads stop
        // the sound at once.
        if (Looper.getMainLooper()==Looper.myLooper())
            queueEvent(SOUND_STOP, soundResID);
        else {
            if (hasSoundPool())
                stopSoundPool(soundResID);
            else
                try {
                    for (int j=0; j<this.players.size(); j++) {
                        // Only effect handles can match, since their value holds the resource id;
                        // file handles hold a String path, which never equals the boxed Integer.
                        if (this.players.get(j).value.equals(soundResID)
                                && releasePlayer(this.players.get(j)))
                            j--;
                    }
                }
                catch (Throwable t) {}
        }
    }

    /**
     * The first request for a resource only starts loading and records a slot, and the sound then
     * plays from onLoadComplete. Requests made while it is still loading are dropped. Once loaded,
     * each call starts a new stream at the current soundVolume.
     */
    private void playSoundPool(int resID, boolean looping) {
        synchronized (this.soundSlots)
        {
            SoundSlot slot = this.soundSlots.get(resID);
            if (slot != null) {
                if (!slot.loaded)
                    return;
                float volume = toVolume(GameStorage.soundVolume);
                int stream = this.soundPool.play(slot.soundId,
                        volume, volume, 0, looping ? -1 : 0, 1);
                // play returns 0 on failure. A new stream id is first removed from every other
                // slot, so only one slot tracks it and stopSoundPool never stops another
                // resource's stream.
                if (stream > 0) {
                    for (SoundSlot s : this.soundSlots.values())
                        s.activeStreams.remove(stream);
                    slot.activeStreams.add(stream);
                }
            }
            else
                this.soundSlots.put(resID, new SoundSlot(
                        this.soundPool.load(this.activity, resID, 0)));
        }
    }

    /**
     * Clears playRequested so a still-loading sample is not played by onLoadComplete, then stops
     * every stream the slot started.
     */
    private void stopSoundPool(int resID) {
        synchronized (this.soundSlots) {
            SoundSlot slot = this.soundSlots.get(resID);
            if (slot != null) {
                slot.playRequested = false;
                for (int stream : slot.activeStreams)
                    this.soundPool.stop(stream);
                slot.activeStreams.clear();
            }
        }
    }

    /**
     * Stops the recorder, reads the whole file into memory and deletes it. During a game, the
     * bytes and the wall-clock duration in ms go to the server; otherwise the clip plays back
     * locally through playBytes with id 1.
     */
    public void stopRecording() {
        if (!this.recording)
            return;
        this.recording = false;
        // Measured before the stop call, from the start time set in startRecording.
        long duration = System.currentTimeMillis()-this.recordStartTime;
        try {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
            FileInputStream stream = this.activity.openFileInput(this.recordFileName); 
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count = 0;
            // read returns -1 at end of file, which ends the loop; a count of 0 writes nothing.
            while (count>=0) {
                count = stream.read(buffer);
                if (count>0)
                    bytes.write(buffer, 0, count);
            }
            stream.close();
            this.activity.deleteFile(this.recordFileName);

            if (this.activity.serverConnection.isInGame())
                this.activity.serverConnection.sendAudio(bytes.toByteArray(), (int)duration);
            else
                playBytes(1, bytes.toByteArray());
        }
        catch (Throwable t) {
            // A stop that throws (as right after start) still frees the recorder and its file.
            if (this.recorder != null)
                this.recorder.release();
            this.recorder = null;
            this.activity.deleteFile(this.recordFileName);
        }
    }

    // Processes all queued events; stops at the first failure.
    public void drainEvents() {
        while (true) {
            PendingEvent nextEvent = null;
            try {
                synchronized (this.pendingEvents) {
                    if (this.pendingEvents.size()>0) {
                        nextEvent = this.pendingEvents.get(0);
                        // The event is removed before it runs, so one that throws is not retried.
                        // The lock is released before handling, so callbacks can keep queuing
                        // meanwhile.
                        this.pendingEvents.remove(0);
                    }
                }
                if (nextEvent!=null)
                    handleEvent(nextEvent.eventType,
                            nextEvent.eventArg, nextEvent.eventPlayer);
                else
                    return;
            }
            catch (Throwable t) {
                return;
            }
        }
    }

    /**
     * Non-player events are dispatched first. The rest are matched to a handle by player equality,
     * and events for a player no longer tracked are ignored.
     */
    synchronized private void handleEvent(
            int eventType, int eventArg, MediaPlayer player) {
        try {
            if (eventType==PLAYER_SOUND) {
                playRaw(eventArg, false);
                return;
            }
            if (eventType==SOUND_STOP) {
                stopSound(eventArg);
                return;
            }
            if (eventType==PLAYING_BLOCKED) {
                stopAllPlayback();
                return;
            }
            if (eventType==PLAYER_MAXDURATION) {
                this.activity.screenManager.sendCommand(ScreenCommand.SHOW_TOAST,
                        String.format(activity.getString(
                                R.string.RecordingTooLong), 60));
                stopRecording();
                return;
            }
            if (eventType==PLAYER_MAXFILESIZE) {
                this.activity.screenManager.sendCommand(ScreenCommand.SHOW_TOAST,
                        String.format(
                                activity.getString(R.string.RecordingTooLarge), 64));
                stopRecording();
                return;
            }
            int j=0;
            while (j < this.players.size()
                    && !(this.players.get(j).player!=null
                    && this.players.get(j).player.equals(player)))
                j++;
            SoundHandle p;
            if (j < this.players.size())
                p = this.players.get(j);
            else
                p = null;
            if (p == null)
                return;
            switch (eventType) {
                case PLAYER_PREPARED:
                    // File-backed handles are voice messages, so the chat indicator is shown for
                    // the handle's id with the clip's length in ms before playback starts.
                    if (p.value instanceof String)
                        activity.serverConnection.showChatIndicator(this.players.get(j).id,
                                "chat_on", player.getDuration());
                    player.start();
                    break;

                // Releasing also deletes a voice message's temp file; an error and the completion
                // it triggers both arrive here.
                case PLAYER_COMPLETED:
                case PLAYER_ERROR: {
                    releasePlayer(p);
                    break;
                }
            }
        }
        catch (Throwable t) {}
    }

}
