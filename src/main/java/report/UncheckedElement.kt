/*
 * Serializable pairing of a screen id with one of its elements.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("ge.devtool.app.mutation.plan.UncheckedElement")
data class UncheckedElement(val screenId: String, val element: ScreenElement)
