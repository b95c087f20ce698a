/*
 * Turns a flow mutation report into annotated screens. annotate merges the baseline's text groups,
 * maps raw screen ids to their merged display names, and groups mutants by screen and target into
 * boxes through buildMutantBox. It then adds boxes for unchecked elements from
 * collectUncheckedEntries and gathers all boxes under their display name. Each screen's boxes are
 * sorted by status, and the screens are sorted by their first step index. Lookup maps are built
 * once in annotate and passed down, so no state is shared between calls.
 */
package report

/**
 * Groups the mutants and unchecked elements of a [FlowMutationReport] into [ReportBox] entries
 * attached to their screens, and returns those screens ordered by their first step.
 */
object FlowResultBuilder {
    fun annotate(report: FlowMutationReport): List<ReportScreen> {
        val baseline = report.baseline
        val mergedBaseline = TextGroupMerger.mergePage(baseline)
        // Raw ids missing from this map are used unchanged wherever it is read.
        val rawIdToDisplayName = TextGroupMerger.buildMergeMap(baseline)
        val stepsByCommandId: Map<String, RecordedStep> = baseline.steps.associateBy { it.commandId }
        // Steps without a screen id are dropped. The rest are keyed by merged screen id and give
        // each screen its step range.
        val stepsByDisplayName: Map<String, List<RecordedStep>> = mergedBaseline.steps
            .filter { it.screenId != null }
            .groupBy { it.screenId!! }
        // The screen part of the key is null when the expectedKill command id has no recorded step
        // or its step has no screen id. Such groups are discarded when boxes are built.
        val mutantsByScreenAndTarget: Map<Pair<String?, MutationTarget>, List<ReportedMutant>> = report.results
            .groupBy { result ->
                val raw = stepsByCommandId.findScreenId(result)
                Pair(raw?.let { rawIdToDisplayName[it] ?: it }, result.result.mutant.target)
            }

        val mutantBoxes = mutantsByScreenAndTarget.mapNotNull { (screenKey, group) ->
            val (name, target) = screenKey
            name ?: return@mapNotNull null
            // The raw screen id of the first mutant's step is used to find the unmerged screen for
            // element lookup, falling back to the display name.
            val stableKey = stepsByCommandId[group.first().result.mutant.expectedKill.commandId]?.screenId ?: name
            val mutantBox = buildMutantBox(NameKey(stableKey, name), target, group, baseline.screens, mergedBaseline.screens) ?: return@mapNotNull null
            name to mutantBox
        }
        val uncheckedEntries = collectUncheckedEntries(report, mergedBaseline, rawIdToDisplayName)
        // Only the unchecked entries are deduplicated by key.
        val seenKeys = HashSet<String>()
        // HashSet.add returns false on a repeat id, so the first entry in report.unchecked order
        // wins.
        val dedupedUnchecked = uncheckedEntries.filter { (_, box) -> seenKeys.add(box.id) }
        val allEntries = mutantBoxes + dedupedUnchecked
        val boxesByName = allEntries.groupBy({ it.first }, { it.second })
        // Names with no merged screen are dropped. A screen with no steps gets Int.MAX_VALUE for
        // both bounds, so it sorts after every screen with steps.
        return boxesByName.mapNotNull { (name, elementBoxes) ->
            val screen = mergedBaseline.screens.find { it.id == name } ?: return@mapNotNull null
            val stepsOnScreen = stepsByDisplayName[name] ?: emptyList()
            ReportScreen(
                screen = screen,
                boxes = elementBoxes.sortedWith(BoxStatusComparator()),
                firstStep = stepsOnScreen.minOfOrNull { it.stepIndex } ?: Int.MAX_VALUE,
                lastStep = stepsOnScreen.maxOfOrNull { it.stepIndex } ?: Int.MAX_VALUE,
            )
        }.sortedWith(ResultOrderComparator())
    }

    private fun collectUncheckedEntries(
        report: FlowMutationReport,
        mergedBaseline: BaselineRecording,
        rawIdToDisplayName: Map<String, String>,
    ): List<Pair<String, ReportBox>> {
        return report.unchecked.mapNotNull { unchecked ->
            val rawScreenId = unchecked.screenId
            // Display name lookup works the same way as for mutants, so both kinds of box land
            // under one screen name.
            val displayName = rawIdToDisplayName[rawScreenId] ?: rawScreenId
            val screen = mergedBaseline.screens.find { it.id == displayName } ?: return@mapNotNull null
            val element = unchecked.element
            // Uses the element directly if the screen holds it. Otherwise tries the merged element
            // that matches it.
            val screenElement = element.takeIf { it in screen.elements }
                ?: TextGroupMerger.findMatchingElement(element, screen)
                ?: return@mapNotNull null
            // Bounds come from the matched screen element, which may be a merged group, while the
            // text stays the original element's.
            val bounds = screenElement.bounds ?: return@mapNotNull null
            val text = element.text ?: return@mapNotNull null
            // The suggested fix goes after the last baseline step recorded on the raw screen id,
            // and it is null when that screen has no steps.
            displayName to ReportBox(
                id = buildString {
                    append("unchecked:")
                    append(displayName)
                    append(":")
                    append(text)
                    append("@")
                    append(bounds.left)
                    append(",")
                    append(bounds.top)
                },
                kind = MutationStatus.UNCHECKED,
                title = "\"$text\"",
                bounds = bounds,
                breaks = emptyList(),
                reason = "Shown on screen, but the flow never checks or uses it.",
                fix = report.baseline.steps
                    .filter { it.screenId == unchecked.screenId }
                    .maxOfOrNull { it.stepIndex }
                    ?.let { stepIndex ->
                        SuggestedFix.fromText(afterStep = stepIndex, text = text)
                    },
                ignoreAs = IgnoreRef(text = text),
            )
        }
    }

