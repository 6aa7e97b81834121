/*
 * Shared holders for mock data: a state flow of the mock users each coroutine scope has picked,
 * and two shared flows that announce removed and renamed mock groups.
 */
package ge.devtool.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A flow or case as the mock back end serves it: its name and the mock items its steps use. */
data class MockUser(val name: String, val isCase: Boolean, val rules: List<String>)

/** The mock users that each scope has picked, held until that scope releases them. */
object PickedMockRules {
    private val picked = MutableStateFlow<Map<CoroutineScope, List<MockUser>>>(emptyMap())
    val attached: StateFlow<Map<CoroutineScope, List<MockUser>>> = picked

    /**
     * A scope that attaches again replaces its earlier list; `update` retries on concurrent
     * writes, so no pick is lost.
     */
    fun attach(users: List<MockUser>, scope: CoroutineScope) = picked.update { it + (scope to users) }

    fun release(scope: CoroutineScope) = picked.update { it - scope }
}

/** Tells listeners of mock groups that were removed or renamed. */
object MockGroupStore {
    /**
     * There is no replay: a collector sees only what is sent after it subscribes, and up to 64
     * sends can wait in the buffer for slow collectors.
     */
    internal val removedNames = MutableSharedFlow<String>(extraBufferCapacity = 64)
    internal val renamedNames = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 64)

    /** The name of each removed group. */
    fun groupNameUpdates(): Flow<String> = removedNames

    /** Old name to new name, for each renamed group. */
    fun groupMapUpdates(): Flow<Map<String, String>> = renamedNames
}
