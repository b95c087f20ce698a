package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mutation operators. Each operator carries a `tag`, the `TargetKind` it
 * requires, and a short `label` for display.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.model.MutationOperator")
enum class MutationOperator(
    val tag: String,
    val kind: TargetKind,
    val label: String,
) {
    /**
     * The SerialName is what gets written to and read from JSON, so renaming it breaks stored
     * reports; it matches tag here.
     */
    @SerialName("hide") HIDE("hide", TargetKind.ELEMENT, "Hidden"),
    @SerialName("deadClick") DEAD_CLICK("deadClick", TargetKind.ELEMENT, "Dead tap"),
    @SerialName("disable") DISABLE("disable", TargetKind.ELEMENT, "Disabled"),
    @SerialName("textSwap") TEXT_SWAP("textSwap", TargetKind.TEXT, "Text changed"),
    ;

    /**
     * Selects which MutationTarget shape applies: ELEMENT pairs with ElementTarget, TEXT with
     * TextTarget.
     */
    enum class TargetKind { ELEMENT, TEXT }
}
