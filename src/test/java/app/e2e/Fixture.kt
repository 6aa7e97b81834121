/*
 * Test support that builds the facade on temporary files and a supervised scope, seeds the devices
 * file named by the ADB_DEVICES variable, and shuts the facade down on close. Helpers wait on
 * flows with a time limit and read private facade fields by reflection.
 */
package app.e2e

import ge.devtool.app.storage.supervisedScope
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The adb stand-in's device file for the tests, as the build sets it. */
val devicesFile = File(System.getenv("ADB_DEVICES"))

/** Copies of the example's files, so that tests may change them. */
fun exampleCopy(name: String): File = File("example/$name").copyTo(File.createTempFile("e2e", name), overwrite = true)

/** The facade built as the example builds it, on a session file and a copy of the example's emulator config. */
class Fixture(val sessionFile: File = File.createTempFile("session", ".json").apply { delete() }) : AutoCloseable {
    val scope = supervisedScope()
    val configStore = ConfigStore()
    // With the default argument, the session file is deleted right after it is created, so the
    // repository starts on a path with no file.
    val stores = DeviceRepository2(sessionFile)
    val emulatorConfig = exampleCopy("emulator.json")
    val facade: DeviceToolFacade

    init {
        // Written before the facade is built, so that its first listing sees one online and one
        // offline device; it also drops lines that earlier tests appended.
        devicesFile.writeText("emulator-5554 device Pixel_7\nemulator-5556 offline Tablet\n")
        val deps = E2eDependenciesFactory.create(emulatorConfig.path)
        facade = DeviceToolFacade(
            stores, configStore, scope = scope, androidLabelProvider = { "Android" },
            deviceConfigurator = deps.deviceConfigurator, deviceConfigStorage = deps.deviceConfigStorage,
        )
    }

    override fun close() = facade.shutdown()
}

/**
 * Blocks for at most five seconds; a StateFlow's current value is tested first, and a timeout
 * throws and fails the test.
 */
fun <T> Flow<T>.await(condition: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(condition) } }

/** A part that the facade joins but does not hand out. */
@Suppress("UNCHECKED_CAST")
fun <T> DeviceToolFacade.part(name: String): T =
    DeviceToolFacade::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
