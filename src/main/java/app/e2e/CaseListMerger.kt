/*
 * Builds one row list for a single device from flow results and case records, turning both into
 * CaseRow and ordering the combined list by id.
 */
package app.e2e

object CaseListMerger {

    fun mergeCaseRows(deviceId: String, flows: List<FlowItem>, cases: List<CaseRecord>): List<CaseRow> {
        // Rows for other devices are dropped. A flow row counts as passed only for PASSED, and it
        // leaves the rerun slot at CaseRow's default.
        val flowRows = flows.filter { it.deviceId == deviceId }.map {
            CaseRow(
                it.startMs,
                it.durationMs,
                it.status == ResultStatus.PASSED,
                it.name,
                it.statusText,
                it.configId,
                label = it.label,
            )
        }
        val caseRows = cases.filter { it.deviceId == deviceId }.map {
            CaseRow(
                it.startMs,
                it.durationMs,
                it.status == ResultStatus.PASSED,
                it.name,
                it.statusText,
                it.configId,
                it.isRerun,
                it.label,
            )
        }
        // sortedBy is stable, so rows with equal id keep flow rows ahead of case rows.
        return (flowRows + caseRows).sortedBy { it.id }
    }
}
