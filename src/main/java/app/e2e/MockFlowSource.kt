/*
 * Holds the run groups by id, together with the selected label, in one pair flow, so records and
 * selection change in a single atomic update. The groups, infos and current group are Slices of
 * that pair. The cursor, step delay and run log are separate flows that callers write directly.
 */
package app.e2e

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

enum class ResultStatus { IDLE, ACTIVE, RUNNING, PAUSED, STOPPED, PASSED, FAILED }

/** One run group (a page), as runs and recordings write it. */
data class GroupRecord(
    val id: String,
    val status: ResultStatus,
    val deviceId: String?,
    val startMs: Long,
    val label: String? = id,
    val name: String? = null,
    val durationMs: Long = 0,
    val statusCode: Int? = null,
    val statusDetail: String? = null,
    val details: String? = null,
    val isUpdate: Boolean = false,
    val limit: Int = 0,
    val count: Int = 0,
)

data class GroupInfo(val label: String, val status: ResultStatus)

/** Where a run stands: the step it is at and how many are left. */
data class CursorInfo(val step: Int, val remaining: Long)

data class RuleTiming(val delayMs: Long)

class RunLog {
    private val text = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = text

    /**
     * Appends atomically; lines are never removed.
     */
    fun append(line: String) = text.update { it + line }
}

/** The run groups and the selected one, shared by every controller of one facade. */
class MockFlowSource {
    /**
     * The first element is the records by id and the second the selected label; the cast gives the
     * pair its nullable String type.
     */
    private val state = MutableStateFlow(emptyMap<String, GroupRecord>() to null as String?)

    val groups: StateFlow<Map<String, GroupRecord>> = Slice(state) { it.first }
    val groupInfos: StateFlow<Map<String, GroupInfo>> = Slice(state) { (records, _) -> records.mapValues { infoOf(it.value) } }
    /** The selected group, idle while it has no record. */
    val currentGroup: StateFlow<GroupInfo?> = Slice(state) { (records, label) -> label?.let { records[it]?.let(::infoOf) ?: GroupInfo(it, ResultStatus.IDLE) } }
    val cursor = MutableStateFlow<CursorInfo?>(null)
    /** The delay between steps; none while null. */
    val ruleTiming = MutableStateFlow<RuleTiming?>(null)
    val log = RunLog()

    /**
     * The label need not exist, and until a record does, currentGroup shows it as IDLE.
     */
    fun select(label: String) = state.update { it.first to label }

    /** Takes out group [label]; if it was selected, none is. */
    fun remove(label: String) = state.update { (records, selected) -> records - label to selected?.takeIf { it != label } }

    /** Writes group [id]; a null from [transform] leaves it as it is. */
    fun update(id: String, transform: (GroupRecord?) -> GroupRecord?) =
        state.update { (records, label) -> (transform(records[id])?.let { records + (id to it) } ?: records) to label }

    /**
     * A null label falls back to the record's id, and by default the label is the id.
     */
    private fun infoOf(record: GroupRecord) = GroupInfo(record.label ?: record.id, record.status)
}
