package report

/** One screen in the report, with its overlay boxes. */
data class ReportScreen(
    val screen: RecordedScreen,
    /** Display ordinal. */
    val firstStep: Int,
    val boxes: List<ReportBox>,
    val lastStep: Int = firstStep,
    /** Whether this screen counts toward the totals. */
    val counted: Boolean = true,
)
