/*
 * Shared test builders: short factories for bounds, elements, steps, screens and mutants, with the
 * defaults the tests rely on. There are also fixed elements and loginFlow, a two-screen flow
 * report built from scripted runs.
 */
package report

import report.MutationTarget.ElementTarget

fun bounds(left: Int, top: Int, right: Int, bottom: Int) = Bounds(left, top, right, bottom)

fun el(tag: String? = null, text: String? = null, bounds: Bounds? = null, clickable: Boolean = false, web: Boolean = false) =
    ScreenElement(tag, text, bounds, clickable = clickable, web = web)

/**
 * The command id is "c" plus the index, so step 3 is "c3", the id the tests' ExpectedKill values
 * name. screenId defaults to "s1".
 */
fun step(index: Int, kind: StepType, element: ScreenElement?, screenId: String? = "s1", target: ScreenElement? = null) =
    RecordedStep("c$index", index, kind, element, screenId, target = target)

/**
 * Every screen is 1000 by 2000, so bounds(0, 0, 1000, 2000) covers a whole screen.
 */
fun screen(id: String, vararg elements: ScreenElement) = RecordedScreen(id, width = 1000, height = 2000, elements = elements.toList())

/**
 * The id is "m-" plus the operator tag, not the planner's numbered ids.
 */
fun mutant(operator: MutationOperator, tag: String, kill: ExpectedKill) = Mutant("m-${operator.tag}", operator, ElementTarget(tag), expectedKill = kill)

val welcome = el(text = "Welcome", bounds = bounds(0, 0, 1000, 80))
val login = el("login", "Log in", bounds(0, 100, 1000, 200), clickable = true)
val help = el(text = "Help", bounds = bounds(0, 300, 1000, 380))
val title = el("title", "Home", bounds(0, 0, 1000, 100))
val profile = el(text = "Profile", bounds = bounds(0, 200, 1000, 300))
val menu = el("menu", "Menu", bounds(0, 400, 1000, 500), clickable = true)

/** A login screen, then home: step 2's tap survives a dead tap, step 3's title catches its hiding. */
fun loginFlow(name: String = "login"): FlowMutationReport {
    val baseline = BaselineRecording(
        "login",
        listOf(
            step(1, StepType.ASSERT_VISIBLE, welcome, "login"),
            step(2, StepType.TAP, login, "login"),
            step(3, StepType.ASSERT_VISIBLE, title, "home"),
            step(4, StepType.TAP, menu, "home"),
        ),
        listOf(screen("login", welcome, login, help), screen("home", title, profile, menu)),
    )
    // Both mutants on "login" share this expected kill at step 2.
    val tap = ExpectedKill("c2", 2, "Step 2 taps it")
    // Each scripted run gives one outcome. The dead click passes, so it survives. The disable is
    // not applied, so it is inconclusive. The hide fails at step 3, matching its kill, so it is
    // caught.
    val results = listOf(
        MutantEvaluator.evaluate(mutant(MutationOperator.DEAD_CLICK, "login", tap)) { MutantRun(passed = true) },
        MutantEvaluator.evaluate(mutant(MutationOperator.DISABLE, "login", tap)) { MutantRun(passed = false, notApplied = true) },
        MutantEvaluator.evaluate(mutant(MutationOperator.HIDE, "title", ExpectedKill("c3", 3, "Step 3 asserts it"))) {
            MutantRun(passed = false, failedStepIndex = 3, failedCommandId = "c3")
        },
    )
    // Profile is passed in as unchecked: it is shown on home, but no step uses it.
    return MutationReportCodec.buildFlow(name, baseline, results, listOf(UncheckedElement("home", profile)))
}
