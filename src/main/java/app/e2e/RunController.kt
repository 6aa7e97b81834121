/*
 * Drives group records in the mock flow source. RunController starts, pauses and stops groups and
 * sets their counters by rewriting their records, and reports each changed record to a page
 * callback. FlowRunner collects the same source and launches one coroutine per group that turns
 * RUNNING. That coroutine steps the group with delays, cursor updates and log lines, then writes
 * PASSED or FAILED. The two meet only through the source's group map: a status written by the
 * controller is what the runner checks before each step.
 */
package app.e2e

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Starts and steers run groups in [source]; [FlowRunner] runs them. */
class RunController(
    private val scope: CoroutineScope,
    deviceStateHolder: DeviceStateHolder,
    configStore: ConfigStore,
    private val source: MockFlowSource,
    private val deviceManager: DeviceManager,
    androidLabelProvider: () -> String,
    projectsProvider: () -> List<Project>,
    selectedProjectProvider: () -> Project?,
    configProvider: () -> ProjectConfig?,
    extraProvider: () -> ExtraSettings?,
    private val onPageChanged: (GroupRecord) -> Unit,
    iosLabelProvider: () -> String,
    deviceSettings: DeviceSettings,
) {
    init {
        // Each record that differs from the last map seen is reported. The first map is the one
        // read here, so nothing is reported while the facade is still being built.
        val first = source.groups.value
        scope.launch {
            var last = first
            source.groups.collect { records ->
                records.values.filter { last[it.id] != it }.forEach(onPageChanged)
                last = records
            }
        }
    }

    /** Makes group [name] RUNNING on the selected device; [forceStop] stops every other running group first. */
    fun start(name: String, isUpdate: Boolean = false, forceStop: Boolean = false) {
        // Other RUNNING groups turn STOPPED before this one is written, and each of their runners
        // ends at its next status check.
        if (forceStop) {
            source.groups.value.values.filter { it.id != name && it.status == ResultStatus.RUNNING }.forEach { stop(it.id) }
        }
        source.update(name) {
            // Replaces the record with a fresh start time and the selected device, carrying over
            // only limit and count. Both start at 0 for a group that has no record yet.
            GroupRecord(name, ResultStatus.RUNNING, deviceManager.selectedDevice.value?.id, System.currentTimeMillis(),
                name = name, isUpdate = isUpdate, limit = it?.limit ?: 0, count = it?.count ?: 0)
        }
    }

    /**
     * For a group with no record, this transform and those of stop and the setters below yield
     * null.
     */
    fun pause(groupId: String) = source.update(groupId) { it?.copy(status = ResultStatus.PAUSED) }

    fun stop(groupId: String) = source.update(groupId) { it?.copy(status = ResultStatus.STOPPED) }

    fun setLimit(groupId: String, count: Int) = source.update(groupId) { it?.copy(limit = count) }

    fun setCount(groupId: String, count: Int) = source.update(groupId) { it?.copy(count = count) }

    /** Calls [listener] on each change of group [groupId] until the returned function is called. */
    fun observe(groupId: String, listener: () -> Unit): () -> Unit {
        // The undispatched start subscribes before observe returns, and drop(1) skips the value
        // current at that moment, so only later changes call the listener. distinctUntilChanged
        // skips emissions in which this group's record stays equal.
        val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            source.groups.map { it[groupId] }.distinctUntilChanged().drop(1).collect { listener() }
        }
        return { job.cancel() }
    }

    /**
     * Only RUNNING counts here; PAUSED groups are not active.
     */
    fun hasActiveRun(): Boolean = source.groups.value.values.any { it.status == ResultStatus.RUNNING }

    /** Starts group [target]; its id comes back. */
    fun run(target: String): Result<String> {
        // Always succeeds. start takes no device, so the group runs on whichever device is
        // selected at this call.
        start(target)
        return Result.success(target)
    }

    /** The selected device's platform, or the device config's while none is selected. */
    fun currentPlatform(): DevicePlatform =
        deviceManager.selectedDevice.value?.platform ?: DeviceConfigHolder.currentConfig().value.platform
}

/**
 * Runs each group that turns RUNNING: as many steps as [stepCount] gives for its script, one log
 * line and cursor move a step, then PASSED; FAILED when the script cannot be parsed. A group that
 * leaves RUNNING stops at its next step.
 */
class FlowRunner(
    private val platformName: () -> String,
    private val targetName: () -> String,
    private val stepCount: (String) -> Int?,
) {
    fun start(scope: CoroutineScope, source: MockFlowSource) {
        // Kept per start call. A job that is still active for a group id blocks a second launch
        // when the map emits again with that group RUNNING.
        val running = ConcurrentHashMap<String, Job>()
        scope.launch {
            source.groups.collect { records ->
                records.values.filter { it.status == ResultStatus.RUNNING && running[it.id]?.isActive != true }
                    .forEach { record -> running[record.id] = scope.launch { run(source, record) } }
            }
        }
    }

    private suspend fun run(source: MockFlowSource, record: GroupRecord) {
        // A null step count means the script could not be parsed, and the group finishes FAILED at
        // once, before any delay.
        val steps = stepCount(record.id)
            ?: return finish(source, record, ResultStatus.FAILED, "The script of ${record.id} cannot be parsed")
        for (step in 1..steps) {
            // The delay comes before the status check, so a group paused during the wait ends
            // without taking that step. A null timing means no delay at all.
            delay(source.ruleTiming.value?.delayMs ?: 0)
            // Leaving RUNNING ends the job without finish, so a PAUSED or STOPPED record keeps its
            // status and gets no duration.
            if (source.groups.value[record.id]?.status != ResultStatus.RUNNING) return
            // Example: with 3 steps, step 1 sets the cursor to (1, 2) and step 3 sets it to (3,
            // 0).
            source.cursor.value = CursorInfo(step, (steps - step).toLong())
            source.log.append("${platformName()}/${targetName()} ${record.id}: step $step of $steps")
        }
        // With 0 or fewer steps the loop does not run, and the group passes at once.
        finish(source, record, ResultStatus.PASSED, null)
    }

    private fun finish(source: MockFlowSource, record: GroupRecord, status: ResultStatus, failure: String?) =
        source.update(record.id) { current ->
            current?.takeIf { it.status == ResultStatus.RUNNING }?.copy(
                status = status,
                durationMs = System.currentTimeMillis() - current.startMs,
                statusCode = failure?.let { 1 },
                statusDetail = failure,
            )
        }
}
