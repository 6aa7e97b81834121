package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A scope whose jobs fail one by one: a failed job does not cancel the others. */
fun supervisedScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
