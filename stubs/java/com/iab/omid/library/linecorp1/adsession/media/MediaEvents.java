// Stand-in (tests and example only): the media events of one video session. Each event is checked
// as OMID checks it and recorded by the session; nothing is measured.
package com.iab.omid.library.linecorp1.adsession.media;

import com.iab.omid.library.linecorp1.adsession.AdSession;
import com.iab.omid.library.linecorp1.adsession.Owner;

/**
 * Each event becomes a text line passed to the session's record method with the flag true; only
 * creation, start, volumeChange, playerStateChange and adUserInteraction check their arguments,
 * while the quartile, pause, resume, buffer, skipped and complete calls do no checks of their own
 * before recording.
 */
public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (adSession.configuration.mediaEventsOwner != Owner.NATIVE) {
            throw new IllegalStateException("Cannot create MediaEvents for a session without native media events");
        }
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        record("media start duration=" + duration + " volume=" + mediaPlayerVolume);
    }

    public void firstQuartile() {
        record("media firstQuartile");
    }

    public void midpoint() {
        record("media midpoint");
    }

    public void thirdQuartile() {
        record("media thirdQuartile");
    }

    public void complete() {
        record("media complete");
    }

    public void pause() {
        record("media pause");
    }

    public void resume() {
        record("media resume");
    }

    public void bufferStart() {
        record("media bufferStart");
    }

    public void bufferFinish() {
        record("media bufferFinish");
    }

    public void skipped() {
        record("media skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        record("media volumeChange volume=" + mediaPlayerVolume);
    }

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) {
            throw new IllegalArgumentException("PlayerState is null");
        }
        record("media playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        record("media adUserInteraction " + interactionType);
    }

    private void record(String event) {
        session.record(event, true);
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
