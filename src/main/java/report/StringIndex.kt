/*
 * Resolves runtime text to a string key by matching it against templates parsed from a map of keys
 * to recorded texts. Both keyFor and resolve go through findEntry, so they apply the same matching
 * and ambiguity rules. resolve goes further: it returns a mutated text only when the matched key
 * equals the expected Android key. parse builds an index from version-1 JSON and returns null for
 * any other version or for input that cannot be decoded.
 */
package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Index of recorded string texts by key; resolves runtime text back to its key. */
internal class StringIndex(map: Map<String, Set<String>>) : KeyResolver {
    private class IndexEntry(val key: String, val template: FormatTemplate)

    /**
     * Each recorded text becomes its own entry, so a key with three texts yields three entries and
     * a key with an empty set yields none.
     */
    private val entries: List<IndexEntry> = map.flatMap { (key, texts) ->
        texts.map { IndexEntry(key, FormatTemplate.parse(it)) }
    }

    override fun keyFor(value: String) = findEntry(value)?.key

    override fun resolve(value: String, androidStringKey: String): String? {
        val entry = findEntry(value)
        // A match under another key gives null, just as no match does.
        val matchedEntry = entry?.takeIf { it.key == androidStringKey }
        return matchedEntry?.let {
            // When the template has a spec, only its literal parts are mutated rather than the
            // whole runtime value.
            if (it.template.hasSpec) it.template.mutateLiterals()
            else TextNormalizer.mutate(value)
        }
    }

    /**
     * Example: if "Hello" matches argument-free entries under keys a and b, the distinct key count
     * is 2 and the result is null.
     */
    private fun findEntry(value: String): IndexEntry? {
        val matched = entries.filter { it.template.hasAlphanumeric && it.template.matches(value) }
        // Templates without an argument win; templates with one count only when nothing else matched.
        val preferred = matched.filter { !it.template.hasArgument }.ifEmpty { matched }
        // Only an unambiguous match (all candidates share one key) is accepted.
        return if (preferred.map { it.key }.distinct().size == 1) preferred.first() else null
    }

    @Serializable
    @SerialName("ge.devtool.app.mutation.plan.StringIndex.Recorded")
    data class Recorded(
        val v: Int = 1,
        val strings: Map<String, Set<String>> = emptyMap(),
    )

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }

        fun parse(contents: String): StringIndex? {
            return try {
                // A missing v defaults to 1, and any other version returns null.
                val recorded = json.decodeFromString<Recorded>(contents).takeIf { it.v == 1 }
                recorded?.let { StringIndex(it.strings) }
            } catch (_: SerializationException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }
}
