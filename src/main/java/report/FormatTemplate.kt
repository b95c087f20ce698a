/*
 * Splits a printf-style format string into literal segments and conversion specs. It then checks
 * whether a concrete text could come from that format, and rebuilds the string with only the
 * literal segments transformed. Instances come only from parse. matches compares plain text
 * directly when no spec takes an argument, and otherwise uses a regex built once from the parts.
 */
package report

class FormatTemplate private constructor(private val parts: List<Part>) {
    private sealed interface Part { val text: String }
    private data class Literal(override val text: String) : Part

    private data class Spec(override val text: String, val fixed: String?) : Part

    /**
     * True when some spec is neither %% nor %n, so its output depends on a supplied value.
     */
    val hasArgument: Boolean get() = parts.any { it is Spec && it.fixed == null }
    val hasSpec: Boolean get() = parts.any { it is Spec }
    val hasAlphanumeric: Boolean get() = sourceText.any { it.isLetterOrDigit() }

    // Literal segments are transformed together (joined by NUL) and then put back in place of the originals.
    fun mutateLiterals(): String? {
        val joined = parts.filterIsInstance<Literal>().joinToString("\u0000") { it.text }
        // Returns null when the literal text has no digit or vowel, leaving nothing for the
        // transform to change.
        if (joined.none { it.isDigit() || it.lowercaseChar() in "aeiou" }) return null
        val pieces = TextNormalizer.mutate(joined).split('\u0000').iterator()
        // Specs are copied verbatim and each Literal consumes the next piece, so the pieces must
        // come back in literal order and count.
        return parts.joinToString("") { partOrArg(pieces, it) }
    }

    private val sourceText: String
        get() = parts.joinToString("") { partText(it) }

    private val regex: Regex by lazy { buildRegex(this) }

    /**
     * Example: parse("Hi %s!") gives the pattern for "Hi ", a lazy group, then "!", which matches
     * "Hi Bob!"; parse("100%%") has no argument, so only "100%" matches.
     */
    fun matches(text: String): Boolean = if (hasArgument) regex.matches(text) else sourceText == text

    private fun partText(part: Part): String = when (part) {
        is Literal -> part.text
        is Spec -> part.fixed ?: ""
    }

    private fun partOrArg(iterator: Iterator<String>, part: Part): String =
        if (part is Literal) iterator.next() else part.text

    private fun partRegex(part: Part): String = when (part) {
        is Literal -> Regex.escape(part.text)
        is Spec -> part.fixed?.let { Regex.escape(it) } ?: "(.*?)"
    }

    companion object {
        private val specPattern = Regex("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[tT]?[a-zA-Z%]")

        fun parse(text: String): FormatTemplate {
            val parts = mutableListOf<Part>()
            var lastEnd = 0
            for (match in specPattern.findAll(text)) {
                if (match.range.first > lastEnd) {
                    parts.add(Literal(text.substring(lastEnd, match.range.first)))
                }
                parts.add(Spec(match.value, fixed = when (match.value) { "%%" -> "%"
                    "%n" -> "\n"; else -> null }))
                lastEnd = match.range.last + 1
            }
            if (lastEnd < text.length) parts.add(Literal(text.substring(lastEnd)))
            return FormatTemplate(parts)
        }

        private fun buildRegex(template: FormatTemplate): Regex {
            val pattern = template.parts.joinToString("") { template.partRegex(it) }
            return Regex(pattern, RegexOption.DOT_MATCHES_ALL)
        }
    }
}
