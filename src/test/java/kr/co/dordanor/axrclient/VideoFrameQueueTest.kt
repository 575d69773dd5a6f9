/*
 * Checks VideoFrameQueue byte for byte: frames pushed from MediaBlob buffers must pop back
 * unchanged. The tests check a frame that wraps past the end of its storage, that a full queue
 * drops everything and waits for an IDR, and that a pop into too small a buffer keeps the frame.
 */
package kr.co.dordanor.axrclient

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoFrameQueueTest {
    private val _queue = VideoFrameQueue(2, 100)

    // The frame as the engine hands it over: in a MediaBlob's direct buffer.
    private fun blob(bytes: ByteArray): ByteBuffer = MediaBlob(bytes.size).buffer().apply { put(bytes); flip() }

    private fun push(size: Int, type: Int, fill: Int = 0): Boolean =
        _queue.push(blob(ByteArray(size) { (it + fill).toByte() }), size.toLong(), 0, type, 0)

    private fun popBytes(): ByteArray? {
        // pop writes the frame into out; the bytes up to out's position are the frame, and a null
        // result means nothing came out.
        val out = ByteBuffer.allocate(100)
        return _queue.pop(out)?.let { out.array().copyOf(out.position()) }
    }

    @Test
    fun frameThatWrapsPopsBackByteForByte() {
        // 60 + 30 bytes fill 90 of 100. Popping the 60 frees the start, so the 20-byte frame must
        // wrap past byte 100 back to the start.
        assertTrue(push(60, 2))
        assertTrue(push(30, 3))
        popBytes()
        val wrapping = ByteArray(20) { (it + 7).toByte() }
        assertTrue(push(20, 3, fill = 7))
        assertEquals(30, popBytes()!!.size)
        assertArrayEquals(wrapping, popBytes())
    }

    @Test
    fun frameThatDoesNotFitDropsWhatWaitsAndWaitsForTheNextIdr() {
        assertTrue(push(10, 2))
        assertTrue(push(10, 3))
        // A third frame is refused while two wait. The refusal drops both, and the next non-IDR is
        // accepted yet never pops.
        assertFalse(push(10, 3))
        assertNull(popBytes())
        assertTrue(push(10, 3))
        assertNull(popBytes())

        assertTrue(push(40, 2))
        // A 60-byte frame does not fit behind the 40-byte IDR; the refusal also drops the IDR,
        // leaving the queue empty.
        assertFalse(push(60, 3))
        assertEquals(0, _queue.size)
    }

    @Test
    fun popIntoTooSmallABufferKeepsTheFrame() {
        push(40, 2)
        // 39 bytes is one short of the frame, so pop returns null and the frame stays for the next
        // pop.
        assertNull(_queue.pop(ByteBuffer.allocate(39)))
        assertEquals(40, popBytes()!!.size)
    }
}
