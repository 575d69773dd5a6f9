/*
 * Decodes a stream of encoded video frames with an asynchronous MediaCodec that renders into a
 * SurfaceTexture bound to a caller-supplied GL texture. decode pushes frames into a
 * VideoFrameQueue, and each frame is copied into a codec input buffer once a free buffer index
 * exists; info for each submitted frame is kept in order so that output buffers can be matched
 * back to it by presentation time. Output buffers wait until updateNextFrame releases one to the
 * surface, briefly waits for the frame-available signal, latches the image and returns the
 * matching frame info. configure must precede start, and stop releases the codec, surface and
 * texture.
 */
package kr.co.dordanor.axrclient

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class VideoDecoder : MediaCodec.Callback(), SurfaceTexture.OnFrameAvailableListener {
    private var _decodingTextureID = 0
    private var _decodingTexture: SurfaceTexture? = null
    private var _decodingSurface: Surface? = null

    private var _mediaFormat: MediaFormat? = null
    private var _decoder: MediaCodec? = null
    private var _outputFormat: MediaFormat? = null

    /**
     * Holds pushed encoded frames until a codec input buffer is free; decode fills it and
     * queueNextInputBuffer drains it.
     */
    private var _frameQueue = VideoFrameQueue(2, 1024 * 1024)
    /**
     * Free codec input buffer indices in arrival order; code synchronizes on this list, which also
     * serializes pushes into and pops from _frameQueue.
     */
    private var _inputBufferQueue: MutableList<Int> = mutableListOf<Int>()
    /**
     * Frames already submitted to the codec, in submission order; it has its own monitor because
     * the output callback reads it.
     */
    private var _decodingFrameQueue: MutableList<FrameInfo> = mutableListOf<FrameInfo>()
    /**
     * Decoded output buffers not yet released to the surface; accessed under _renderLock.
     */
    private var _renderingFrameQueue: MutableList<RenderingFrameInfo> = mutableListOf<RenderingFrameInfo>()
    /**
     * Frames released for rendering whose image has not yet been matched against the texture
     * timestamp.
     */
    private var _releasingFrameQueue: MutableList<RenderingFrameInfo> = mutableListOf<RenderingFrameInfo>()

    /**
     * Frame-available signals not yet consumed by updateTexImage, guarded by _renderLock.
     */
    private var _updatingCount = 0
    /**
     * Returned again when no new frame matches, so the caller keeps the previous frame info.
     */
    private var _lastOutputFrameInfo: RenderingFrameInfo? = null

    private val _renderLock = ReentrantLock()
    private val _renderCondvar: Condition = _renderLock.newCondition()

    fun decodingTextureID(): Int {
        // Reports 0 while no decoder is configured, even if a texture ID was stored by a failed
        // configure.
        if (_decoder == null) return 0
        return _decodingTextureID
    }

    fun configure(decodingTextureID: Int, mimeType: String, width: Int, height: Int, framerate: Float): Boolean {
        try {
            _decodingTextureID = decodingTextureID
            // This object is the listener, so each frame the codec renders to the surface calls
            // onFrameAvailable.
            _decodingTexture = SurfaceTexture(_decodingTextureID).apply {
                setDefaultBufferSize(width, height)
                setOnFrameAvailableListener(this@VideoDecoder)
            }

            _decodingSurface = Surface(_decodingTexture)
            _mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height).apply {
                if (framerate > 0f) {
                    setFloat(MediaFormat.KEY_FRAME_RATE, framerate)

                    // operating rate follows the frame rate
                    setFloat(MediaFormat.KEY_OPERATING_RATE, framerate)
                }

                // streaming input: duration set to the highest int64 value
                setLong(MediaFormat.KEY_DURATION, Long.MAX_VALUE)
                setInteger(MediaFormat.KEY_MAX_WIDTH, width)
                setInteger(MediaFormat.KEY_MAX_HEIGHT, height)
                setInteger(MediaFormat.KEY_PRIORITY, 0)

                // set push blank buffer on stop flag
                setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1)
            }

            _decoder = MediaCodec.createDecoderByType(mimeType)
            _decoder?.apply {
                // setCallback is called before configure, which puts the codec in asynchronous
                // mode; buffers then arrive through the callback overrides below.
                setCallback(this@VideoDecoder)
                configure(_mediaFormat, _decodingSurface, null, 0)
                Log.d("[DEBUG]", "input format: ${this.inputFormat}")
                Log.d("[DEBUG]", "output format: ${this.outputFormat}")
                Log.d("[DEBUG]", "configure framerate: $framerate")
            }
            return true
        } catch (err: Exception) {
            Log.d(VideoDecoder::class.java.name, "failed to configure: $err")
            // Partially created objects are released and nulled, so decodingTextureID reports 0
            // after a failure.
            _decoder?.release()
            _decoder = null
            _decodingSurface?.release()
            _decodingSurface = null
            _decodingTexture?.release()
            _decodingTexture = null
            return false
        }
    }

    fun start() {
        // All queues are cleared because buffer indices and frame info from an earlier codec run
        // are meaningless to the new one.
        _frameQueue.clear()
        _inputBufferQueue.clear()
        _decodingFrameQueue.clear()
        _renderingFrameQueue.clear()
        _releasingFrameQueue.clear()

        _updatingCount = 0
        _lastOutputFrameInfo = null
        _decoder?.start()
    }

    fun stop() {
        // The queues are left as they are; start clears them.
        _decoder?.stop()
        _decoder?.release()
        _decoder = null

        _decodingSurface?.release()
        _decodingTexture?.release()
        _decodingTexture = null
        _decodingSurface = null
    }

    fun waitNextIDR() {
        _frameQueue.waitNextIDR()
    }

    fun decode(
        blob: MediaBlob,
        offset: Int,
        size: Int,
        framets: Long,
        type: Int,
        isCodecConfig: Boolean,
    ): Boolean {

        // Holding this monitor makes the push and the drain atomic with respect to
        // onInputBufferAvailable.
        synchronized(_inputBufferQueue) {
            // The limit is set before the position so the position never exceeds the old limit;
            // offset 100 and size 50 give the window 100 to 150.
            val buffer = blob.buffer().limit(offset + size).position(offset) as ByteBuffer
            val ret =
                _frameQueue.push(buffer, framets, System.nanoTime(), type, if (isCodecConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0)

            // Only submits if a free input buffer is known; otherwise the frame waits for
            // onInputBufferAvailable.
            queueNextInputBuffer()
            return ret
        }
    }

    fun decode(
        blob: MediaBlob,
        offset: Int,
        size: Int,
        framets: Long,
        type: Int,
        orientationx: Float,
        orientationy: Float,
        orientationz: Float,
        orientationw: Float,
        isCodecConfig: Boolean,
    ): Boolean {

        synchronized(_inputBufferQueue) {
            // Same window setup; the orientation travels with the frame and is copied into its
            // RenderingFrameInfo on output.
            val buffer = blob.buffer().limit(offset + size).position(offset) as ByteBuffer
            val ret =
                _frameQueue.push(
                    buffer,
                    framets,
                    System.nanoTime(),
                    type,
                    if (isCodecConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0,
                    FrameOrientation(orientationx, orientationy, orientationz, orientationw)
                )

            queueNextInputBuffer()
            return ret
        }
    }

    fun updateNextFrame(): RenderingFrameInfo? {
        _renderLock.withLock {
            // flush skip frames
            var i = 0
            // The index advances only when the entry is kept, because removeAt shifts later
            // entries down.
            while (i < _renderingFrameQueue.size) {
                val frame = _renderingFrameQueue[i]
                if (frame.shouldSkip) {
                    _decoder?.releaseOutputBuffer(frame.bufid, false)
                    _renderingFrameQueue.removeAt(i)
                } else {
                    ++i
                }
            }


            // check rendered frame
            while (_renderingFrameQueue.isNotEmpty()) {
                val next = _renderingFrameQueue[0]

                // drop queued frames while more than 3 are waiting
                if (_renderingFrameQueue.size > 3) {
                    _decoder?.releaseOutputBuffer(next.bufid, false)
                    _renderingFrameQueue.removeAt(0)
                    continue
                }

                // pts is overwritten with the current time in nanoseconds and used as the render
                // timestamp; the matching loop below compares it with the texture timestamp.
                next.pts = System.nanoTime()
                _decoder?.releaseOutputBuffer(next.bufid, next.pts)
                next.perfMetrics?.rendered()
                _renderingFrameQueue.removeAt(0)
                _releasingFrameQueue.add(next)
                break
            }

            // wait rendered frames if needed
            var wait = 3_000_000L
            // awaitNanos returns the time left, so the total wait is capped at about 3 ms; the
            // method carries on even if no frame arrived.
            while (_updatingCount <= 0 && wait >= 0L) {
                wait = _renderCondvar.awaitNanos(wait)
            }

            // update tex image from rendered frames
            for (i in 0 until _updatingCount) {
                _decodingTexture?.updateTexImage()
            }

            _updatingCount = 0


            // pick rendered frame info
            _decodingTexture?.let { tex ->
                var frame: RenderingFrameInfo? = null
                while (_releasingFrameQueue.isNotEmpty()) {
                    val check = _releasingFrameQueue[0]
                    // Entries older than the texture timestamp are discarded; the first match
                    // stays in the list. With pts 10 and 20 and timestamp 20, 10 is dropped and 20
                    // is picked.
                    if (check.pts >= tex.timestamp) {
                        frame = check
                        break
                    } else {
                        _releasingFrameQueue.removeAt(0)
                    }
                }

                // update last rendered frame
                if (frame != null) {
                    frame.perfMetrics?.updated()
                    _lastOutputFrameInfo = frame
                }
            }
        }
        // Read after the lock is released; it may be an earlier frame, or null before any frame
        // has been matched.
        return _lastOutputFrameInfo
    }

    override fun onInputBufferAvailable(mediaCodec: MediaCodec?, bufid: Int) {
        synchronized(_inputBufferQueue) {
            _inputBufferQueue.add(bufid)
            queueNextInputBuffer()
        }
    }

    /**
     * Both callers hold the _inputBufferQueue monitor while this runs.
     */
    private fun queueNextInputBuffer() {
        _decoder?.let { decoder ->
            while (_inputBufferQueue.isNotEmpty()) {
                val bufid = _inputBufferQueue[0]
                try {
                    val buf = decoder.getInputBuffer(bufid)
                    // pop writes from the buffer's current position, so the queued size is how far
                    // the position advanced.
                    val offset = buf.position()
                    val frame = _frameQueue.pop(buf)
                    if (frame != null) {
                        // Frame info is listed before queueInputBuffer so an output callback
                        // cannot arrive before its entry exists.
                        synchronized(_decodingFrameQueue) {
                            _decodingFrameQueue.add(frame)
                        }

                        decoder.queueInputBuffer(
                            bufid,
                            offset,
                            buf.position() - offset,
                            frame.pts,
                            frame.flags
                        )
                        // The index is removed only after a successful submit; on an exception it
                        // stays at the head for the next attempt.
                        _inputBufferQueue.removeAt(0)
                    } else {
                        // No frame is waiting; the buffer index stays listed for the next decode
                        // call.
                        break
                    }
                } catch (err: Exception) {
                    Log.d(VideoDecoder::class.java.name, "failed to queue input buffer: $err")
                    break
                }
            }
        }
    }

    override fun onOutputBufferAvailable(mediaCodec: MediaCodec?, bufid: Int, info: MediaCodec.BufferInfo?) {
        if (mediaCodec == null) return
        var targetFrame: FrameInfo? = null
        if (info != null) {
            synchronized(_decodingFrameQueue) {
                while (_decodingFrameQueue.isNotEmpty()) {
                    val frame = _decodingFrameQueue.removeAt(0)
                    // Entries are removed from the front until one has a pts at or after the
                    // output's time; if none qualifies, the list is emptied and the buffer gets
                    // bare info.
                    if (frame.pts >= info.presentationTimeUs) {
                        targetFrame = frame
                        break
                    }
                }
            }
        }

        _renderLock.withLock {
            if (targetFrame != null) {
                _renderingFrameQueue.add(
                    RenderingFrameInfo(
                        bufid,
                        targetFrame!!.framets,
                        targetFrame!!.pts,
                        targetFrame!!.orientation,
                        targetFrame!!.perfMetrics
                    )
                )
            } else {
                // Unmatched output keeps only its buffer index.
                _renderingFrameQueue.add(RenderingFrameInfo(bufid))
            }
        }
    }

    override fun onError(mediaCodec: MediaCodec?, error: MediaCodec.CodecException?) {
        Log.e(VideoDecoder::class.java.canonicalName, error.toString())
    }

    override fun onOutputFormatChanged(mediaCodec: MediaCodec?, format: MediaFormat?) {
        _outputFormat = format
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        _renderLock.withLock {
            // Signals are counted because several frames can arrive between updateNextFrame calls;
            // signalAll ends its wait.
            ++_updatingCount
            _renderCondvar.signalAll()
        }
    }
}
