/*
 * WavRecorder's write loop keeps reading while the state is RECORD.
 */
package net.pelrelin.library.recorder.base

enum class State {
    RECORD,
    STOP
}
