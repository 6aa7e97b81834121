/*
 * Each command method queues a job that runs the adb process and then `reload`, which parses `adb
 * devices -l` into the device list, platforms, online ids and the connected device. `install`
 * instead suspends on the IO pool outside that queue and returns its outcome as a Result.
 * Selection lives only in memory. Both `reload` and `selectDevice` recompute whether the selected
 * device counts as connected.
 */
package ge.devtool.app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The devices that `adb` reports, driven through that command. Its path is the `devtool.adb`
 * system property, `adb` by default. Every change runs in [scope] and ends with a fresh list.
 */
class DeviceManager(
    private val scope: CoroutineScope,
    androidLabelProvider: () -> String,
) {
    /**
     * Read once, when the manager is built; a later change of the property has no effect.
     */
    private val adb = System.getProperty("devtool.adb") ?: "adb"
    // One command at a time, in the order asked, so that each list read sees the changes before it.
    private val commands = Dispatchers.IO.limitedParallelism(1)
    // Removed devices stay hidden from the list until they are connected again.
    private val removed = ConcurrentHashMap.newKeySet<String>()

    private val deviceList = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val platformSet = MutableStateFlow<Set<DevicePlatform>>(emptySet())
    private val onlineIds = MutableStateFlow<Set<String>>(emptySet())
    private val connectingNow = MutableStateFlow(false)
    private val selected = MutableStateFlow<ConnectedDevice?>(null)
    private val connected = MutableStateFlow<ConnectedDevice?>(null)

    val devices: StateFlow<List<ConnectedDevice>> = deviceList
    val platforms: StateFlow<Set<DevicePlatform>> = platformSet
    val connecting: StateFlow<Boolean> = connectingNow
    val selectedDevice: StateFlow<ConnectedDevice?> = selected
    /** The selected device while it is online. */
    val connectedDevice: StateFlow<ConnectedDevice?> = connected
    /** The ids of the online devices. */
    val deviceIds: StateFlow<Set<String>> = onlineIds

    fun start() = refresh()

    fun refresh() = inScope { reload() }

    fun selectDevice(device: ConnectedDevice) {
        selected.value = device
        // Uses the online ids of the last reload; a device that is offline now stays unconnected
        // until a reload sees it online.
        connected.value = device.takeIf { it.id in onlineIds.value }
    }

    fun connect(id: String) = inScope {
        connectingNow.value = true
        // Taken off the hidden set first so that the following reload lists the device again.
        removed.remove(id)
        adb("connect", id)
        reload()
        connectingNow.value = false
    }

    fun disconnect(id: String) = inScope { adb("disconnect", id); reload() }

    fun remove(id: String) = inScope {
        removed.add(id)
        adb("disconnect", id)
        // Only the selection is cleared here; the reload then sets `connected` from it.
        if (selected.value?.id == id) selected.value = null
        reload()
    }

    fun restart(id: String) = inScope { adb("-s", id, "reboot"); reload() }

    /** Installs the apk; the command's answer on success, its error as a failure. */
    suspend fun install(deviceId: String, apkPath: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val (code, output) = adb("-s", deviceId, "install", apkPath)
            // A non-zero exit throws with adb's output as the message, and `runCatching` turns
            // that into the failed Result, for example "adb: device 'nope' not found".
            check(code == 0) { output }
            output
        }
    }

    private fun inScope(block: () -> Unit) {
        scope.launch(commands) { block() }
    }

    /** Lists the devices again: `serial state [model:NAME]` a line after the header. */
    private fun reload() {
        // A process that cannot start counts as exit code 1; any non-zero code leaves every flow
        // as it was.
        val (code, output) = runCatching { adb("devices", "-l") }.getOrDefault(1 to "")
        if (code != 0) return
        // The header line is dropped, and blank lines fall out by the two-field minimum;
        // "emulator-5556 offline Tablet" splits into three fields.
        val rows = output.lines().drop(1).map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 2 }
        // Without a `model:` field the serial doubles as the display name, as it does for that
        // line.
        val listed = rows.filter { it[0] !in removed }.map { row ->
            val model = row.firstOrNull { it.startsWith("model:") }?.removePrefix("model:")
            // Only the state `device` counts as online; rows in any other state are listed but not
            // online.
            ConnectedDevice(row[0], model ?: row[0], DevicePlatform.ANDROID) to (row[1] == "device")
        }
        val online = listed.filter { it.second }.mapTo(mutableSetOf()) { it.first.id }
        platformSet.value = listed.mapTo(mutableSetOf()) { it.first.platform }
        connected.value = selected.value?.takeIf { it.id in online }
        onlineIds.value = online
        // The list goes last, so that whoever waits on it sees the rest already updated.
        deviceList.value = listed.map { it.first }
    }

    private fun adb(vararg args: String): Pair<Int, String> {
        val process = ProcessBuilder(adb, *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        // Output is read to the end before `waitFor`, so the process never blocks on a full pipe;
        // stderr is merged into it.
        return process.waitFor() to output
    }
}
