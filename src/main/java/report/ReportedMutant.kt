/*
 * Pairs a mutant's result with an optional suggested fix, for serialization.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name overrides the default, which is the class's package-qualified name.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.report.ReportedMutant")
data class ReportedMutant(
    val result: MutantResult,
    val fix: SuggestedFix? = null,
)
