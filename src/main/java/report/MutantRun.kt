/*
 * Records how one mutant run ended: whether it passed, and where and why it failed.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The optional fields default to null or false, so a passing run needs only passed.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.model.MutantRun")
data class MutantRun(
    val passed: Boolean,
    val failedStepIndex: Int? = null,
    val failedCommandId: String? = null,
    val failedUnit: String? = null,
    val message: String? = null,
    val notApplied: Boolean = false,
)
