/*
 * Holds the data types for run results and flow lists, an in-memory result store, the failure text
 * builder, an app-wide event bus and the flow list store. FlowStore pulls flows and cases through
 * its provider functions and turns each into a CaseRecord stamped with the connected device and
 * the active config. It keeps the records that pass the filter and the platform marks, and
 * publishes them with a LOADING status followed by READY. ResultRepository keeps its list in a
 * state flow that is replaced on each insert. It is built either empty or from a JSON array of
 * FlowItem.
 */
package app.e2e

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DeviceOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One recorded run result on a device; [name] is the flow, [label] the page. */
@kotlinx.serialization.Serializable
data class FlowItem(
    val deviceId: String,
    val deviceName: String,
    val startMs: Long,
    val durationMs: Long,
    val status: ResultStatus,
    val name: String,
    val statusText: String? = null,
    val configId: String? = null,
    val configName: String? = null,
    val label: String? = null,
)

/** A flow or case as the flow list shows it, or a case result. */
data class CaseRecord(
    val id: String,
    val name: String,
    val label: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val startMs: Long = 0,
    val durationMs: Long = 0,
    val status: ResultStatus = ResultStatus.IDLE,
    val statusText: String? = null,
    val configId: String? = null,
    val isRerun: Boolean = false,
)

/** A result row of a device; [id] is its start time. */
data class CaseRow(
    val id: Long,
    val durationMs: Long,
    val passed: Boolean,
    val name: String,
    val statusText: String?,
    val configId: String?,
    val isRerun: Boolean = false,
    val label: String? = null,
)

/** The recorded results, by flow name or by page label. */
class ResultRepository private constructor(items: List<FlowItem>) {
    /**
     * Each insert swaps in a whole new list, so a list read earlier through forFlow or forCase
     * never changes under its reader.
     */
    private val items = MutableStateFlow(items)

    /**
     * Matches the name exactly, with case counted. forCase does the same on label, and items with
     * a null label never match it.
     */
    fun forFlow(flowUid: String): List<FlowItem> = items.value.filter { it.name == flowUid }

    fun forCase(caseUid: String): List<FlowItem> = items.value.filter { it.label == caseUid }

    /** Adds [item]; the whole list after it comes back. */
    fun insert(item: FlowItem): List<FlowItem> = items.updateAndGet { it + item }

    companion object {
        /** Results from a JSON array of [FlowItem]. */
        fun parse(json: String) = ResultRepository(Json.decodeFromString(ListSerializer(FlowItem.serializer()), json))
        fun create() = ResultRepository(emptyList())
    }
}

/**
 * Each builder copies the id and name of its device entry into every outcome it builds. Status,
 * timing, text and error details come from the caller.
 */
class OutcomeMapper(sourceData: DeviceStateHolder) {
    fun map(device: DeviceEntry): Builder = Builder(device)

    class Builder(private val device: DeviceEntry) {
        fun build(
            status: CaseStatus,
            startMs: Long,
            durationMs: Long,
            statusText: String?,
            flowName: String,
            errorDetails: String?,
        ) = DeviceOutcome(device.deviceId, device.deviceName, status, startMs, durationMs, statusText, flowName, errorDetails)
    }
}

/**
 * Example: format(3, "timeout") gives "Failed (code 3): timeout", format(3, null) gives "Failed
 * (code 3)", and format(null, null) gives just "Failed".
 */
object StatusFormatter {
    /** "Failed (code N): detail", leaving out what is null. */
    fun format(statusCode: Int?, statusDetail: String?): String =
        "Failed" + (statusCode?.let { " (code $it)" } ?: "") + (statusDetail?.let { ": $it" } ?: "")
}

/** The app's events, to whoever collects [events]. */
object EventBus {
    /**
     * Buffers up to 64 events beyond what collectors have taken. There is no replay, so a
     * collector that starts later sees only events posted after it began.
     */
    private val flow = MutableSharedFlow<AppEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<AppEvent> = flow

