package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The planner's full output.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.plan.MutationPlan")
data class MutationPlan(
    val mutants: List<Mutant>,
    val unchecked: List<UncheckedElement>,
    /**
     * Candidates that existed but were dropped by the mutant cap.
     */
    val overBudget: Int = 0,
)