    private fun buildMutantBox(
        nameKey: NameKey,
        target: MutationTarget,
        group: List<ReportedMutant>,
        rawScreens: List<RecordedScreen>,
        screens: List<RecordedScreen>,
    ): ReportBox? {
        val name = nameKey.displayName
        // Returns null when the merged screen is missing, and annotate then skips this group.
        val screen = screens.find { it.id == name } ?: return null
        val mergedElements = screen.elements
        val rawElements = rawScreens.find { it.id == nameKey.rawName }?.elements ?: emptyList()
        // Elements on the merged screen are tried first. An element found only on the raw screen
        // is swapped for its matching merged element when one exists, and otherwise used as is.
        val rawElement = findElement(target, mergedElements)
            ?: findElement(target, rawElements)?.let { TextGroupMerger.findMatchingElement(it, screen) ?: it }
            ?: return null
        // Status precedence: outcomes [CAUGHT, SURVIVED] give SURVIVED, and a list with neither
        // outcome gives INCONCLUSIVE.
        val status = deriveElementStatus(group.map { it.result.outcome })
        val tag = (target as? MutationTarget.ElementTarget)?.tag ?: "element"
        // The label is the element's text, or else the text of the first other element drawn
        // inside it, in quotes. If neither exists, it falls back to the target's tag, or "element"
        // for text targets.
        val label = (rawElement.text ?: findContainedText(rawElement, screen.elements))?.let { "\"$it\"" } ?: tag
        val reason = group.first().result.mutant.expectedKill.reason
        return ReportBox(
            id = "break:${name}:${describeTarget(target)}",
            kind = status,
            title = label,
            bounds = rawElement.bounds!!,
            breaks = group,
            reason = reason,
            fix = group.firstNotNullOfOrNull { it.fix },
            ignoreAs = target.toIgnoreRef(),
        )
    }

    /**
     * Returns the first element with the target's tag or text that also has bounds, or null.
     */
    private fun findElement(target: MutationTarget, elements: List<ScreenElement>) = when (target) {
        is MutationTarget.ElementTarget -> elements.find { it.tag == target.tag && it.bounds != null }
        is MutationTarget.TextTarget -> elements.find { it.text == target.text && it.bounds != null }
    }

    /**
     * Containment is inclusive, so a candidate with exactly the same bounds counts. Identity
     * comparison excludes only the element itself.
     */
    private fun findContainedText(element: ScreenElement, elements: List<ScreenElement>): String? {
        val elementBounds = element.bounds ?: return null
        return elements.find { candidate ->
            candidate !== element &&
                candidate.text != null &&
                candidate.bounds?.let { candidateBounds ->
                    elementBounds.left <= candidateBounds.left &&
                        elementBounds.top <= candidateBounds.top &&
                        elementBounds.right >= candidateBounds.right &&
                        elementBounds.bottom >= candidateBounds.bottom
                } == true
        }?.text
    }

    private fun deriveElementStatus(outcomes: List<MutantOutcome>): MutationStatus = when {
        MutantOutcome.SURVIVED in outcomes -> MutationStatus.SURVIVED
        MutantOutcome.CAUGHT in outcomes -> MutationStatus.CAUGHT
        else -> MutationStatus.INCONCLUSIVE
    }

    /** Converts a [MutationTarget] into an [IgnoreRef] for direct use as ignore selectors. */
    private fun MutationTarget.toIgnoreRef(): IgnoreRef = when (val target = this) {
        is MutationTarget.ElementTarget -> IgnoreRef(tag = target.tag)
        is MutationTarget.TextTarget -> IgnoreRef(text = target.text)
    }

    /**
     * For example, a tag target "submit" on screen "Home" yields the box id
     * "break:Home:tag:submit".
     */
    private fun describeTarget(target: MutationTarget): String = when (target) {
        is MutationTarget.ElementTarget -> "tag:${target.tag}"
        is MutationTarget.TextTarget -> "text:${target.stringKey}"
    }

    /**
     * Resolves the screen through the step that ran the mutant's expectedKill command.
     */
    private fun Map<String, RecordedStep>.findScreenId(mutant: ReportedMutant): String? {
        return this[mutant.result.mutant.expectedKill.commandId]?.screenId
    }

    /**
     * Pairs the raw screen id used for unmerged element lookup with the merged display name.
     */
    private class NameKey(
        val rawName: String,
        val displayName: String,
    )

    /**
     * Orders boxes by the declaration order of their MutationStatus. sortedWith is stable, so ties
     * keep insertion order, with mutant boxes before unchecked ones.
     */
    class BoxStatusComparator : Comparator<ReportBox> {
        override fun compare(a: ReportBox?, b: ReportBox?): Int {
            return compareValues(a?.kind, b?.kind)
        }
    }

    /**
     * Screens with equal firstStep keep the iteration order of the grouping map.
     */
    class ResultOrderComparator : Comparator<ReportScreen> {
        override fun compare(a: ReportScreen?, b: ReportScreen?): Int {
            return compareValues(a?.firstStep, b?.firstStep)
        }
    }
}
