/*
 * Turns a flow mutation report into per-screen coverage. Each screen with steps that name an
 * element or target gets a set of candidate boxes. Every such step and every mutation result that
 * ran on it is mapped onto those boxes, and each box gets a status, reason, fix and ignore
 * reference. Matching goes through resolveCandidates, which tries findBestMatch first and
 * otherwise falls back to non-clickable boxes inside the given bounds. ElementBox is not a data
 * class, so grouping and lookups key on the exact instances that collectCandidates returned.
 */
package report

internal object CoverageAnalyzer {

    /**
     * Builds the coverage of every screen that has steps: each candidate element
     * on the screen gets a status from the steps and mutation results that map
     * onto it. Screens are sorted by their first step.
     */
    fun buildCoverage(
        report: FlowMutationReport,
        ignoreList: IgnoreList
    ): List<ReportScreen> {
        val baseline = TextGroupMerger.mergePage(report.baseline)
        // If two annotated entries share a screen id, associateBy keeps the last one's boxes.
        val mutationByScreen = FlowResultBuilder.annotate(report)
            .associateBy({ it.screen.id }, { it.boxes })

        return baseline.screens.mapNotNull { screen ->
            val screenSteps = baseline.steps.filter {
                // Only steps naming an element or target can be mapped, and only these count
                // toward the screen's first and last step.
                it.screenId == screen.id && (it.element != null || it.target != null)
            }
            // A screen without such steps produces no ReportScreen at all.
            if (screenSteps.isEmpty()) return@mapNotNull null

            val boxes = collectCandidates(screen, ignoreList)
            // The product is taken in Long, so large width times height cannot overflow Int.
            val screenArea = screen.width.toLong() * screen.height

            // A step that resolves to several boxes is counted once for each of them.
            val stepsByBox = groupByCandidate(screenSteps) {
                candidatesForStep(boxes, screenArea, it)
            }
            val mutantResults = mutationByScreen[screen.id].orEmpty()
                .filter { it.kind != MutationStatus.UNCHECKED }
            val resultsByBox = groupByCandidate(mutantResults) {
                candidatesForResult(boxes, screenArea, it)
            }

            val elements = boxes.mapIndexed { index, box ->
                val isUnchecked = report.unchecked.any {
                    it.element == box.element
                }
                // hasVerdicts is true when the report holds any result, even if none is on this
                // screen.
                buildElementResult(
                    screen, index, box,
                    stepsByBox[box].orEmpty(), resultsByBox[box].orEmpty(),
                    screenSteps, isUnchecked, report.results.isNotEmpty()
                )
            }.sortedWith(compareBy { it.kind })

            // min and max cannot throw, because screenSteps was checked to be non-empty above.
            ReportScreen(
                screen, screenSteps.map { it.stepIndex }.min(), elements,
                screenSteps.map { it.stepIndex }.max(),
                LabelChecker.hasDistinctLabels(screenSteps)
            )
        }.sortedWith(compareBy { it.firstStep })
    }

    /**
     * Items with no candidates vanish from the result. Keys compare by ElementBox identity.
     */
    private fun <T> groupByCandidate(
        items: List<T>,
        candidates: (T) -> List<ElementBox>
    ): Map<ElementBox, List<T>> {
        val grouped = mutableMapOf<ElementBox, MutableList<T>>()
        for (item in items) {
            for (box in candidates(item)) {
                grouped.getOrPut(box) { mutableListOf() } += item
            }
        }
        return grouped
    }

    /**
     * No steps: not touched. A caught break: verified. Breaks ran but none was
     * caught: touched. Otherwise checked when a step is a check, else touched.
     */
    private fun computeStatus(
        stepsOnElement: List<RecordedStep>,
        reportBoxes: List<ReportBox>
    ): MutationStatus = when {
        stepsOnElement.isEmpty() -> MutationStatus.NOT_TOUCHED
        reportBoxes.any { it.kind == MutationStatus.CAUGHT } -> MutationStatus.VERIFIED
        // Reached only when results exist and none was caught, so an asserting step still yields
        // TOUCHED here.
        reportBoxes.isNotEmpty() -> MutationStatus.TOUCHED
        stepsOnElement.any { it.kind.isAssertion() } -> MutationStatus.CHECKED
        else -> MutationStatus.TOUCHED
    }

    /** An element together with its bounds on the screen. */
    private class ElementBox(val element: ScreenElement, val bounds: Bounds)

