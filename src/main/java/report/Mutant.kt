/*
 * Serializable mutant: an operator, target and optional value (null when absent), plus the
 * ExpectedKill that should catch it.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.model.Mutant")
public data class Mutant(
    val id: String,
    val operator: MutationOperator,
    val target: MutationTarget,
    val value: String? = null,
    val expectedKill: ExpectedKill,
)
