/*
 * Holds one mutant's final result: its outcome, run details and attempt count, as serializable
 * data.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.model.MutantResult")
data class MutantResult(
    val mutant: Mutant,
    val outcome: MutantOutcome,
    val run: MutantRun,
    val attempts: Int,
)
