/*
 * Records finished flow results for known devices and announces each one as a run-completed event.
 * onResultReceived looks up the device in sourceData and builds a FlowItem stamped with the active
 * config. It inserts the item into the repository and reports labels from the updated list.
 * emitRunCompleted then wraps the item in a single-device outcome and hands it to onRunCompleted,
 * which by default posts it to EventBus. The repository is parsed from initialResultsJson when
 * that is given and otherwise comes from ResultRepository.create().
 */
package app.e2e

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.RunResult
import ge.devtool.app.model.RunTargetKind

class FlowRunReporter(
    initialResultsJson: String?,
    private val sourceData: DeviceStateHolder,
    private val defaultNameProvider: () -> String,
    private val configProvider: () -> RunConfig2?,
    private val resultRepository: ResultRepository = initialResultsJson
        ?.let { ResultRepository.parse(it) }
        ?: ResultRepository.create(),
    private val onLabelsUpdated: (List<String>) -> Unit = {},
    private val onRunCompleted: (AppEvent.RunCompleted) -> Unit = { EventBus.post(it) },
) {

    fun getResultsForFlow(flowUid: String): List<FlowItem> = resultRepository.forFlow(flowUid)
    fun getResultsForCase(caseUid: String): List<FlowItem> = resultRepository.forCase(caseUid)

    private val outcomeMapper = OutcomeMapper(sourceData)

    fun onResultReceived(result: GroupRecord) {
        // A result from a device missing from the current device list is ignored, and nothing is
        // recorded.
        val device = sourceData.devices.value.find { it.deviceId == result.deviceId } ?: return
        val isFailed = result.status == ResultStatus.FAILED
        val isPassed = result.status == ResultStatus.PASSED
        // Any status other than FAILED or PASSED is dropped, so only finished results are stored
        // and reported.
        if (!isFailed && !isPassed) return

        val activeConfig = configProvider()
        // The name falls back to defaultNameProvider when the result has none. Status text is
        // formatted only for failures, so passed items carry null.
        val flowItem = FlowItem(
            deviceId = device.deviceId,
            deviceName = device.deviceName,
            startMs = result.startMs,
            durationMs = result.durationMs,
            status = result.status,
            name = result.name ?: defaultNameProvider(),
            statusText = if (isFailed) StatusFormatter.format(result.statusCode, result.statusDetail) else null,
            configId = activeConfig?.configId,
            configName = activeConfig?.configName,
            label = result.label,
        )
        val updatedList = resultRepository.insert(flowItem)

        // Labels are gathered from the whole list that insert returns, not just the new item. The
        // callback is skipped when no entry carries a label.
        val labels = updatedList.mapNotNull { it.label }
        if (labels.isNotEmpty()) {
            onLabelsUpdated(labels)
        }

        emitRunCompleted(device, flowItem, result)
    }

    private fun emitRunCompleted(device: DeviceEntry, item: FlowItem, result: GroupRecord) {
        val deviceOutcome = outcomeMapper.map(device)
        // Anything not FAILED counts as passed here. onResultReceived has already limited the
        // status to PASSED or FAILED.
        val isPassed = item.status != ResultStatus.FAILED

        val outcome = deviceOutcome.build(
            status = if (isPassed) CaseStatus.PASSED
            else CaseStatus.FAILED,
            startMs = item.startMs,
            durationMs = item.durationMs,
            statusText = item.statusText,
            flowName = item.name,
            errorDetails = result.details,
        )

        // The event timestamp is the end of the run: startMs 1000 plus durationMs 250 gives 1250.
        val endMs = item.startMs + item.durationMs
        // Each call draws a fresh random runId, so reporting the same result twice produces two
        // distinct events.
        onRunCompleted(
            AppEvent.RunCompleted(
                timestampMs = endMs,
                runId = java.util.UUID.randomUUID().toString(),
                target = RunTargetKind.FLOW,
                deviceId = device.deviceId,
                deviceName = device.deviceName,
                result = if (isPassed) RunResult.PASSED else RunResult.FAILED,
                durationMs = item.durationMs,
                selectedName = item.name,
                deviceOutcomes = listOf(outcome),
            )
        )
    }
}
