/*
 * Stores that edit parts of a shared device state by handing `state.change` the ids an edit
 * touches and a function that returns an updated copy. Reads go straight to the holder's current
 * values. CheckpointTracker numbers each reported change and keeps, for each id, the number of its
 * latest change. During `track` it gathers each change's undo into a Checkpoint, and `undo`
 * replays those steps newest first while sparing ids changed since. WatchRegistry reports each new
 * subscription to the tracker.
 */
package app.e2e

class ScenarioStore(private val state: DeviceStateHolder) {
    fun createScenario(name: String, flowId: String, folderId: String?): Scenario =
        Scenario(newId(), name, flowId, folderId).also { scenario -> state.change(listOf(scenario.id)) { it.copy(scenarios = it.scenarios + scenario) } }

    fun renameScenario(id: String, name: String): Boolean {
        // An unknown id returns false without calling `change`, so nothing is reported for it.
        if (state.scenarios.value.none { it.id == id }) return false
        state.change(listOf(id)) { s -> s.copy(scenarios = s.scenarios.map { if (it.id == id) it.copy(name = name) else it }) }
        return true
    }

    fun deleteScenario(id: String) = state.change(listOf(id)) { s -> s.copy(scenarios = s.scenarios.filterNot { it.id == id }) }
}

/** Profiles: a text value by id. */
class ScenarioRepository(private val state: DeviceStateHolder) {
    fun load(id: String): String? = state.session.value.profiles[id]

    fun save(id: String, value: String) = state.change(listOf(id)) { it.copy(profiles = it.profiles + (id to value)) }

    fun remove(id: String) = state.change(listOf(id)) { it.copy(profiles = it.profiles - id) }
}

class TokenStore(private val state: DeviceStateHolder) {
    /** The id's token; one is made when it has none. */
    fun fetch(id: String): String {
        state.session.value.tokens[id]?.let { return it }
        val token = newId()
        state.change(listOf(id)) { it.copy(tokens = it.tokens + (id to token)) }
        return token
    }

    fun revoke(id: String) = state.change(listOf(id)) { it.copy(tokens = it.tokens - id) }
}

/** Statuses by key, in `ruleStates`: a new entry replaces the one with its key. */
class HistoryStore(private val state: DeviceStateHolder) {
    /**
     * Removing the old entry before appending moves a replaced key to the end: keys [a, b] plus a
     * new a give [b, a].
     */
    fun add(entry: HistoryEntry) =
        state.change(listOf(entry.key)) { s -> s.copy(ruleStates = s.ruleStates.filterNot { it.key == entry.key } + entry) }

    /**
     * The keys are read before the clear so that every removed entry is reported; with no entries
     * the id list is empty.
     */
    fun clear() = state.change(state.ruleStates.value.map { it.key }) { it.copy(ruleStates = emptyList()) }
}

internal typealias UndoStep = Pair<Collection<String>, (Set<String>) -> Unit>

/** The ids that one tracked change touched, when it ended, and the undo of each of its changes. */
class Checkpoint(val ids: Set<String>, val sequence: Long, internal val steps: List<UndoStep>) {
    fun isEmpty(): Boolean = ids.isEmpty()
}

/** Knows when each id last changed, and which ids a tracked block changed and how to undo it. */
class CheckpointTracker {
    /**
     * Counts reported changes from 1, so an id with no entry, read as 0, is never newer than a
     * checkpoint.
     */
    private var sequence = 0L
    private val lastChange = HashMap<String, Long>()
    /**
     * The step list of the `track` call under way, null outside it, so untracked changes record
     * times but no undo.
     */
    private var open: MutableList<UndoStep>? = null

    /** [ids] changed; [undo] puts back those of them that it is given. */
    @Synchronized
    fun changed(ids: Collection<String>, undo: (Set<String>) -> Unit) {
        sequence++
        ids.forEach { lastChange[it] = sequence }
        open?.add(ids to undo)
    }

    /** Runs [block]; the checkpoint holds the ids it changed. */
    @Synchronized
    fun track(block: () -> Unit): Checkpoint {
        val steps = mutableListOf<UndoStep>()
        open = steps
        try {
            block()
        } finally {
            // Cleared even when the block throws, so later changes are not added to a list that no
            // checkpoint holds; the exception still leaves with no checkpoint.
            open = null
        }
        // The checkpoint takes the counter as it stands after the block: from 4, two changes make
        // it 6, and only a later change, 7 or more, counts as changed since.
        return Checkpoint(steps.flatMapTo(HashSet()) { it.first }, sequence, steps)
    }

    /** How many of the checkpoint's ids changed again since. */
    @Synchronized
    fun changedSince(checkpoint: Checkpoint): Int = since(checkpoint).size

    private fun since(checkpoint: Checkpoint) = checkpoint.ids.filterTo(HashSet()) { (lastChange[it] ?: 0) > checkpoint.sequence }

    /** Undoes the checkpoint's steps, last first; ids changed again since are left as they are. */
    @Synchronized
    fun undo(checkpoint: Checkpoint) {
        val since = since(checkpoint)
        // Each step gets its own ids minus those changed since, and a step left with none is
        // skipped: a step over {a, b} with b changed since gets {a}.
        for ((ids, undo) in checkpoint.steps.asReversed()) (ids.toSet() - since).takeIf { it.isNotEmpty() }?.let(undo)
    }
}

/** What a device watches: one file, or a scenario chain. */
data class WatchSubscription(val file: String, val chain: Boolean) {
    companion object {
        fun of(file: String) = WatchSubscription(file, false)
        fun chainOf(file: String) = WatchSubscription(file, true)
    }
}

/** The subscriptions of each device; a new one counts as a change of that device. */
class WatchRegistry(private val tracker: CheckpointTracker) {
    private val byDevice = HashMap<String, Set<WatchSubscription>>()

    @Synchronized
    fun register(subscription: WatchSubscription, deviceId: String) {
        val current = byDevice[deviceId].orEmpty()
        if (subscription in current) return
        byDevice[deviceId] = current + subscription
        // The undo closes over `current`, so it puts back the device's set as it was before this
        // registration.
        tracker.changed(listOf(deviceId)) { byDevice[deviceId] = current }
    }
}
