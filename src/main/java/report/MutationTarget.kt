package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two target shapes. Element targets carry the widget tag; text targets carry
 * the string key and the matched text.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.model.MutationTarget")
sealed interface MutationTarget {
    /**
     * The SerialName "element" is the polymorphic discriminator written into JSON; changing it
     * breaks reading saved targets.
     */
    @Serializable @SerialName("element") data class ElementTarget(
        val tag: String,
    ) : MutationTarget {
        override fun toString(): String = "Element(tag=$tag)"
    }

    @Serializable @SerialName("text") data class TextTarget(
        val stringKey: String,
        val text: String,
    ) : MutationTarget {
        /**
         * Overrides the data class default to give a shorter name in logs and display.
         */
        override fun toString(): String = "Text(stringKey=$stringKey, text=$text)"
    }
}
