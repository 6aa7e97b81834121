/*
 * Edits lists of step items kept in the device state's session data. A read function takes the
 * list out and a write function puts a new list back. Every edit reads the current list, changes a
 * copy and writes it back through state.change with the ids it touches, so items are never changed
 * in place. FlowSelectionStore and CaseSelectionStore bind the same code to the session's flows
 * and cases, mostly wrapping the protected edits under their own names. Removed steps are kept in
 * a map so that restore can put them back at their index.
 */
package app.e2e

/**
 * Holds and edits flows or cases and their steps: one code serves both stores. Each edit of an
 * unknown id changes nothing and gives false.
 */
abstract class StepItemStore<T : StepItem>(
    protected val state: DeviceStateHolder,
    private val read: (SessionData) -> List<T>,
    private val write: (SessionData, List<T>) -> SessionData,
) {
    // Steps taken out by removeStep, by item id and index, until restore puts them back.
    private val removedSteps = HashMap<Pair<String, Int>, Step>()

    /**
     * Read again on every access, so two uses in one method may see different lists if the session
     * changes between them.
     */
    protected val items: List<T> get() = read(state.session.value)

    protected fun update(ids: Collection<String>, transform: (List<T>) -> List<T>) =
        state.change(ids) { write(it, transform(read(it))) }

    @Suppress("UNCHECKED_CAST")
    protected fun edit(id: String, transform: (T) -> StepItem): Boolean {
        // The check is a separate read before the update. An unknown id returns false and writes
        // nothing.
        if (items.none { it.id == id }) return false
        // The cast is unchecked, so transform must return the store's own item type, because the
        // list is then written back as List<T>.
        update(listOf(id)) { list -> list.map { if (it.id == id) transform(it) as T else it } }
        return true
    }

    private fun editSteps(id: String, transform: (MutableList<Step>) -> Unit) =
        edit(id) { it.edit(steps = it.steps.toMutableList().apply(transform)) }

    /**
     * Appends without checking for an existing id, so adding the same id twice gives two items
     * with it.
     */
    protected fun add(item: T): T = item.also { update(listOf(it.id)) { list -> list + item } }

    protected fun rename(id: String, name: String) = edit(id) { it.edit(name = name) }

    @Suppress("UNCHECKED_CAST")
    protected fun move(ids: Collection<String>, folderId: String?) =
        update(ids) { list -> list.map { if (it.id in ids) it.edit(folderId = folderId) as T else it } }

    /** Copies of the items, each with a new id, [suffix] after its name, in [folderId]. */
    @Suppress("UNCHECKED_CAST")
    protected fun duplicate(ids: Collection<String>, folderId: String, suffix: String?): List<T> {
        // Each copy gets a fresh id, and a null suffix leaves the name as it is. Example: "Login"
        // with suffix " copy" becomes "Login copy". Only the copies' ids are passed to change.
        val copies = items.filter { it.id in ids }.map { it.edit(id = newId(), name = it.name + suffix.orEmpty(), folderId = folderId) as T }
        update(copies.map { it.id }) { it + copies }
        return copies
    }

    /** Takes the whole item out. */
    fun remove(id: String) = update(listOf(id)) { list -> list.filterNot { it.id == id } }

    fun setLabels(id: String, labels: Set<String>) = edit(id) { it.edit(labels = labels) }

    /**
     * The new step is appended at the end.
     */
    fun addStep(id: String, itemId: String) = editSteps(id) { it.add(Step(newId(), itemId)) }

    /** Puts a new step for [itemId] in place of [stepId]; the id of the step now standing there. */
    fun replaceStep(id: String, stepId: String, itemId: String): String {
        // -1 stands both for an unknown item and for an unknown step. Either way nothing is
        // written and the old step id comes back.
        val index = items.find { it.id == id }?.steps?.indexOfFirst { it.id == stepId } ?: -1
        if (index < 0) return stepId
        val replacement = Step(newId(), itemId)
        editSteps(id) { it[index] = replacement }
        return replacement.id
    }

    fun updateStep(id: String, stepId: String, key: String, value: String) =
        editSteps(id) { steps -> steps.replaceAll { if (it.id == stepId) it.copy(params = it.params + (key to value)) else it } }

    fun removeStep(id: String, index: Int): Boolean {
        val step = items.find { it.id == id }?.steps?.getOrNull(index) ?: return false
        // Saved before the edit. A later removal at the same item and index replaces it, so only
        // the last removal there can be restored.
        removedSteps[id to index] = step
        return editSteps(id) { it.removeAt(index) }
    }

    /** Puts back the step last removed at [index] of item [id]. */
    fun restore(id: String, index: Int) {
        val step = removedSteps[id to index] ?: return
        // An index past the end puts the step last, e.g. index 5 on 3 steps adds it at 3. The
        // saved step is forgotten only when the item still exists.
        if (editSteps(id) { it.add(index.coerceAtMost(it.size), step) }) removedSteps.remove(id to index)
    }

    /**
     * Out-of-range indices change nothing, yet the item is still written and true comes back.
     * Example: from 0 to 2 on [a, b, c] gives [b, c, a].
     */
    fun moveStep(id: String, from: Int, to: Int) = editSteps(id) { if (from in it.indices && to in it.indices) it.add(to, it.removeAt(from)) }

    fun setStepOption(id: String, index: Int, key: String, action: StepAction) = editSteps(id) { steps ->
        steps.getOrNull(index)?.let { step ->
            steps[index] = step.copy(options = if (action == StepAction.ADD) step.options + key else step.options - key)
        }
    }

    /** Orders the steps as [stepIds] lists them; steps not listed go last. */
    fun reorderSteps(id: String, stepIds: List<String>) =
        editSteps(id) { steps -> steps.sortBy { stepIds.indexOf(it.id).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE } }

    fun setRunOptions(id: String, options: RunOptions?) = edit(id) { it.edit(settings = options) }

    fun setDescription(id: String, text: String?) = edit(id) { it.edit(description = text) }

    /** Sets [key] to [value]; a null value removes the key, a null key clears the metadata. */
    fun setMetadata(id: String, key: String?, value: String?) = edit(id) {
        // Example: key "k" with a null value removes k, while a null key clears all metadata
        // whatever the value.
        it.edit(metadata = when {
            key == null -> emptyMap()
            value == null -> it.metadata - key
            else -> it.metadata + (key to value)
        })
    }

    fun setTags(id: String, tags: Set<String>) = edit(id) { it.edit(tags = tags) }
}

