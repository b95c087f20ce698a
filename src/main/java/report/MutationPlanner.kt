package report

import java.util.Locale
import report.MutationOperator.TargetKind
import report.MutationTarget.ElementTarget
import report.MutationTarget.TextTarget

/**
 * Turns a [BaselineRecording] into a [MutationPlan]. Steps are processed in step order and
 * mutants carry ids in the order they are produced.
 */
object MutationPlanner {

    fun plan(baseline: BaselineRecording, options: PlanOptions): MutationPlan {
        // Insertion order is kept, so ids follow the order in which mutants are first produced.
        val seen = LinkedHashMap<Pair<MutationOperator, MutationTarget>, Mutant>()
        // The sort is stable, so steps with the same stepIndex keep their baseline order, and that
        // order decides which duplicate mutant survives.
        val steps = baseline.steps.sortedWith(StepOrderComparator())

        // Each step is followed by a copy of itself aimed at its target element, if it has one.
        val retargeted = steps.flatMap { step -> listOfNotNull(step, retarget(step)) }

        for (step in retargeted) {
            // The first mutant for an (operator, target) pair wins.
            for (mutant in mutantsFor(step, options)) {
                // When a copy's target element is the one already recorded, the original step's
                // mutant, and so its expected kill, is kept.
                seen.putIfAbsent(mutant.operator to mutant.target, mutant)
            }
        }

        // Hide mutants on a tag get their expected kill resolved against the baseline.
        val hiddenProbe = BreakFinder(baseline)
        val probed = seen.values.map { candidate ->
            when {
                candidate.target !is ElementTarget -> candidate
                // Only HIDE mutants on a tag are probed; every other mutant keeps its step's
                // expected kill.
                candidate.operator != MutationOperator.HIDE -> candidate
                else ->
                    candidate.copy(expectedKill = hiddenProbe.findEnclosingStep(candidate.target.tag, candidate.expectedKill))
            }
        }

        // The cap applies after de-duplication, so overBudget counts only distinct candidates; a
        // cap of zero keeps none.
        val accepted = probed.take(options.maxMutants)
        // %02d pads only to two digits, so the hundredth mutant is "m-100". Locale.ROOT keeps
        // ASCII digits.
        val mutants = accepted.mapIndexed { index, mutant ->
            mutant.copy(id = "m-%02d".format(Locale.ROOT, index + 1))
        }
        return MutationPlan(
            mutants = mutants,
            unchecked = RecordingMatcher.match(baseline, options),
            overBudget = probed.size - mutants.size,
        )
    }

    /** A copy of [step] aimed at its target element, or null when it has none. */
    private fun retarget(step: RecordedStep): RecordedStep? =
        step.target?.let { step.copy(element = it) }

    private fun hasSameTarget(step: RecordedStep): Boolean =
        step.target != null && step.element == step.target

    private fun mutantsFor(step: RecordedStep, options: PlanOptions): List<Mutant> {
        val element = step.element ?: return emptyList()
        // Web elements are never mutated.
        if (element.web) return emptyList()
        // key is null when the element has no text or no key is found, and the ignore check still
        // runs with it.
        val key = element.text?.let { options.stringKeys.keyFor(it) }
        if (options.ignore.shouldIgnore(element, key)) return emptyList()
        val tag = element.tag

        val operators = when (step.kind) {
            StepType.ASSERT_VISIBLE -> listOf(MutationOperator.HIDE)
            StepType.ASSERT_ENABLED -> listOf(MutationOperator.HIDE, MutationOperator.DISABLE)
            StepType.ASSERT_DISABLED -> listOf(MutationOperator.HIDE)
            StepType.TAP -> listOf(MutationOperator.HIDE, MutationOperator.DEAD_CLICK, MutationOperator.DISABLE)
            StepType.INPUT -> listOf(MutationOperator.HIDE, MutationOperator.DEAD_CLICK)
            StepType.GESTURE -> listOf(MutationOperator.HIDE)
            StepType.OTHER -> emptyList()
        }
        val tagMutants = if (tag != null && TargetKind.ELEMENT in options.channels) {
            operators.map { operator ->
                Mutant("", operator, ElementTarget(tag), expectedKill = labelFor(step))
            }
        } else emptyList()
        val textMutant = if (key != null) textSwapMutant(step, key, options) else null
        return tagMutants + listOfNotNull(textMutant)
    }

    /** A text swap for a plain visibility assertion whose text has a string key. */
    private fun textSwapMutant(step: RecordedStep, key: String, options: PlanOptions): Mutant? {
        val text = step.element?.text ?: return null
        // Asserts nested as assertContainsText are skipped even though their kind is
        // ASSERT_VISIBLE.
        if (step.kind != StepType.ASSERT_VISIBLE || step.nestedType == "assertContainsText") return null
        if (TargetKind.TEXT !in options.channels) return null
        val swapped = options.stringKeys.resolve(text, key) ?: return null
        return Mutant(
            id = "", operator = MutationOperator.TEXT_SWAP,
            target = TextTarget(key, text), value = swapped,
            expectedKill = labelFor(step),
        )
    }

    private fun labelFor(step: RecordedStep): ExpectedKill {
        val action = when {
            step.kind == StepType.TAP -> "taps it"
            step.kind == StepType.INPUT -> "types into it"
            step.kind == StepType.ASSERT_VISIBLE -> "asserts it"
            step.kind == StepType.ASSERT_DISABLED -> "asserts it is disabled"
            step.kind == StepType.ASSERT_ENABLED -> "asserts it is enabled"
            // A retargeted copy always has element equal to target, so its gesture is
            // labelled "drops onto it" while the original says "moves it".
            step.kind == StepType.GESTURE && hasSameTarget(step) -> "drops onto it"
            step.kind == StepType.GESTURE -> "moves it"
            else -> "uses it"
        }
        return ExpectedKill(step.commandId, step.stepIndex, "Step ${step.stepIndex} $action")
    }

    private class StepOrderComparator : Comparator<RecordedStep> {
        override fun compare(a: RecordedStep, b: RecordedStep) =
            compareValues(a.stepIndex, b.stepIndex)
    }
}
