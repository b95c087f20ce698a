/*
 * Groups recorded screens from several coverage units into merged project screens and tallies
 * their box statuses. groupProjects buckets the screens by strong matches, then builds one
 * ProjectScreen per bucket, sorted by the representative's input position and first step. Within a
 * bucket, the latest-run screen's boxes seed the cells. Boxes from other screens join a cell by
 * tag or text, or are moved onto the matching element of that primary screen. summarize counts box
 * kinds only from projects marked as counted.
 */
package report

internal object ClusterBuilder {
    fun groupProjects(units: List<UnitCoverage>): List<ProjectScreen> {
        return bucketSlots(units)
            .map { buildGroup(it) }
            .sortedBy { it.order }
    }

    fun summarize(projects: List<ProjectScreen>): CoverageSummary =
        CoverageSummary.fromStatuses(
            projects
                .filter { it.isCounted }
                .flatMap { project -> project.screen.boxes.map { it.kind } },
        )

    private class Slot(val index: Int, val unit: UnitCoverage, val screen: ReportScreen)

    private class Bucket(val cell: ReportBox, val pairs: MutableList<Pair<String, ReportBox>>, val indices: MutableSet<Int>)

    private fun bucketSlots(units: List<UnitCoverage>): List<List<Slot>> {
        val buckets = mutableListOf<MutableList<Slot>>()

        units.forEachIndexed { index, unit ->
            unit.screens.forEach { screen ->
                val slot = Slot(index, unit, screen)
                // A screen joins the first bucket holding any strong match, so one bucket can chain
                // screens that are not directly matched to each other.
                val existing = buckets.firstOrNull { group ->
                    group.any { TextGroupMerger.isStrongMatch(it.screen.screen, screen.screen) }
                }
                // A screen with no strong match in any bucket opens a new one, so buckets keep the
                // order in which their first screens appear in the input.
                if (existing != null) existing += slot else buckets += mutableListOf(slot)
            }
        }

        return buckets
    }

    private fun buildGroup(slots: List<Slot>): ProjectScreen {
        // The primary slot is the latest-run unit, ties going to the later last step; its screen
        // supplies the layout and default title.
        val primary = slots.sortedWith(compareByDescending<Slot> { it.unit.takenAtMs }.thenByDescending { it.screen.lastStep }).first()
        // The representative is the earliest unit by input position, then the earliest first step,
        // so the id and ordering stay stable whatever the run times are.
        val representative = slots.minWith(
            compareBy<Slot> { it.index }.thenBy { it.screen.firstStep },
        )
        val id = "project:${representative.unit.unitId}:${representative.screen.screen.id}"

        // The slots are sorted the same way as for primary, so the first slot buildCells sees is
        // the primary one and its boxes seed the cells.
        val cells = buildCells(id, slots.sortedWith(compareByDescending<Slot> { it.unit.takenAtMs }.thenByDescending { it.screen.lastStep }))
        val screen = primary.screen.screen.copy(id = id)
        // The merged screen counts if any of its source screens was counted.
        val merged = primary.screen.copy(
            screen = screen,
            boxes = cells.sortedBy { it.kind },
            counted = slots.any { it.screen.counted },
        )

        val title = TitleExtractor.extractTitle(primary.screen.screen)
            ?: "${representative.unit.unitName} · ${stepLabel(representative.screen)}"

        return ProjectScreen(
            id = id,
            name = title,
            screen = merged,
            unitNames = slots.sortedBy { it.index }.map { it.unit.unitName }.distinct(),
            order = representative.index * 1_000_000 + representative.screen.firstStep,
        )
    }

