/*
 * Drives the facade the way a UI would: builds the session stores, a config store and e2e
 * dependencies, then wraps them in DeviceToolFacade. It waits for devices, prints devices,
 * profiles, flows and rules, then selects the first device. It starts a run on "login" and waits
 * for the first bus event, then prints the run log and the results. Finally it runs a flow, sends
 * a command, tries an install and shuts down.
 */
package app.e2e

import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The caller's part, as a UI plays it: builds the facade on a session file and an emulator config
 * file (example/ by default), runs a few jobs and prints what comes back.
 */
fun main(args: Array<String>) = runBlocking {
    // The first argument is the session file path and the second the emulator config path; each
    // falls back to a file under example/.
    val stores = DeviceRepository2(File(args.getOrElse(0) { "example/session.json" }))
    val configStore = ConfigStore()
    val deps = E2eDependenciesFactory.create(args.getOrElse(1) { "example/emulator.json" })
    val facade = DeviceToolFacade(
        stores,
        configStore,
        androidLabelProvider = { "Android" },
        deviceConfigurator = deps.deviceConfigurator,
        deviceConfigStorage = deps.deviceConfigStorage,
    )

    // Suspends until a non-empty device list arrives; after 10 seconds withTimeout throws and main
    // ends.
    val devices = withTimeout(10_000) { facade.getDevices().first { it.isNotEmpty() } }
    println("Devices: ${devices.map { it.displayName }}, online: ${facade.getDeviceIds().value}")
    println("Profiles: ${facade.getDeviceProfiles().value.map { it.name }}")
    println("Flows: ${facade.getRuleEntries().value.map { it.name }}, cases: ${facade.getRuleOptions().value.map { it.name }}")
    println("Mock rules: ${facade.getMockRules().value}")

    // The list is non-empty here because of the wait above.
    val device = devices.first()
    facade.selectDevice(device)
    // UNDISPATCHED runs the coroutine at once up to its first suspension inside first(), so it is
    // already collecting before startRun is called.
    val completed = async(start = CoroutineStart.UNDISPATCHED) { EventBus.events.first() }
    facade.startRun("login")
    println("Run completed: ${withTimeout(10_000) { completed.await() }}")
    facade.getRunLog().lines.value.forEach { println("Run log: $it") }
    println("Results of login: ${facade.loadLabels("login").map { "${it.status} on ${it.deviceName}" }}")

    println("Flow run: ${facade.getSessionState().run(RunRequest(device.id, flow = true), device)}")
    facade.sendCommand(device.id)
    println("Device view: ${facade.getSessionState().state().value?.rows}")
    facade.installApp(device.id, "missing.apk") { println("Install: $it") }
    // Blocks the runBlocking thread for half a second before shutdown, so an install callback that
    // arrives in that window gets printed.
    Thread.sleep(500)
    facade.shutdown()
}
