/*
 * Checks MutationPlanner, StringIndex and TextNormalizer. In the allKinds baseline, step i has the
 * i-th step kind and aims at its own element "t"+i, and the one screen also shows an untagged text
 * that no step uses. The tests cover the order of operators per step kind, skipped elements, hide
 * moving its kill earlier, the mutant cap, when text swaps are made, and string-key lookup and
 * resolution.
 */
package report

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import report.MutationOperator.TargetKind
import report.MutationTarget.ElementTarget
import report.MutationTarget.TextTarget

class PlanningTest {
    /**
     * The order matters: step 1 is TAP, and so on up to step 7, which is OTHER.
     */
    private val kinds = listOf(
        StepType.TAP, StepType.INPUT, StepType.ASSERT_VISIBLE, StepType.ASSERT_ENABLED,
        StepType.ASSERT_DISABLED, StepType.GESTURE, StepType.OTHER,
    )
    /**
     * extra has no tag and no step, so it is the plan's only unchecked element.
     */
    private val extra = el(text = "Extra")
    private val allKinds = BaselineRecording(
        "f",
        kinds.mapIndexed { i, kind -> step(i + 1, kind, el("t${i + 1}")) },
        listOf(screen("s1", *(1..7).map { el("t$it") }.toTypedArray(), extra)),
    )

    /**
     * The cast is used only on plans whose mutants all aim at elements.
     */
    private fun describe(plan: MutationPlan) = plan.mutants.map {
        "${it.id} ${it.operator.tag} ${(it.target as ElementTarget).tag} ${it.expectedKill.reason}"
    }

    @Test
    fun `plans the operators of each step kind with ids, expected kills and unchecked texts`() {
        val plan = MutationPlanner.plan(allKinds, PlanOptions())
        // TAP gets hide, deadClick and disable. INPUT gets hide and deadClick. ASSERT_ENABLED gets
        // hide and disable. Every other asserting or moving kind gets hide, and OTHER gets
        // nothing. That gives 10 mutants, numbered with two digits in step order.
        assertEquals(
            listOf(
                "m-01 hide t1 Step 1 taps it", "m-02 deadClick t1 Step 1 taps it", "m-03 disable t1 Step 1 taps it",
                "m-04 hide t2 Step 2 types into it", "m-05 deadClick t2 Step 2 types into it",
                "m-06 hide t3 Step 3 asserts it",
                "m-07 hide t4 Step 4 asserts it is enabled", "m-08 disable t4 Step 4 asserts it is enabled",
                "m-09 hide t5 Step 5 asserts it is disabled", "m-10 hide t6 Step 6 moves it",
            ),
            describe(plan),
        )
        // mutants[3] is m-04, the first mutant of step 2, so its kill names command c2.
        assertEquals(ExpectedKill("c2", 2, "Step 2 types into it"), plan.mutants[3].expectedKill)
        assertEquals(listOf(UncheckedElement("s1", extra)), plan.unchecked)
        assertEquals(0, plan.overBudget)
    }

    @Test
    fun `web and ignored elements give no mutant`() {
        val baseline = BaselineRecording(
            "f", listOf(step(1, StepType.TAP, el("w", web = true)), step(2, StepType.TAP, el("skip"))), emptyList(),
        )
        // An element marked web and one whose tag is ignored both give no mutant.
        assertEquals(emptyList(), MutationPlanner.plan(baseline, PlanOptions(ignore = IgnoreList(tags = setOf("skip")))).mutants)
    }

    @Test
    fun `hide moves its expected kill back to an earlier step inside the element, other operators keep theirs`() {
        // The card's bounds 0..500 contain step 1's element at 10..50.
        val card = el("card", bounds = bounds(0, 0, 500, 500))
        val baseline = BaselineRecording(
            "f",
            listOf(step(1, StepType.TAP, el(text = "inner", bounds = bounds(10, 10, 50, 50))), step(2, StepType.ASSERT_ENABLED, card)),
            listOf(screen("s1", card)),
        )
        // Hide's kill moves to step 1, which taps inside the card before step 2 asserts it.
        // Disable keeps step 2.
        assertEquals(
            listOf("m-01 hide card Step 1 taps inside it", "m-02 disable card Step 2 asserts it is enabled"),
            describe(MutationPlanner.plan(baseline, PlanOptions())),
        )
    }