    // Boxes are merged by matching element reference; each position in the ordered slot list joins a bucket at most once.
    private fun buildCells(screenId: String, slots: List<Slot>): List<ReportBox> {
        val buckets = mutableListOf<Bucket>()
        val primaryScreen = slots.first().screen.screen

        slots.forEachIndexed { index, slot ->
            slot.screen.boxes.forEach { box ->
                val existing = buckets.firstOrNull { bucket ->
                    index !in bucket.indices && sameRef(bucket.cell.element, box.element)
                }
                val pair = slot.unit.unitName to box
                when {
                    existing != null -> {
                        existing.pairs += pair
                        existing.indices += index
                    }
                    // Every box of the primary screen gets a cell. A box from another screen with
                    // no matching cell is kept only if it has a tag or text; otherwise the else
                    // branch drops it.
                    index == 0 -> {
                        buckets += Bucket(box, mutableListOf(pair), mutableSetOf(index))
                    }
                    refKey(box.element) != null -> {
                        buckets += Bucket(withTargetRef(box, primaryScreen), mutableListOf(pair), mutableSetOf(index))
                    }
                    else -> Unit
                }
            }
        }

        val usedIds = mutableSetOf<String>()
        return buckets.mapIndexed { index, bucket ->
            val baseId = refKey(bucket.cell.element)
            // The first cell with a given tag or text uses it as its id. Later cells with the same
            // key, or with no key, fall back to their position, such as "#3".
            val id = if (baseId != null && usedIds.add(baseId)) baseId else "#$index"
            mergeCells("$screenId:$id", bucket)
        }
    }

    private fun mergeCells(key: String, bucket: Bucket): ReportBox {
        // The highest MutationStatus ordinal wins; maxBy returns the first pair on a tie.
        val winner = bucket.pairs.maxBy { it.second.kind.ordinal }.second
        val annotated = bucket.pairs.filter { it.second.kind != MutationStatus.NOT_TOUCHED }
        val names = bucket.pairs.map { it.first }.distinct()

        val reason = if (annotated.isEmpty()) {
            winner.reason
        } else {
            // Each reason is prefixed with its unit name, and duplicates are removed. NOT_TOUCHED
            // reasons are left out unless no other kind is present.
            annotated.map { (name, box) -> "$name: ${box.reason}" }.distinct().joinToString("\n")
        }
        // A fix is kept only when a single unit contributed to the cell.
        val fix = if (names.size == 1) winner.fix else null
        // ignoreAs survives only when the winning kind is NOT_TOUCHED, taken from the first pair
        // that has one.
        val ignoreAs = if (winner.kind == MutationStatus.NOT_TOUCHED) {
            bucket.pairs.mapNotNull { it.second.ignoreAs }.firstOrNull()
        } else {
            null
        }

        return bucket.cell.copy(
            id = key,
            kind = winner.kind,
            reason = reason,
            fix = fix,
            ignoreAs = ignoreAs,
            breaks = bucket.pairs.flatMap { it.second.breaks },
        )
    }

    private fun withTargetRef(box: ReportBox, target: RecordedScreen): ReportBox {
        val element = box.element ?: return box
        val match = TextGroupMerger.findMatchingElement(element, target) ?: return box
        val bounds = match.bounds ?: return box
        // Boxes from other screens are moved to the bounds of the matching element on the primary
        // screen; with no match they keep their own bounds.
        return box.copy(bounds = bounds, element = element.copy(bounds = bounds))
    }

    /**
     * Tag takes precedence over text as the key.
     */
    private fun refKey(element: ScreenElement?): String? = element?.tag ?: element?.text

    private fun sameRef(a: ScreenElement?, b: ScreenElement?): Boolean {
        if (a == null || b == null) return false
        // Tags are compared when both sides have one; otherwise both texts must be present and
        // equal.
        return if (a.tag != null && b.tag != null) a.tag == b.tag else a.text != null && a.text == b.text
    }

    private fun stepLabel(screen: ReportScreen): String {
        // Gives, for example, "steps 3–7" for a range or "step 3" for a single step.
        return if (screen.lastStep > screen.firstStep) "steps ${screen.firstStep}–${screen.lastStep}" else "step ${screen.firstStep}"
    }
}
