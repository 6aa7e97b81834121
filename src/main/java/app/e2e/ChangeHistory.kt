package app.e2e

/**
 * L'historique borné des changements e2e réversibles.
 *
 * Chaque entrée garde de quoi défaire un changement ; à la restauration, les
 * éléments modifiés depuis sont laissés tels quels.
 */
class ChangeHistory(repository: DeviceRepository2) {
    private val state: DeviceStateHolder = repository.state
    private val profileStore: ScenarioRepository = repository.scenarioRepository
    private val ruleStore: FlowSourceUpdater = repository.flowSourceUpdater
    private val flowStore: FlowSelectionStore = repository.flowSelectionStore
    private val caseStore: CaseSelectionStore = repository.caseSelectionStore
    private val changeTracker: CheckpointTracker = repository.checkpointTracker
    private val subscriptionManager: WatchRegistry = repository.watchRegistry

    private val entries = ArrayDeque<NamedValue>()

    /** Inscrit la restauration d'une collection : rétablit la surveillance de ses éléments, puis la collection. */
    fun recordCollection(before: Collection<String>, label: String) {
        push("Restored $label") {
            // Watchers get the deduplicated set, while ruleStore gets the full list with its
            // order and duplicates.
            val restoredWatchers = before.toSet()
            applyWatchers(restoredWatchers)

            ruleStore.restore(before.toList())
        }
    }

    /** Inscrit la restauration liée à [fileName] et aux fichiers qui en dépendent. */
    fun recordWatcher(fileName: String, label: String) {
        push("Restored $label") {
            val managedFiles = collectDependents(fileName)

            // Only watchers whose deviceName is fileName or one of its dependents are re-applied.
            val affectedWatchers = state.devices.value
                .filter { watcher -> watcher.deviceName in managedFiles }
                .mapTo(HashSet()) { it.id }
            applyWatchers(affectedWatchers)

            ruleStore.remove(fileName)
        }
    }

    /** Inscrit la restauration liée au scénario [chainFileName]. */
    fun recordChainWatcher(chainFileName: String, label: String) {
        push("Restored $label") {
            // Ids of devices whose scenario is this chain; each one is re-registered for the
            // watcher entries of the import plan.
            val watcherIds = state.devices.value
                .filter { watcher -> watcher.scenario == chainFileName }
                .mapTo(HashSet()) { it.id }

            ImpactPlanner.ruleImportPlan(
                importing = chainFileName,
                devices = state.devices.value,
                cases = state.secondaryItems.value,
                scenarios = state.scenarios.value,
            ).let { ruleChanges -> applyChanges(ruleChanges, watcherIds) }

            profileStore.remove(chainFileName)
        }
    }

    /** Inscrit le rétablissement des index touchés par [fileName], puis son retrait des flows. */
    fun recordRemoval(fileName: String, label: String) {
        push("Restored $label") {
            for (change in ImpactPlanner.removalPlanForScenario(
                scenarioNames = setOf(fileName),
                scenarios = state.scenarios.value,
            )) {
                // Indexes go highest first, the same order applyChanges uses for its own restores.
                for (index in change.indexes.sortedDescending()) {
                    caseStore.restore(change.file, index)
                }
            }

            flowStore.remove(fileName)
        }
    }

    /** Inscrit le rétablissement des index touchés par [chainFileName], puis son retrait. */
    fun recordChainRemoval(chainFileName: String, label: String) {
        push("Restored $label") {
            for (change in ImpactPlanner.removalPlanForRuleChain(
                ruleFileNames = setOf(chainFileName),
                scenarios = state.scenarios.value,
            )) {
                for (index in change.indexes.sortedDescending()) {
                    caseStore.restore(change.file, index)
                }
            }
            caseStore.remove(chainFileName)
        }
    }

    /**
     * Retire l'entrée la plus récente, la défait et rend sa description, ou null s'il n'y a
     * rien à défaire.
     */
    fun undo(): String? {
        val change = entries.removeLastOrNull() ?: return null
        // Described first: the undo itself changes the entry's ids again.
        return describe(change).also { changeTracker.undo(change.value) }
    }

