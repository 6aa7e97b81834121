/*
 * Keeps the emulator config (device profiles plus each device's pending cases, runs and flow
 * sources) in one MutableStateFlow that is read from storage once, when the repository is built.
 * Every exposed list is a Slice over that flow, so it always shows the current value. The only
 * write path is FlowSourceStore: it updates the flow first and then writes the whole config back
 * to storage. The syncing flag is raised around each storage read or write.
 */
package app.e2e

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class DeviceProfile(val deviceId: String, val name: String, val platform: DevicePlatform = DevicePlatform.ANDROID)

/** A case waiting on a device, or done, with its status. */
@Serializable
data class PendingItem(private val id: String, private val title: String, private val status: String) {
    fun id() = id
    fun title() = title
    fun status() = status
}

/** A run on a device and the ids of its cases. */
@Serializable
data class RunItem(private val id: String, private val title: String, private val caseIds: List<String> = emptyList()) {
    fun id() = id
    fun title() = title
    /**
     * Keeps the order of pendings, not of caseIds; for example, caseIds [b, a] with pendings [a,
     * b] gives [a, b], and ids with no pending item are skipped.
     */
    fun casesFrom(pendings: List<PendingItem>): List<PendingItem> = pendings.filter { it.id() in caseIds }
}

/** The flow source of a device. */
@Serializable
data class SourceItem(private val id: String, private val title: String) {
    fun id() = id
    fun title() = title
}

/** The device state: pending cases, runs and flow sources. */
@Serializable
data class FlowDocument(
    val pendings: List<PendingItem> = emptyList(),
    val runs: List<RunItem> = emptyList(),
    val source: List<SourceItem> = emptyList(),
)

/** The emulator config file: the device profiles and the device state. */
@Serializable
data class DeviceConfigFile(val profiles: List<DeviceProfile> = emptyList(), val state: FlowDocument = FlowDocument())

interface DeviceConfigStorage {
    fun read(): DeviceConfigFile
    fun write(config: DeviceConfigFile)
}

/** The emulator config as a JSON file; a missing or unreadable file reads as empty. */
class FileDeviceConfigStorage(private val path: String) : DeviceConfigStorage {
    /**
     * Any failure gives an empty config, whether the file is missing, the JSON is malformed or
     * decoding fails, so later writes start from that empty state.
     */
    override fun read(): DeviceConfigFile =
        runCatching { json.decodeFromString(DeviceConfigFile.serializer(), File(path).readText()) }.getOrDefault(DeviceConfigFile())

    /**
     * Replaces the whole file with the full config rather than merging into it.
     */
    override fun write(config: DeviceConfigFile) = File(path).writeText(json.encodeToString(DeviceConfigFile.serializer(), config))

    private companion object {
        // ignoreUnknownKeys lets files carrying extra fields still decode.
        val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    }
}

/** The device state's lists, read live. */
class DeviceRunState internal constructor(private val config: StateFlow<DeviceConfigFile>) {
    /**
     * Each call builds a new Slice over the shared config flow; its value is read from config at
     * every access.
     */
    fun pendings(): StateFlow<List<PendingItem>> = Slice(config) { it.state.pendings }
    fun runs(): StateFlow<List<RunItem>> = Slice(config) { it.state.runs }
    fun sources(): StateFlow<List<SourceItem>> = Slice(config) { it.state.source }
}

/** Device profiles and device state, kept in sync with [storage]. */
class DeviceRepository(private val storage: DeviceConfigStorage) {
    @Volatile
    private var syncing = false
    /**
     * The storage read happens only here, so changes made to the file afterwards are not picked
     * up; wrapping it in sync keeps syncing true while it runs.
     */
    private val config = MutableStateFlow(sync { storage.read() })
    private val runState = DeviceRunState(config)
    private val sourceStore = FlowSourceStore()

    val profiles: StateFlow<List<DeviceProfile>> = Slice(config) { it.profiles }

    /** True while the repository reads or writes its storage. */
    fun isSyncing(): Boolean = syncing

    /**
     * Returns the first profile with a matching deviceId from the current value, or null when none
     * matches.
     */
    fun find(deviceId: String): DeviceProfile? = profiles.value.find { it.deviceId == deviceId }

    fun state(): DeviceRunState = runState

    fun flowSourceStore(): FlowSourceStore = sourceStore

    /**
     * The finally block clears the flag even when block throws; the flag is a plain boolean, not a
     * count.
     */
    private fun <T> sync(block: () -> T): T {
        syncing = true
        try {
            return block()
        } finally {
            syncing = false
        }
    }

    inner class FlowSourceStore {
        /** Sets the title of source [id], adding it when it is new, and writes the file. */
        fun updateFlowSource(id: String, title: String) {
            // update may run this lambda more than once under contention. The old entry is dropped
            // and the new one appended, so an updated source moves to the end: [a, b] with a
            // updated gives [b, a'].
            config.update { file ->
                val sources = file.state.source.filterNot { it.id() == id } + SourceItem(id, title)
                file.copy(state = file.state.copy(source = sources))
            }
            // Writes config.value as it is after the update, including any other change that has
            // landed by then.
            sync { storage.write(config.value) }
        }
    }
}

object DeviceRepositoryFactory {
    fun create(path: String): DeviceRepository = DeviceRepository(FileDeviceConfigStorage(path))
}
