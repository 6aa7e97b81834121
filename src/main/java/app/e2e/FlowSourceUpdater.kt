/*
 * Edits mock items and groups in the session through state.change, passing the affected ids so
 * each edit can be checkpointed and reverted. Item edits also set selectedGroup, which drives the
 * selected rule. Removed items are kept in an in-memory map so that restore can put them back.
 * Renaming or deleting a group also emits the group's name to MockGroupStore.
 */
package app.e2e

import ge.devtool.app.MockGroupStore

/** Mock items and their groups. Removing or renaming a group is told to [MockGroupStore]. */
class FlowSourceUpdater(private val state: DeviceStateHolder) {
    // Items taken out, by id, until restore puts them back.
    private val removed = LinkedHashMap<String, MockItem>()

    /**
     * Each getter reads the current state, and a method's read and its later change are separate
     * steps.
     */
    private val items get() = state.mockItems.value
    private val groups get() = state.groups.value

    /** Writes the items; [groupId] becomes the group whose rule is selected. */
    private fun putItems(ids: Collection<String>, groupId: String?, transform: (List<MockItem>) -> List<MockItem>) =
        state.change(ids) { it.copy(mockItems = transform(it.mockItems), selectedGroup = groupId ?: it.selectedGroup) }

    fun createItem(id: String?, groupId: String, name: String, content: String? = null): MockItem =
        MockItem(id ?: newId(), groupId, name, content).also { item -> putItems(listOf(item.id), groupId) { it + item } }

    fun updateItem(id: String, groupId: String, name: String): Boolean {
        // Returns false for an unknown id, and nothing is written.
        if (items.none { it.id == id }) return false
        putItems(listOf(id), groupId) { list -> list.map { if (it.id == id) it.copy(groupId = groupId, name = name) else it } }
        return true
    }

    fun deleteItem(id: String) = remove(id)

    /** Takes the item out, kept for [restore]. */
    fun remove(id: String) {
        // An unknown id does nothing. The map lives only in memory, so a removal cannot be
        // restored after a restart, and removing the same id again overwrites its entry.
        val item = items.find { it.id == id } ?: return
        removed[id] = item
        putItems(listOf(id), item.groupId) { list -> list.filterNot { it.id == id } }
    }

    /** Puts back the removed items among [ids]. */
    fun restore(ids: List<String>) {
        val back = ids.mapNotNull { removed.remove(it) }
        // Ids that were never removed are skipped. Restored items are appended at the end, not at
        // their old places, and the selection becomes the group of the last one: for ids [x, y],
        // it is y's group.
        if (back.isNotEmpty()) putItems(back.map { it.id }, back.last().groupId) { it + back }
    }

    /**
     * A null groupId takes the items out of every group and leaves the selection unchanged.
     */
    fun moveItems(ids: List<String>, groupId: String?) =
        putItems(ids, groupId) { list -> list.map { if (it.id in ids) it.copy(groupId = groupId) else it } }

    /** Copies into [groupId], named [name], or as the original where it is null. */
    fun copyItems(ids: List<String>, groupId: String, name: String?) = copies(ids, groupId) { name ?: it.name }

    /**
     * A null suffix keeps the name; "Login" with " copy" gives "Login copy".
     */
    fun duplicateItems(ids: List<String>, groupId: String, suffix: String?): List<MockItem> =
        copies(ids, groupId) { it.name + suffix.orEmpty() }

    private fun copies(ids: List<String>, groupId: String, name: (MockItem) -> String): List<MockItem> {
        // Copies follow the order of the session list, not of ids; unknown ids are skipped, and
        // each copy gets a new id.
        val made = items.filter { it.id in ids }.map { it.copy(id = newId(), groupId = groupId, name = name(it)) }
        putItems(made.map { it.id }, groupId) { it + made }
        return made
    }

    fun createGroup(id: String, name: String, parentId: String?): MockGroup =
        MockGroup(id, name, parentId).also { group -> state.change(listOf(id)) { it.copy(groups = it.groups + group) } }

    fun renameGroup(id: String, name: String) {
        val old = groups.find { it.id == id } ?: return
        state.change(listOf(id)) { s -> s.copy(groups = s.groups.map { if (it.id == id) it.copy(name = name) else it }) }
        // Emitted after the state change, with the old name mapped to the new one, even when the
        // two names are equal.
        MockGroupStore.renamedNames.tryEmit(mapOf(old.name to name))
    }

    /** Removes the group; its items stay, in no group. */
    fun deleteGroup(id: String) {
        val group = groups.find { it.id == id } ?: return
        // The affected item ids are passed along with the group id, so a revert brings back both
        // the group and the items' groupId.
        state.change(listOf(id) + items.filter { it.groupId == id }.map { it.id }) { s ->
            s.copy(groups = s.groups - group, mockItems = s.mockItems.map { if (it.groupId == id) it.copy(groupId = null) else it })
        }
        MockGroupStore.removedNames.tryEmit(group.name)
    }

    /** Puts the group under [parentId], before [beforeId] or last. */
    fun moveGroup(id: String, parentId: String, beforeId: String?): Boolean {
        val group = groups.find { it.id == id } ?: return false
        state.change(listOf(id)) { s ->
            val others = s.groups - group
            // The group is taken out before the position is worked out. Example: others [a, b, c]
            // with beforeId b gives index 1, so the result is [a, g, b, c]; a null or unknown
            // beforeId puts it last.
            val at = others.indexOfFirst { it.id == beforeId }.takeIf { it >= 0 } ?: others.size
            s.copy(groups = others.toMutableList().apply { add(at, group.copy(parentId = parentId)) })
        }
        return true
    }

    /** A new group named [name] under [parentId], with copies of the items of group [id]. */
    fun duplicateGroup(id: String, name: String, parentId: String?): MockGroup {
        // Two separate changes, one for the group and one for the copies, so each is checkpointed
        // and saved on its own. An unknown source id gives an empty group.
        val group = createGroup(newId(), name, parentId)
        copies(items.filter { it.groupId == id }.map { it.id }, group.id) { it.name }
        return group
    }
}
