/*
 * Releases an AudioTrackWrapper on the track's own thread, where AudioDecoder.release posts this
 * task at the front of the queue.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

public class AudioReleaseTask implements Runnable {
    @NonNull public final AudioTrackWrapper owner;

    public AudioReleaseTask(AudioTrackWrapper owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A PLAYING track goes to INIT and an ERROR track goes to ERROR_RELEASED; a track already
        // in either released state returns before anything is freed, so a repeated task does
        // nothing.
        switch (this.owner.state) {
            case INIT:
                // already released, do nothing.
                return;
            case ERROR_RELEASED:
                // previously released, do nothing.
                return;
            case PLAYING:
                this.owner.state = AudioTrackWrapper.TrackState.INIT;
                break;
            case ERROR:
                this.owner.state = AudioTrackWrapper.TrackState.ERROR_RELEASED;
                break;
        }

        AudioTrackWrapper.releaseTrack(this.owner);
        if (this.owner.thread == null) {
            return;
        }
        this.owner.thread.quit();
        this.owner.thread = null;
        this.owner.handler = null;
    }
}
