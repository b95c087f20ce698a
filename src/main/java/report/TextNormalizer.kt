/*
 * Changes a string in a fixed, predictable way so that the result differs from the input: first
 * digit, else first vowel, else last character.
 */
package report

/** Deterministic string mutator: bumps the first digit, else swaps the first vowel, else marks the last character. */
object TextNormalizer {
    private val swaps = mapOf('a' to 'e', 'e' to 'a', 'i' to 'o', 'o' to 'i', 'u' to 'a')

    fun mutate(value: String): String {
        val digitIndex = value.indexOfFirst { it.isDigit() }
        // The digit wraps around, so "a9" becomes "a0".
        if (digitIndex >= 0) return value.replaceCharAt(digitIndex, '0' + (value[digitIndex] - '0' + 1) % 10)

        val vowelIndex = value.indexOfFirst { it.lowercaseChar() in swaps }
        if (vowelIndex >= 0) {
            val swapped = swaps.getValue(value[vowelIndex].lowercaseChar())
            // The letter's case is kept, so "Up" becomes "Ap".
            val replacement = if (value[vowelIndex].isUpperCase()) swapped.uppercaseChar() else swapped
            return value.replaceCharAt(vowelIndex, replacement)
        }

        if (value.isEmpty()) return "#"
        // "xyz" becomes "xy#", and "xy#" becomes "xy%", so the result always differs from the
        // input.
        return value.replaceCharAt(value.lastIndex, if (value.last() == '#') '%' else '#')
    }

    private fun String.replaceCharAt(index: Int, replacement: Char): String =
        substring(0, index) + replacement + substring(index + 1)
}
