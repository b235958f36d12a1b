/*
 * Parses the movie box of a short sample file and checks the values read from it. These are the
 * duration, the per-track sample counts, offsets, sizes, timestamps and sync samples, and the
 * codec data of the video and audio sample entries. The helpers walk the box tree: readMovieBox
 * skips top-level boxes until it reaches the movie box, track picks a track by handler type, and
 * sampleTableBox reaches the sample table below it.
 */
package com.elvovia.ad.internal.movie.partialcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.util.ByteBufferChain;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Reads the movie box of stubs/data/movie.mp4 (2 s, 160x90 H.264 at 15 fps, 22050 Hz mono AAC). */
public class Mp4ParserTest {

    static byte[] movie() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/data/movie.mp4"));
    }

    static Mp4.MovieBox readMovieBox(byte[] file) throws Exception {
        // The whole file goes in as one chunk, and limit is set to the file's length so reads can
        // reach all of it.
        ByteBufferChain chain = new ByteBufferChain(0);
        chain.chunks.addLast(new ByteBufferChain.Chunk(file, 0, file.length, 0));
        chain.limit = file.length;
        byte[] type = new byte[4];
        while (true) {
            int start = chain.position;
            // Each top-level box begins with a 4-byte size, read unsigned, followed by a 4-byte
            // type. The size includes this header, so start + size is where the next box begins.
            long size = Mp4.toUnsigned(chain.readInt());
            chain.readBytes(type);
            if (Arrays.equals(type, Mp4.Box.typeOf(Mp4.MovieBox.class))) {
                return (Mp4.MovieBox) Mp4.parseBox(chain, size, type, new byte[16], 8, null);
            }
            chain.seek((int) (start + size));
        }
    }

    static Mp4.MediaBox track(Mp4.MovieBox movie, String handlerType) {
        for (Mp4.Box box : movie.children) {
            if (box instanceof Mp4.TrackBox) {
                Mp4.MediaBox media = Mp4Parser.findChild(box, Mp4.MediaBox.class);
                Mp4.HandlerBox handler = Mp4Parser.findChild(media, Mp4.HandlerBox.class);
                // Handler types are four ASCII bytes, such as vide or soun.
                if (Arrays.equals(handler.handlerType, handlerType.getBytes())) {
                    return media;
                }
            }
        }
        // Names the missing handler type when no track matches.
        throw new AssertionError(handlerType);
    }

    static Mp4.SampleTableBox sampleTableBox(Mp4.MediaBox media) {
        return Mp4Parser.findChild(Mp4Parser.findChild(media, Mp4.MediaInformationBox.class), Mp4.SampleTableBox.class);
    }

    @Test
    public void readsDurationSampleTablesAndCodecData() throws Exception {
        Mp4.MovieBox movie = readMovieBox(movie());
        Mp4.MovieHeaderBox header = Mp4Parser.findChild(movie, Mp4.MovieHeaderBox.class);
        // Duration over timescale gives seconds; multiplying by 1000 first gives 2000 ms for the 2
        // s file.
        assertEquals(2000, header.duration * 1000 / header.timescale);

        Mp4.MediaBox video = track(movie, "vide");
        Mp4.SampleTableBox videoStbl = sampleTableBox(video);
        Mp4Parser.SampleTable videoTable = new Mp4Parser.SampleTable(
                Mp4Parser.findChild(video, Mp4.MediaHeaderBox.class).timescale, videoStbl, null);
        // 30 samples: 2 s at 15 fps.
        assertEquals(30, videoTable.sampleCount);
        assertEquals(2515, videoTable.getSampleOffset(0));
        assertEquals(1957, videoTable.getSampleSize(0));
        // Video sample 0 ends at 2515 + 1957 = 4472, where audio sample 1 starts. So video sample
        // 1 at 4905 shows the tracks are interleaved, and a table that only added sizes within one
        // track would get this offset wrong.
        assertEquals(4905, videoTable.getSampleOffset(1));
        assertEquals(19188, videoTable.getSampleOffset(29));
        // 66666 is one frame at 15 fps in microseconds, 1,000,000 / 15 truncated.
        assertEquals(66666, videoTable.timestamps[1]);
        assertEquals(0, videoTable.getCompositionTimeOffset(1));
        assertTrue(videoTable.isSyncSample(0));
        assertFalse(videoTable.isSyncSample(1));
        // Sync samples fall at 0 and 15 but not at 1: one key frame each second.
        assertTrue(videoTable.isSyncSample(15));
        assertTrue(videoTable.isLastSample(29));

        Mp4.AvcSampleEntry avc = Mp4Parser.findChild(
                Mp4Parser.findChild(videoStbl, Mp4.SampleDescriptionBox.class), Mp4.AvcSampleEntry.class);
        assertEquals(160, avc.width);
        assertEquals(90, avc.height);
        Mp4.AvcConfigurationBox avcC = Mp4Parser.findChild(avc, Mp4.AvcConfigurationBox.class);
        assertEquals(66, avcC.profile);
        assertEquals(11, avcC.level);
        assertEquals(24, avcC.sequenceParameterSets[0].length);
        assertEquals(0x67, avcC.sequenceParameterSets[0][0]);
        assertArrayEquals(new byte[]{0x68, (byte) 0xcb, (byte) 0x8c, (byte) 0xb2}, avcC.pictureParameterSets[0]);

        Mp4.MediaBox audio = track(movie, "soun");
        Mp4.SampleTableBox audioStbl = sampleTableBox(audio);
        Mp4Parser.SampleTable audioTable = new Mp4Parser.SampleTable(
                Mp4Parser.findChild(audio, Mp4.MediaHeaderBox.class).timescale, audioStbl, null);
        assertEquals(45, audioTable.sampleCount);
        // Audio sample 0 runs from 2248 to 2515, ending right where video sample 0 begins.
        assertEquals(2248, audioTable.getSampleOffset(0));
        assertEquals(267, audioTable.getSampleSize(0));
        assertEquals(4472, audioTable.getSampleOffset(1));
        Mp4.Mp4aSampleEntry mp4a = Mp4Parser.findChild(
                Mp4Parser.findChild(audioStbl, Mp4.SampleDescriptionBox.class), Mp4.Mp4aSampleEntry.class);
        assertEquals(22050, mp4a.sampleRate);
        // The sample entry of an MP4 says 2; the AudioSpecificConfig below says mono.
        assertEquals(2, mp4a.channelCount);
        Mp4.EsdsBox esds = Mp4Parser.findChild(mp4a, Mp4.EsdsBox.class);
        Mp4.EsdsBox.DecoderSpecificInfo info = Mp4Parser.findDescriptor(
                Mp4Parser.findDescriptor(esds.esDescriptor, Mp4.EsdsBox.DecoderConfigDescriptor.class),
                Mp4.EsdsBox.DecoderSpecificInfo.class);
        assertArrayEquals(new byte[]{0x13, (byte) 0x88, 0x56, (byte) 0xe5, 0x00}, info.data);
    }
}
