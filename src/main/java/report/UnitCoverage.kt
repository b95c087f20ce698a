package report

/** What a unit's baseline run walked. */
data class UnitCoverage(
    val unitId: String,
    val unitName: String,
    /** When the baseline run walked it, in milliseconds. */
    val takenAtMs: Long,
    val screens: List<ReportScreen>,
)
