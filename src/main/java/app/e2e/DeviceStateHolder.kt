/*
 * Holds the whole session as one immutable SessionData in a MutableStateFlow, and every list a
 * store reads is a Slice of it. All writes go through change, which passes the touched ids and the
 * previous state to onChange. DeviceRepository2 wires onChange to give the checkpoint tracker an
 * undo closure and then save the session file. revert rebuilds state by merging JSON trees of the
 * old and current session, so only items matching the given ids go back. SessionStore loads
 * through replace, which bypasses onChange, and saves the current value.
 */
package app.e2e

import java.io.File
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One part of another state flow, read live. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
internal class Slice<S, T>(private val source: StateFlow<S>, private val read: (S) -> T) : StateFlow<T> {
    /**
     * Computed from source.value on every read, so it never goes stale and holds no copy.
     */
    override val value: T get() = read(source.value)
    override val replayCache: List<T> get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // Emits only when the selected part changes, not on every change of the source.
        source.map(read).distinctUntilChanged().collect(collector)
        // Collecting a StateFlow does not complete normally, but the return type is Nothing, so
        // awaitCancellation satisfies the signature.
        awaitCancellation()
    }
}

/** Everything a session holds; the session file is this, as JSON. */
@Serializable
data class SessionData(
    val flows: List<FlowItem2> = emptyList(),
    val cases: List<CaseItem> = emptyList(),
    val scenarios: List<Scenario> = emptyList(),
    val mockItems: List<MockItem> = emptyList(),
    val groups: List<MockGroup> = emptyList(),
    val selectedGroup: String? = null,
    val ruleStates: List<HistoryEntry> = emptyList(),
    val devices: List<DeviceEntry> = emptyList(),
    val dependencies: List<Dependency> = emptyList(),
    val entries: List<ScriptEntry> = emptyList(),
    val profiles: Map<String, String> = emptyMap(),
    val tokens: Map<String, String> = emptyMap(),
)

/** The session's state, a live list each; the stores write it through [change] alone. */
class DeviceStateHolder {
    private val data = MutableStateFlow(SessionData())
    val session: StateFlow<SessionData> = data

    val primaryItems: StateFlow<List<FlowItem2>> = Slice(data) { it.flows }
    val secondaryItems: StateFlow<List<CaseItem>> = Slice(data) { it.cases }
    val scenarios: StateFlow<List<Scenario>> = Slice(data) { it.scenarios }
    val mockItems: StateFlow<List<MockItem>> = Slice(data) { it.mockItems }
    val groups: StateFlow<List<MockGroup>> = Slice(data) { it.groups }
    /**
     * One rule per group in group order, with item ids in mockItems order; items whose groupId is
     * null or matches no group belong to no rule.
     */
    val mockRules: StateFlow<List<MockRule>> = Slice(data, ::rulesOf)
    /** The rule of the group that the last change of mock items touched. */
    val selectedRule: StateFlow<MockRule?> = Slice(data) { s -> rulesOf(s).find { it.id == s.selectedGroup } }
    val ruleStates: StateFlow<List<HistoryEntry>> = Slice(data) { it.ruleStates }
    val devices: StateFlow<List<DeviceEntry>> = Slice(data) { it.devices }
    val dependencies: StateFlow<List<Dependency>> = Slice(data) { it.dependencies }
    val entries: StateFlow<List<ScriptEntry>> = Slice(data) { it.entries }

    /**
     * A no-op by default, so changes are applied but neither checkpointed nor saved until
     * DeviceRepository2 sets this.
     */
    internal var onChange: (Collection<String>, SessionData) -> Unit = { _, _ -> }

    /** The one place every store change goes through: applies it and, if it changed anything, reports [ids] and the state before. */
    fun change(ids: Collection<String>, transform: (SessionData) -> SessionData) {
        // getAndUpdate may run transform several times under contention; before is the value that
        // was actually replaced.
        val before = data.getAndUpdate(transform)
        // Data-class equality means a transform that returns equal content reports nothing.
        if (data.value != before) onChange(ids, before)
    }

