package report

import kotlinx.serialization.json.Json

/**
 * One shared Json configuration, so encode and decode agree on the same key and default handling.
 */
object MutationReportCodec {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true // forward-compatible: an older reader skips fields it doesn't know
        // Writing defaults puts v = 1 and an empty scenarios list in every file, so readers never
        // rely on this code's default values.
        encodeDefaults = true
    }

    fun encode(report: MutationReport): String =
        json.encodeToString(MutationReport.serializer(), report)

    /**
     * Parses a report. Rejects a [MutationReport.v] newer than the version 1 this
     * code reads.
     */
    fun decode(text: String): MutationReport {
        // A missing v decodes as 1 and a missing scenarios as empty; flows has no default, so text
        // without it fails to parse.
        val report = json.decodeFromString(MutationReport.serializer(), text)
        // Only version 1 or older passes; a newer report throws IllegalArgumentException, since
        // unknown keys are ignored and a newer layout could otherwise decode silently into wrong
        // data.
        require(report.v <= 1) {
            "mutation.json is version ${report.v}; this version of Dev Scenario reads up " +
                "to 1"
        }
        return report
    }

    /**
     * Applies survivor analysis and scoring to a flow's baseline and results,
     * producing the per-flow report slice.
     */
    fun buildFlow(
        flowName: String,
        baseline: BaselineRecording,
        results: List<MutantResult>,
        unchecked: List<UncheckedElement>,
    ): FlowMutationReport = FlowMutationReport(
        flowId = baseline.flowId,
        flowName = flowName,
        baseline = baseline,
        results = results.map { result ->
            ReportedMutant(result, SurvivorAnalyzer.analyze(result, baseline))
        },
        unchecked = unchecked,
        score = StrengthScore.fromResults(results, unchecked.size),
    )

    /**
     * Builds a scenario-level roll-up: every flow's score is summed per category
     * into one scenario number.
     */
    fun buildScenario(name: String, flows: List<FlowMutationReport>) = ScenarioMutationReport(
        name = name,
        unitFlowIds = flows.map { it.flowId },
        score = StrengthScore(
            caught = flows.sumOf { it.score.caught },
            survived = flows.sumOf { it.score.survived },
            inconclusive = flows.sumOf { it.score.inconclusive },
            unchecked = flows.sumOf { it.score.unchecked },
            notApplied = flows.sumOf { it.score.notApplied },
        ),
    )
}
