/*
 * Edits the label sets of flow and case items and writes each new set back through the
 * repository's flow or case selection store. The toggles touch one item by id, while removeLabel
 * and renameLabels sweep every item in both lists. Each method reads the current value of the
 * state lists, so it works from the latest snapshot.
 */
package app.e2e

class SelectionUpdater(repository: DeviceRepository2) {

    companion object {
        /**
         * Replaces each label that is a key of map with its mapped value and keeps the others.
         * Because the result is a set, labels that map to the same target merge: {a, b} with a→b
         * gives {b}.
         */
        private fun remapLabels(map: Map<String, String>, labels: Set<String>): Set<String> =
            labels.mapTo(mutableSetOf()) { map[it] ?: it }

        private fun hasLabel(label: String, item: FlowItem2) = label in item.labels
        private fun hasLabel(label: String, item: CaseItem) = label in item.labels

        private fun hasAnyMappedLabel(map: Map<String, String>, item: FlowItem2) = item.labels.any { it in map }
        private fun hasAnyMappedLabel(map: Map<String, String>, item: CaseItem) = item.labels.any { it in map }
    }

    private val stateSource = repository.state
    private val flowSelections = repository.flowSelectionStore
    private val caseSelections = repository.caseSelectionStore

    /**
     * An unknown flowUid does nothing. Otherwise the label is removed if present and added if
     * absent.
     */
    fun toggleFlowLabel(flowUid: String, label: String) {
        val flow = stateSource.primaryItems.value.find { it.id == flowUid } ?: return
        val currentLabels = flow.labels
        val updatedLabels = if (label in currentLabels) {
            currentLabels - label
        } else {
            currentLabels + label
        }
        flowSelections.setLabels(flowUid, updatedLabels)
    }

    /**
     * Same toggle for cases, read from secondaryItems and written to the case selection store.
     */
    fun toggleCaseLabel(caseUid: String, label: String) {
        val case = stateSource.secondaryItems.value.find { it.id == caseUid } ?: return
        val currentLabels = case.labels
        val updatedLabels = if (label in currentLabels) {
            currentLabels - label
        } else {
            currentLabels + label
        }
        caseSelections.setLabels(caseUid, updatedLabels)
    }

    fun removeLabel(label: String) {
        // Only items holding the label are rewritten, so other items get no setLabels call.
        val flowsToUpdate = stateSource.primaryItems.value.asSequence().filter { hasLabel(label, it) }
        for (flow in flowsToUpdate) {
            flowSelections.setLabels(flow.id, flow.labels - label)
        }

        val casesToUpdate = stateSource.secondaryItems.value.asSequence().filter { hasLabel(label, it) }
        for (case in casesToUpdate) {
            caseSelections.setLabels(case.id, case.labels - label)
        }
    }

    fun renameLabels(map: Map<String, String>) {
        // Items with no label among the map's keys are skipped, which avoids writing back
        // unchanged sets.
        val flowsToUpdate = stateSource.primaryItems.value.asSequence().filter { hasAnyMappedLabel(map, it) }
        for (flow in flowsToUpdate) {
            flowSelections.setLabels(flow.id, remapLabels(map, flow.labels))
        }

        val casesToUpdate = stateSource.secondaryItems.value.asSequence().filter { hasAnyMappedLabel(map, it) }
        for (case in casesToUpdate) {
            caseSelections.setLabels(case.id, remapLabels(map, case.labels))
        }
    }
}
