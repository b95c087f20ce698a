package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.plan.IgnoreList")
data class IgnoreList(val tags: Set<String> = emptySet(),
    val stringKeys: Set<String> = emptySet(), val texts: Set<String> = emptySet()) {

    /**
     * A null value is never contained, so absent tags, keys or texts never cause an ignore.
     */
    fun containsTag(s: String?): Boolean = s != null && tags.contains(s)

    fun containsStringKey(s: String?): Boolean = s != null && stringKeys.contains(s)

    fun containsText(s: String?): Boolean = s != null && texts.contains(s)

    /**
     * An element in an ignored scope is always skipped, whatever its tag, key or text.
     */
    fun shouldIgnore(element: ScreenElement, s: String?): Boolean =
        element.ignoredScope || containsTag(element.tag) || containsStringKey(s) || containsText(element.text)

    /**
     * Merging unions each set, so entries from either list are kept.
     */
    fun merge(other: IgnoreList): IgnoreList =
        IgnoreList(tags + other.tags, stringKeys + other.stringKeys, texts + other.texts)

    companion object {

        private val EMPTY = IgnoreList()

        fun empty(): IgnoreList = EMPTY
    }
}
