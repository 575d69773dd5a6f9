/*
 * Checks VideoDecoder against Robolectric's MediaCodec shadow, which setUp registers as an AVC
 * decoder that records each input and copies it to output. Each test configures and starts the
 * decoder through start(). It then drives frames with feed, which writes bytes into the shared
 * MediaBlob, calls decode, runs the main looper so the codec callbacks fire, and reads
 * updateNextFrame. Together the tests cover which frames reach the texture and in what order,
 * restarting after stop, waitNextIDR, and honoring the offset passed to decode.
 */
package kr.co.dordanor.axrclient

import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    private val _received = mutableListOf<ByteArray>()
    private val _blob = MediaBlob(FRAME_SIZE)
    private val _decoder = VideoDecoder()

    @Before
    fun setUp() {
        // A decoder that records each input it is handed and outputs it unchanged.
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE) { input, output ->
                _received.add(ByteArray(input.remaining()).also { input.duplicate().get(it) })
                output.put(input)
            }
        )
    }

    private fun start() {
        // configure must report success before start; the texture id set here is what
        // decodingTextureID returns until stop.
        assertTrue(_decoder.configure(TEXTURE_ID, MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480, 30f))
        _decoder.start()
    }

    // Feeds one frame as the engine does and returns what the texture shows next.
    private fun feed(
        framets: Long,
        type: Int,
        bytes: ByteArray = ByteArray(32) { (framets + it).toByte() },
        offset: Int = 0,
        orientationy: Float = 0f,
    ): RenderingFrameInfo? {
        // The bytes go in at offset, and decode gets that same offset and bytes.size, so the codec
        // should see exactly these bytes.
        _blob.buffer().apply { clear(); position(offset); put(bytes) }
        assertTrue(_decoder.decode(_blob, offset, bytes.size, framets, type, 0f, orientationy, 0f, 1f, type == 1))
        // Codec callbacks are posted to the main looper; without idling it, updateNextFrame would
        // find no decoded frame yet.
        shadowOf(Looper.getMainLooper()).idle()
        return _decoder.updateNextFrame()
    }

    @Test
    fun streamPlaysInOrderFromTheFirstIdrUntilStop() {
        assertEquals(0, _decoder.decodingTextureID())
        start()
        assertEquals(TEXTURE_ID, _decoder.decodingTextureID())

        // A non-IDR frame before any IDR and the type 1 frame at framets 0 both yield nothing; the
        // IDR at 1000 is the first frame shown.
        assertNull(feed(500, 3))
        assertNull(feed(0, 1))
        val idr = feed(1000, 2, orientationy = 0.5f)!!
        assertEquals(1000L, idr.framets)
        assertEquals(0.5f, idr.orientationy(), 0f)
        val next = feed(2000, 3, orientationy = 0.25f)!!
        assertEquals(2000L, next.framets)
        assertEquals(0.25f, next.orientationy(), 0f)
        val stamps = listOf(next.enqueueTime(), next.dequeueTime(), next.decodeTime(), next.renderTime(), next.updateTime())
        // The five stamps must be positive and non-decreasing in pipeline order: enqueue, dequeue,
        // decode, render, update.
        assertTrue("$stamps", stamps[0] > 0 && stamps == stamps.sorted())

        // The surface is read through reflection before stop, because after stop it must have been
        // released and report invalid.
        val surface = VideoDecoder::class.java.getDeclaredField("_decodingSurface")
            .apply { isAccessible = true }.get(_decoder) as Surface
        _decoder.stop()
        assertEquals(0, _decoder.decodingTextureID())
        assertFalse(surface.isValid)
    }

    @Test
    fun updateNextFrameIsNullFirstSkipsFramets0AndRepeatsTheLastFrame() {
        start()
        assertNull(_decoder.updateNextFrame())
        feed(0, 1)
        val idr = feed(1000, 2)!!
        // With no new frame, updateNextFrame returns the same object again, and a framets 0 frame
        // is not shown, so the IDR repeats.
        assertSame(idr, _decoder.updateNextFrame())
        assertSame(idr, feed(0, 3))
    }

    @Test
    fun startDropsTheEarlierSession() {
        start()
        feed(0, 1)
        assertEquals(1000L, feed(1000, 2)!!.framets)
        _decoder.stop()

        start()
        // A new session starts with no frame, not the 1000 frame left from the earlier one.
        assertNull(_decoder.updateNextFrame())
        feed(0, 1)
        assertEquals(5000L, feed(5000, 2)!!.framets)
    }

    @Test
    fun afterWaitNextIdrOnlyTheNextIdrComesOut() {
        start()
        feed(0, 1)
        feed(1000, 2)
        _decoder.waitNextIDR()
        // After waitNextIDR the non-IDR at 2000 is not shown and the 1000 frame repeats until the
        // IDR at 3000 arrives.
        assertEquals(1000L, feed(2000, 3)!!.framets)
        assertEquals(3000L, feed(3000, 2)!!.framets)
    }

    @Test
    fun decodeHandsTheCodecSizeBytesFromOffset() {
        start()
        val frame = ByteArray(100) { it.toByte() }
        feed(0, 1)
        feed(1000, 2, frame, offset = 8)
        assertArrayEquals(frame, _received.last())
    }

    private companion object {
        const val FRAME_SIZE = 4096
        const val TEXTURE_ID = 5
    }
}
