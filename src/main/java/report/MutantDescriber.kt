package report

import report.MutationTarget.ElementTarget
import report.MutationTarget.TextTarget

/**
 * Renders the value a mutation targets - for display only. Text keeps its own text;
 * an element is shown by the text recorded for it in the baseline, else by its tag.
 */
object MutantDescriber {
    /**
     * The returned string is never parsed back; quotes are added for display and no escaping is
     * applied.
     */
    fun describe(mutant: Mutant, baseline: BaselineRecording): String = when (val target = mutant.target) {
        is TextTarget -> "\"${target.text}\""
        is ElementTarget -> findRecordedText(target.tag, baseline)?.let { "\"$it\"" } ?: target.tag
    }

    /**
     * Recorded steps are searched before screens, so a step's own text wins; returns null when
     * neither holds a text for the tag.
     */
    private fun findRecordedText(tag: String, baseline: BaselineRecording): String? {
        for (step in baseline.steps) {
            step.element?.takeIf { it.tag == tag }?.text?.let { return it }
        }
        for (recorded in baseline.screens) {
            (recorded.elements.firstOrNull { it.tag == tag && it.text != null })?.text?.let { return it }
        }
        return null
    }
}
