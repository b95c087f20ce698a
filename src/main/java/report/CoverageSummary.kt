package report

/**
 * Aggregated coverage status counts.
 *
 * [checked] covers both CHECKED and VERIFIED boxes; [verified] counts the VERIFIED ones separately.
 */
data class CoverageSummary(
    val checked: Int,
    val touched: Int,
    val notTouched: Int,
    val verified: Int
) {
    /**
     * Total spans the three exclusive buckets; verified is excluded because those boxes are
     * already inside checked.
     */
    val total: Int get() = checked + touched + notTouched
    val covered: Int get() = checked + touched

    /** Coverage % rounded to a whole number, or null when there's nothing counted to apply it to. */
    val coveragePercent: Int?
        get() = if (total == 0) null else Math.round(checked * 100.0 / total).toInt()

    operator fun plus(other: CoverageSummary) = CoverageSummary(
        checked + other.checked,
        touched + other.touched,
        notTouched + other.notTouched,
        verified + other.verified
    )

    companion object {
        /**
         * @param statuses per-box statuses.
         * A VERIFIED box counts as checked AND verified.
         */
        fun fromStatuses(statuses: List<MutationStatus>): CoverageSummary {
            // VERIFIED boxes are added into checked below as well as kept separately, so the total
            // never counts a box twice.
            val verified = statuses.count { it == MutationStatus.VERIFIED }
            return CoverageSummary(
                checked = statuses.count { it == MutationStatus.CHECKED } + verified,
                touched = statuses.count { it == MutationStatus.TOUCHED },
                notTouched = statuses.count { it == MutationStatus.NOT_TOUCHED },
                verified = verified
            )
        }

        /**
         * Derives the summary from the CoverageAnalyzer classification, over counted screens only.
         */
        fun summarize(flow: FlowMutationReport, ignoreList: IgnoreList): CoverageSummary {
            // Screens that are not counted are dropped before flattening, so their boxes never
            // reach the counts.
            val statuses = CoverageAnalyzer.buildCoverage(flow, ignoreList)
                .filter { it.counted }
                .flatMap { screen -> screen.boxes.map { it.kind } }
            return fromStatuses(statuses)
        }

        fun summarizeAll(report: MutationReport, ignoreList: IgnoreList): CoverageSummary =
            report.flows
                .map { summarize(it, ignoreList) }
                .fold(CoverageSummary(0, 0, 0, 0)) { acc, s -> acc + s }
    }
}
