package report

/**
 * Finds, in a baseline recording, the earliest step that already touches a broken element, so an
 * expected kill can be moved back to that step.
 */
class BreakFinder(private val trace: BaselineRecording) {

    private val screensById = trace.screens.associateBy { it.id }

    /**
     * Move [expected] back to the first recorded step before it (by step index, skipping
     * [StepType.OTHER]) whose element or target is the element tagged [tag] or lies inside it.
     * Returns [expected] unchanged when no such step exists.
     */
    fun findEnclosingStep(tag: String, expected: ExpectedKill): ExpectedKill {
        // Sorting first makes the earliest qualifying step win even when steps were recorded out
        // of index order.
        val enclosing = trace.steps
            .sortedBy { it.stepIndex }
            .firstOrNull { it.stepIndex < expected.stepIndex && it.kind != StepType.OTHER && hasMatchingElement(it, tag) }
            ?: return expected
        return ExpectedKill(
            commandId = enclosing.commandId,
            stepIndex = enclosing.stepIndex,
            reason = "Step ${enclosing.stepIndex} ${describeAction(enclosing)} inside it",
        )
    }

    /** Is this step's element or target the tagged element, or inside it? */
    private fun hasMatchingElement(step: RecordedStep, tag: String): Boolean {
        // A step may carry both an element and a target; a match on either is enough, and a step
        // with neither never matches.
        val targets = listOfNotNull(step.element, step.target)
        return targets.any { matchesTarget(step, it, tag) }
    }

    private fun matchesTarget(step: RecordedStep, target: ScreenElement, tag: String): Boolean {
        if (target.tag == tag) return true
        // Without bounds on the target, only an exact tag match can count.
        val targetBounds = target.bounds ?: return false
        // Otherwise the target must lie within the bounds of the element with this tag on the
        // step's screen.
        val screen = screensById[step.screenId] ?: return false
        // Only the first element carrying the tag on that screen is used; a repeated tag elsewhere
        // on the screen is never checked.
        val located = screen.elements?.firstOrNull { it.tag == tag } ?: return false
        val locatedBounds = located.bounds ?: return false
        return boundsContain(locatedBounds, targetBounds)
    }

    private fun describeAction(step: RecordedStep): String = when (step.kind) {
        StepType.TAP -> "taps"
        StepType.INPUT -> "types"
        StepType.GESTURE -> "moves"
        StepType.ASSERT_ENABLED, StepType.ASSERT_DISABLED -> "checks an element"
        else -> "checks a text"
    }

    /**
     * Edges count as inside, so a target with the same bounds as the tagged element matches.
     */
    private fun boundsContain(outer: Bounds, inner: Bounds): Boolean =
        outer.left <= inner.left && outer.top <= inner.top &&
            outer.right >= inner.right && outer.bottom >= inner.bottom
}
