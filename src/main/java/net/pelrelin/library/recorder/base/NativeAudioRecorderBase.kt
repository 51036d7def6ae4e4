/*
 * Records audio through AudioRecordNative, sized by the minimum buffer AudioRecord reports, and
 * leaves reading and finishing the data to subclasses. The constructor calls prepare, so a failed
 * buffer query or native setup throws RecorderException before construction completes. start
 * begins capture, sets state to RECORD and runs handleThread on a new thread; stop sets state to
 * STOP, halts capture, clears both references and calls handleStop.
 */
package net.pelrelin.library.recorder.base

import android.annotation.SuppressLint
import android.media.AudioFormat.CHANNEL_IN_STEREO
import android.media.AudioRecord
import net.pelrelin.library.recorder.AudioRecordNative

abstract class NativeAudioRecorderBase(
        val audioSource: Int,
        val sampleRateInHz: Int,
        val channelConfig: Int,
        val audioEncoding: Int,
        val outputFile: String,
) : RecorderBase() {
    /**
     * Null until prepare succeeds and again after stop, and start and stop both return early while
     * it is null, so a stopped recorder stays idle until prepare runs again.
     */
    var audioRecord: AudioRecordNative? = null
    var audioRecordingThread: Thread? = null
    var bufferSizeInBytes = 0

    init {
        prepare()
    }

    override fun getFilePath(): String {
        return outputFile
    }

    @SuppressLint("NewApi")
    override fun prepare() {
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioEncoding)
        // getMinBufferSize signals failure with the ERROR or ERROR_BAD_VALUE codes, and any other
        // value is kept as the native recorder's buffer size.
        if (bufferSizeInBytes != AudioRecord.ERROR && bufferSizeInBytes != AudioRecord.ERROR_BAD_VALUE) {
            try {
                AudioRecordNative.nativeInit()
                try {
                    Thread.sleep(150)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                audioRecord = AudioRecordNative(audioSource, sampleRateInHz, 1, 16, bufferSizeInBytes)
            } catch (e: Exception) {
                throw RecorderException("Failed to initialize an instance of the AudioRecord class.", e, CodeError.ERROR_INITIALIZE_RECORDER)
            }
        } else {
            // A stereo channel setup gets its own error code, separate from other buffer-size
            // failures.
            if (channelConfig == CHANNEL_IN_STEREO) {
                throw RecorderException("Failed to get the minimum buffer size. The device may not support stereo recording.", CodeError.ERROR_BUFFER_SIZE_STEREO)
            }
            throw RecorderException("Failed to get the minimum buffer size.", CodeError.ERROR_BUFFER_SIZE)
        }
    }

    override fun start() {
        if (audioRecord == null) {
            return
        }

        try {
            audioRecord!!.start()
            startTimeRecording = System.currentTimeMillis()
            state = State.RECORD
        } catch (e: Exception) {
            // On a failed start the state drops back to STOP and the exception is rethrown, so no
            // recording thread is created.
            state = State.STOP

            val errorMsg = String.format("AudioRecorder failed to start. Recording file: %s", getFilePath())
            throw RecorderException(errorMsg, e, CodeError.ERROR_INITIALIZE_RECORDER)
        }

        if (state != State.RECORD) {
            return
        }

        audioRecordingThread = Thread { this.handleThread() }
        audioRecordingThread!!.start()
    }

    override fun stop() {
        if (audioRecord == null) {
            return
        }

        try {
            // State changes before native stop, and stop errors are only printed, so references
            // are still cleared and handleStop still runs.
            state = State.STOP
            audioRecord!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        audioRecord = null
        audioRecordingThread = null
        handleStop()
    }

    protected abstract fun handleThread()

    protected abstract fun handleStop()


    /**
     * No session id is exposed, so this always returns 0.
     */
    override val audioSessionId: Int
        get() = 0
}
