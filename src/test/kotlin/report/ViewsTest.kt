/*
 * Checks the views built from flow reports. It covers per-screen mutation boxes, coverage counts,
 * grouping units into projects, merging screens that share clickable keys, and mapping a step's
 * bounds to the elements inside it.
 */
package report

import kotlin.test.Test
import kotlin.test.assertEquals

class ViewsTest {
    private val flow = loginFlow()

    @Test
    fun `the mutation view puts each screen's boxes in status order`() {
        // Each screen spans the steps recorded on it: login covers 1-2 and home covers 3-4.
        val view = FlowResultBuilder.annotate(flow).map { s -> "${s.screen.id} ${s.firstStep}-${s.lastStep}" to s.boxes.map { "${it.kind} ${it.title} ${it.reason}" } }
        assertEquals(
            listOf(
                "login 1-2" to listOf("SURVIVED \"Log in\" Step 2 taps it"),
                "home 3-4" to listOf(
                    "UNCHECKED \"Profile\" Shown on screen, but the flow never checks or uses it.",
                    "CAUGHT \"Home\" Step 3 asserts it",
                ),
            ),
            view,
        )
    }

    @Test
    fun `coverage counts not touched, touched, checked and verified elements`() {
        val summary = CoverageSummary.summarize(flow, IgnoreList.empty())
        // Welcome and Home are asserted, so 2 checked. Log in and Menu are tapped, so 2 touched.
        // Help and Profile are untouched. Only Home's hide was caught, so 1 verified. 2 of 6 gives
        // 33.
        assertEquals(CoverageSummary(checked = 2, touched = 2, notTouched = 2, verified = 1), summary)
        assertEquals(33, summary.coveragePercent)
    }

    @Test
    fun `the project view merges matching screens of two units and sums only counted screens`() {
        val back = el(text = "Back", bounds = bounds(0, 0, 300, 100))
        // This unit has no mutant results. On the same home screen it asserts Profile and taps
        // Menu, and it adds a detail screen.
        val other = FlowMutationReport(
            "other", "other",
            BaselineRecording(
                "other",
                listOf(step(1, StepType.ASSERT_VISIBLE, profile, "home"), step(2, StepType.TAP, menu, "home"), step(3, StepType.TAP, back, "detail")),
                listOf(screen("home", title, profile, menu), screen("detail", back)),
            ),
            emptyList(), emptyList(), StrengthScore(0, 0, 0, 0),
        )
        // Each unit's index becomes its takenAtMs.
        val units = listOf(flow, other).mapIndexed { i, f ->
            UnitCoverage(f.flowId, f.flowName, takenAtMs = i.toLong(), screens = CoverageAnalyzer.buildCoverage(f, IgnoreList.empty()))
        }
        val projects = ClusterBuilder.groupProjects(units)
        // The home screens of both units fall into one project listing both units.
        assertEquals(
            listOf("Welcome" to listOf("login"), "Home" to listOf("login", "other"), "Back" to listOf("other")),
            projects.map { it.name to it.unitNames },
        )
        // Home is checked in login, and Profile is checked in the other unit, so 2 checked. Menu
        // is tapped, so 1 touched. Only Home's hide was caught, so 1 verified.
        assertEquals(CoverageSummary(checked = 2, touched = 1, notTouched = 0, verified = 1), projects[1].summarize)
        // The totals are below a plain sum of all three projects, since only counted screens are
        // added.
        assertEquals(CoverageSummary(checked = 3, touched = 2, notTouched = 1, verified = 1), ClusterBuilder.summarize(projects))
    }

    @Test
    fun `consecutive screens with the same clickable keys merge`() {
        // go is the only clickable element. a1 and a2 are consecutive and merge, while b lies
        // between a2 and a3.
        val go = el("go", "Go", bounds(0, 0, 100, 100), clickable = true)
        val baseline = BaselineRecording(
            "f",
            listOf(step(1, StepType.TAP, go, "a2")),
            listOf(screen("a1", go, el(text = "Old")), screen("a2", go, el(text = "New")), screen("b"), screen("a3", go)),
        )
        val merged = TextGroupMerger.mergePage(baseline)
        assertEquals(listOf("a1", "b", "a3"), merged.screens.map { it.id })
        // The merged screen keeps Go once and holds both screens' texts.
        assertEquals(listOf("Go", "New", "Old"), merged.screens[0].elements.map { it.text })
        // The step recorded on a2 now points at the merged screen a1.
        assertEquals("a1", merged.steps[0].screenId)
    }

    @Test
    fun `a step whose bounds cover the screen maps to no element, a smaller region to the labels inside it`() {
        val top = el(text = "Top", bounds = bounds(0, 0, 1000, 100))
        val bottom = el(text = "Bottom", bounds = bounds(0, 1000, 1000, 1100))
        val report = FlowMutationReport(
            "f", "f",
            BaselineRecording(
                "f",
                listOf(step(1, StepType.ASSERT_VISIBLE, el(bounds = bounds(0, 0, 1000, 2000))), step(2, StepType.ASSERT_VISIBLE, el(bounds = bounds(0, 0, 1000, 500)))),
                listOf(screen("s1", top, bottom)),
            ),
            emptyList(), emptyList(), StrengthScore(0, 0, 0, 0),
        )
        val boxes = CoverageAnalyzer.buildCoverage(report, IgnoreList.empty()).single().boxes
        assertEquals(listOf("\"Bottom\" NOT_TOUCHED", "\"Top\" CHECKED"), boxes.map { "${it.title} ${it.kind}" })
    }
}
