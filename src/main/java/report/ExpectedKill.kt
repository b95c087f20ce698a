/*
 * Serializable record naming the command, step index and reason expected to catch a mutant.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.model.ExpectedKill")
public data class ExpectedKill(
    val commandId: String,
    val stepIndex: Int,
    val reason: String,
)
