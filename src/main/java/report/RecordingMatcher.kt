package report

/**
 * Collects the screen elements of a baseline recording that none of its steps refers to.
 *
 * Only screens whose steps pass [LabelChecker.hasDistinctLabels] are looked at. An element is
 * reported once per text, and only when the ignore list does not skip it.
 */
object RecordingMatcher {

    fun match(
        baseline: BaselineRecording,
        options: PlanOptions
    ): List<UncheckedElement> {
        // OTHER steps are left out, so elements they touch can still be reported.
        val nonOtherSteps = baseline.steps.filter { it.kind != StepType.OTHER }
        val elements =
            nonOtherSteps.flatMap { listOfNotNull(it.element, it.target) }
        val elementTags = elements.mapNotNull { it.tag }.toSet()
        val elementTexts = elements.mapNotNull { it.text }.toSet()
        val screenContent = baseline.steps
            .filter { step ->
                step.kind != StepType.OTHER &&
                        step.screenId != null
            }
            .groupBy { it.screenId }
        // A screen is kept only if its non-OTHER steps pass the label check; screens without such
        // steps are never looked at.
        val screensWithUniqueElements = screenContent
            .filterValues { instances ->
                LabelChecker.hasDistinctLabels(instances)
            }.keys
        val unchecked = mutableListOf<UncheckedElement>()
        val valuesAdded = mutableSetOf<String>()
        for (screen in baseline.screens) {
            if (!screensWithUniqueElements.contains(screen.id)) continue
            for (el in screen.elements) {
                // Null or blank texts are skipped before the text is used as a key.
                if (el.text.isNullOrBlank()) continue
                val text = el.text
                val key = options.stringKeys.keyFor(text)
                // An element whose tag appears in any step counts as referenced, and then its text
                // is not checked.
                val tagExists = el.tag?.let { elementTags.contains(it) } ?: false
                val textExists = !tagExists && elementTexts.contains(text)
                if (!tagExists && !textExists) {
                    if (!options.ignore.shouldIgnore(el, key)) {
                        // Dedup is by text across all screens, so a second screen showing the same
                        // text adds nothing.
                        if (valuesAdded.add(text)) {
                            unchecked.add(UncheckedElement(screen.id, el))
                        }
                    }
                }
            }
        }
        return unchecked
    }
}
