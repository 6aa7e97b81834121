/*
 * Backs the device view. RunPresenter runs requests through an injected runner and exposes what
 * the view shows as a state flow. DataLoader loads a named source on a given dispatcher through
 * RunConfig and hands the result to the presenter. FlowResolver turns a source of the flow
 * document into resolved steps and caches the last result for each source. FlowDecoder reads that
 * document from JSON once Bootstrap has set up its reader. SourceCatalog and DefaultRunSource read
 * comma-separated source lists from devtool.properties, and StatusMapper turns status text into a
 * ResultStatus.
 */
package app.e2e

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** A run asked for from the device view: a flow, an external run, or a local group. */
class RunRequest(private val target: String, private val flow: Boolean = false, private val external: Boolean = false) {
    fun target() = target
    fun isFlow() = flow
    fun isExternal() = external
}

data class ResultRow(val title: String, val status: ResultStatus)

data class DeviceItem(val id: String, val title: String)

/** Whether the device view holds off other work while a run is under way. */
data class DeviceState(val blocked: Boolean = false) {
    fun isBlocked() = blocked
}

/** Gives the folder of the current source, if it has one. */
fun interface DeviceListProvider {
    fun folder(): File?
}

/** What the device view shows. */
data class PresenterState(
    val title: String,
    val busy: Boolean = false,
    val deviceId: String? = null,
    val rows: List<ResultRow> = emptyList(),
    val fromSource: Boolean = false,
    val source: LoadedSource? = null,
    val caseRows: List<CaseRow> = emptyList(),
    val labels: List<String> = emptyList(),
    val folder: File? = null,
) {
    fun isBusy() = busy
}

/** The group records and flow records that the device view has been handed. */
class ResultRecorder {
    /**
     * Keyed by group id, so recording a group again replaces the earlier record. Flows are only
     * appended, so the same record can appear twice.
     */
    private val groupRecords = MutableStateFlow<Map<String, GroupRecord>>(emptyMap())
    private val flowRecords = MutableStateFlow<List<CaseRecord>>(emptyList())
    val groups: StateFlow<Map<String, GroupRecord>> = groupRecords
    val flows: StateFlow<List<CaseRecord>> = flowRecords

    fun recordGroup(record: GroupRecord) = groupRecords.update { it + (record.id to record) }

    fun recordFlow(record: CaseRecord) = flowRecords.update { it + record }
}

/** The device view: runs requests on devices, shows loaded sources and results. */
class RunPresenter(
    scope: CoroutineScope,
    configStore: ConfigStore,
    private val runner: (RunRequest, ConnectedDevice) -> Result<String>,
    private val activeRunProbe: () -> Boolean,
    private val sourceLabel: (SourceCatalog) -> String?,
    private val sourceCatalog: SourceCatalog,
    private val sourceLoader: (String) -> List<CaseRow>,
    private val sourceLoaderAll: (String) -> List<String>,
    private val sourceFolder: DeviceListProvider,
    private val findSourceLabel: (String) -> String?,
    private val sourceListener: (String, String) -> Unit,
    private val defaultTitle: () -> String,
    deviceSettings: DeviceSettings,
) {
    /**
     * Null until the first run, load or showResults call, and each of those replaces the whole
     * state.
     */
    private val current = MutableStateFlow<PresenterState?>(null)
    private val selection = MutableStateFlow(DeviceState())
    val resultRecorder = ResultRecorder()
    val groupSelection: StateFlow<DeviceState> = selection

    fun state(): StateFlow<PresenterState?> = current

    /** Runs [request] on [device] through the runner; refused while another run is active. */
    fun run(request: RunRequest, device: ConnectedDevice): Result<String> {
        // The probe is asked before the busy state is set, so a refused run leaves the view as it
        // was.
        if (activeRunProbe()) return Result.failure(IllegalStateException("Another run is active"))
        current.value = PresenterState(defaultTitle(), busy = true, deviceId = device.id)
        selection.value = DeviceState(blocked = true)
        // The finally clears busy and the block even when the runner returns a failure or throws.
        // Both flags hold only while the runner call itself lasts.
        try {
            return runner(request, device)
        } finally {
            // Only busy is cleared; the title and device id set for this run stay.
            current.update { it?.copy(busy = false) }
            selection.value = DeviceState()
        }
    }

    /** Shows a loaded source with its result rows, its labels and its folder, and reports its title. */
    fun load(source: LoadedSource) {
        // The title comes from the label found for this source's name, then from the catalog's
        // label, then from the default title.
        val title = findSourceLabel(source.name) ?: sourceLabel(sourceCatalog) ?: defaultTitle()
        // A whole new state is built, so rows or a device id shown before are dropped.
        current.value = PresenterState(
            title,
            source = source,
            caseRows = sourceLoader(source.name),
            labels = sourceLoaderAll(source.name),
            folder = sourceFolder.folder(),
        )
        // The listener hears the title only after the new state is published.
        sourceListener(source.name, title)
    }

    fun showResults(deviceId: String, title: String, rows: List<ResultRow>, fromSource: Boolean = false) {
        // Replaces the whole state, so a loaded source shown before is dropped.
        current.value = PresenterState(title, deviceId = deviceId, rows = rows, fromSource = fromSource)
    }
}

/** What the loader hands the presenter. */
data class LoadedSource(
    val name: String,
    val flows: List<FlowItem>,
    val entries: List<String>,
    val cases: List<CaseRecord>,
    val devices: List<DeviceItem>,
)