    fun undoEntry(entry: NamedValue): String? {
        // Identity check: only the exact latest entry is undone; a stale or merely equal entry
        // returns null and removes nothing.
        if (entries.lastOrNull() !== entry) {
            return null
        }
        return undo()
    }

    /**
     * Suit un changement via le tracker et l'inscrit. Rend null, et n'inscrit rien,
     * quand le changement suivi est vide.
     */
    fun push(label: String, applyChanges: () -> Unit): NamedValue? {
        // The tracker's result is the undo data for this change; when it is empty, nothing is
        // recorded and null is returned.
        val undo = changeTracker.track(applyChanges)
        if (undo.isEmpty()) {
            return null
        }
        val entry = NamedValue(label, undo)
        entries.addLast(entry)
        // Oldest entries are dropped first: with MAX_ENTRIES at 50, the 51st push evicts the
        // earliest one.
        while (entries.size > MAX_ENTRIES) {
            entries.removeFirst()
        }
        return entry
    }

    private fun describe(entry: NamedValue): String {
        val skipped = changeTracker.changedSince(entry.value)
        if (skipped == 0) {
            return entry.name
        }
        // For entry "Restored X" with 3 skipped items, this gives "Restored X (3 items changed
        // since, left as they are)".
        return "${entry.name} (${skipped.itemCount()} changed since, left as they are)"
    }

    /** Applique le plan de surveillance des éléments donnés ; rien quand l'ensemble est vide. */
    private fun applyWatchers(devices: Set<String>) {
        if (devices.isEmpty()) {
            return
        }
        applyChanges(
            changes = ImpactPlanner.impactedWatchingEntries(
                files = devices,
                cases = state.secondaryItems.value,
                scenarios = state.scenarios.value,
            ),
            self = devices,
        )
    }

    /**
     * Applique des changements déjà calculés. Les entrées « watcher » et
     * « chain watcher » réinscrivent chaque élément de [self] auprès du registre ;
     * les autres rétablissent leurs index, du plus grand au plus petit.
     */
    private fun applyChanges(changes: List<ImpactPlanner.ImpactedEntry>, self: Set<String>) {
        for (change in changes) {
            when (change.kind) {
                "watcher" -> {
                    // Every id in self is registered for each watcher entry, so n ids and k such
                    // entries give n×k registrations.
                    for (deviceId in self) {
                        subscriptionManager.register(
                            WatchSubscription.of(change.file), deviceId
                        )
                    }
                }
                "chain watcher" -> {
                    for (deviceId in self) {
                        subscriptionManager.register(
                            WatchSubscription.chainOf(change.file), deviceId
                        )
                    }
                }
                else ->
                    for (index in change.indexes.sortedDescending()) {
                        // Only "scenario" entries go to flowStore; every other kind goes to
                        // caseStore.
                        if (change.kind == "scenario") {
                            flowStore.restore(change.file, index)
                        } else {
                            caseStore.restore(change.file, index)
                        }
                    }
            }
        }
    }

    /** [fileName] et tout ce qui en dépend, transitivement. */
    private fun collectDependents(fileName: String): Set<String> {
        // Reverse map from a loaded file to the files that load it. If A loads B and C loads A,
        // starting from B yields B, A and C.
        val flowsByParent = mutableMapOf<String, MutableList<String>>()
        for (dependency in state.dependencies.value) {
            flowsByParent.getOrPut(dependency.loaded) { mutableListOf() }
                .add(dependency.loader)
        }
        val affectedFlows = HashSet<String>()
        val pending = ArrayDeque(listOf(fileName))
        while (pending.isNotEmpty()) {
            val currentFlow = pending.removeLast()
            // A name already seen is skipped, so dependency cycles terminate and each file is
            // expanded once.
            if (!affectedFlows.add(currentFlow)) {
                continue
            }
            for (dependent in flowsByParent[currentFlow].orEmpty()) {
                pending.addLast(dependent)
            }
        }
        return affectedFlows
    }

    private fun Int.itemCount(): String = if (this == 1) "1 item" else "$this items"

    companion object {
        private const val MAX_ENTRIES = 50
    }
}
