/*
 * Reads options and baseline files from the arguments. For each baseline it plans mutants, prints
 * them, runs them through DeviceStandIn and builds a flow report. The flows are joined into one
 * scenario, written as JSON and read back for printing. Each flow then gets a per-screen mutation
 * view and a coverage line. Last, the flows are grouped into projects. One ignore list feeds
 * planning, coverage and the project view, so all three skip the same elements.
 */
package report

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Plans, runs and reports the flows given as baseline files, the way the host program joins the
 * library. The flows run on the device stand-in in stubs/.
 *
 * Arguments: `[--strings FILE] [--ignore FILE] BASELINE.json…`
 */
fun main(args: Array<String>) {
    // These defaults apply unless an option replaces them, and a later --strings or --ignore
    // overrides an earlier one.
    var keys = KeyResolver.default()
    var ignore = IgnoreList.empty()
    val files = mutableListOf<File>()
    val rest = args.iterator()
    while (rest.hasNext()) {
        when (val arg = rest.next()) {
            "--strings" -> {
                val file = rest.next()
                // When parse returns null, the previous resolver is kept and only a message is
                // printed, so the run goes on with no text keys.
                StringIndex.parse(File(file).readText())?.let { keys = it }
                    ?: println("$file was not read as a strings index; no text maps to a key")
            }
            "--ignore" -> ignore = Json.decodeFromString(IgnoreList.serializer(), File(rest.next()).readText())
            else -> files += File(arg)
        }
    }
    val options = PlanOptions(ignore = ignore, stringKeys = keys)

    val runs = files.map { file ->
        val baseline = Json.decodeFromString(BaselineRecording.serializer(), file.readText())
        val plan = MutationPlanner.plan(baseline, options)
        println("== ${file.name}: ${plan.mutants.size} mutants")
        for (m in plan.mutants) {
            val (name, value) = MutantJsonEncoder.toPair(m)
            println("${m.id} ${m.operator.label}: ${MutantDescriber.describe(m, baseline)} (${m.expectedKill.reason})")
            println("     $name=$value")
        }
        println("${plan.unchecked.size} unchecked, ${plan.overBudget} over budget")
        val device = DeviceStandIn(baseline)
        // The evaluator may call device::run more than once for a mutant, because it retries an
        // early failure.
        val results = plan.mutants.map { MutantEvaluator.evaluate(it, device::run) }
        // Each flow is paired with the time its results were built, and that time later becomes
        // the unit's takenAtMs in the project view.
        MutationReportCodec.buildFlow(file.name.removeSuffix(".json"), baseline, results, plan.unchecked) to
            System.currentTimeMillis()
    }
    val flows = runs.map { it.first }

    val scenario = MutationReportCodec.buildScenario("example", flows)
    val out = File("target/mutation.json")
    out.parentFile.mkdirs()
    // The report is written and then decoded back, so the printed text comes from what the file
    // holds. mkdirs creates target/ when it is missing.
    out.writeText(MutationReportCodec.encode(MutationReport(flows = flows, scenarios = listOf(scenario))))
    println("\n== report (${out.path})")
    println(ReportFormatter.formatReport(MutationReportCodec.decode(out.readText())))

    for (flow in flows) {
        println("\n== mutation view: ${flow.flowName}")
        for (screen in FlowResultBuilder.annotate(flow)) {
            println("${screen.screen.id} (steps ${screen.firstStep}–${screen.lastStep})")
            screen.boxes.forEach { println("  ${it.kind} ${it.title}: ${it.reason}") }
        }
        println("coverage: ${describe(CoverageSummary.summarize(flow, ignore))}")
    }

    println("\n== project view")
    val units = runs.map { (flow, takenAtMs) ->
        UnitCoverage(flow.flowId, flow.flowName, takenAtMs, CoverageAnalyzer.buildCoverage(flow, ignore))
    }
    val projects = ClusterBuilder.groupProjects(units)
    projects.forEach { println("${it.name} [${it.unitNames.joinToString(", ")}]: ${describe(it.summarize)}") }
    println("project: ${describe(ClusterBuilder.summarize(projects))}")
}

/**
 * A null coveragePercent prints as "n/a" rather than a number.
 */
private fun describe(s: CoverageSummary) = "${s.coveragePercent?.let { "$it%" } ?: "n/a"} checked " +
    "(${s.checked} checked, ${s.verified} of them verified, ${s.touched} touched, ${s.notTouched} not touched)"
