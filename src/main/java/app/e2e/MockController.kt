/*
 * Records each dispatched page label in a MockTracker and derives the run state from that list. A
 * dispatch marks the session records carrying the label as ACTIVE through updateSessionItem.
 * Records without a label count under defaultTag. canRun and platformsFor read the live device
 * lists of DeviceManager and the session's device entries.
 */
package app.e2e

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A request to run the mocks of page [label] on device [deviceId]. */
data class MockRunRequest(val label: String, val deviceId: String)

/** The page whose mocks were last dispatched, and how many dispatches there were. */
data class MockRunState(val label: String? = null, val dispatched: Int = 0)

/** The labels dispatched, in order. */
class MockTracker {
    private val log = MutableStateFlow<List<String>>(emptyList())
    val events: StateFlow<List<String>> = log

    /**
     * Appends atomically; the list grows until clear is called.
     */
    fun record(label: String) = log.update { it + label }

    fun clear() {
        log.value = emptyList()
    }
}

/**
 * Runs the mocks of a page on the flow records that carry its label; records with no label go by
 * the default tag.
 */
class MockController(
    scope: CoroutineScope,
    private val deviceStateHolder: DeviceStateHolder,
    configStore: ConfigStore,
    source: MockFlowSource,
    private val deviceManager: DeviceManager,
    androidLabelProvider: () -> String,
    projectsProvider: () -> List<Project>,
    selectedProjectProvider: () -> Project?,
    configProvider: () -> ProjectConfig?,
    extraProvider: () -> ExtraSettings?,
    private val getSessionItems: () -> List<CaseRecord>,
    private val updateSessionItem: (CaseRecord) -> Unit,
    private val defaultTag: () -> String,
    deviceSettings: DeviceSettings,
) {
    val tracker = MockTracker()
    /**
     * The last label and the list size: events [a, b, a] give MockRunState("a", 3), and an empty
     * list gives (null, 0).
     */
    val state: StateFlow<MockRunState> = Slice(tracker.events) { MockRunState(it.lastOrNull(), it.size) }

    /** Marks the records of page [label] ACTIVE. */
    fun dispatchEvent(label: String) {
        // The label is recorded even when no record carries it.
        tracker.record(label)
        // Records are read once, and each updated copy is passed back on its own.
        recordsOf(label).forEach { updateSessionItem(it.copy(status = ResultStatus.ACTIVE)) }
    }

    /** True when the device is online and some record carries the label. */
    fun canRun(request: MockRunRequest): Boolean =
        request.deviceId in deviceManager.deviceIds.value && recordsOf(request.label).isNotEmpty()

    /** For each key, the platforms of the listed devices whose scenario is the referenced one. */
    fun platformsFor(refs: List<Pair<EntityRef, String>>): Map<String, Set<DevicePlatform>> =
        refs.associate { (ref, key) ->
            val deviceIds = deviceStateHolder.devices.value.filter { it.scenario == ref.id }.map { it.deviceId }
            // Only ref.id is compared with each device's scenario, and ref.kind plays no part. A
            // key with no matching online device gets an empty set, and for a repeated key
            // associate keeps the last one.
            key to deviceManager.devices.value.filter { it.id in deviceIds }.mapTo(mutableSetOf()) { it.platform }
        }

    /**
     * Clears the tracker, so state goes back to (null, 0).
     */
    fun reset() = tracker.clear()

    /**
     * defaultTag() is called for each record with no label; with a default of "home", such records
     * match "home".
     */
    private fun recordsOf(label: String) = getSessionItems().filter { (it.label ?: defaultTag()) == label }
}