class FlowSelectionStore(state: DeviceStateHolder) :
    StepItemStore<FlowItem2>(state, { it.flows }, { session, flows -> session.copy(flows = flows) }) {

    fun createFlow(name: String, folderId: String?, description: String?): FlowItem2 =
        add(FlowItem2(newId(), name, folderId, description))

    fun renameFlow(id: String, name: String): Boolean = rename(id, name)

    fun deleteFlow(id: String) = remove(id)

    // Does what move does for one id, but checks the id first and returns whether it was found.
    fun setFolder(id: String, folderId: String?) = edit(id) { it.edit(folderId = folderId) }

    fun moveFlows(ids: Collection<String>, folderId: String?) = move(ids, folderId)

    fun copyFlows(ids: Collection<String>, folderId: String, suffix: String?) = duplicate(ids, folderId, suffix)

    fun duplicateFlows(ids: List<String>, folderId: String, suffix: String?): List<FlowItem2> = duplicate(ids, folderId, suffix)
}

class CaseSelectionStore(state: DeviceStateHolder) :
    StepItemStore<CaseItem>(state, { it.cases }, { session, cases -> session.copy(cases = cases) }) {

    fun createCase(name: String, folderId: String?): CaseItem = add(CaseItem(newId(), name, folderId))

    fun renameCase(id: String, name: String): Boolean = rename(id, name)

    fun deleteCase(id: String) = remove(id)

    fun moveCases(ids: Collection<String>, folderId: String) = move(ids, folderId)

    fun duplicateCases(ids: List<String>, folderId: String): List<CaseItem> = duplicate(ids, folderId, null)

    // An unknown case id gives false and writes nothing; otherwise the other id is added to links
    // through CaseItem's own copy.
    fun linkCase(caseId: String, otherId: String) = edit(caseId) { it.copy(links = it.links + otherId) }

    fun unlinkCase(caseId: String, otherId: String) = edit(caseId) { it.copy(links = it.links - otherId) }
}
