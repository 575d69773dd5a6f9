// Stand-in for the device's display path (not the codec, which stays Robolectric's): an output
// buffer released with a render timestamp reaches the SurfaceTexture behind the codec's Surface.
package kr.co.dordanor.axrclient

import android.media.MediaCodec
import android.media.MediaCrypto
import android.view.Surface
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurface

@Implements(MediaCodec::class)
class ShadowDisplayMediaCodec : ShadowMediaCodec() {
    private var _surface: Surface? = null

    @Implementation
    override fun native_configure(
        keys: Array<String>?,
        values: Array<Any>?,
        surface: Surface?,
        crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?,
        flags: Int,
    ) {
        _surface = surface
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
        super.releaseOutputBuffer(index, renderTimestampNs)
        val texture = _surface?.let { Shadow.extract<ShadowSurface>(it).surfaceTexture } ?: return
        Shadow.extract<ShadowDisplaySurfaceTexture>(texture).frameRendered(renderTimestampNs)
    }
}
