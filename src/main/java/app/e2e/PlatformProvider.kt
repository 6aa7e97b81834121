/*
 * Keeps a session state that moves between IDLE, RUNNING and PAUSED, and a set of group ids being
 * recorded. As recordings begin and end, or a group is run on a device, it writes group records
 * into the mock flow source. Starting the session clears the hooks' log and watches the device ids
 * online at that moment; stopping unwatches them and drops every recording. Recording is allowed
 * only while the session is RUNNING. Every step is logged through the hooks with the selected
 * device and the session state after the step. The mark checks match tags such as "@android" in a
 * text against the selected device's platform or, with no device selected, the configured
 * platform.
 */
package app.e2e

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * The test session on the devices, and recordings of run groups. The session watches the online
 * devices and logs each of its steps through [e2eHooks].
 */
class PlatformProvider(
    scope: CoroutineScope,
    deviceStateHolder: DeviceStateHolder,
    configStore: ConfigStore,
    private val source: MockFlowSource,
    private val deviceManager: DeviceManager,
    deviceRepository: DeviceRepository,
    rootStore: FlowStore,
    androidLabelProvider: () -> String,
    androidHelper: DeviceConfigurator,
    accessibilityEnabledProvider: () -> Boolean,
    private val e2eHooks: E2eHooks,
    projectsProvider: () -> List<Project>,
    selectedProjectProvider: () -> Project?,
    configProvider: () -> ProjectConfig?,
    extraProvider: () -> ExtraSettings?,
    deviceSettings: DeviceSettings,
) {
    /**
     * Written by whichever thread calls a session method and read by the guards of the other
     * methods; volatile, so each read sees the last write.
     */
    @Volatile
    private var session = ResultStatus.IDLE
    /**
     * A concurrent set, so add and remove each decide atomically whether a begin or an end is
     * refused, even when two callers race on the same group.
     */
    private val recording = ConcurrentHashMap.newKeySet<String>()

    /**
     * Moves to RUNNING from any state, with no guard. The watched ids are a snapshot of the ids
     * online at this call.
     */
    fun startSession() {
        e2eHooks.clearLog()
        e2eHooks.watch(deviceManager.deviceIds.value)
        moveSession(ResultStatus.RUNNING, "start")
    }

    fun pauseSession() {
        if (session == ResultStatus.RUNNING) moveSession(ResultStatus.PAUSED, "pause")
    }

    fun resumeSession() {
        if (session == ResultStatus.PAUSED) moveSession(ResultStatus.RUNNING, "resume")
    }

    /** Ends the session and its recordings; an idle session stays as it is. */
    fun stopSession() {
        if (session == ResultStatus.IDLE) return
        e2eHooks.unwatch()
        // Once the set is cleared, every later endRecording for these groups returns false until
        // they are recorded again.
        recording.clear()
        moveSession(ResultStatus.IDLE, "stop")
    }

    /** Records group [groupId]: refused unless the session runs and the group is not recorded yet. */
    fun beginRecording(groupId: String, config: Boolean): Boolean {
        // The add both checks and claims the id, so a second begin for the same group gets false
        // and leaves the source untouched. Example: while the session is PAUSED,
        // beginRecording("g") returns false before the set is touched.
        if (session != ResultStatus.RUNNING || !recording.add(groupId)) return false
        // A new record is built only when the source has none for the group. An existing record
        // keeps its device and start time, and only turns ACTIVE with the new isUpdate flag.
        source.update(groupId) {
            (it ?: GroupRecord(groupId, ResultStatus.ACTIVE, deviceManager.selectedDevice.value?.id, System.currentTimeMillis()))
                .copy(status = ResultStatus.ACTIVE, isUpdate = config)
        }
        log("record", groupId)
        return true
    }

    /** Ends the recording of [groupId], setting its [limit] where one is given; refused when it is not recorded. */
    fun endRecording(groupId: String, limit: Int = 0, config: Boolean = false): Boolean {
        if (!recording.remove(groupId)) return false
        // A limit of 0 or less keeps the record's old limit: endRecording("g") leaves a limit of 5
        // at 5, while limit = 8 sets 8. With no record for the group, the transform yields null.
        source.update(groupId) { it?.copy(status = ResultStatus.STOPPED, limit = if (limit > 0) limit else it.limit, isUpdate = config) }
        log("end recording", groupId)
        return true
    }

    /**
     * True while the session is RUNNING but not PAUSED, or while any group is still in the
     * recording set, whatever the session state.
     */
    fun hasActiveRun(): Boolean = session == ResultStatus.RUNNING || recording.isNotEmpty()

    /** Runs group [target] on an online device of [platform]; that device's id comes back. */
    fun runOn(target: String, platform: DevicePlatform): Result<String> {
        // Takes the first known device of the platform whose id is also among the online ids, so
        // the order of the device list decides among several.
        val device = deviceManager.devices.value.find { it.platform == platform && it.id in deviceManager.deviceIds.value }
            ?: return Result.failure(IllegalStateException("No ${platform.name.lowercase()} device is online"))
        // Replaces any earlier record for the group outright. Limit and count are not passed, so
        // they fall back to GroupRecord's defaults.
        source.update(target) { GroupRecord(target, ResultStatus.RUNNING, device.id, System.currentTimeMillis()) }
        log("run", "$target on ${device.id}")
        return Result.success(device.id)
    }

    /** True when [text] is marked for a platform, as `@android` or `@ios`. */
    fun containsAt(text: String): Boolean = DevicePlatform.entries.any { text.contains(mark(it), ignoreCase = true) }

    /** True when [text] is marked for the current platform. */
    fun containsText(text: String): Boolean {
        // The mark is matched with case ignored, so "@Android" in the text also matches a selected
        // Android device.
        val platform = deviceManager.selectedDevice.value?.platform ?: DeviceConfigHolder.currentConfig().value.platform
        return text.contains(mark(platform), ignoreCase = true)
    }

    private fun mark(platform: DevicePlatform) = "@" + platform.name.lowercase()

    private fun moveSession(status: ResultStatus, step: String) {
        // The state is set before logging, so the log entry carries the name of the new state.
        session = status
        log(step, "session")
    }

    private fun log(subject: String, detail: String) =
        e2eHooks.logEvent(E2eHooks.E2eEvent("session", subject, detail, deviceManager.selectedDevice.value?.id, session.name))
}