    /** Puts back what [before] held for [ids]; every other item stays as it is now. */
    internal fun revert(ids: Set<String>, before: SessionData) = change(ids) { now ->
        val old = tree(before)
        // Both trees are encoded with encodeDefaults, so every key exists in both and getValue
        // finds it. Because revert goes through change, the revert is itself reported and saved.
        json.decodeFromJsonElement(SessionData.serializer(), JsonObject(tree(now).mapValues { (key, value) -> merge(value, old.getValue(key), ids) }))
    }

    // Lists hold items by id (statuses by key), maps by key; an item of [ids] goes back where it stood.
    private fun merge(now: JsonElement, old: JsonElement, ids: Set<String>): JsonElement = when (now) {
        is JsonObject -> JsonObject(now.filterKeys { it !in ids } + old.jsonObject.filterKeys { it in ids })
        is JsonArray -> JsonArray(now.filterNot { keyOf(it) in ids }.toMutableList().apply {
            // Items of ids are put back at their old index, capped at the current size. Example:
            // now [a, c], old [a, b, c], ids {b}: filtering gives [a, c], then b goes in at 1,
            // giving [a, b, c]. An item at old index 5 in a 2-item list is appended.
            old.jsonArray.forEachIndexed { i, item -> if (keyOf(item) in ids) add(i.coerceAtMost(size), item) }
        })
        else -> now
    }

    /**
     * Array elements must be JSON objects or jsonObject throws. Items with neither "id" nor "key",
     * such as Dependency, get null, never match and always keep their current value.
     */
    private fun keyOf(item: JsonElement) = item.jsonObject.let { it["id"] ?: it["key"] }?.jsonPrimitive?.content

    private fun tree(session: SessionData) = json.encodeToJsonElement(SessionData.serializer(), session).jsonObject

    /**
     * Sets the state without calling change, so nothing is checkpointed or saved.
     */
    internal fun replace(session: SessionData) {
        data.value = session
    }

    private fun rulesOf(session: SessionData): List<MockRule> =
        session.groups.map { group -> MockRule(group.id, group.name, session.mockItems.filter { it.groupId == group.id }.map { it.id }) }

    private companion object {
        /**
         * encodeDefaults keeps every field in the tree, which revert relies on to find each key in
         * both states.
         */
        val json = Json { encodeDefaults = true }
    }
}

/** Reads and writes the session file; a missing file is an empty session. */
class SessionStore(private val file: File, private val state: DeviceStateHolder) {
    @Volatile
    private var saving = false

    fun isSaving(): Boolean = saving

    fun load() {
        // A missing file leaves the state untouched; malformed JSON throws. Loading goes through
        // replace, so it does not trigger a save.
        if (file.exists()) state.replace(json.decodeFromString(SessionData.serializer(), file.readText()))
    }

    @Synchronized
    fun save() {
        saving = true
        try {
            // Writes the whole current session on each call; @Synchronized keeps two saves from
            // writing at once.
            file.writeText(json.encodeToString(SessionData.serializer(), state.session.value))
        } finally {
            saving = false
        }
    }

    private companion object {
        val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    }
}

/** Every store of one session, over one state holder and the session file. */
class DeviceRepository2(sessionFile: File) {
    val state = DeviceStateHolder()
    val sessionStore = SessionStore(sessionFile, state)
    val checkpointTracker = CheckpointTracker()
    val scenarioRepository = ScenarioRepository(state)
    val tokenStore = TokenStore(state)
    val flowSourceUpdater = FlowSourceUpdater(state)
    val flowSelectionStore = FlowSelectionStore(state)
    val scenarioStore = ScenarioStore(state)
    val caseSelectionStore = CaseSelectionStore(state)
    val historyStore = HistoryStore(state)
    val watchRegistry = WatchRegistry(checkpointTracker)
    val noteStore = NoteStore()
    val preferenceStore = PreferenceStore()
    val attachmentStore = AttachmentStore()
    val projectStore = ProjectStore()

    /**
     * For every reported change, the tracker is handed the ids and an undo closure over the
     * earlier state before the file is saved, so every store edit rewrites the session file.
     */
    init {
        state.onChange = { ids, before ->
            checkpointTracker.changed(ids) { state.revert(it, before) }
            sessionStore.save()
        }
    }
}

class NoteStore

class PreferenceStore

class AttachmentStore

class ProjectStore
