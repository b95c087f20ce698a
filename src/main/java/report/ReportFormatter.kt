package report

/** Human-readable rendering of a [MutationReport]. */
object ReportFormatter {
    fun formatReport(report: MutationReport): String {
        // Targets are deduplicated in first-seen order, flows before scenarios; a null target
        // forms its own headerless group.
        val targets = (report.flows.map { it.target } + report.scenarios.map { it.target }).distinct()
        return targets.joinToString("\n\n") { formatGroup(report, it) }
    }

    /** Group header such as `iOS · iPhone 15`: platform, then the devices. */
    fun formatUnitHeader(target: CheckTarget): String = "${target.displayPlatform} · ${target.devices.joinToString(", ")}"

    fun formatScenario(scenario: ScenarioMutationReport): String {
        // A failed baseline returns early, so no score is shown for that scenario.
        scenario.baselineFailure?.let { return "${scenario.name} (scenario): baseline run failed, nothing measured\n  $it" }
        val score = scenario.score
        // A null score percent renders as "n/a" rather than a number.
        val pct = score.scorePercent?.let { "$it%" } ?: "n/a"
        val line = "${scenario.name} (scenario): strength $pct " +
            "(${score.caught} of ${score.applied} caught across ${scenario.unitFlowIds.size} units)"
        return score.explainNoBreak()?.let { "$line — $it" } ?: line
    }

    fun formatUnit(flow: FlowMutationReport): String = buildString {
        flow.baselineFailure?.let {
            append("${flow.flowName}: baseline run failed, nothing measured\n  $it")
            // Returning from the builder stops before the score lines, keeping only the failure
            // and its indented reason.
            return@buildString
        }
        val score = flow.score
        val pct = score.scorePercent?.let { "$it%" } ?: "n/a"
        append("${flow.flowName}: strength $pct (${score.caught} of ${score.applied} caught)")
        score.explainNoBreak()?.let { append(" — $it") }
        // A survivor passed the flow while the wrong thing was showing; name it plainly.
        for (r in flow.results.filter { it.result.outcome == MutantOutcome.SURVIVED }) {
            val m = r.result.mutant
            val operator = m.operator.label.lowercase()
            val expected = m.expectedKill.reason.lowercase()
            append("\n✗ Survived: $operator on ${MutantDescriber.describe(m, flow.baseline)} ($expected); flow still passed")
            // The suggested check, when there is one, follows the survivor line.
            r.fix?.let { append("\n  → after step ${it.afterStep}:\n    ${it.source}") }
        }
        // Inconclusive results are listed after every survivor, not interleaved in result order.
        for (r in flow.results.filter { it.result.outcome == MutantOutcome.INCONCLUSIVE }) {
            val m = r.result.mutant
            val label = m.operator.label.lowercase()
            append("\n? Inconclusive: $label on ${MutantDescriber.describe(m, flow.baseline)}; " + r.result.run.describe())
        }
        if (flow.unchecked.isNotEmpty()) {
            // Unchecked entries without text are dropped before the limit, so at most five texts
            // appear while the count still covers all entries.
            val shown = flow.unchecked.mapNotNull { it.element.text }.take(5).joinToString(", ") { quote(it) }
            append("\n! ${flow.unchecked.size} shown but never checked: $shown")
        }
    }

    /** One block per check target: the per-flow lines, then that target's scenario lines.
     *  Groups appear in first-seen order; platform and devices ride only with the header. */
    private fun formatGroup(report: MutationReport, target: CheckTarget?): String {
        val lines = report.flows.filter { it.target == target }.map { formatUnit(it) } +
            report.scenarios.filter { it.target == target }.map { formatScenario(it) }
        val body = lines.joinToString("\n\n")
        // Flows with no target are emitted without a header line.
        return if (target != null) "── ${formatUnitHeader(target)} ──\n$body" else body
    }

    private fun quote(s: String) = "\"$s\""
}
