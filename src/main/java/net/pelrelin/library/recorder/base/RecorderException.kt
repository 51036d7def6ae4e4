/*
 * A runtime failure of the recorders that carries a CodeError; the two-argument constructor leaves
 * the cause null.
 */
package net.pelrelin.library.recorder.base

class RecorderException(message: String, cause: Throwable?, val code: CodeError) : RuntimeException(message, cause) {
    constructor(message: String, code: CodeError) : this(message, null, code)
}