/** Where the loader reads: flow results by source, catalog entries and case records. */
class RunConfig(
    configStore: ConfigStore,
    private val sourceLoader: (String) -> List<FlowItem>,
    private val sourceCatalog: () -> List<String>,
    private val sourceLoaderAll: () -> List<CaseRecord>,
) {
    /**
     * Each call reads all three providers again; nothing is cached between loads.
     */
    fun load(name: String, devices: List<DeviceItem>) = LoadedSource(name, sourceLoader(name), sourceCatalog(), sourceLoaderAll(), devices)
}

class DataLoader(
    private val scope: CoroutineScope,
    private val config: RunConfig,
    private val mapDevices: () -> List<DeviceItem>,
    private val resolveRunPresenter: (LoadedSource) -> Unit,
    private val dispatcher: CoroutineDispatcher,
    private val showRunning: () -> Boolean,
    private val startSource: (String) -> Unit,
) {
    /** Loads source [name] on the dispatcher, hands it to the presenter, and starts it unless a run is showing. */
    fun load(name: String): Job = scope.launch(dispatcher) {
        // Devices are mapped, the source is loaded and the presenter callback runs, all on the
        // given dispatcher.
        resolveRunPresenter(config.load(name, mapDevices()))
        // The start is skipped while showRunning is true, but the source is still loaded and
        // handed to the presenter.
        if (!showRunning()) startSource(name)
    }
}

class ResolvedStep(private val section: String?, private val name: String, private val status: String) {
    fun section() = section
    fun name() = name
    fun status() = status
}

/** A resolved flow: its steps and the launch state it was resolved under. */
class ResolvedFlow(private val steps: List<ResolvedStep>, val launch: LaunchState.Config) {
    fun steps() = steps
}

/** Resolves flow sources of the device state into the cases of their runs. */
class FlowResolver(
    private val document: () -> FlowDocument,
    private val statusChange: (Boolean) -> LaunchState.Config,
    private val platformName: (DevicePlatform) -> String,
) {
    /**
     * A concurrent map, so resolves and lookups may come from different threads. A new resolve of
     * the same id replaces the last result.
     */
    private val results = ConcurrentHashMap<String, ResolvedFlow>()

    fun lastResult(id: String): ResolvedFlow? = results[id]

    /** Resolves source [target]; its steps are kept as that source's last result. */
    fun resolve(target: String, platform: DevicePlatform): Result<String> {
        val doc = document()
        // The first source with a matching id wins.
        val source = doc.source.find { it.id() == target }
            ?: return Result.failure(NoSuchElementException("No flow source $target"))
        // A source with no run of the same id resolves to zero steps rather than failing.
        val cases = doc.runs.find { it.id() == target }?.casesFrom(doc.pendings).orEmpty()
        // Every step carries the source's title as its section, and statusChange(true) is called
        // on every successful resolve.
        results[target] = ResolvedFlow(cases.map { ResolvedStep(source.title(), it.title(), it.status()) }, statusChange(true))
        // Example: a source titled "Login" whose run gives 3 cases yields "Login: 3 steps on "
        // followed by the platform's name.
        return Result.success("${source.title()}: ${cases.size} steps on ${platformName(platform)}")
    }
}

object StatusMapper {
    /** The status named, case ignored; IDLE for a name it does not know. */
    fun map(status: String): ResultStatus = ResultStatus.entries.find { it.name.equals(status, ignoreCase = true) } ?: ResultStatus.IDLE
}

/** A named list of source entries, as `catalog.NAME` in devtool.properties gives it. */
class SourceCatalog private constructor(private val entries: List<String>) {
    fun entries(): List<String> = entries

    companion object {
        /**
         * Entries are split on commas and trimmed, so "a, b" gives [a, b]. A missing key gives
         * null.
         */
        fun fromName(name: String): SourceCatalog? = DevtoolProperties["catalog.$name"]?.let { SourceCatalog(it.split(',').map(String::trim)) }
        /**
         * A missing catalog.default gives an empty catalog, for which DefaultRunSource yields
         * null.
         */
        fun defaults(): SourceCatalog = fromName("default") ?: SourceCatalog(emptyList())
    }
}

object DefaultRunSource {
    /** The catalog's first entry. */
    fun source(catalog: SourceCatalog): String? = catalog.entries().firstOrNull()
}

/** Sets up, once, the JSON reader that FlowDecoder uses. */
object Bootstrap {
    /**
     * Volatile, so a reader set on one thread is seen by FlowDecoder on another.
     */
    @Volatile
    internal var json: Json? = null
        private set

    fun ensureFactory() {
        // Later calls keep the first reader. Unknown keys in the JSON are skipped rather than
        // failing the decode.
        if (json == null) json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Parsing and building are split: decode only turns the text into a JSON tree, and build maps that
 * tree to a FlowDocument. Malformed text therefore fails in decode, and a tree of the wrong shape
 * fails in build.
 */
object FlowDecoder {
    /** Reads [json]; the draft builds the document. Needs [Bootstrap.ensureFactory] first. */
    fun decode(json: String): Draft = Draft(reader().parseToJsonElement(json))

    class Draft(private val element: JsonElement) {
        fun build(): FlowDocument = reader().decodeFromJsonElement(FlowDocument.serializer(), element)
    }

    /**
     * Throws IllegalStateException with this message while no reader is set.
     */
    private fun reader() = checkNotNull(Bootstrap.json) { "Bootstrap.ensureFactory() has not run" }
}
