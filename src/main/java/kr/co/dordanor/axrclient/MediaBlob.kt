/*
 * Owns one direct ByteBuffer of fixed size; buffer() returns that same instance.
 */
package kr.co.dordanor.axrclient

import java.nio.ByteBuffer

class MediaBlob(size: Int) {
    private val _buffer = ByteBuffer.allocateDirect(size)

    fun buffer(): ByteBuffer {
        return _buffer
    }
}