    private fun candidatesForStep(boxes: List<ElementBox>, screenArea: Long, step: RecordedStep): List<ElementBox> {
        /**
         * Element and target are resolved separately. distinct removes a box that both resolve to.
         */
        val targets = listOfNotNull(step.element, step.target).flatMap { t ->
            resolveCandidates(boxes, t.tag, t.text, t.bounds, screenArea)
        }
        return targets.distinct()
    }

    private fun candidatesForResult(boxes: List<ElementBox>, screenArea: Long, result: ReportBox): List<ElementBox> {
        // Without ignoreAs, only the result's bounds can match a box.
        return resolveCandidates(boxes, result.ignoreAs?.tag, result.ignoreAs?.text, result.bounds, screenArea)
    }

    /**
     * The best matching candidate, or else every non-clickable candidate lying
     * inside the given bounds unless those bounds cover most of the screen.
     */
    private fun resolveCandidates(
        boxes: List<ElementBox>,
        tag: String?,
        text: String?,
        bounds: Bounds?,
        screenArea: Long
    ): List<ElementBox> {
        val exact = findBestMatch(boxes, tag, text, bounds)
        if (exact != null) return listOf(exact)
        // With bounds covering at least 90% of the screen, the fallback would sweep in nearly
        // everything, so nothing is returned. For example, on a 1000x2000 screen, bounds of
        // 1000x1800 give 18,000,000 >= 18,000,000, which counts as covering.
        if (bounds != null && !coversEnough(bounds, screenArea)) {
            return boxes.filter { !it.element.clickable && contains(bounds, it.bounds) }
        } else {
            return emptyList()
        }
    }

    /** True when the bounds cover at least 90% of the screen area. */
    private fun coversEnough(bounds: Bounds, screenArea: Long): Boolean =
        screenArea > 0 && area(bounds) * 10 >= screenArea * 9

    private fun area(bounds: Bounds): Long = (bounds.right - bounds.left).toLong() * (bounds.bottom - bounds.top)

    /** Matches by tag, then equal bounds, then the smallest containing box, then text. */
    private fun findBestMatch(
        elements: List<ElementBox>,
        tag: String?,
        text: String?,
        bounds: Bounds?
    ): ElementBox? {
        // Each tier returns the first hit in list order, and later tiers run only when earlier
        // ones find nothing.
        if (tag != null) {
            val tagMatch = elements.find { it.element.tag == tag }
            if (tagMatch != null) return tagMatch
        }
        if (bounds != null) {
            val exact = elements.find { it.bounds == bounds }
            if (exact != null) return exact
        }
        if (bounds != null) {
            // Picks the smallest box enclosing the bounds. For bounds (10,10,20,20), a box
            // (5,5,30,30) with area 625 beats one at (0,0,100,100) with area 10000. Ties go to the
            // earlier box.
            val smallest = elements
                .filter { contains(it.bounds, bounds) }
                .minByOrNull { area(it.bounds) }
            if (smallest != null) return smallest
        }
        // Text is used only when no tag or bounds match was found, and it yields null if nothing
        // has that text.
        if (text != null) return elements.find { it.element.text == text }
        return null
    }

    /**
     * Candidates on the screen: non-web elements with bounds that are clickable
     * or carry text, minus those covering most of the screen, duplicates, those
     * inside an ignored region and non-clickable ones inside another clickable one.
     */
    private fun collectCandidates(screen: RecordedScreen, ignoreList: IgnoreList): List<ElementBox> {
        val screenArea = screen.width.toLong() * screen.height
        // Elements without bounds cannot be placed and are dropped.
        val boxes = screen.elements.mapNotNull { el -> el.bounds?.let { ElementBox(el, it) } }
            .filter { !it.element.web && (it.element.clickable || !it.element.text.isNullOrBlank()) }
        val usable = boxes.filterNot { coversEnough(it.bounds, screenArea) }
            .distinctBy { Triple(it.element.tag, it.element.text, it.bounds) }
        val tappables = usable.filter { it.element.clickable }
        // An ignored element's bounds become a region. Since contains is inclusive, the ignored
        // element itself is removed too.
        val ignoredRegions = usable.filter { ignoreList.shouldIgnore(it.element, null) }.map { it.bounds }
        // A non-clickable box lying inside any clickable box is dropped, so labels inside buttons
        // are not counted separately.
        return usable.filter { box ->
            ignoredRegions.none { contains(it, box.bounds) } && (
                box.element.clickable || tappables.none { it !== box && contains(it.bounds, box.bounds) })
        }
    }

