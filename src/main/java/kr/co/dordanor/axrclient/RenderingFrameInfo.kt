/*
 * Describes a decoded output buffer by its id, with an optional timestamp, orientation and
 * metrics, and stamps the decode time on the metrics when it is built. Its accessors turn the
 * nullable parts into plain values, so callers get 0.0f for a missing orientation and -1 for any
 * timing when there are no metrics.
 */
package kr.co.dordanor.axrclient

data class RenderingFrameInfo(
    val bufid: Int,
    val framets: Long = 0,
    var pts: Long = 0,
    val orientation: FrameOrientation? = null,
    val perfMetrics: FramePerfMetrics? = null,
) {
    init {
        perfMetrics?.decoded()
    }

    /**
     * A framets of 0, which is the default, marks the frame to be skipped.
     */
    val shouldSkip: Boolean
        get() = framets == 0L

    fun frameTimestamp(): Long {
        return framets
    }

    fun orientationx(): Float {
        return orientation?.x ?: 0.0f
    }

    fun orientationy(): Float {
        return orientation?.y ?: 0.0f
    }

    fun orientationz(): Float {
        return orientation?.z ?: 0.0f
    }

    fun orientationw(): Float {
        return orientation?.w ?: 0.0f
    }

    fun enqueueTime(): Long {
        return perfMetrics?.enqueueTime ?: -1
    }

    fun dequeueTime(): Long {
        return perfMetrics?.dequeueTime ?: -1
    }

    fun decodeTime(): Long {
        return perfMetrics?.decodeTime ?: -1
    }

    fun renderTime(): Long {
        return perfMetrics?.renderTime ?: -1
    }

    fun updateTime(): Long {
        return perfMetrics?.updateTime ?: -1
    }
}
