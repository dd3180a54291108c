/*
 * Plays the pitch sound chosen by soundKey. It looks up the key's filename in the pitchSounds
 * table and loads the raw resource "tone_" plus that filename into a single SoundPool. If that
 * file is already loaded it plays at once; otherwise it loads the file and plays it when
 * onLoadComplete fires. Loudness is the pitchVolume setting times volume, and pitchPan splits it
 * between the channels. release frees the pool, and the next playSound builds a new one.
 */
package app.util;

import android.content.Context;
import android.media.SoundPool;

import app.base.ImportPickerFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.helpers.BandDataStore;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {
    private SoundPool soundPool;

    private int soundId;

    private float volume;

    public final float getVolume() {
        return this.volume;
    }

    public final void setVolume(float value) {
        this.volume = value;
    }

    public final void setSoundKey(final String soundKey) {
        this.soundKey = soundKey;
    }

    private ImportPickerFragment fragment;
    private String currentFilename = null;
    private float pitchVolume;

    private String soundKey;
    private float pitchPan;

    private Context context;

    public SoundPlayer(@NotNull ImportPickerFragment fragment) {
        super();
        this.fragment = fragment;
        this.context = this.fragment.getContext();
        // Full volume by default, scaled later by pitchVolume.
        this.volume = (float)1;
        // Both settings are read only here, so later changes reach only players created
        // afterwards.
        this.pitchVolume = TextHelper.Helpers.parseLeadingFloat(App.Companion.getInstance().getSetting("pitchVolume"));
        this.pitchPan = TextHelper.Helpers.parseLeadingFloat(App.Companion.getInstance().getSetting("pitchPan"));
    }

    public final void playSound(final Object sender) {
        String key = this.soundKey;
        // A null, empty or "0" key plays nothing and leaves the loaded sound as it is.
        if (key != null && key.length() != 0 && !Intrinsics.areEqual(key, "0")) {
            SoundPool pool = this.soundPool;
            String filename = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.pitchSounds, key, "filename");
            String loadedFilename = this.currentFilename;
            if (loadedFilename != null && Intrinsics.areEqual(loadedFilename, filename)) {
                if (pool != null) {
                    float soundVolume = this.pitchVolume * this.volume;
                    float pan = this.pitchPan;
                    // With pan p and loudness v, left = (1−p)·v/2 and right = (1+p)·v/2. For
                    // example, v=1 and p=0 give 0.5 per side, and p=1 gives left 0 and right 1.
                    // The sound plays at priority 1, with no loop, at normal rate.
                    pool.play(this.soundId, ((float)1 - pan) * soundVolume / (float)2, soundVolume * ((float)1 + pan) / (float)2, 1, 0, 1.0F);
                }
            } else {
                // A different sound is needed: load it, and play it once loading completes
                if (pool == null) {
                    // Allows one stream at a time. The listener is set before any load so the
                    // first completion is not missed.
                    pool = new SoundPool(1, 3, 0);
                    pool.setOnLoadCompleteListener((SoundPool.OnLoadCompleteListener)this);
                    this.soundPool = pool;
                } else {
                    // Drops the previous sample so only one stays loaded.
                    pool.unload(this.soundId);
                }

                this.soundId = pool.load(this.fragment.getActivity(), ViewUtils.Companion.getResourceId(this.context, "tone_" + filename, "raw"), 1);
            }

            // Recorded before loading finishes, so the playSound call from onLoadComplete takes
            // the play branch instead of loading again.
            this.currentFilename = filename;
        }
    }

    public final void release() {
        if (this.soundPool != null) {
            SoundPool it = this.soundPool;
            // The sample is unloaded before the pool is released.
            it.unload(this.soundId);
        }

        if (this.soundPool != null) {
            this.soundPool.release();
        }

        // Clearing both fields makes the next playSound create a new pool and reload the sound.
        this.soundPool = (SoundPool)null;
        this.currentFilename = null;
    }

    @Override
    public void onLoadComplete(@NotNull SoundPool soundPool, int sampleId, int status) {
        // sampleId and status are not checked; it simply replays the current key.
        this.playSound(null);
    }
}