    /**
     * Edges are inclusive, so equal bounds contain each other.
     */
    private fun contains(outer: Bounds, inner: Bounds): Boolean =
        outer.left <= inner.left && outer.top <= inner.top &&
            outer.right >= inner.right && outer.bottom >= inner.bottom

    private fun buildElementResult(
        screen: RecordedScreen,
        index: Int,
        box: ElementBox,
        stepsOnElement: List<RecordedStep>,
        reportBoxes: List<ReportBox>,
        screenSteps: List<RecordedStep>,
        isUnchecked: Boolean,
        hasVerdicts: Boolean
    ): ReportBox {
        val element = box.element
        val status = computeStatus(stepsOnElement, reportBoxes)

        // With no text of its own, the element borrows the text of an element lying inside its
        // box.
        val label = element.text
            ?: findNearbyLabel(box, screen.elements)
        val notTouched = status == MutationStatus.NOT_TOUCHED
        // The title is the quoted label, else the tag, else the word element.
        val title = label?.let { "\"$it\"" } ?: element.tag ?: "element"

        // breaks gathers those of every mapped result. A fix from any result wins over a text fix,
        // and ignoreAs is offered only for untouched elements.
        return ReportBox(
            id = "coverage:${screen.id}:$index",
            kind = status,
            title = title,
            bounds = box.bounds,
            breaks = reportBoxes.flatMap { it.breaks },
            reason = describeStatus(status, stepsOnElement, reportBoxes.isEmpty(), hasVerdicts),
            fix = reportBoxes.firstNotNullOfOrNull { it.fix } ?: buildFix(
                element, screenSteps, notTouched && isUnchecked
            ),
            ignoreAs = if (notTouched) buildIgnoreRef(element) else null,
            element = element
        )
    }

    private fun describeStatus(
        status: MutationStatus,
        steps: List<RecordedStep>,
        noVerdicts: Boolean,
        hasVerdicts: Boolean
    ): String {
        // Each step is shown by its nestedType or else its lowercased kind, for example step 3
        // (tap), with repeats removed.
        val used = steps.map { "step ${it.stepIndex} (${it.nestedType.ifBlank { it.kind.name.lowercase() }})" }
            .distinct().joinToString(", ")
        return when (status) {
            // hasVerdicts being false means no break ran anywhere in the report.
            MutationStatus.TOUCHED -> if (!hasVerdicts) {
                "Used by $used. No breaks ran, so nothing shows the flow would notice it breaking."
            } else {
                "Used by $used, but no break on it was caught" +
                    if (noVerdicts) ": it got no break (an element needs a tag)."
                        else "."
            }
            // CHECKED only arises with no mapped results, so when verdicts exist this element got
            // no break.
            MutationStatus.CHECKED -> "Checked by $used." +
                if (hasVerdicts) " It got no break (an element needs a tag)."
                else " Run Mutation shows whether that check catches a break."
            MutationStatus.VERIFIED -> "Used by $used, and the flow failed when it broke."
            else -> "On screen, but no step uses or checks it. Fine when it doesn't matter to this flow."
        }
    }

    /** For an untouched, unchecked element with text: a text fix at the screen's last step. */
    private fun buildFix(
        element: ScreenElement,
        steps: List<RecordedStep>,
        unchecked: Boolean
    ): SuggestedFix? {
        if (!unchecked) return null

        // steps is the screen's non-empty step list, so maxOf is safe. An element without text
        // yields null.
        return SuggestedFix.fromText(steps.maxOf { it.stepIndex }, element.text ?: return null)
    }

    /** Ignore reference by tag, else by text. */
    private fun buildIgnoreRef(element: ScreenElement): IgnoreRef? = when {
        // The tag is preferred over text, and null is returned when neither is present.
        element.tag != null -> IgnoreRef(tag = element.tag)
        element.text != null -> IgnoreRef(text = element.text)
        else -> null
    }

    /** Text of another element with text whose bounds lie inside this box. */
    private fun findNearbyLabel(box: ElementBox, elements: List<ScreenElement>): String? {
        return elements.firstOrNull {
            // The first qualifying element in screen order wins. The box's own element is skipped
            // by identity.
            it !== box.element && it.text != null && it.bounds != null && contains(box.bounds, it.bounds)
        }?.text
    }
}
