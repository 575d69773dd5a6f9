package kr.co.dordanor.axrclient

import android.media.MediaFormat
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import kotlin.math.cos
import kotlin.math.sin

/**
 * The engine's part: feeds a short stream into a VideoDecoder and prints, after each frame, what
 * updateNextFrame says the texture shows. Started by `mvn -B test -Dtest=DecoderExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DecoderExample {
    @Test
    fun run() {
        // The device's decoder: each buffer holds a whole frame, and output is the input.
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE) { input, output -> output.put(input) }
        )
        val blob = MediaBlob(FRAME_SIZE)
        val decoder = VideoDecoder()
        decoder.configure(TEXTURE_ID, MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720, 60f)
        decoder.start()

        // 1 parameter set (framets 0, a skip frame), 2 IDR, 3 non-IDR
        for ((i, type) in listOf(1, 2, 3, 3, 3).withIndex()) {
            val frame = ByteArray(1000 + i) { (it * (i + 1)).toByte() }
            blob.buffer().clear().put(frame)
            val yaw = i * 0.1f
            decoder.decode(blob, 0, frame.size, i * 1000L, type, 0f, sin(yaw), 0f, cos(yaw), type == 1)
            shadowOf(Looper.getMainLooper()).idle()

            val shown = decoder.updateNextFrame()
            if (shown == null) {
                println("fed type $type: no frame yet")
            } else {
                println(
                    "fed type $type: framets ${shown.framets} orientation (${shown.orientationx()}, " +
                        "${shown.orientationy()}, ${shown.orientationz()}, ${shown.orientationw()}) stamps " +
                        "${shown.enqueueTime()} ${shown.dequeueTime()} ${shown.decodeTime()} " +
                        "${shown.renderTime()} ${shown.updateTime()}"
                )
            }
        }
        decoder.stop()
        println("decodingTextureID after stop: ${decoder.decodingTextureID()}")
    }

    private companion object {
        const val FRAME_SIZE = 64 * 1024
        const val TEXTURE_ID = 7
    }
}
