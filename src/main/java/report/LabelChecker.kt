/*
 * Decides whether non-OTHER recorded steps mention at least two distinct element labels.
 */
package report

object LabelChecker{

    fun hasDistinctLabels(list: List<RecordedStep>): Boolean {
        val elements = list.
        filter { it.kind != StepType.OTHER }
            .flatMap { listOfNotNull(it.element, it.target) }
        // Text wins over tag; elements lacking both are skipped.
        val labels = elements.mapNotNull { it.text ?: it.tag }
        return labels.distinct().size >= 2}
}
