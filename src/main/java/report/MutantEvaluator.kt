package report

object MutantEvaluator {

    private const val MAX_ATTEMPTS = 2

    /**
     * Decides what to do with an attempt's [result].
     * Returns a terminal [MutantOutcome], or `null` to retry.
     *
     * Rules:
     *  - a timed-out attempt is inconclusive right away.
     *  - a crashed attempt means the mutant survived.
     *  - otherwise the mutant is caught once enough mutant views were seen; if not, retry, then inconclusive.
     */
    fun classify(mutant: Mutant, result: MutationResult, attempt: Int): MutantOutcome? =
        when {
            // Timeout is checked before crash, so an attempt flagged as both is inconclusive
            // rather than survived.
            result.timedOut -> MutantOutcome.INCONCLUSIVE

            result.crashed -> MutantOutcome.SURVIVED

            else -> {
                // A missing count is treated as no views seen.
                val needed = mutant.expectedKill.needed
                // With needed at 0 even a missing view count is caught; a mutant needing 3 views
                // that saw 2 is retried.
                if ((result.distinctMutantViews ?: 0) >= needed) {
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
     * Returns an [Action] with that outcome, the last result and the number of attempts.
     */
    fun evaluate(mutant: Mutant, runner: (Mutant) -> MutationResult): Action {
        // The loop ends because classify returns non-null by the second attempt.
        var attempt = 0
        while (true) {
            attempt++
            val result = runner(mutant)
            val outcome = classify(mutant, result, attempt)

            if (outcome != null) return Action(
                mutant = mutant,
                outcome = outcome,
                result = result,
                attempts = attempt,
            )
        }
    }
}
