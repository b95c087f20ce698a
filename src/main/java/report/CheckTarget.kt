/*
 * Serializable pair of a platform name and its device names, with a display form of that name.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.report.CheckTarget")
data class CheckTarget(
    val platform: String,
    val devices: List<String>
) {
    val displayPlatform: String
        get() = when {
            // For example, "IOS" gives "iOS" and "android" gives "Android".
            platform.equals("ios", ignoreCase = true) -> "iOS"
            platform.isEmpty() -> platform
            else -> platform.replaceFirstChar { it.uppercase() }
        }
}
