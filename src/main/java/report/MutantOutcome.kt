package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The result of running against one mutant. */
@Serializable
@SerialName("ge.devtool.app.mutation.model.MutantOutcome")
public enum class MutantOutcome {
    /**
     * Lowercase serial names are the stored form, so renaming constants leaves existing data
     * readable.
     */
    @SerialName("caught") CAUGHT,
    @SerialName("survived") SURVIVED,
    @SerialName("inconclusive") INCONCLUSIVE,
}
