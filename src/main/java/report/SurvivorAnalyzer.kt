/*
 * Suggests a text for a surviving mutant by comparing the baseline screen at the mutated tap or
 * input step with the next recorded screen. analyze sorts steps by index, finds the mutated step,
 * and collects texts from both screens through extractNames. It then picks the first text that
 * appears only on the later screen and is not already asserted visible afterwards.
 */
package report

/**
 * Proposes a fix for a surviving mutation, using only text already recorded in the baseline.
 * Returns null when no suitable candidate is found.
 */
object SurvivorAnalyzer {

    fun analyze(result: MutantResult, baseline: BaselineRecording): SuggestedFix? {
        if (result.outcome != MutantOutcome.SURVIVED) return null

        val orderedSteps = baseline.steps.sortedBy { it.stepIndex }
        val mutationIndex = result.mutant.expectedKill.stepIndex

        val mutationStep = orderedSteps.firstOrNull { it.stepIndex == mutationIndex } ?: return null
        // Only TAP or INPUT steps that are tied to a screen have a screen to compare against.
        if ((mutationStep.kind != StepType.TAP && mutationStep.kind != StepType.INPUT) || mutationStep.screenId == null) {
            return null
        }

        val preScreenNames = extractNames(baseline, mutationStep.screenId)

        // The next step that has a screen supplies the later screen. If there is none,
        // extractNames gets null, finds no names, and null is returned.
        val nextStep = orderedSteps.firstOrNull {
            it.stepIndex > mutationStep.stepIndex && it.screenId != null
        }
        val postScreenNames = extractNames(baseline, nextStep?.screenId)

        // Texts already asserted visible after the mutated step.
        val laterAssertedTexts = orderedSteps
            .filter { it.stepIndex > mutationStep.stepIndex && it.kind == StepType.ASSERT_VISIBLE }
            .mapNotNull { it.element?.text }
            .toSet()

        val candidate = postScreenNames.firstOrNull { name ->
            !preScreenNames.contains(name) &&
                name !in laterAssertedTexts &&
                name.none { it.isISOControl() }
        } ?: return null

        return SuggestedFix.fromText(mutationStep.stepIndex, candidate)
    }

    private fun extractNames(baseline: BaselineRecording, screenId: String?): List<String> {
        val screen = baseline.screens.firstOrNull { it.id == screenId }
        return (screen?.elements ?: emptyList())
            .filterNot { it.ignoredScope }
            .mapNotNull { it.text }
            .filter { it.isNotBlank() }
    }
}