    @Test
    fun `the mutant cap counts the rest as over budget`() {
        // The first two mutants in plan order are kept, and the other 8 of the 10 count as
        // overBudget.
        val plan = MutationPlanner.plan(allKinds, PlanOptions(maxMutants = 2))
        assertEquals(listOf("m-01", "m-02"), plan.mutants.map { it.id })
        assertEquals(8, plan.overBudget)
    }

    @Test
    fun `text swaps come only on plain visible asserts with a key, and only on the text channel`() {
        val baseline = BaselineRecording(
            "f",
            listOf(
                step(1, StepType.ASSERT_VISIBLE, el("a", "Welcome")),
                step(2, StepType.ASSERT_ENABLED, el(text = "Enabled")),
                step(3, StepType.ASSERT_VISIBLE, el(text = "Nested")).copy(commandType = "assertContainsText"),
                step(4, StepType.ASSERT_VISIBLE, el(text = "No key")),
            ),
            emptyList(),
        )
        // The resolver gives "key." plus the text, or null for "No key", so step 4 has no key.
        val keys = KeyResolver { if (it == "No key") null else "key.$it" }
        // Only step 1 qualifies. Step 2 asserts enabled, step 3 has a different commandType, and
        // step 4 has no key.
        val plan = MutationPlanner.plan(baseline, PlanOptions(channels = setOf(TargetKind.TEXT), stringKeys = keys))
        assertEquals(
            listOf(Mutant("m-01", MutationOperator.TEXT_SWAP, TextTarget("key.Welcome", "Welcome"), "Walcome", ExpectedKill("c1", 1, "Step 1 asserts it"))),
            plan.mutants,
        )
        // Without the channel limit, element operators are planned too.
        assertTrue(MutationPlanner.plan(baseline, PlanOptions(stringKeys = keys)).mutants.any { it.operator == MutationOperator.HIDE })
    }

    /**
     * Version 1. "bob" is a plain text that the "greet" template also matches, "a" and "b" share
     * one text, and "cart" uses positional specifiers.
     */
    private val index = StringIndex.parse(
        """{"v":1,"strings":{"greet":["Hello %s"],"bob":["Hello Bob"],"a":["Save"],"b":["Save"],"cart":["%1${'$'}d items in %2${'$'}s cart"]}}""",
    )!!

    @Test
    fun `the strings index rejects another version and malformed text`() {
        // A wrong version and truncated JSON both give null rather than an exception.
        assertNull(StringIndex.parse("""{"v":2,"strings":{}}"""))
        assertNull(StringIndex.parse("""{"v":1,"strings":"""))
    }

    @Test
    fun `a plain text wins over a template and an ambiguous text has no key`() {
        // "Hello Bob" matches both bob and greet, and the plain entry wins. "Save" belongs to two
        // keys, so it gets null.
        assertEquals("bob", index.keyFor("Hello Bob"))
        assertEquals("greet", index.keyFor("Hello Ann"))
        assertNull(index.keyFor("Save"))
    }

    @Test
    fun `resolve mutates under its own key only, and a template keeps its specifiers`() {
        // resolve gives null when the key passed is not the one keyFor picks for that text.
        assertNull(index.resolve("Hello Bob", "greet"))
        assertEquals("Hallo Bob", index.resolve("Hello Bob", "bob"))
        // For a template, the result is the mutated template rather than the shown text. %1$d and
        // %2$s stay intact while the word "items" changes.
        assertEquals("%1${'$'}d otems in %2${'$'}s cart", index.resolve("3 items in my cart", "cart"))
    }

    @Test
    fun `the text normalizer wraps digits, keeps the vowel's case and marks the end`() {
        // Pairwise: 9 wraps to 0, the capital O becomes a capital I, the last letter z becomes #,
        // a trailing # becomes %, and the empty text gives "#".
        assertEquals(
            listOf("a0b1", "Ipen", "xy#", "xy%", "#"),
            listOf("a9b1", "Open", "xyz", "xy#", "").map { TextNormalizer.mutate(it) },
        )
    }
}
