/*
 * Enumerates eight mutation statuses and exposes three fixed groupings of them in the companion.
 */
package report

enum class MutationStatus{
    SURVIVED, UNCHECKED, INCONCLUSIVE, CAUGHT,
    NOT_TOUCHED, TOUCHED, CHECKED, VERIFIED;

    companion object {
        val missedStatuses: List<MutationStatus> = listOf( SURVIVED, UNCHECKED, INCONCLUSIVE, CAUGHT )
        val touchStatuses: List<MutationStatus> = listOf(NOT_TOUCHED, TOUCHED, CHECKED, VERIFIED)
        /**
         * Same as touchStatuses minus VERIFIED.
         */
        val touchedStatuses: List<MutationStatus> = listOf(NOT_TOUCHED, TOUCHED, CHECKED)
    }
}//MutationStatus
