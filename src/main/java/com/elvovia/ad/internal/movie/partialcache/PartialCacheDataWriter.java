/*
 * Appends one received chunk of an MP4 file to a request's cached bytes, then moves the request
 * forward as far as those bytes allow. While metadata is awaited, a resumable box walker kept in
 * the parser reads top-level boxes until the movie box is fully cached and parsed. It then pulls
 * out the duration, AVC and AAC configs and sample tables, and posts the resulting formats to the
 * player's handler. From then on, each call hands every fully cached sample, in file order, to the
 * manager's queues and wakes the chunk loader once all queues in use are ready. Progress lives
 * across calls in the request state, the parser's counters and reader, and the buffer's position
 * and limit.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaFormat;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.MetaDataPreparedHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerHandlerRunnable;
import com.elvovia.ad.internal.util.ByteBufferChain;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives a chunk of movie data, appends it to the in memory cache and parses what has arrived so far.
 */
public class PartialCacheDataWriter implements ResultHandler {
    /**
     * Receives every error for the request, takes the parsed samples, and supplies the player
     * through its owner field.
     */
    public final PartialCacheDataManager listener;
    // The data source this task belongs to.
    public final DataSource dataSource;
    // Number of bytes in the chunk.
    public final int size;
    // Position of the chunk's first byte within data.
    public final int offsetInData;
    // Position of the chunk's first byte within the movie file.
    public final int offsetInFile;
    // Holds the chunk.
    public final byte[] data;

    /**
     * Only stores its arguments; the array reference itself is kept and later handed to the buffer
     * chain, not copied here.
     */
    public PartialCacheDataWriter(final PartialCacheDataManager listener,
                           final DataSource dataSource,
                           final int size, final int offsetInData,
                           final int offsetInFile, final byte[] data) {
        this.listener = listener;
        this.dataSource = dataSource;
        this.size = size;
        this.offsetInData = offsetInData;
        this.offsetInFile = offsetInFile;
        this.data = data;
    }

