package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single recorded step inside a command.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.recording.RecordedStep")
data class RecordedStep(
    val commandId: String,
    val stepIndex: Int,
    val kind: StepType,
    val element: ScreenElement? = null,
    val screenId: String? = null,
    val commandType: String = "",
    val occurrence: Int = 0,
    val target: ScreenElement? = null,

    // Serialized as "nestedType"; read through [nestedType], which falls back to
    // [commandType] when this value is blank.
    @SerialName("nestedType") private val rawNestedType: String = "",
) {
    /**
     * Blank covers empty and whitespace-only, so "  " also yields commandType; if both are blank
     * the result is commandType's blank value.
     */
    val nestedType: String get() = rawNestedType.ifBlank { commandType }

    /**
     * Prints rawNestedType, not the fallback, so a blank stored value shows as empty here even
     * when nestedType returns commandType.
     */
    override fun toString(): String =
        "RecordedStep(commandId=$commandId, stepIndex=$stepIndex, kind=$kind, element=$element, " +
            "screenId=$screenId, commandType=$commandType, occurrence=$occurrence, target=$target, " +
            "nestedType=$rawNestedType)"
}
