/*
 * Gathers what the test runner is handed: a revision supplier, a supplier of the emulator config
 * file, and hooks. The suppliers are lambdas, so they are evaluated at each call rather than when
 * the surface is built. WatcherController and EventLog are process-wide singletons that hold the
 * current watcher set and the event list as state flows.
 */
package app.e2e

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Sets up a device for e2e runs. */
interface DeviceConfigurator

/** Sets up devices over HTTP. */
class HttpDeviceConfigurator : DeviceConfigurator

class DeviceSettings

/** What the test runner is handed: the tool's revision, the emulator config file and the hooks. */
class E2eSurface(val revision: () -> String, val configFile: () -> File?, val hooks: E2eHooks)

object E2eSurfaceFactory {
    fun create(revision: () -> String, file: () -> File?, hooks: E2eHooks): E2eSurface = E2eSurface(revision, file, hooks)
}

object RevisionSource {
    /** The tool's version, as the build wrote it into devtool.properties. */
    fun revision(): String = DevtoolProperties["revision"].orEmpty()
}

/** A path and the file there, when one exists. */
class FileLocator private constructor(val file: File?) {
    companion object {
        /**
         * file is null when nothing exists at the path at call time; a file created later is not
         * seen.
         */
        fun locate(path: String): FileLocator = FileLocator(File(path).takeIf { it.exists() })
    }
}

/** What the test runner calls back. */
interface E2eHooks {
    data class E2eEvent(val kind: String, val subject: String, val detail: String, val trace: String?, val status: String)

    fun watch(watchers: Set<String>)
    fun unwatch()
    /** Gives a function that puts back the [preferred] watchers. */
    fun createRestorer(emulatorConfig: String, preferred: Set<String>): () -> Unit
    fun logEvent(event: E2eEvent)
    fun clearLog()
}

/** The watchers that the test runner has set. */
object WatcherController {
    private val current = MutableStateFlow<Set<String>>(emptySet())
    val watched: StateFlow<Set<String>> = current

    fun watch(watchers: Set<String>) {
        // Replaces the whole watcher set rather than adding to it.
        current.value = watchers
    }

    fun unwatch() {
        current.value = emptySet()
    }

    /**
     * The returned function does nothing until it is called, then sets the watchers to preferred;
     * emulatorConfig plays no part.
     */
    fun createRestorer(emulatorConfig: String, preferred: Set<String>): () -> Unit = { watch(preferred) }
}

/** The test runner's event log. */
object EventLog {
    data class Entry(val kind: String, val subject: String, val detail: String, val trace: String?, val status: String)

    private val log = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = log

    /**
     * Appends atomically; the list grows until clear is called.
     */
    fun record(entry: Entry) = log.update { it + entry }

    fun clear() {
        log.value = emptyList()
    }
}
