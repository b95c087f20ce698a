/*
 * Collapses runs of consecutive recorded screens that have the same size and the same non-empty
 * set of clickable-element keys into one screen per run. groupAdjacentScreens walks the screens in
 * order and compares each one with the last screen of the current run. buildSubstitutionMap maps
 * every id in a run to the run's first id, and mergePage rewrites step screen ids through that
 * map. mergeGroup keeps the last screen's contents under the first id and appends elements that
 * only earlier screens had. findMatchingElement and isStrongMatch are separate lookups built on
 * the same element keys.
 */
package report

internal object TextGroupMerger {
    fun buildMergeMap(page: BaselineRecording): Map<String, String> = buildSubstitutionMap(groupAdjacentScreens(page.screens))

    fun mergePage(page: BaselineRecording): BaselineRecording {
        val groups = groupAdjacentScreens(page.screens)
        // When every run holds a single screen, the page instance itself is returned without
        // copying.
        if (groups.all { it.size == 1 }) return page
        val substitutions = buildSubstitutionMap(groups)
        // A null screenId stays null, and an id that is missing from the map is kept as it is.
        val steps = page.steps.map { step ->
            step.copy(screenId = step.screenId?.let { id -> substitutions[id] ?: id })
        }
        val screens = groups.map { group ->
            mergeGroup(group)
        }
        return page.copy(steps = steps, screens = screens)
    }

    fun findMatchingElement(element: ScreenElement, screen: RecordedScreen): ScreenElement? {
        // The tag is tried first; text is used only when no element with that tag has bounds.
        element.tag?.let { tag ->
            val byTag = screen.elements.firstOrNull { it.tag == tag && it.bounds != null }
            if (byTag != null) return byTag
        }
        return element.text?.let { text -> screen.elements.firstOrNull { it.text == text && it.bounds != null } }
    }

    private fun buildSubstitutionMap(groups: List<List<RecordedScreen>>): Map<String, String> = groups
        .flatMap { group ->
            val representativeId = group.first().id
            // toMap keeps the last pair for a repeated id, so an id seen in two runs maps to the
            // later run's first screen.
            group.map { screen -> screen.id to representativeId }
        }
        .toMap()

    private fun groupAdjacentScreens(screens: List<RecordedScreen>): MutableList<MutableList<RecordedScreen>> {
        val groups = mutableListOf<MutableList<RecordedScreen>>()
        screens.forEach { screen ->
            val group = groups.lastOrNull()
            // Because the key set must be non-empty, a screen with no clickable keys always starts
            // a new run.
            if (group != null && haveSameClickableKeys(group.last(), screen)) {
                group.add(screen)
            } else {
                groups += mutableListOf(screen)
            }
        }
        return groups
    }

    // Same size and the same non-empty set of clickable-element keys.
    fun haveSameClickableKeys(a: RecordedScreen, b: RecordedScreen): Boolean {
        // A size mismatch rejects the pair before any keys are collected.
        if (a.width != b.width || a.height != b.height) return false
        val keysA = collectClickableKeys(a)
        return keysA.isNotEmpty() && keysA == collectClickableKeys(b)
    }

    // Stricter than haveSameClickableKeys: the shared key set must also contain at least one tag key
    // or consist of three or more keys.
    fun isStrongMatch(a: RecordedScreen, b: RecordedScreen): Boolean {
        if (!haveSameClickableKeys(a, b)) return false
        val keys = collectClickableKeys(a)
        // For example, {"tap:OK", "tap:Cancel"} fails this test, while adding a tag key or a third
        // text key makes it pass.
        return keys.any { it.startsWith("tag:") } || keys.size >= 3
    }

    /**
     * Only clickable elements count. A tag outranks text, and the "tag:" and "tap:" prefixes keep
     * a tag and a text with the same string apart. Elements with neither a tag nor text are
     * dropped.
     */
    private fun collectClickableKeys(screen: RecordedScreen): Set<String> = screen.elements
        .filter { it.clickable }
        .mapNotNull { element -> element.tag?.let { "tag:$it" } ?: element.text?.let { "tap:$it" } }
        .toSet()

    private fun mergeGroup(group: List<RecordedScreen>): RecordedScreen {
        val last = group.last()
        val identicalTags = last.elements.mapNotNull { it.tag }.toSet()
        val identicalTexts = last.elements.mapNotNull { it.text }.toSet()
        // Carry back elements from earlier screens whose tag or text is absent from the last
        // screen, unless they sit inside a small box of a clickable or tagged element that is
        // still present in the last screen.
        val diffElements = group.dropLast(1)
            .flatMap { screen ->
                val identicalClickableBoxes = screen.elements
                    .filter { (it.clickable || it.tag != null) && matchesAnyKey(identicalTags, identicalTexts, it) }
                    .mapNotNull { it.bounds }
                    .filter { it.area() * 2 < screen.width.toLong() * screen.height } // exclude full-screen wrappers
                // Elements with null bounds are never excluded by the box test. A box equal to the
                // element's own bounds does not exclude it either.
                screen.elements.filter { e ->
                    val bounds = e.bounds
                    (e.tag != null || e.text != null) &&
                        !matchesAnyKey(identicalTags, identicalTexts, e) &&
                        identicalClickableBoxes.none { other -> bounds != null && other != bounds && other.contains(bounds) }
                }
            }
            .distinctBy { it.tag ?: "text:${it.text}" }
        // The distinctBy step keeps the earliest screen's copy of each tag, or of each text when
        // there is no tag. The result uses the first screen's id, which matches the substitution
        // map.
        return last.copy(
            id = group.first().id,
            elements = last.elements + diffElements,
        )
    }

    // Inclusive containment.
    private fun Bounds.contains(other: Bounds): Boolean =
        left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom

    /**
     * The product is computed as Long, so a 1080 by 2400 screen gives 2592000 without Int
     * overflow.
     */
    private fun Bounds.area(): Long = (right - left).toLong() * (bottom - top)

    /**
     * A null tag or null text never counts as a match.
     */
    private fun matchesAnyKey(tags: Set<String>, texts: Set<String>, element: ScreenElement): Boolean =
        (element.tag != null && element.tag in tags) || (element.text != null && element.text in texts)
}
