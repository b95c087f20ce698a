package report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A text edit the report suggests, used to promote a visual check.
 *
 * [source] is a ready-to-paste Kotlin line - `assertVisible("Save")` - so it can be
 * copied straight into the flow file. [afterStep] is the recorded step after which the
 * check belongs.
 */
@Serializable
@SerialName("ge.devtool.app.mutation.report.SuggestedFix")
data class SuggestedFix(val afterStep: Int, val source: String) {
    companion object {
        private val escapes = mapOf(
            '\\' to "\\\\", '"' to "\\\"", '$' to "\\\$", '\n' to "\\n", '\t' to "\\t", '\r' to "\\r",
        )

        /**
         * Builds the fix for promoting [text] as a visual check, or null when the text can't
         * be written as a Kotlin string literal: control characters other than newline, tab
         * or carriage return have no escape here.
         */
        fun fromText(afterStep: Int, text: String): SuggestedFix? {
            // Reject any ISO control character the literal can't re-express as an escape.
            if (text.any { it.isISOControl() && it !in escapes }) return null
            val literal = text.mapIndexed { i, c -> escapeChar(text, i, c) }.joinToString("")
            return SuggestedFix(afterStep, "assertVisible(\"$literal\")")
        }

        private fun escapeChar(s: String, i: Int, c: Char): String = escapes[c]
            ?: if (c == '@' && isLeadingAtSign(s, i)) "\\@" else c.toString()

        /** True when the `@` at [i] starts a word: it follows no ASCII letter, digit, `_` or `-`,
         *  and a letter or `_` comes right after it. */
        private fun isLeadingAtSign(s: String, i: Int): Boolean {
            val prev = s.getOrNull(i - 1)
            val next = s.getOrNull(i + 1)
            val prevIsIdent = prev != null &&
                (prev in 'a'..'z' || prev in 'A'..'Z' || prev in '0'..'9' || prev == '_' || prev == '-')
            val nextIsIdent = next != null && (next.isLetter() || next == '_')
            return !prevIsIdent && nextIsIdent
        }
    }
}
