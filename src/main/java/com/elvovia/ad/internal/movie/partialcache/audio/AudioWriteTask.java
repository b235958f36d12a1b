/*
 * Writes one block of decoded audio bytes to the wrapped AudioTrack on the track's thread.
 * AudioDecoder posts it for outputs it hands over directly, and any write failure is reported
 * through AudioTrackWrapper.reportError.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

public class AudioWriteTask implements Runnable {
    @NonNull public final AudioTrackWrapper track;
    @NonNull public final byte[] data;

    public AudioWriteTask(@NonNull AudioTrackWrapper track, @NonNull byte[] data) {
        this.track = track;
        this.data = data;
    }

    @Override
    public void run() {
        // A task still queued after AudioReleaseTask has moved the track out of PLAYING, or one
        // that runs while the track has no AudioTrack, is dropped without writing.
        if (this.track.state != AudioTrackWrapper.TrackState.PLAYING) {
            return;
        }
        if (this.track.audioTrack == null) {
            return;
        }

        // write returns the number of bytes written or a negative error code. Each of the four
        // error codes handled here maps to its own ErrorCode. Any byte count, including a short
        // write, and any other code leave the task with nothing more to do.
        switch (this.track.audioTrack.write(this.data, 0, this.data.length)) {
            case AudioTrack.ERROR_BAD_VALUE:
                {
                    AdException e =
                            new AdException(
                                    ErrorCode
                                            .AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_BAD_VALUE);
                    AudioTrackWrapper.reportError(this.track, e);
                    break;
                }
            case AudioTrack.ERROR_DEAD_OBJECT:
                {
                    AdException e =
                            new AdException(
                                    ErrorCode
                                            .AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_DEAD_OBJECT);
                    AudioTrackWrapper.reportError(this.track, e);
                    break;
                }
            case AudioTrack.ERROR:
                {
                    AdException e =
                            new AdException(
                                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR);
                    AudioTrackWrapper.reportError(this.track, e);
                    break;
                }
            case AudioTrack.ERROR_INVALID_OPERATION:
                {
                    AdException e =
                            new AdException(
                                    ErrorCode
                                            .AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_INVALID_OPERATION);
                    AudioTrackWrapper.reportError(this.track, e);
                    break;
                }
        }
    }
}
