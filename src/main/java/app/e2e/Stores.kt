package app.e2e

class ScenarioStore(private val state: DeviceStateHolder) {
    fun createScenario(name: String, flowId: String, folderId: String?): Scenario =
        Scenario(newId(), name, flowId, folderId).also { scenario -> state.change(listOf(scenario.id)) { it.copy(scenarios = it.scenarios + scenario) } }

    fun renameScenario(id: String, name: String): Boolean {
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
    fun add(entry: HistoryEntry) =
        state.change(listOf(entry.key)) { s -> s.copy(ruleStates = s.ruleStates.filterNot { it.key == entry.key } + entry) }

    fun clear() = state.change(state.ruleStates.value.map { it.key }) { it.copy(ruleStates = emptyList()) }
}

/** The ids that one tracked change touched, and when it ended. */
class Checkpoint(val ids: Set<String>, val sequence: Long) {
    fun isEmpty(): Boolean = ids.isEmpty()
}

/** Knows when each id last changed, and which ids a tracked block changed. */
class CheckpointTracker {
    private var sequence = 0L
    private val lastChange = HashMap<String, Long>()
    private var open: MutableSet<String>? = null

    @Synchronized
    fun changed(ids: Collection<String>) {
        sequence++
        ids.forEach { lastChange[it] = sequence }
        open?.addAll(ids)
    }

    /** Runs [block]; the checkpoint holds the ids it changed. */
    @Synchronized
    fun track(block: () -> Unit): Checkpoint {
        val ids = mutableSetOf<String>()
        open = ids
        try {
            block()
        } finally {
            open = null
        }
        return Checkpoint(ids, sequence)
    }

    /** How many of the checkpoint's ids changed again since. */
    @Synchronized
    fun changedSince(checkpoint: Checkpoint): Int = checkpoint.ids.count { (lastChange[it] ?: 0) > checkpoint.sequence }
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
        tracker.changed(listOf(deviceId))
    }
}
