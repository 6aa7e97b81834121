/*
 * Pure functions over the session's lists that return ImpactedEntry values tagged with a kind
 * string. Matches on steps record the indexes of the steps whose itemId is in the given set, while
 * scenario and device matches carry no indexes. ExportBuilder gathers a flow or case together with
 * the mock items its steps use.
 */
package app.e2e

/** Which cases and scenarios refer to given ids, and at which step indexes, from the session's lists. */
object ImpactPlanner {
    /**
     * file holds an id; indexes is empty for every entry that does not come from steps.
     */
    data class ImpactedEntry(val kind: String, val file: String, val indexes: List<Int>)

    /** Cases whose steps use one of [files] ("watcher") and scenarios that run one of them ("chain watcher"). */
    fun impactedWatchingEntries(files: Set<String>, cases: List<CaseItem>, scenarios: List<Scenario>): List<ImpactedEntry> =
        stepEntries("watcher", files, cases) +
            scenarios.filter { it.flowId in files }.map { ImpactedEntry("chain watcher", it.id, emptyList()) }

    /** For scenario [importing]: the devices that run it, the cases whose steps use it, and its flow. */
    fun ruleImportPlan(
        importing: String,
        devices: List<DeviceEntry>,
        cases: List<CaseItem>,
        scenarios: List<Scenario>,
    ): List<ImpactedEntry> =
        devices.filter { it.scenario == importing }.map { ImpactedEntry("watcher", it.deviceId, emptyList()) } +
            stepEntries("case", setOf(importing), cases) +
            scenarios.filter { it.id == importing }.map { ImpactedEntry("chain watcher", it.flowId, emptyList()) }

    /** The scenarios that run one of the flows named. */
    fun removalPlanForScenario(scenarioNames: Set<String>, scenarios: List<Scenario>): List<ImpactedEntry> =
        scenarios.filter { it.flowId in scenarioNames }.map { ImpactedEntry("scenario", it.id, emptyList()) }

    /** The scenarios named, by id or name, with the flows they run. */
    fun removalPlanForRuleChain(ruleFileNames: Set<String>, scenarios: List<Scenario>): List<ImpactedEntry> =
        scenarios.filter { it.id in ruleFileNames || it.name in ruleFileNames }.map { ImpactedEntry("chain", it.flowId, emptyList()) }

    /**
     * Works on flows and cases alike through StepItem, and leaves out items with no matching step.
     * Example: step itemIds [m1, m2, m1] with ids {m1} give indexes [0, 2].
     */
    private fun stepEntries(kind: String, ids: Set<String>, items: List<StepItem>): List<ImpactedEntry> =
        items.mapNotNull { item ->
            val indexes = item.steps.indices.filter { item.steps[it].itemId in ids }
            if (indexes.isEmpty()) null else ImpactedEntry(kind, item.id, indexes)
        }
}

/** A flow or case with the mock items that its steps use. */
data class ExportBundle(val item: StepItem?, val mockItems: List<MockItem>)

class ExportBuilder(private val state: DeviceStateHolder) {
    /** The bundle of flow or case [id]; an unknown id gives an empty bundle. */
    fun build(id: String): ExportBundle {
        // Flows are searched first, so an id shared by a flow and a case resolves to the flow.
        val item: StepItem? = state.primaryItems.value.find { it.id == id } ?: state.secondaryItems.value.find { it.id == id }
        // toSet collapses repeated uses, so each mock item appears once.
        val used = item?.rules.orEmpty().toSet()
        // Items come back in session order, and used ids that match no mock item are dropped.
        return ExportBundle(item, state.mockItems.value.filter { it.id in used })
    }
}