    /**
     * Runs the append, metadata and sample stages in that order within one call, so a chunk that
     * completes the metadata also delivers any samples already cached.
     */
    @Override
    public void onResult(final Object arg) {
        // The argument must be a PartialCacheRequest, or the cast throws ClassCastException.
        final PartialCacheRequest request = (PartialCacheRequest) arg;
        // Chunks for a request that already failed, or whose data source is now a different one,
        // are dropped without a report.
        if (request.state == PartialCacheRequest.State.ERROR || request.dataSource != this.dataSource) {
            // don't care.
            return;
        }
        // A zero or negative size is reported as an error before the buffer is touched.
        if (size <= 0) {
            listener.handleError(request, new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_RECEIVED_DATA_NON_POSITIVE_SIZE,
                    String.format("onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", offsetInData, size, offsetInFile)));
            return;
        }
        ByteBufferChain ch = request.buffer;
        // The chunk has to start exactly where the cached data ends.
        Result<Void> res;
        // The limit is the file offset just past the last cached byte: with limit 4096, a chunk is
        // accepted only if its offsetInFile is 4096.
        if (offsetInFile != ch.limit) {
            res = VoidResult.ofError(new AdException(ErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY,
                    String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                            ch.position, ch.limit, offsetInData, size, offsetInFile)));
        } else if (size <= 0) {
            res = VoidResult.ofError(new AdException(ErrorCode.BYTE_BUFFER_CHAIN_APPEND_NON_POSITIVE_SIZE,
                    String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                            ch.position, ch.limit, offsetInData, size, offsetInFile)));
        } else {
            // The new chunk is placed at file offset ch.limit, and the limit then grows by its
            // size, for example from 4096 to 5120 for a 1024-byte chunk.
            ch.chunks.addLast(new ByteBufferChain.Chunk(data, offsetInData, size, ch.limit));
            ch.limit += size;
            res = VoidResult.ofSuccess();
        }
        if (!res.success) {
            listener.handleError(request, res.error);
            return;
        }

        if (request.state == PartialCacheRequest.State.WAITING_METADATA) {
            Mp4Parser parser = (Mp4Parser) request.parser;
            ByteBufferChain buffer = request.buffer;
            boolean sampleTableFound;
            // Once metadata has been parsed, the walk is skipped and the request goes straight to
            // the prepared step.
            if (parser.metadataParsed) {
                sampleTableFound = true;
            } else {
                // The reader is created on the first call and kept in the parser, so a box header
                // split across two chunks resumes where it stopped; it is dropped again after a
                // successful parse.
                if (parser.boxReader == null) {
                    parser.boxReader = new Mp4.BoxReader(buffer, parser.logger);
                }
                Mp4.BoxReader reader = parser.boxReader;
                if (reader.movieBox == null) {
                    // Reads top level boxes until the movie box is parsed or more data is needed.
                    while (true) {
                        // Each state reads its header field only when enough bytes are cached; a
                        // break leaves the switch and then the loop, keeping the state for the
                        // next chunk, while continue moves on to the next step.
                        switch (reader.state) {
                            case BeforeBox: {
                                // The header size is rebuilt for each box, because InBox subtracts
                                // it from the box size to find the body end.
                                reader.headerSize = 0L;
                                ByteBufferChain source = reader.buffer;
                                if (source.limit < source.position + 4) {
                                    break;
                                }
                                // The 32-bit size field is stored in a long via Mp4.toUnsigned; 0
                                // and 1 are handled specially in AfterType.
                                reader.size = Mp4.toUnsigned(source.readInt());
                                reader.state = Mp4.BoxReader.State.AfterSize;
                                reader.headerSize += 4L;
                                continue;
                            }
                            case AfterSize: {
                                ByteBufferChain source = reader.buffer;
                                if (source.limit < source.position + 4) {
                                    break;
                                }
                                source.readBytes(reader.type);
                                reader.state = Mp4.BoxReader.State.AfterType;
                                reader.headerSize += 4L;
                                continue;
                            }
                            case AfterType: {
                                // With a size of 0, the loop stops for this call, and the next
                                // chunk resumes at AfterExtendedSze.
                                if (reader.size == 0L) {
                                    reader.state = Mp4.BoxReader.State.AfterExtendedSze;
                                    break;
                                }
                                // A size of 1 means a 64-bit size follows the type, making the
                                // header 16 bytes.
                                if (reader.size == 1L) {
                                    ByteBufferChain source = reader.buffer;
                                    if (source.limit < source.position + 8) {
                                        break;
                                    }
                                    reader.size = source.readLong();
                                    reader.state = Mp4.BoxReader.State.AfterExtendedSze;
                                    reader.headerSize += 8L;
                                    continue;
                                }
                                reader.state = Mp4.BoxReader.State.AfterExtendedSze;
                                continue;
                            }
                            case AfterExtendedSze: {
                                // A uuid box carries an extra user type after the header, which is
                                // counted into the header size.
                                if (Arrays.equals(reader.type, Mp4.Box.UUID_TYPE)) {
                                    ByteBufferChain source = reader.buffer;
                                    if (source.limit < source.position + reader.userType.length) {
                                        break;
                                    }
                                    source.readBytes(reader.userType);
                                    reader.state = Mp4.BoxReader.State.InBox;
                                    reader.headerSize += 16L;
                                    continue;
                                }
                                reader.state = Mp4.BoxReader.State.InBox;
                                continue;
                            }
                            case InBox: {
                                // The buffer position sits just past the header, so the body ends
                                // at position + size - headerSize: a box at 100 with size 500 and
                                // an 8-byte header gives 108 + 500 - 8 = 600.
                                long boxEndInFile = reader.buffer.position + reader.size - reader.headerSize;
                                int boxEnd = (int) boxEndInFile;
                                ByteBufferChain source = reader.buffer;
                                // The movie box is parsed only once all of its bytes are cached;
                                // after a parse the loop ends, and the non-null movieBox stops
                                // further walking.
                                if (Arrays.equals(reader.type, Mp4.Box.typeOf(Mp4.MovieBox.class))) {
                                    if (source.limit < boxEnd) {
                                        break;
                                    }
                                    try {
                                        reader.movieBox = (Mp4.MovieBox) Mp4.parseBox(source, reader.size, reader.type,
                                                reader.userType, (int) reader.headerSize, reader.logger);
                                    } catch (Mp4.BoxParseException e) {
                                        // A broken movie box fails the request, so the player reports it.
                                        String errorMessage = "Ad parse error " + e.getMessage();
                                        listener.handleError(request, new AdException(
                                                ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, errorMessage));
                                        return;
                                    }
                                    break;
                                }
                                // Any other box is skipped only once its whole body is cached, so
                                // a media data box placed before the movie box must be fully
                                // downloaded first; a size smaller than its header, or an end
                                // beyond int range, leaves the walk stuck in InBox.
                                if (reader.size < reader.headerSize || boxEndInFile > Integer.MAX_VALUE
                                        || source.limit < boxEnd) {
                                    break;
                                }
                                // Seeking to the box end skips its body, and the walk returns to
                                // reading the next header.
                                source.seek(boxEnd);
                                reader.state = Mp4.BoxReader.State.BeforeBox;
                                continue;
                            }
                        }
                        break;
                    }
                }
                Mp4.MovieBox movieBox;
                // The extraction runs once, on the call where the walk first produced a movie box.
                if (!parser.metadataParsed && (movieBox = parser.boxReader.movieBox) != null) {
                    parser.movieBox = movieBox;
                    boolean tracksFound = false;
                    Mp4.MovieHeaderBox movieHeader;
                    // The movie header must exist with a non-zero timescale, both for the division
                    // below and because otherwise tracksFound stays false and the request fails.
                    if ((movieHeader = Mp4Parser.findChild(movieBox, Mp4.MovieHeaderBox.class)) != null
                            && movieHeader.timescale != 0) {
                        // Duration is converted to milliseconds: 90000 units at timescale 600
                        // gives 90000 * 1000 / 600 = 150000 ms.
                        parser.durationMs = (int) (movieHeader.duration * 1000L / movieHeader.timescale);
                        List<Mp4.TrackBox> tracks = new ArrayList<>();
                        for (Mp4.Box child : parser.movieBox.children) {
                            if (child instanceof Mp4.TrackBox) {
                                tracks.add((Mp4.TrackBox) child);
                            }
                        }
                        // tracksFound starts true, and any track missing a required box sets it
                        // false and stops the scan; tracks whose handler is neither vide nor soun
                        // are passed over.
                        tracksFound = true;
                        for (Mp4.TrackBox track : tracks) {
                            Mp4.MediaBox media = Mp4Parser.findChild(track, Mp4.MediaBox.class);
                            if (media == null) {
                                tracksFound = false;
                                break;
                            }
                            Mp4.MediaHeaderBox mediaHeader = Mp4Parser.findChild(media, Mp4.MediaHeaderBox.class);
                            Mp4.HandlerBox handler = Mp4Parser.findChild(media, Mp4.HandlerBox.class);
                            if (handler == null) {
                                tracksFound = false;
                                break;
                            }
                            // For a vide track, the sample table is built from the media header's
                            // timescale, and an avc1 entry with at least one SPS and PPS is
                            // required; only the first of each is used.
                            if (Arrays.equals(handler.handlerType, "vide".getBytes())) {
                                Mp4.MediaInformationBox mediaInfo = Mp4Parser.findChild(media, Mp4.MediaInformationBox.class);
                                if (mediaInfo == null) {
                                    tracksFound = false;
                                    break;
                                }
                                Mp4.SampleTableBox sampleTableBox = Mp4Parser.findChild(mediaInfo, Mp4.SampleTableBox.class);
                                if (mediaHeader == null) {
                                    tracksFound = false;
                                    break;
                                }
                                parser.videoSampleTable = new Mp4Parser.SampleTable(mediaHeader.timescale, sampleTableBox, parser.logger);
                                Mp4.SampleDescriptionBox description;
                                Mp4.VisualSampleEntry sampleEntry;
                                Mp4.AvcConfigurationBox avcConfig;
                                if (sampleTableBox == null
                                        || (description = Mp4Parser.findChild(sampleTableBox, Mp4.SampleDescriptionBox.class)) == null
                                        || (sampleEntry = Mp4Parser.findChild(description, Mp4.AvcSampleEntry.class)) == null
                                        || (avcConfig = Mp4Parser.findChild(sampleEntry, Mp4.AvcConfigurationBox.class)) == null
                                        || avcConfig.sequenceParameterSets == null
                                        || avcConfig.sequenceParameterSets.length == 0
                                        || avcConfig.pictureParameterSets == null
                                        || avcConfig.pictureParameterSets.length == 0) {
                                    tracksFound = false;
                                    break;
                                }
                                // The parameter sets are handed over with a start code in front.
                                ByteBuffer sps = ByteBuffer.allocate(avcConfig.sequenceParameterSets[0].length + 4);
                                sps.put(new byte[]{0, 0, 0, 1});
                                sps.put(avcConfig.sequenceParameterSets[0]);
                                sps.rewind();
                                ByteBuffer pps = ByteBuffer.allocate(avcConfig.pictureParameterSets[0].length + 4);
                                pps.put(new byte[]{0, 0, 0, 1});
                                pps.put(avcConfig.pictureParameterSets[0]);
                                pps.rewind();
                                parser.videoConfig = new VideoConfig(sampleEntry.width, sampleEntry.height, sps, pps,
                                        avcConfig.profile, avcConfig.level);
                            }
                            // For a soun track, an mp4a entry whose esds holds a decoder config
                            // with decoder-specific info is required, and those info bytes become
                            // the codec-specific data.
                            if (Arrays.equals(handler.handlerType, "soun".getBytes())) {
                                Mp4.MediaInformationBox mediaInfo = Mp4Parser.findChild(media, Mp4.MediaInformationBox.class);
                                if (mediaInfo == null) {
                                    tracksFound = false;
                                    break;
                                }
                                Mp4.SampleTableBox sampleTableBox = Mp4Parser.findChild(mediaInfo, Mp4.SampleTableBox.class);
                                if (mediaHeader == null) {
                                    tracksFound = false;
                                    break;
                                }
                                parser.audioSampleTable = new Mp4Parser.SampleTable(mediaHeader.timescale, sampleTableBox, parser.logger);
                                Mp4.SampleDescriptionBox description;
                                Mp4.AudioSampleEntry sampleEntry;
                                Mp4.EsdsBox esds;
                                Mp4.EsdsBox.DecoderConfigDescriptor decoderConfig;
                                Mp4.EsdsBox.DecoderSpecificInfo specificInfo;
                                if (sampleTableBox == null
                                        || (description = Mp4Parser.findChild(sampleTableBox, Mp4.SampleDescriptionBox.class)) == null
                                        || (sampleEntry = Mp4Parser.findChild(description, Mp4.Mp4aSampleEntry.class)) == null
                                        || (esds = Mp4Parser.findChild(sampleEntry, Mp4.EsdsBox.class)) == null
                                        || (decoderConfig = Mp4Parser.findDescriptor(esds.esDescriptor, Mp4.EsdsBox.DecoderConfigDescriptor.class)) == null
                                        || (specificInfo = Mp4Parser.findDescriptor(decoderConfig, Mp4.EsdsBox.DecoderSpecificInfo.class)) == null) {
                                    tracksFound = false;
                                    break;
                                }
                                parser.audioConfig = new AudioConfig(sampleEntry.sampleRate, sampleEntry.channelCount,
                                        ByteBuffer.wrap(specificInfo.data));
                            }
                        }
                    }
                    // A movie lacking the boxes required above fails the request with the same
                    // prepare error as a broken movie box.
                    if (!tracksFound) {
                        // A movie without the boxes this player plays (AVC video, AAC audio) fails the
                        // request like a broken movie box.
                        listener.handleError(request, new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED));
                        return;
                    }
                    // Setting metadataParsed stops any later call from walking or re-extracting,
                    // and the reader is no longer needed.
                    parser.boxReader = null;
                    parser.metadataParsed = true;
                    sampleTableFound = true;
                } else {
                    // Without a movie box yet, the request stays in WAITING_METADATA until a later
                    // chunk completes it.
                    sampleTableFound = false;
                }
            }

            if (sampleTableFound) {
                // The state changes before the formats are posted, so the sample stage below also
                // runs within this same call.
                request.state = PartialCacheRequest.State.RECEIVED_METADATA;
                final int durationMs = ((Mp4Parser) request.parser).durationMs;
                final Mp4FormatParser formatParser = (Mp4FormatParser) request.parser;
                // Each format is built only once; for video/avc, csd-0 carries the SPS and csd-1
                // the PPS.
                if (formatParser.videoFormat == null && formatParser.videoConfig != null) {
                    VideoConfig videoConfig = formatParser.videoConfig;
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoConfig.width, videoConfig.height);
                    format.setByteBuffer("csd-0", videoConfig.sps);
                    format.setByteBuffer("csd-1", videoConfig.pps);
                    format.setInteger("profile", videoConfig.profile);
                    format.setInteger("level", videoConfig.level);
                    formatParser.videoFormat = format;
                }
                final MediaFormat videoFormat = formatParser.videoFormat;
                if (formatParser.audioFormat == null && formatParser.audioConfig != null) {
                    AudioConfig audioConfig = formatParser.audioConfig;
                    // For audio/mp4a-latm, csd-0 carries the decoder-specific bytes taken from the
                    // esds box.
                    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", audioConfig.sampleRate,
                            audioConfig.channelCount);
                    format.setByteBuffer("csd-0", audioConfig.codecSpecificData);
                    formatParser.audioFormat = format;
                }
                final MediaFormat audioFormat = formatParser.audioFormat;
                // hasAudio later decides whether audio samples are queued and whether audio
                // readiness is waited for.
                request.hasAudio = (audioFormat != null);

                PartialCacheMoviePlayer moviePlayer = (PartialCacheMoviePlayer) listener.owner;
                final MetaDataPreparedHandler handlerForPreparation = new MetaDataPreparedHandler(
                        moviePlayer, durationMs, videoFormat, audioFormat);
                // The preparation is posted to the player's handler rather than called directly,
                // so it runs on whatever thread that handler serves.
                moviePlayer.handler.post(new PlayerHandlerRunnable(moviePlayer, handlerForPreparation));
            }
        }
        if (request.state == PartialCacheRequest.State.RECEIVED_METADATA) {
            Mp4Parser parser = (Mp4Parser) request.parser;
            ByteBufferChain buffer = request.buffer;
            List<SampleInfo> videoSamples = new ArrayList<>();
            List<SampleInfo> audioSamples = new ArrayList<>();
            Result<Parser.Samples> samplesResult;
            // Takes the samples in file order as long as they are fully cached.
            while (true) {
                // A track that is exhausted, or audio when there is none, gets Integer.MAX_VALUE,
                // so the track with the lower next offset is read first and the cache is walked in
                // file order.
                int nextVideoOffset = parser.nextVideoSample < parser.videoSampleTable.sampleCount
                        ? parser.videoSampleTable.getSampleOffset(parser.nextVideoSample) : Integer.MAX_VALUE;
                int nextAudioOffset = parser.audioConfig != null && parser.nextAudioSample < parser.audioSampleTable.sampleCount
                        ? parser.audioSampleTable.getSampleOffset(parser.nextAudioSample) : Integer.MAX_VALUE;
                Result<?> readResult;
                if (nextVideoOffset < nextAudioOffset) {
                    Mp4Parser.SampleTable table = parser.videoSampleTable;
                    int index = parser.nextVideoSample;
                    int sampleOffset = table.getSampleOffset(index);
                    int sampleSize = table.getSampleSize(index);
                    // A sample without a timestamp entry is given -1.
                    long timestamp = table.timestamps.length <= index ? -1L : table.timestamps[index];
                    int compositionTimeOffset = table.getCompositionTimeOffset(index);
                    boolean isSyncSample = table.isSyncSample(index);
                    // The loop stops at the first sample not fully cached: offset 5000 with size
                    // 800 needs a limit of at least 5800, and the next chunk resumes from the same
                    // index.
                    if (sampleOffset + sampleSize > buffer.limit) {
                        samplesResult = Result.ofValue(new Parser.Samples(videoSamples, audioSamples));
                        break;
                    }
                    // The slice points at the cached data with an offset; the counter advances
                    // only after both the seek and the read succeed.
                    if ((readResult = buffer.seek(sampleOffset)).success && (readResult = buffer.readSlice(sampleSize)).success) {
                        ByteBufferChain.Slice slice = (ByteBufferChain.Slice) readResult.value;
                        parser.nextVideoSample++;
                        videoSamples.add(new SampleInfo(slice.data, slice.offset, sampleSize, timestamp,
                                compositionTimeOffset, isSyncSample, table.isLastSample(index)));
                        continue;
                    }
                } else {
                    // Reaching this branch with equal offsets includes both tracks being exhausted
                    // at Integer.MAX_VALUE, which ends the loop with what was gathered.
                    if (nextAudioOffset >= nextVideoOffset) {
                        samplesResult = Result.ofValue(new Parser.Samples(videoSamples, audioSamples));
                        break;
                    }
                    Mp4Parser.SampleTable table = parser.audioSampleTable;
                    int index = parser.nextAudioSample;
                    int sampleOffset = table.getSampleOffset(index);
                    int sampleSize = table.getSampleSize(index);
                    long timestamp = table.timestamps.length <= index ? -1L : table.timestamps[index];
                    int compositionTimeOffset = table.getCompositionTimeOffset(index);
                    boolean isSyncSample = table.isSyncSample(index);
                    if (sampleOffset + sampleSize > buffer.limit) {
                        samplesResult = Result.ofValue(new Parser.Samples(videoSamples, audioSamples));
                        break;
                    }
                    if ((readResult = buffer.seek(sampleOffset)).success && (readResult = buffer.readSlice(sampleSize)).success) {
                        ByteBufferChain.Slice slice = (ByteBufferChain.Slice) readResult.value;
                        parser.nextAudioSample++;
                        audioSamples.add(new SampleInfo(slice.data, slice.offset, sampleSize, timestamp,
                                compositionTimeOffset, isSyncSample, table.isLastSample(index)));
                        continue;
                    }
                }
                // Reached only when a seek or read failed, and that failure is reported for the
                // request.
                samplesResult = Result.ofError(readResult.error);
                break;
            }
            if (!samplesResult.success) {
                listener.handleError(request, samplesResult.error);
                return;
            }

            boolean videoReady = listener.enqueueVideoChunks(samplesResult.value.videoSamples);
            // When there is no audio, the audio queue counts as ready and enqueueAudioChunks is
            // not called.
            boolean audioReady = !request.hasAudio || listener.enqueueAudioChunks(samplesResult.value.audioSamples);

            // The loader is told only when every queue in use is ready.
            if (videoReady && audioReady) {
                // The request's data source must be a ChunkLoader here.
                ChunkLoader chunkLoader = (ChunkLoader) request.dataSource;
                chunkLoader.onDataReady();
            }
        }
    }


}
