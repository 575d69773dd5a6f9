/*
 * Holds a decoded buffer's id, frame timestamp and mutable pts, and exposes per-stage times from
 * optional perf metrics, giving -1 for each when no metrics were supplied.
 */
package kr.co.dordanor.axrclient

data class DecodedFrameInfo(val bufid: Int, val framets: Long = 0, var pts: Long = 0,
    val perfMetrics: FramePerfMetrics? = null) {

    init {
        // Every construction calls decoded() on the supplied metrics, so creating this object is
        // tied to that call.
        perfMetrics?.apply { decoded() }
    }

    /**
     * 타임스탬프가 없는 프레임은 건너뛴다.
     */
    val shouldSkip: Boolean
        get() = framets == 0L

    fun frameTimestamp(): Long {
        return framets
    }

    fun enqueueTime(): Long {
        // -1 means no metrics object was attached, not a real time.
        return perfMetrics?.enqueueTime ?: -1L
    }

    fun dequeueTime(): Long {
        return perfMetrics?.dequeueTime ?: -1L
    }

    fun decodeTime(): Long {
        return perfMetrics?.decodeTime ?: -1L
    }

    fun renderTime(): Long {
        return perfMetrics?.renderTime ?: -1L
    }

    fun updateTime(): Long {
        return perfMetrics?.updateTime ?: -1L
    }
}
