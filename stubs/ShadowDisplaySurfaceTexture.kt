// Stand-in for the device's display path into a SurfaceTexture: frames rendered to it wait in a
// queue, the frame-available listener hears of each, and updateTexImage latches the oldest.
package kr.co.dordanor.axrclient

import android.graphics.SurfaceTexture
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceTexture

@Implements(SurfaceTexture::class)
class ShadowDisplaySurfaceTexture : ShadowSurfaceTexture() {
    @RealObject
    private lateinit var _texture: SurfaceTexture
    private var _listener: SurfaceTexture.OnFrameAvailableListener? = null
    private val _frames = ArrayDeque<Long>()
    private var _timestamp = 0L

    @Implementation
    fun setOnFrameAvailableListener(listener: SurfaceTexture.OnFrameAvailableListener?, handler: Handler?) {
        _listener = listener
    }

    // A device calls the listener within the 3 ms that updateNextFrame waits; here it is at once.
    fun frameRendered(timestamp: Long) {
        _frames.addLast(timestamp)
        _listener?.onFrameAvailable(_texture)
    }

    @Implementation
    fun nativeUpdateTexImage() {
        _frames.removeFirstOrNull()?.let { _timestamp = it }
    }

    @Implementation
    fun nativeGetTimestamp(): Long = _timestamp
}
