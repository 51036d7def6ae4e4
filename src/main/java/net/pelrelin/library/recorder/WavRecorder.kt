/*
 * One background thread writes a placeholder header, appends every buffer it reads while the state
 * is RECORD, then rewrites the header with the byte count. handleStop waits on a latch that the
 * thread opens when it is done, so the file is complete once stop returns.
 */
package net.pelrelin.library.recorder

import net.pelrelin.library.recorder.base.NativeAudioRecorderBase
import net.pelrelin.library.recorder.base.State
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch

/**
 * Records 16-bit PCM to a WAV file: the header is written at the start and its sizes filled in
 * when the recording stops.
 */
class WavRecorder(audioSource: Int, sampleRateInHz: Int, channelConfig: Int, audioEncoding: Int, outputFile: String) :
        NativeAudioRecorderBase(audioSource, sampleRateInHz, channelConfig, audioEncoding, outputFile) {

    private val finished = CountDownLatch(1)
    private var dataSize = 0L

    override fun handleThread() {
        // Without an AudioRecord, the thread ends before it opens the file.
        val record = audioRecord ?: return
        val buffer = ByteArray(bufferSizeInBytes)
        try {
            // setLength(0) drops the tail of any older file, so a shorter recording leaves no
            // stale bytes.
            RandomAccessFile(outputFile, "rw").use { file ->
                file.setLength(0)
                file.write(header(0))
                while (state == State.RECORD) {
                    val read = record.read(buffer, buffer.size)
                    // A negative count is an error code, and it ends the loop just as a stop
                    // would.
                    if (read < 0) break
                    file.write(buffer, 0, read)
                    dataSize += read
                }
                // The write goes back to offset 0 for the real sizes; for example, 1 s at 8000 Hz
                // gives 16000 data bytes and a RIFF size of 16036.
                file.seek(0)
                file.write(header(dataSize))
            }
        } finally {
            // This sits in finally, so a failed write still releases the waiting handleStop.
            finished.countDown()
        }
    }

    override fun handleStop() {
        // Only a start that succeeded has a recording thread to wait for.
        if (startTimeRecording != 0L) finished.await()
    }

    /** The 44-byte RIFF header of mono 16-bit PCM at the recorder's rate, for dataSize bytes. */
    private fun header(dataSize: Long): ByteArray {
        // Each mono 16-bit sample takes two bytes, so 8000 Hz gives 16000 bytes per second.
        val byteRate = sampleRateInHz * 2
        val bytes = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        bytes.put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
        bytes.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRateInHz)
                .putInt(byteRate).putShort(2).putShort(16)
        bytes.put("data".toByteArray()).putInt(dataSize.toInt())
        return bytes.array()
    }
}
