package report

/**
 * One ignore entry, given by a tag, a text constraint, or both.
 */
data class IgnoreRef(val tag: String? = null, val text: String? = null)
