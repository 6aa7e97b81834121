/*
 * Plain data types shared by the device, run and event code; only DevicePlatform is marked
 * serializable.
 */
package ge.devtool.app.model

import kotlinx.serialization.Serializable

@Serializable
enum class DevicePlatform { ANDROID, IOS }

/** A device that the device manager lists. */
data class ConnectedDevice(val id: String, val displayName: String, val platform: DevicePlatform)

/**
 * The overall result of a run, while CaseStatus below is the status on one device.
 */
enum class RunResult { PASSED, FAILED }

enum class CaseStatus { PASSED, FAILED }

enum class RunTargetKind { FLOW }

/** How one run went on one device. */
data class DeviceOutcome(
    val deviceId: String,
    val deviceName: String,
    val status: CaseStatus,
    val startMs: Long,
    val durationMs: Long,
    val statusText: String?,
    val flowName: String,
    val errorDetails: String?,
)

/** What the app tells its listeners through the event bus. */
sealed interface AppEvent {
    /**
     * Published when a run ends; the run test expects `timestampMs` to equal the run record's
     * start plus its duration.
     */
    data class RunCompleted(
        val timestampMs: Long,
        val runId: String,
        val target: RunTargetKind,
        val deviceId: String,
        val deviceName: String,
        val result: RunResult,
        val durationMs: Long,
        val selectedName: String,
        val deviceOutcomes: List<DeviceOutcome>,
    ) : AppEvent
}
