package report

import kotlinx.serialization.Serializable

/** The whole `mutation.json` document: one section per flow, one per scenario. */
@Serializable
data class MutationReport(
    /** Schema version. */
    val v: Int = 1,
    val flows: List<FlowMutationReport>,
    /** Scenario-level roll-ups. */
    val scenarios: List<ScenarioMutationReport> = emptyList(),
)
