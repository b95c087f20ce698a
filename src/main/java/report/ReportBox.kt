package report

/** One element on the screen, of any status. */
data class ReportBox(
    val id: String,
    val kind: MutationStatus,
    /** Display title. */
    val title: String,
    /** Position on the screen. */
    val bounds: Bounds,
    val breaks: List<ReportedMutant>,
    /** Readable explanation for this box. */
    val reason: String,
    val fix: SuggestedFix? = null,
    /** What to copy when this box is ignored, if it can be. */
    val ignoreAs: IgnoreRef? = null,
    /** The visual element behind the box. */
    val element: ScreenElement? = null,
)
