/*
 * Holds one frame's position and four-part rotation as seven floats, compared by value.
 */
package kr.co.dordanor.axrclient

data class FrameMetadata(
    val posx: Float, val posy: Float, val posz: Float,
    val rotx: Float, val roty: Float, val rotz: Float, val rotw: Float
)
