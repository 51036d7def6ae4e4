/*
 * Shared state of the recorders: state starts at STOP and startTimeRecording at 0, which
 * WavRecorder reads as meaning there was no successful start.
 */
package net.pelrelin.library.recorder.base

/**
 * A recorder of the library: prepared on creation, then started and stopped once.
 */
abstract class RecorderBase {
    var state: State = State.STOP
    var startTimeRecording: Long = 0

    abstract fun getFilePath(): String

    abstract fun prepare()

    abstract fun start()

    abstract fun stop()

    abstract val audioSessionId: Int
}
