package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The complete report for one flow: per-mutant results and the strength
 * score.
 *
 * [baselineFailure], [sourceFlowId] and [target] are optional and default to null.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.report.FlowMutationReport")
data class FlowMutationReport(
    val flowId: String,
    val flowName: String,
    val baseline: BaselineRecording,
    val results: List<ReportedMutant>,
    val unchecked: List<UncheckedElement>,
    val score: StrengthScore,
    val baselineFailure: String? = null,
    val sourceFlowId: String? = null,
    val target: CheckTarget? = null,
)
