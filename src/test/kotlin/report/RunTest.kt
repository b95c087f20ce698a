/*
 * Checks the pair that MutantJsonEncoder gives a text swap, and the outcome rules of
 * MutantEvaluator. The evaluator is fed a scripted list of runs, and the number of calls it makes
 * is counted.
 */
package report

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import report.MutationTarget.TextTarget

class RunTest {
    private val swap = Mutant("m-04", MutationOperator.TEXT_SWAP, TextTarget("greet", "Hello"), "Hallo", ExpectedKill("c1", 1, "Step 1 asserts it"))

    @Test
    fun `a text swap encodes as Base64 JSON with its key and value`() {
        val (name, value) = MutantJsonEncoder.toPair(swap)
        // The value is Base64 of a JSON object, and the name is fixed to "ds.mutation".
        val json = Json.parseToJsonElement(String(Base64.getDecoder().decode(value))).jsonObject
        assertEquals("ds.mutation", name)
        assertEquals(
            listOf("1", "m-04", "textSwap", "greet", "Hallo"),
            listOf(json["v"], json["id"], json["op"], json["target"]!!.jsonObject["stringKey"], json["params"]!!.jsonObject["value"])
                .map { it!!.jsonPrimitive.content },
        )
    }

    @Test
    fun `a text mutant with no value is refused`() {
        // A TEXT_SWAP with no value makes encode throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { MutantJsonEncoder.encode(swap.copy(value = null)) }
    }

    private val hide = mutant(MutationOperator.HIDE, "t", ExpectedKill("c3", 3, "Step 3 asserts it"))

    /**
     * runs[calls++] hands out the scripted runs in order, so an unplanned extra call fails the
     * test with an index error.
     */
    private fun evaluate(vararg runs: MutantRun): Pair<MutantResult, Int> {
        var calls = 0
        val result = MutantEvaluator.evaluate(hide) { runs[calls++] }
        return result to calls
    }

    @Test
    fun `a passed run survives, a failure at the expected step is caught, an earlier one is retried then inconclusive`() {
        // Step 2 comes before the expected kill at step 3.
        val early = MutantRun(passed = false, failedStepIndex = 2)
        assertEquals(MutantOutcome.SURVIVED, evaluate(MutantRun(passed = true)).first.outcome)
        assertEquals(MutantOutcome.CAUGHT, evaluate(MutantRun(passed = false, failedStepIndex = 3)).first.outcome)
        // Two early failures give two attempts and two calls, and the result is inconclusive.
        val (retried, calls) = evaluate(early, early)
        assertEquals(listOf(MutantOutcome.INCONCLUSIVE, 2, 2), listOf(retried.outcome, retried.attempts, calls))
        // A retry that fails at step 4, after the expected step 3, counts as caught.
        assertEquals(MutantOutcome.CAUGHT, evaluate(early, MutantRun(passed = false, failedStepIndex = 4)).first.outcome)
    }

    @Test
    fun `a run the app applied no break to is inconclusive at once`() {
        // notApplied wins even though passed is true: one call, no retry.
        val (result, calls) = evaluate(MutantRun(passed = true, notApplied = true))
        assertEquals(listOf(MutantOutcome.INCONCLUSIVE, 1), listOf(result.outcome, calls))
    }
}
