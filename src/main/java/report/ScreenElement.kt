/*
 * Describes one screen element as serializable data, with every field defaulted.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name independently of the Kotlin class name.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.recording.ScreenElement")
data class ScreenElement(
    val tag: String? = null,
    val text: String? = null,
    val bounds: Bounds? = null,
    val ignoredScope: Boolean = false,
    val clickable: Boolean = false,
    val web: Boolean = false
)
