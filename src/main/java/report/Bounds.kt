/*
 * Serializable integer bounds held as left, top, right and bottom values.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.recording.Bounds")
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
