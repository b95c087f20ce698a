/*
 * Checks the report model built from loginFlow. It covers scoring, suggested fixes, scenario sums,
 * the JSON round trip and version handling, and the readable text layout. It also covers
 * baseline-failure lines, the no-break explanations and how a suggested fix escapes its literal.
 */
package report

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReportTest {
    private val flow = loginFlow()

    @Test
    fun `the flow report scores the results and suggests a check for a survived tap, the scenario sums the flows`() {
        // Each of loginFlow's three runs gives a different outcome, and there is one unchecked
        // element.
        assertEquals(StrengthScore(caught = 1, survived = 1, inconclusive = 1, unchecked = 1, notApplied = 1), flow.score)
        // 1 caught of 1 caught plus 1 survived gives 50. Inconclusive and unchecked counts are not
        // in the divisor, as the text "1 of 2 caught" below shows.
        assertEquals(50, flow.score.scorePercent)
        // Only the survived dead tap gets a fix, which asserts the unchecked "Profile" text after
        // step 2.
        assertEquals(listOf(SuggestedFix(2, "assertVisible(\"Profile\")"), null, null), flow.results.map { it.fix })
        val scenario = MutationReportCodec.buildScenario("all", listOf(flow, loginFlow("again")))
        // The ids come from the baseline name "login", not the flow names, so both entries are
        // "login".
        assertEquals(listOf("login", "login"), scenario.unitFlowIds)
        // Every count is summed across the two flows.
        assertEquals(StrengthScore(2, 2, 2, 2, 2), scenario.score)
    }

    @Test
    fun `mutation json reads back the report it wrote`() {
        val report = MutationReport(flows = listOf(flow), scenarios = listOf(MutationReportCodec.buildScenario("all", listOf(flow))))
        assertEquals(report, MutationReportCodec.decode(MutationReportCodec.encode(report)))
    }

    @Test
    fun `mutation json refuses a newer version and defaults a missing version and scenarios`() {
        // Version 2 throws IllegalArgumentException. A missing v reads as 1 and missing scenarios
        // as an empty list.
        assertFailsWith<IllegalArgumentException> { MutationReportCodec.decode("""{"v":2,"flows":[]}""") }
        assertEquals(MutationReport(1, emptyList(), emptyList()), MutationReportCodec.decode("""{"flows":[]}"""))
    }

    @Test
    fun `the readable report shows the target, survivors with their fix, inconclusive breaks, unchecked texts and the scenario`() {
        val target = CheckTarget("ios", listOf("iPhone 15"))
        val scenario = MutationReportCodec.buildScenario("all", listOf(flow)).copy(target = target)
        // The platform "ios" prints as "iOS", followed by the device list.
        val text = ReportFormatter.formatReport(MutationReport(flows = listOf(flow.copy(target = target)), scenarios = listOf(scenario)))
        assertEquals(
            """
            ── iOS · iPhone 15 ──
            login: strength 50% (1 of 2 caught)
            ✗ Survived: dead tap on "Log in" (step 2 taps it); flow still passed
              → after step 2:
                assertVisible("Profile")
            ? Inconclusive: disabled on "Log in"; the app didn't apply the break
            ! 1 shown but never checked: "Profile"

            all (scenario): strength 50% (1 of 2 caught across 1 units)
            """.trimIndent(),
            text,
        )
    }

    @Test
    fun `a baseline failure replaces the score lines`() {
        // A baselineFailure replaces the score and result lines with a heading and the indented
        // message.
        assertEquals("login: baseline run failed, nothing measured\n  boom", ReportFormatter.formatUnit(flow.copy(baselineFailure = "boom")))
        val scenario = MutationReportCodec.buildScenario("all", listOf(flow)).copy(baselineFailure = "boom")
        assertEquals("all (scenario): baseline run failed, nothing measured\n  boom", ReportFormatter.formatScenario(scenario))
    }

    @Test
    fun `with no break applied the score is n-a and explained`() {
        // Caught and survived are both 0, so the strength is n/a. Because notApplied equals
        // inconclusive, the reason is that no break was applied.
        val none = ScenarioMutationReport("s", listOf("f"), StrengthScore(0, 0, 2, 0, notApplied = 2))
        assertTrue(ReportFormatter.formatScenario(none).startsWith("s (scenario): strength n/a (0 of 0 caught across 1 units) — the app applied no break"))
        // With 2 inconclusive but only 1 not applied, the breaks ran but changed the run. With
        // only 3 unchecked, nothing could be broken. Once anything is caught, there is no
        // explanation.
        assertEquals(
            listOf("every break was inconclusive: the run went differently without any break", "nothing to break: no step taps or checks an element that can be broken", null),
            listOf(StrengthScore(0, 0, 2, 0, 1), StrengthScore(0, 0, 0, 3), StrengthScore(1, 0, 2, 0, 2)).map { it.explainNoBreak() },
        )
    }

    @Test
    fun `a suggested fix escapes the literal, a leading at sign, and refuses other control characters`() {
        // The quote, dollar sign, newline and tab are each escaped.
        assertEquals("assertVisible(\"Say \\\"hi\\\" \\\$5\\n\\t\")", SuggestedFix.fromText(1, "Say \"hi\" \$5\n\t")!!.source)
        // Only the leading at sign is escaped, and the one inside the text is kept.
        assertEquals("assertVisible(\"\\@ann mail@x.io\")", SuggestedFix.fromText(1, "@ann mail@x.io")!!.source)
        // A BEL character makes fromText return null.
        assertNull(SuggestedFix.fromText(1, "bell\u0007"))
    }
}
