/*
 * Holds sets of tags, string keys and texts that mark screen elements to skip, and combines
 * several lists by union in merge.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.mutation.plan.IgnoreList")
data class IgnoreList(val tags: Set<String> = emptySet(),
    val stringKeys: Set<String> = emptySet(), val texts: Set<String> = emptySet()) {

    /**
     * A null value never matches, so an element without a tag, key or text can only be excluded by
     * the other checks.
     */
    fun containsTag(tag: String?): Boolean = tag != null && tags.contains(tag)

    fun containsStringKey(key: String?): Boolean = key != null && stringKeys.contains(key)

    fun containsText(text: String?): Boolean = text != null && texts.contains(text)

    /**
     * An element in an ignored scope is skipped before any set is consulted.
     */
    fun shouldIgnore(element: ScreenElement, stringKey: String?): Boolean =
        element.ignoredScope || containsTag(element.tag) || containsStringKey(stringKey) || containsText(element.text)

    fun merge(other: IgnoreList): IgnoreList =
        IgnoreList(tags + other.tags, stringKeys + other.stringKeys, texts + other.texts)

    companion object {

        private val EMPTY = IgnoreList()

        fun empty(): IgnoreList = EMPTY
    }
}
