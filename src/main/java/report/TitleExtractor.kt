package report

// Picks a non-clickable text element in the top quarter of the screen that is not inside a small
// clickable element. Elements whose tag mentions "title" are preferred; among the candidates the
// topmost one wins.
object TitleExtractor {
    fun extractTitle(screen: RecordedScreen): String? {
        val screenArea = screen.width.toLong() * screen.height
        val clickableBoxes = screen.elements
            .filter { it.clickable }
            .mapNotNull { it.bounds }
            .filter { it.area() > 0 && (screenArea <= 0 || it.area() * 2 < screenArea) }
        val candidates = screen.elements.filter {
            // Candidates always have bounds, because isTitleCandidate rejects elements without
            // them.
            isTitleCandidate(it, screen) && clickableBoxes.none { box -> box.contains(it.bounds!!) }
        }
        val headerTitles = candidates.filter { it.tag?.contains("title", ignoreCase = true) == true }
        val pool = if (headerTitles.isNotEmpty()) headerTitles else candidates
        val topmost = pool.minByOrNull { it.bounds!!.top }
        return topmost?.text?.trim()
    }

    private fun isTitleCandidate(element: ScreenElement, screen: RecordedScreen): Boolean {
        val bounds = element.bounds ?: return false
        if (element.clickable || element.web) return false
        if (element.text.isNullOrBlank()) return false
        if (bounds.area() <= 0) return false
        // With top 100 on a 1000-high screen, 400 < 1000 passes; a non-positive height accepts any
        // position.
        return screen.height <= 0 || bounds.top * 4 < screen.height
    }

    // Inclusive: an element sitting exactly on a clickable element's boundary still counts as inside it.
    private fun Bounds.contains(other: Bounds): Boolean = left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom

    /**
     * Inverted bounds clamp to zero area instead of giving a negative or positive product.
     */
    private fun Bounds.area(): Long = (right - left).coerceAtLeast(0).toLong() * (bottom - top).coerceAtLeast(0)
}
