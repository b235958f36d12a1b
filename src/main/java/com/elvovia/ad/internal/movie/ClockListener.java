package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioPlayer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackWrapper;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioWriteTask;
import com.elvovia.ad.internal.movie.partialcache.audio.SampleQueue;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutput;
import com.elvovia.ad.internal.movie.partialcache.video.VideoBuffer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoStream;
import com.elvovia.ad.internal.view.PlaybackCompleteTask;
import com.elvovia.ad.internal.view.PlaybackStallTask;

import java.util.Iterator;

/**
 * Handles one clock tick. timeUs is the playback time: the movie's position moves on to it and its
 * buffers are filled ahead of it, and it is the segment's current time for the trimming and
 * rendering below.
 */
public class ClockListener implements ResultHandler {

    public final long timeUs;
    public final PartialCacheMoviePlayer movie;

    public ClockListener(@NonNull PartialCacheMoviePlayer movie, long timeUs) {
        this.movie = movie;
        this.timeUs = timeUs;
    }

    @Override
    public void onResult(@Nullable Object result) {
        CacheSegment segment = (CacheSegment) result;
        // Ticks that arrive after a pause, stall or completion are dropped; only PLAYING advances.
        if (movie.state != PartialCacheMoviePlayer.PlayerState.PLAYING) {
            return;
        }

        movie.updatePosition(timeUs);

        // 最後まで再生完了
        if (PartialCacheMoviePlayer.isReachToEnd(movie, timeUs)) {
            // Completion: clocks stop and audio and video are halted before the overlay and the ad
            // view are notified, each on its own (main-thread) handler, as the view touches views.
            PartialCacheMoviePlayer movie = this.movie;
            movie.state = PartialCacheMoviePlayer.PlayerState.COMPLETE;
            movie.stopAnimator();
            // audio停止
            movie.audioPlayer.pause(segment);
            // videoも停止
            movie.videoRenderer.releaseVideo(segment);
            movie.overlay.handler.post(new PlaybackCompleteTask(movie.overlay));
            movie.mainHandler.post(new CompletionTask(movie));
            return;
        }

        // 先のデータが足りなければ再生を止める
        if (!PartialCacheMoviePlayer.isBufferReady(movie, timeUs)) {
            // Stall: same teardown as completion, then a StallTask is posted to the movie handler
            // instead of a completion event.
            PartialCacheMoviePlayer movie = this.movie;
            movie.state = PartialCacheMoviePlayer.PlayerState.STALL;
            movie.stopAnimator();
            // audio停止
            movie.audioPlayer.pause(segment);
            // videoも停止
            movie.videoRenderer.releaseVideo(segment);
            movie.overlay.handler.post(new PlaybackStallTask(movie.overlay));
            movie.handler.post(new StallTask(movie));
            return;
        }

        PartialCacheMoviePlayer movie = this.movie;
        // 全モジュールの現在時刻を更新して、もう不要になったbufferを削除する
        segment.positionUs = timeUs;

        // audioQueueの更新
        AudioPlayer audioPlayer = movie.audioPlayer;
        if (audioPlayer.state != AudioPlayer.PlayerState.INIT_SOUND_TRACK_LESS) {
            // timeUsより前のsampleを、直前の1つだけ残して削除する
            SampleQueue queue = segment.audioQueue;
            // Counts the leading queued samples (pendingFrames) earlier than timeUs. The loop stops
            // on the first sample at or after timeUs without counting it.
            int count = 0;
            Iterator iterator = queue.pendingFrames.iterator();
            while (iterator.hasNext() && ((SampleInfo) iterator.next()).timeUs < timeUs) {
                count++;
            }
            // Some queued sample is at or after timeUs, so count-1 samples are dropped and the
            // last earlier one is kept. Example: samples 0, 20, 40, 60 with timeUs 50 gives count
            // 3, removes 0 and 20, and leaves 40 and 60.
            if (count != queue.pendingFrames.size()) {
                while (--count > 0) {
                    queue.pendingFrames.pollFirst();
                }
            } else {
                // Every queued sample is earlier than timeUs, including the empty case, so the
                // waiting samples (readyFrames) decide what to keep.
                int pendingCount = 0;
                Iterator pendingIterator = queue.readyFrames.iterator();
                while (pendingIterator.hasNext() && ((SampleInfo) pendingIterator.next()).timeUs < timeUs) {
                    pendingCount++;
                }
                // Everything is behind timeUs, or both queues are empty, so both queues are
                // emptied.
                if (pendingCount == queue.readyFrames.size()) {
                    queue.pendingFrames.clear();
                    queue.readyFrames.clear();
                } else if (pendingCount == 0) {
                    while (queue.pendingFrames.size() > 1) {
                        queue.pendingFrames.pollFirst();
                    }
                } else {
                    // The sample just before timeUs is still waiting, so all queued samples go and
                    // readyFrames keeps only that one.
                    queue.pendingFrames.clear();
                    while (--pendingCount > 0) {
                        queue.readyFrames.pollFirst();
                    }
                }
            }
        }

        // 現在時刻から1秒先までのaudioをAudioTrackへ書き込み
        if (audioPlayer.state == AudioPlayer.PlayerState.PLAYING_ENABLED) {
            AudioDecoder decoder = segment.audioDecoder;
            if (decoder.state == AudioDecoder.DecoderState.READY ||
                    decoder.state == AudioDecoder.DecoderState.PLAYING) {
                decoder.state = AudioDecoder.DecoderState.PLAYING;
                // Decoded audio is written up to one second (1,000,000 µs) past the current time.
                decoder.startTimeUs = timeUs + 1000 * 1000;
                while (true) {
                    if (decoder.pendingOutputs.isEmpty()) {
                        break;
                    }
                    AudioDecoder.OutputEvent e = decoder.pendingOutputs.peekFirst();
                    // Format-change events map to -1, so they always pass the bound and are
                    // applied in order before the buffers after them.
                    long v = (e.type == AudioDecoder.OutputType.OUTPUT_FORMAT_CHANGE) ? -1 : e.buffer.bufferInfo.presentationTimeUs;
                    if (v < decoder.startTimeUs) {
                        AudioDecoder.OutputEvent event = decoder.pendingOutputs.pollFirst();
                        if (event.type == AudioDecoder.OutputType.OUTPUT_FORMAT_CHANGE) {
                            ((AudioTrackWrapper) decoder.buffers).setFormat(event.format);
                            continue;
                        }
                        // Audio BufferをAudioTrackへ書き込み
                        byte[] b = decoder.copyOutputBytes(event.buffer);
                        AudioTrackWrapper sink = (AudioTrackWrapper) decoder.buffers;
                        // The write runs on the sink's handler, not on this thread.
                        sink.handler.post(new AudioWriteTask(sink, b));
                        continue;
                    }
                    break;
                }
            }
        }

        // videoの描画と不要になったsampleの削除
        VideoStream videoStream = segment.videoStream;
        if (videoStream != null) {
            VideoBuffer videoBuffer = segment.videoBuffer;
            // Computed before rendering and discarding. The stream is released after them once
            // input has ended and time is past the last sample.
            boolean reachedEnd = videoBuffer.finished && timeUs > videoBuffer.position;
            if (videoStream.state == VideoStream.State.READY ||
                    videoStream.state == VideoStream.State.PLAYING) {
                videoStream.state = VideoStream.State.PLAYING;
                videoStream.lastPresentationTimeUs = timeUs;
                // Only the latest frame before timeUs is rendered; older frames are released
                // without rendering.
                if (videoStream.hasPendingOutputBefore(timeUs)) {
                    // 最後の1フレームだけ描画し、それより前のものは描画せずに解放する
                    CodecOutput output = videoStream.pendingOutputs.pollFirst();
                    while (videoStream.hasPendingOutputBefore(timeUs)) {
                        videoStream.codec.releaseOutputBuffer(output, false);
                        output = videoStream.pendingOutputs.pollFirst();
                    }
                    videoStream.codec.releaseOutputBuffer(output, true);
                }
            }
            // Runs once per new lastSyncTimestampUs value, and only after playback has reached it;
            // discardedUntilUs records the value already applied. The samples queued before that
            // key frame go, so a new decoder is fed from it rather than from the start.
            if (videoBuffer.lastSyncTimestampUs != videoBuffer.discardedUntilUs && videoBuffer.lastSyncTimestampUs <= timeUs) {
                while (!videoBuffer.queuedSamples.isEmpty() && videoBuffer.queuedSamples.peekFirst().timeUs < videoBuffer.lastSyncTimestampUs) {
                    videoBuffer.queuedSamples.pollFirst();
                }
                videoBuffer.discardedUntilUs = videoBuffer.lastSyncTimestampUs;
            }
            // After release the field is null, so later ticks skip this whole video block.
            if (reachedEnd && segment.videoStream != null) {
                segment.videoStream.release();
                segment.videoStream = null;
            }
        }

    }

}
