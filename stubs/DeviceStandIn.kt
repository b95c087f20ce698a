package report

/**
 * Stand-in for the device running the recorded flow with one break applied. The device and the
 * app under test are a host this library lacks, so the run is worked out from the baseline and the
 * mutant: the steps are replayed in step order and the first step the break upsets fails.
 */
class DeviceStandIn(baseline: BaselineRecording) {
    private val steps = baseline.steps.sortedBy { it.stepIndex }
    private val shown = baseline.screens.flatMap { it.elements }

    fun run(mutant: Mutant): MutantRun {
        val target = mutant.target
        val applied = when (target) {
            is MutationTarget.ElementTarget -> shown.any { it.tag == target.tag }
            is MutationTarget.TextTarget -> shown.any { it.text == target.text }
        }
        if (!applied) return MutantRun(passed = false, notApplied = true)
        val tag = (target as? MutationTarget.ElementTarget)?.tag
        // A tap or an input lands on the step's element; a hidden element also upsets a step
        // that only aims at it.
        val failed = when (mutant.operator) {
            MutationOperator.HIDE -> steps.firstOrNull { step ->
                step.kind != StepType.OTHER && listOfNotNull(step.element, step.target).any { it.tag == tag }
            }
            MutationOperator.TEXT_SWAP -> steps.firstOrNull {
                it.kind == StepType.ASSERT_VISIBLE && it.element?.text == (target as MutationTarget.TextTarget).text
            }
            MutationOperator.DISABLE -> steps.firstOrNull { it.element?.tag == tag && it.kind in disabledKinds }
                ?.let { if (it.kind == StepType.ASSERT_ENABLED) it else nextOnOtherScreen(it) }
            MutationOperator.DEAD_CLICK -> steps.firstOrNull { it.element?.tag == tag && it.kind in clickKinds }
                ?.let { nextOnOtherScreen(it) }
        } ?: return MutantRun(passed = true)
        return MutantRun(
            passed = false,
            failedStepIndex = failed.stepIndex,
            failedCommandId = failed.commandId,
            message = "step ${failed.stepIndex} failed",
        )
    }

    /** A dead tap leaves the app where it was, so the next step recorded elsewhere fails. */
    private fun nextOnOtherScreen(step: RecordedStep): RecordedStep? =
        steps.firstOrNull { it.stepIndex > step.stepIndex && it.screenId != null && it.screenId != step.screenId }

    private companion object {
        val clickKinds = setOf(StepType.TAP, StepType.INPUT)
        val disabledKinds = clickKinds + StepType.ASSERT_ENABLED
    }
}
