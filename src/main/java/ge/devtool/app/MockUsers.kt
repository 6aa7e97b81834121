package ge.devtool.app

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A flow or case as the mock back end serves it: its name and the mock items its steps use. */
data class MockUser(val name: String, val isCase: Boolean, val rules: List<String>)

/** The mock users that each scope has picked, held until that scope releases them. */
object PickedMockRules {
    val attached = ConcurrentHashMap<CoroutineScope, List<MockUser>>()

    fun attach(users: List<MockUser>, scope: CoroutineScope) {
        attached[scope] = users
    }

    fun release(scope: CoroutineScope) {
        attached.remove(scope)
    }
}

/** Tells listeners of mock groups that were removed or renamed. */
object MockGroupStore {
    internal val removedNames = MutableSharedFlow<String>(extraBufferCapacity = 64)
    internal val renamedNames = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 64)

    /** The name of each removed group. */
    fun groupNameUpdates(): Flow<String> = removedNames

    /** Old name to new name, for each renamed group. */
    fun groupMapUpdates(): Flow<Map<String, String>> = renamedNames
}
