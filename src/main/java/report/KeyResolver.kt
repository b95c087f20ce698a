package report

/**
 * Maps runtime text back to source keys (e.g. R.string.foo) for Android mutations.
 */
fun interface KeyResolver {
    /**
     * Returns null when the text maps to no key; resolve by default ignores the key and mutates
     * the text.
     */
    fun keyFor(value: String): String?

    fun resolve(
        value: String,
        androidStringKey: String,
    ): String? = TextNormalizer.mutate(value)

    companion object {
        /** Resolves no text to a key. */
        val Null = KeyResolver { null }

        /** Uses the text itself as its key. */
        val Identity = KeyResolver { it }

        /** No text maps to a key until the caller hands in a strings index or another resolver. */
        fun default(): KeyResolver = Null
    }
}
