/*
 * Error codes that a RecorderException carries to tell its failures apart.
 */
package net.pelrelin.library.recorder.base

enum class CodeError {
    ERROR_INITIALIZE_RECORDER,
    ERROR_BUFFER_SIZE,
    ERROR_BUFFER_SIZE_STEREO
}
