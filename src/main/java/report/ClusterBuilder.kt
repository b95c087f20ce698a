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

    private class Slot(val index: Int, val task: UnitCoverage, val step: ReportScreen)

    private class Bucket(val cell: ReportBox, val pairs: MutableList<Pair<String, ReportBox>>, val indices: MutableSet<Int>)

    private fun bucketSlots(units: List<UnitCoverage>): List<List<Slot>> {
        val buckets = mutableListOf<MutableList<Slot>>()

        units.forEachIndexed { index, task ->
            task.screens.forEach { step ->
                val slot = Slot(index, task, step)
                // A step joins the first bucket holding any strong match, so one bucket can chain
                // screens that are not directly matched to each other.
                val existing = buckets.firstOrNull { group ->
                    group.any { TextGroupMerger.isStrongMatch(it.step.screen, step.screen) }
                }
                if (existing != null) existing += slot else buckets += mutableListOf(slot)
            }
        }

        return buckets
    }

    private fun buildGroup(slots: List<Slot>): ProjectScreen {
        // The primary slot is the latest-run unit, ties going to the later last step; its screen
        // supplies the layout and default title.
        val primary = slots.sortedWith(compareByDescending<Slot> { it.task.takenAtMs }.thenByDescending { it.step.lastStep }).first()
        // The representative is the earliest unit by input position, then the earliest first step,
        // so the id and ordering stay stable whatever the run times are.
        val representative = slots.minWith(
            compareBy<Slot> { it.index }.thenBy { it.step.firstStep },
        )
        val id = "project:${representative.task.unitId}:${representative.step.screen.id}"

        val cells = buildCells(id, slots.sortedWith(compareByDescending<Slot> { it.task.takenAtMs }.thenByDescending { it.step.lastStep }))
        val screen = primary.step.screen.copy(id = id)
        val unit = primary.step.copy(
            screen = screen,
            boxes = cells.sortedBy { it.kind },
            counted = slots.any { it.step.counted },
        )

        val title = TitleExtractor.extractTitle(primary.step.screen)
            ?: "${representative.task.unitName} · ${stepLabel(representative.step)}"

        return ProjectScreen(
            id = id,
            name = title,
            screen = unit,
            unitNames = slots.sortedBy { it.index }.map { it.task.unitName }.distinct(),
            order = representative.index * 1_000_000 + representative.step.firstStep,
        )
    }

    // Boxes are merged by matching element reference; each position in the ordered slot list joins a bucket at most once.
    private fun buildCells(screenId: String, slots: List<Slot>): List<ReportBox> {
        val buckets = mutableListOf<Bucket>()
        val primaryScreen = slots.first().step.screen

        slots.forEachIndexed { index, slot ->
            slot.step.boxes.forEach { image ->
                val existing = buckets.firstOrNull { bucket ->
                    index !in bucket.indices && sameRef(bucket.cell.element, image.element)
                }
                val pair = slot.task.unitName to image
                when {
                    existing != null -> {
                        existing.pairs += pair
                        existing.indices += index
                    }
                    index == 0 -> {
                        buckets += Bucket(image, mutableListOf(pair), mutableSetOf(index))
                    }
                    // Positions after the first open a bucket only if the box has a tag or text to
                    // match on; boxes with neither are dropped from the merged screen.
                    refKey(image.element) != null -> {
                        buckets += Bucket(withTargetRef(image, primaryScreen), mutableListOf(pair), mutableSetOf(index))
                    }
                    else -> Unit
                }
            }
        }

        val usedIds = mutableSetOf<String>()
        return buckets.mapIndexed { index, bucket ->
            val baseId = refKey(bucket.cell.element)
            // A repeated or missing tag/text falls back to the bucket position, e.g. "#3", keeping
            // box ids unique within the screen.
            val id = if (baseId != null && usedIds.add(baseId)) baseId else "#$index"
            mergeCells("$screenId:$id", bucket)
        }
    }

    private fun mergeCells(key: String, bucket: Bucket): ReportBox {
        // The status with the highest ordinal wins, so the enum order decides which unit's result
        // a merged box shows.
        val winner = bucket.pairs.maxBy { it.second.kind.ordinal }.second
        val annotated = bucket.pairs.filter { it.second.kind != MutationStatus.NOT_TOUCHED }
        val names = bucket.pairs.map { it.first }.distinct()

        val reason = if (annotated.isEmpty()) {
            winner.reason
        } else {
            // Each touched unit contributes its own line, e.g. "A: x\nB: y"; identical lines are
            // kept once.
            annotated.map { (name, image) -> "$name: ${image.reason}" }.distinct().joinToString("\n")
        }
        // A fix is kept only when every pair comes from one unit name.
        val fix = if (names.size == 1) winner.fix else null
        // An ignore marker survives only when the winning status is NOT_TOUCHED; the first one
        // found is used.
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

    private fun withTargetRef(image: ReportBox, target: RecordedScreen): ReportBox {
        val element = image.element ?: return image
        val word = TextGroupMerger.findMatchingElement(element, target) ?: return image
        val frame = word.bounds ?: return image
        // Boxes from other screens are moved to the bounds of the matching word on the primary
        // screen; with no match they keep their own bounds.
        return image.copy(bounds = frame, element = element.copy(bounds = frame))
    }

    private fun refKey(element: ScreenElement?): String? = element?.tag ?: element?.text

    private fun sameRef(a: ScreenElement?, b: ScreenElement?): Boolean {
        if (a == null || b == null) return false
        // Tags are compared when both sides have one; otherwise equal non-null text is required.
        return if (a.tag != null && b.tag != null) a.tag == b.tag else a.text != null && a.text == b.text
    }

    private fun stepLabel(screen: ReportScreen): String {
        return if (screen.lastStep > screen.firstStep) "steps ${screen.firstStep}–${screen.lastStep}" else "step ${screen.firstStep}"
    }
}
