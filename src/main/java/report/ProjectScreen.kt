package report

/** One screen in the project's coverage view, with its unit names. */
data class ProjectScreen(
    val id: String,
    /** Display name. */
    val name: String,
    /** The run for this screen, carrying its boxes. */
    val screen: ReportScreen,
    /** Unit names for this screen. */
    val unitNames: List<String>,
    /** Display order. */
    val order: Int,
) {
    /**
     * Recomputed on every read from the screen's boxes, counting each box once by its status, so
     * it tracks the current screen value.
     */
    val summarize: CoverageSummary get() = CoverageSummary.fromStatuses(screen.boxes.map { it.kind })
    val isCounted: Boolean get() = screen.counted
}
