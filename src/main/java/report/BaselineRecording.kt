/*
 * Serializable record of one flow: its recorded steps and the screens they reference by screen id.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under a fixed type name, not this package's.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.recording.BaselineRecording")
data class BaselineRecording(
    val flowId: String,
    val steps: List<RecordedStep>,
    val screens: List<RecordedScreen>
)
