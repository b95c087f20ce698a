/*
 * Carries the settings MutationPlanner.plan reads: mutant cap, allowed target kinds, ignore list
 * and string-key resolver, checked when built.
 */
package report

import report.MutationOperator.TargetKind

/**
 * Options for [MutationPlanner.plan].
 */
data class PlanOptions(
    val maxMutants: Int = 20,
    val channels: Set<TargetKind> = TargetKind.entries.toSet(),
    val ignore: IgnoreList = IgnoreList.empty(),
    val stringKeys: KeyResolver = KeyResolver.default(),
) {
    /**
     * Zero is allowed: plan then keeps no mutants and counts every candidate as over budget.
     */
    init {
        require(maxMutants >= 0) { "maxMutants must not be negative: $maxMutants" }
    }
}
