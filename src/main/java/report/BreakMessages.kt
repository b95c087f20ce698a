package report

/** A readable note telling whether the break was not applied or the run failed before it could matter. */
public fun MutantRun.describe(): String = if (this.notApplied) {
    "the app didn't apply the break"
} else {
    "failed before the break could matter"
}
