/*
 * Wraps one platform AudioRecord, maps a channel count and bit depth to its constants, and fails
 * construction if it cannot be initialised.
 */
package net.pelrelin.library.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord

/**
 * The library's capture source, over android.media.AudioRecord: PCM of the given channel count
 * (1 or 2) and sample size (8 or 16 bits).
 */
@SuppressLint("MissingPermission")
class AudioRecordNative(audioSource: Int, sampleRateInHz: Int, channels: Int, bitsPerSample: Int, bufferSizeInBytes: Int) {
    /**
     * Any channel count but 2 becomes mono, and any bit depth but 8 becomes 16-bit.
     */
    private val audioRecord = AudioRecord(audioSource, sampleRateInHz,
            if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO,
            if (bitsPerSample == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeInBytes)

    init {
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            // It is released before throwing, because the caller never gets an instance it could
            // release later.
            audioRecord.release()
            throw IllegalStateException("AudioRecord not initialized")
        }
    }

    fun start() {
        audioRecord.startRecording()
    }

    /** Reads up to size bytes into buffer; returns the count read, or a negative error code. */
    fun read(buffer: ByteArray, size: Int): Int {
        // The read always starts at offset 0, so size must not exceed the buffer's length.
        return audioRecord.read(buffer, 0, size)
    }

    fun stop() {
        try {
            audioRecord.stop()
        } finally {
            audioRecord.release()
        }
    }

    companion object {
        /** Platform capture needs no set-up before the first instance; kept for the recorders' call. */
        @JvmStatic
        fun nativeInit() {
        }
    }
}
