/*
 * Holds one frame's timestamps, flags, optional orientation and timing metrics, and records the
 * dequeue time on the given metrics object when it is built.
 */
package kr.co.dordanor.axrclient

data class FrameInfo(
    val framets: Long,
    val pts: Long,
    val flags: Int,
    val orientation: FrameOrientation?,
    val perfMetrics: FramePerfMetrics,
) {
    init {
        perfMetrics.dequeued()
    }

    fun frameTimestamp(): Long {
        return framets
    }

    /**
     * Without an orientation, each of the four getters returns 0.0f, including w.
     */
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
}
