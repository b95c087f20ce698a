package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The mutation-testing strength score: how many breaks were caught, how many survived, how many
 * were inconclusive and how many were left unchecked.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.model.StrengthScore")
data class StrengthScore(
    val caught: Int,
    val survived: Int,
    val inconclusive: Int,
    val unchecked: Int,
    /**
     * How many of [inconclusive] never changed a screen at all, so the app applied no break.
     * Defaults to 0 when absent from the serialized form.
     */
    val notApplied: Int = 0,
) {
    /**
     * Inconclusive and unchecked breaks are left out, so they never lower or raise the score.
     */
    val applied: Int get() = caught + survived

    /** Rounded percentage of applied breaks that were caught; null when no break was applied. */
    val scorePercent: Int? get() = if (applied == 0) null else ((caught * 100) + applied / 2) / applied

    /**
     * Why the run broke nothing, in plain words. Null when any break was applied (then the score
     * is the whole story).
     */
    fun explainNoBreak(): String? = when {
        applied > 0 -> null
        // Only when every inconclusive break left all screens unchanged is the app blamed; a mix
        // of not-applied and other inconclusive breaks falls through to the next case.
        notApplied > 0 && notApplied == inconclusive ->
            "the app applied no break: it doesn't link DevScenario UI Mutations, or its screens are a kind the library can't change"
        inconclusive > 0 -> "every break was inconclusive: the run went differently without any break"
        else -> "nothing to break: no step taps or checks an element that can be broken"
    }

    /**
     * Results whose run was not applied are counted in notApplied whatever their
     * outcome, so notApplied can overlap caught or survived as well as inconclusive.
     */
    companion object {
        /** Tally the per-mutant [results]; [unchecked] is taken as given. */
        fun fromResults(results: List<MutantResult>, unchecked: Int): StrengthScore =
            StrengthScore(
                caught = results.count { it.outcome == MutantOutcome.CAUGHT },
                survived = results.count { it.outcome == MutantOutcome.SURVIVED },
                inconclusive = results.count { it.outcome == MutantOutcome.INCONCLUSIVE },
                unchecked = unchecked,
                notApplied = results.count { it.run.notApplied },
            )
    }
}
