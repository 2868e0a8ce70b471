/*
 * Builds a one-shot AAC-LC encoder and feeds it a single buffer of zeroed 16-bit PCM marked as end
 * of stream. It keeps the first encoded buffer that is not codec config, with the output format
 * and flags, in a SilentAudioFrames. The encoder is released however the try block ends. generate
 * throws if no input buffer comes within 100 ms or no frame comes out after up to 100 polls. When
 * the encoder never reports an output format, the input format is returned in its place.
 */
package com.zenravex.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Encodes one AAC frame of silence with the device's encoder: 1024 mono samples at 44.1 kHz, which
 * is the 23219 µs a frame that the recorder steps by.
 */
public final class SilentAudioGenerator
{
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Samples per AAC frame; at 2 bytes each this sizes the 2048-byte zero buffer queued in
     * generate.
     */
    private static final int SAMPLES = 1024;

    private SilentAudioGenerator()
    {
    }

    public static SilentAudioFrames generate() throws Exception
    {
        MediaFormat inputFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);

        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        SilentAudioFrames frames = new SilentAudioFrames();
        try
        {
            codec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // Waits at most 100000 µs (100 ms) for an input buffer; a negative index means none
            // was free, and generation fails.
            int input = codec.dequeueInputBuffer(100000L);
            if (input < 0)
            {
                throw new IllegalStateException("The AAC encoder took no input.");
            }
            ByteBuffer pcm = codec.getInputBuffer(input);
            // The cap at the buffer's capacity keeps the put below from overflowing a smaller
            // buffer; otherwise 1024 samples × 2 bytes = 2048 bytes.
            int size = Math.min(pcm.capacity(), SAMPLES * 2); // 16-bit samples, all zero
            pcm.clear();
            pcm.put(new byte[size]);
            // Marking the only input as end of stream makes the encoder flush this frame instead
            // of waiting for more PCM.
            codec.queueInputBuffer(input, 0, size, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Polls up to 100 times at 10 ms each, about one second at most, and stops once a
            // frame is kept; a format change may arrive before it.
            for (int tries = 0; tries < 100 && frames.data == null; tries++)
            {
                int output = codec.dequeueOutputBuffer(info, 10000L);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    frames.format = codec.getOutputFormat();
                }
                else if (output >= 0)
                {
                    // Codec-config buffers and empty buffers are passed over; only a buffer with
                    // encoded bytes is kept.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                    {
                        ByteBuffer encoded = codec.getOutputBuffer(output);
                        // Bounds the view to the frame's bytes, so the copy below takes exactly
                        // info.size bytes.
                        encoded.position(info.offset).limit(info.offset + info.size);
                        frames.data = ByteBuffer.allocate(info.size).put(encoded);
                        frames.data.flip();
                        frames.bufferSize = info.size;
                        // The end-of-stream flag belongs to this one-off encode, so it is stripped
                        // from the flags kept with the frame.
                        frames.flags = info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }
                    // Every dequeued output buffer goes back to the encoder, kept or not.
                    codec.releaseOutputBuffer(output, false);
                }
            }
            codec.stop();
        }
        finally
        {
            codec.release();
        }

        // Checked after release, so the encoder is freed before the failure is thrown.
        if (frames.data == null)
        {
            throw new IllegalStateException("The AAC encoder gave no frame.");
        }
        if (frames.format == null)
        {
            frames.format = inputFormat;
        }
        return frames;
    }
}
