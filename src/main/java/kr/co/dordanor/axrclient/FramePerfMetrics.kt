/*
 * Per-frame stage timestamps taken from System.nanoTime. Each stage method overwrites its own
 * field, which stays 0 until called, and the difference between two fields gives elapsed
 * nanoseconds.
 */
package kr.co.dordanor.axrclient

data class FramePerfMetrics(
    var enqueueTime: Long = 0,
    var dequeueTime: Long = 0,
    var decodeTime: Long = 0,
    var renderTime: Long = 0,
    var updateTime: Long = 0
) {
    fun enqueued() {
        enqueueTime = System.nanoTime()
    }

    fun dequeued() {
        dequeueTime = System.nanoTime()
    }

    fun decoded() {
        decodeTime = System.nanoTime()
    }

    fun rendered() {
        renderTime = System.nanoTime()
    }

    fun updated() {
        updateTime = System.nanoTime()
    }
}
