/*
 * Defines the serializable session model. Flows and cases share StepItem, whose edit returns a
 * changed copy, so store code can work on either type. Scenarios, mock items and groups, history
 * entries, devices, dependencies and scripts are plain serializable records. MockRule and
 * EntityRef are not serialized; they are built at runtime.
 */
package app.e2e

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A random version 4 UUID string.
 */
internal fun newId(): String = UUID.randomUUID().toString()

/** One step of a flow or case: the mock item it uses, its parameters and its options. */
@Serializable
data class Step(
    val id: String,
    val itemId: String,
    val params: Map<String, String> = emptyMap(),
    val options: Set<String> = emptySet(),
)

/** What setStepOption does with an option of a step. */
enum class StepAction { ADD, REMOVE }

/**
 * Fields absent from the JSON decode as these defaults.
 */
@Serializable
data class RunOptions(val applyOverrides: Boolean = true, val retries: Int = 0)

/** What flows and cases share; [edit] gives a changed copy, so one store code serves both. */
sealed interface StepItem {
    /**
     * DeviceStateHolder.revert matches list items by this serialized id.
     */
    val id: String
    val name: String
    val folderId: String?
    val description: String?
    val steps: List<Step>
    /**
     * Null means no options are set, which is distinct from default RunOptions.
     */
    val settings: RunOptions?
    val metadata: Map<String, String>
    /**
     * Sets, so repeated values collapse.
     */
    val tags: Set<String>
    val labels: Set<String>

    /** The mock items that the steps use. */
    val rules: List<String> get() = steps.map { it.itemId }

    /**
     * Every default reads the current value, so edit(name = "x") changes only the name. Overrides
     * inherit these defaults.
     */
    fun edit(
        id: String = this.id,
        name: String = this.name,
        folderId: String? = this.folderId,
        description: String? = this.description,
        steps: List<Step> = this.steps,
        settings: RunOptions? = this.settings,
        metadata: Map<String, String> = this.metadata,
        tags: Set<String> = this.tags,
        labels: Set<String> = this.labels,
    ): StepItem
}

/** A flow; [label] is the page it runs on and [mockUserIds] the runs that selecting it pauses. */
@Serializable
data class FlowItem2(
    override val id: String,
    override val name: String,
    override val folderId: String? = null,
    override val description: String? = null,
    override val steps: List<Step> = emptyList(),
    override val settings: RunOptions? = null,
    override val metadata: Map<String, String> = emptyMap(),
    override val tags: Set<String> = emptySet(),
    override val labels: Set<String> = emptySet(),
    val label: String? = null,
    val mockUserIds: List<String> = emptyList(),
) : StepItem {
    /**
     * label and mockUserIds are not parameters, so they are always kept.
     */
    override fun edit(
        id: String, name: String, folderId: String?, description: String?, steps: List<Step>,
        settings: RunOptions?, metadata: Map<String, String>, tags: Set<String>, labels: Set<String>,
    ) = copy(id = id, name = name, folderId = folderId, description = description, steps = steps,
        settings = settings, metadata = metadata, tags = tags, labels = labels)
}

/** A case; [links] are the ids of the cases linked to it. */
@Serializable
data class CaseItem(
    override val id: String,
    override val name: String,
    override val folderId: String? = null,
    override val description: String? = null,
    override val steps: List<Step> = emptyList(),
    override val settings: RunOptions? = null,
    override val metadata: Map<String, String> = emptyMap(),
    override val tags: Set<String> = emptySet(),
    override val labels: Set<String> = emptySet(),
    val links: Set<String> = emptySet(),
) : StepItem {
    /**
     * links is not a parameter, so it is always kept.
     */
    override fun edit(
        id: String, name: String, folderId: String?, description: String?, steps: List<Step>,
        settings: RunOptions?, metadata: Map<String, String>, tags: Set<String>, labels: Set<String>,
    ) = copy(id = id, name = name, folderId = folderId, description = description, steps = steps,
        settings = settings, metadata = metadata, tags = tags, labels = labels)
}

/**
 * flowId is the id of the flow it runs, which ImpactPlanner matches against.
 */
@Serializable
data class Scenario(val id: String, val name: String, val flowId: String, val folderId: String? = null)

/**
 * A null groupId means the item is in no group, as deleteGroup leaves it and rulesOf skips it.
 */
@Serializable
data class MockItem(val id: String, val groupId: String?, val name: String, val content: String? = null)

@Serializable
data class MockGroup(val id: String, val name: String, val parentId: String? = null)

/** The mock rule of a group: the items that it serves. */
data class MockRule(val id: String, val name: String, val itemIds: List<String>)

/**
 * Has a key but no id, so revert matches these entries by key.
 */
@Serializable
data class HistoryEntry(val key: String, val status: String)

/** A device of the session: [scenario] is the scenario that it runs. */
@Serializable
data class DeviceEntry(val id: String, val deviceId: String, val deviceName: String, val scenario: String? = null)

/** [loader] loads [loaded]. */
@Serializable
data class Dependency(val loader: String, val loaded: String)

/** The e2e script stored under [key]. */
@Serializable
data class ScriptEntry(val key: String, val script: String? = null)

/** Points at one flow, case or scenario. */
data class EntityRef(val kind: String, val id: String)

/**
 * EntityRef("case", "c1") gives "case/c1".
 */
fun historyKeyOf(ref: EntityRef): String = "${ref.kind}/${ref.id}"