    fun post(event: AppEvent) {
        // tryEmit never suspends, and its result is not checked. When the buffer is full the event
        // is not delivered, and with no collector at all it is simply lost.
        flow.tryEmit(event)
    }
}

/** The flow list's filter: each word of its text must stand in a record's name, case ignored. */
data class FilterState(val words: List<String> = emptyList()) {
    /**
     * An empty word list matches every name, since all over an empty list is true.
     */
    fun matches(name: String): Boolean = words.all { name.contains(it, ignoreCase = true) }

    companion object {
        /**
         * Splits on single spaces and drops blank pieces, so "  log  in " gives [log, in]. Other
         * whitespace, such as a tab, stays inside a word.
         */
        fun parse(text: String) = FilterState(text.split(' ').filter { it.isNotBlank() })
    }
}

enum class FlowStoreStatus { IDLE, LOADING, READY }

/**
 * The flow list: a record for each flow and case that passes the filter and is not marked for
 * another platform, on the connected device.
 */
class FlowStore(
    private val scope: CoroutineScope,
    private val getPrimaryItems: () -> List<FlowItem2>,
    private val getSecondaryItems: () -> List<CaseItem>,
    private val findDeviceInfo: (String) -> DeviceProfile?,
    private val getConnectedDevice: () -> ConnectedDevice?,
    private val checkContainsAt: (String) -> Boolean,
    private val checkContainsText: (String) -> Boolean,
    private val onSelectionChanged: (String) -> Unit,
    private val initialFilter: FilterState,
    private val getActiveConfig: () -> RunConfig2?,
    private val onRunRequested: (CaseRecord, List<CaseRecord>) -> Unit,
) {
    private val records = MutableStateFlow<List<CaseRecord>>(emptyList())
    private val state = MutableStateFlow(FlowStoreStatus.IDLE)
    val flows: StateFlow<List<CaseRecord>> = records
    val status: StateFlow<FlowStoreStatus> = state

    /** Builds the list in the background. */
    fun start() {
        scope.launch { refresh() }
    }

    /**
     * Runs on the caller's thread when called directly; only start moves it into the scope. The
     * status reads LOADING for the whole build and turns READY after the list is replaced.
     */
    fun refresh() {
        state.value = FlowStoreStatus.LOADING
        val device = getConnectedDevice()
        // The device's profile name, where it has one, stands for its display name.
        val deviceName = device?.let { findDeviceInfo(it.id)?.name ?: it.displayName }
        val configId = getActiveConfig()?.configId
        // Flows keep their label and cases get none. Every record gets the same device and config
        // id, and with no connected device both device fields stay null.
        val all = getPrimaryItems().map { CaseRecord(it.id, it.name, it.label, device?.id, deviceName, configId = configId) } +
            getSecondaryItems().map { CaseRecord(it.id, it.name, null, device?.id, deviceName, configId = configId) }
        // The filter is the one given at construction. A name with no platform mark is kept, and a
        // marked name is kept only when it carries the current platform's mark. Example: "login
        // @ios" is kept on an iOS device and dropped on Android, while "login" is kept on both.
        records.value = all.filter { initialFilter.matches(it.name) && (!checkContainsAt(it.name) || checkContainsText(it.name)) }
        state.value = FlowStoreStatus.READY
    }

    /**
     * Ids are not forced to be unique, so this can give more than one record.
     */
    fun flowsFor(id: String): List<CaseRecord> = records.value.filter { it.id == id }

    /** Replaces the record with the same id. */
    fun update(record: CaseRecord) = records.update { list -> list.map { if (it.id == record.id) record else it } }

    fun select(id: String) = onSelectionChanged(id)

    /** Asks to run record [id], with the records of its page as its segment. */
    fun requestRun(id: String) {
        val record = records.value.find { it.id == id } ?: return
        // A record without a label gets an empty segment, since null labels are excluded. A
        // labelled record is itself part of its own segment.
        onRunRequested(record, records.value.filter { it.label != null && it.label == record.label })
    }
}
