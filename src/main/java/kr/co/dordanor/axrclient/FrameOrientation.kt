/*
 * Four float orientation components, x, y, z and w, for one frame.
 */
package kr.co.dordanor.axrclient

data class FrameOrientation(
    val x: Float,
    val y: Float,
    val z: Float,
    val w: Float,
)
