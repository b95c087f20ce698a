/*
 * Serializable record of one scenario's mutation result, score and optional baseline failure.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent when decoding.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.report.ScenarioMutationReport")
data class ScenarioMutationReport(
    val name: String,
    val unitFlowIds: List<String>,
    val score: StrengthScore,
    val baselineFailure: String? = null,
    val target: CheckTarget? = null,
)
