package report

object MutantEvaluator {

    private const val MAX_ATTEMPTS = 2

    /**
     * Decides what to do with an attempt's [result].
     * Returns a terminal [MutantOutcome], or `null` to retry.
     *
     * Rules:
     *  - an attempt where the app applied no break is inconclusive right away.
     *  - an attempt where the flow passed with the break in means the mutant survived.
     *  - otherwise the mutant is caught when the flow failed at or after the step where the kill
     *    was expected; failing earlier is before the break could matter: retry, then inconclusive.
     */
    fun classify(mutant: Mutant, result: MutantRun, attempt: Int): MutantOutcome? =
        when {
            // Not applied is checked before passed, so an attempt flagged as both is inconclusive
            // rather than survived.
            result.notApplied -> MutantOutcome.INCONCLUSIVE

            result.passed -> MutantOutcome.SURVIVED

            else -> {
                // A missing failed step index is treated as step 0.
                val needed = mutant.expectedKill.stepIndex
                // With the kill expected at step 0 even a missing index is caught; a mutant
                // expected at step 3 whose flow failed at step 2 is retried.
                if ((result.failedStepIndex ?: 0) >= needed) {
                    MutantOutcome.CAUGHT
                } else if (attempt >= MAX_ATTEMPTS) {
                    MutantOutcome.INCONCLUSIVE
                } else {
                    null
                }
            }
        }

    /**
     * Retry loop: re-runs the mutant until [classify] reaches a terminal outcome.
     * Returns a [MutantResult] with that outcome, the last result and the number of attempts.
     */
    fun evaluate(mutant: Mutant, runner: (Mutant) -> MutantRun): MutantResult {
        // The loop ends because classify returns non-null by the second attempt.
        var attempt = 0
        while (true) {
            attempt++
            val result = runner(mutant)
            val outcome = classify(mutant, result, attempt)

            if (outcome != null) return MutantResult(
                mutant = mutant,
                outcome = outcome,
                run = result,
                attempts = attempt,
            )
        }
    }
}
