package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the fixed SerialName, not its Kotlin name; decoding requires elements, while an
 * absent screenshotPath, width or height takes its default.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.recording.RecordedScreen")
data class RecordedScreen(
    val id: String,
    val screenshotPath: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val elements: List<ScreenElement>
)
