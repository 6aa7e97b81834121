/*
 * Tests of the facade's session presenter, result rows, source loader, project export, dependency
 * factory and event bridge. Most of them build a Fixture, whose devices file lists one online and
 * one offline device. The factory and bridge tests work directly on a copy of the example config
 * and on shared objects.
 */
package app.e2e

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeviceViewTest {
    /**
     * Matches the online device that Fixture writes into the devices file.
     */
    private val device = ConnectedDevice("emulator-5554", "Pixel_7", DevicePlatform.ANDROID)

    @Test
    fun `requests go to the flow resolver first, then the platform, else the run controller`() = Fixture().use { f ->
        val presenter = f.facade.getSessionState()
        // Waits for the first device listing so that the runs below find the device known.
        f.facade.getDevices().await { it.isNotEmpty() }
        // A request that is both a flow and external is answered by the flow resolver with a
        // summary. An external request that is not a flow returns the device id, and its page
        // later turns FAILED.
        assertEquals("Checkout flows: 2 steps on Android", presenter.run(RunRequest(device.id, flow = true, external = true), device).getOrThrow())
        assertEquals(device.id, presenter.run(RunRequest("ext", external = true), device).getOrThrow())
        f.facade.getPageMap().await { it["ext"]?.status == ResultStatus.FAILED }
        assertEquals("local", presenter.run(RunRequest("local"), device).getOrThrow())
        // An unknown flow comes back as a failed Result, not a thrown exception, and an active
        // session refuses further runs.
        assertTrue(presenter.run(RunRequest("unknown", flow = true), device).isFailure)
        f.facade.startSession()
        assertEquals("Another run is active", presenter.run(RunRequest("local"), device).exceptionOrNull()?.message)
    }

    @Test
    fun `results of a device are shown as rows, and nothing for an unknown device`() = Fixture().use { f ->
        val presenter = f.facade.getSessionState()
        presenter.run(RunRequest(device.id, flow = true), device)
        f.facade.sendCommand(device.id)
        // After `sendCommand`, rows show group and case titles; `disconnectTarget` then turns them
        // into bare names with statuses.
        assertEquals(listOf("Checkout flows › Login works", "Checkout flows › Logout works"), presenter.state().value?.rows?.map { it.title })
        f.facade.disconnectTarget(device.id)
        assertEquals(
            listOf(ResultRow("Login works", ResultStatus.PASSED), ResultRow("Logout works", ResultStatus.FAILED)),
            presenter.state().value?.rows,
        )
        assertEquals("Nightly", presenter.state().value?.title)
        // An unknown device id leaves the state, here its title, as it was.
        f.facade.sendCommand("nope")
        f.facade.disconnectTarget("nope")
        assertEquals("Nightly", presenter.state().value?.title)
    }

    @Test
    fun `the loader shows a source and starts it unless a run is showing`() = Fixture().use { f ->
        runBlocking { f.facade.getConnectionState().load("s1").join() }
        val state = f.facade.getSessionState().state().value!!
        assertEquals("smoke" to listOf("smoke", "regression"), state.title to state.source?.entries)
        assertTrue(f.facade.getPageMap().value.getValue("s1").isUpdate)
        assertTrue(f.emulatorConfig.readText().contains("\"s1\""))
        // With a session active, a further load adds no page for its source.
        f.facade.startSession()
        runBlocking { f.facade.getConnectionState().load("s2").join() }
        assertNull(f.facade.getPageMap().value["s2"])
    }

    @Test
    fun `exportProject writes the zip, and a failure comes back as a failed Result`() = Fixture().use { f ->
        val zip = File.createTempFile("project", ".zip")
        assertEquals(zip, f.facade.exportProject(zip).getOrThrow())
        assertEquals("{}", ZipFile(zip).use { it.getInputStream(it.getEntry("flows_data.json")).reader().readText() })
        // A directory as the target makes the export fail instead of throw.
        assertTrue(f.facade.exportProject(zip.parentFile).isFailure)
        FlowExporter.export("""{"runs": [{"id": "r", "title": "R"}], "extra": 1}""", zip).getOrThrow()
        val text = ZipFile(zip).use { it.getInputStream(it.getEntry("flows_data.json")).reader().readText() }
        // The exporter pretty-prints with four-space indents, as this fragment shows.
        assertTrue(text.contains("\n    \"runs\": [\n        {\n            \"id\": \"r\""))
    }

    @Test
    fun `e2e dependencies are built on the config file, and a missing file is empty`() {
        val config = exampleCopy("emulator.json")
        val deps = E2eDependenciesFactory.create(config.path)
        val repository = deps.repositories
        assertEquals("Pixel 7 (work)", repository.find("emulator-5554")?.name)
        assertNull(repository.find("nope"))
        assertEquals(listOf("Login works", "Logout works"), repository.state().runs().value.single().casesFrom(repository.state().pendings().value).map { it.title() })
        repository.flowSourceStore().updateFlowSource("emulator-5554", "Renamed")
        assertEquals(listOf("Renamed"), DeviceRepository(deps.deviceConfigStorage).state().sources().value.map { it.title() })
        assertEquals(config, deps.e2eRunner.configFile())
        assertEquals("1.0.0", deps.e2eRunner.revision())
        assertTrue(deps.e2eRunner.hooks === TestRunnerBridge)
        // Once the config file is gone, the runner reports no file and a new factory yields no
        // profiles.
        config.delete()
        assertNull(deps.e2eRunner.configFile())
        assertTrue(E2eDependenciesFactory.create(config.path).repositories.profiles.value.isEmpty())
    }

    @Test
    fun `the bridge logs each event field in order, and settings come from properties`() {
        TestRunnerBridge.logEvent(E2eHooks.E2eEvent("kind", "subject", "detail", "trace", "status"))
        assertEquals(EventLog.Entry("kind", "subject", "detail", "trace", "status"), EventLog.entries.value.last())
        TestRunnerBridge.clearLog()
        assertTrue(EventLog.entries.value.isEmpty())
        assertEquals("untagged" to "Run", StringResources.get(StringKey.DEFAULT_TAG) to StringResources.get(StringKey.RUN_TITLE))
        assertEquals(DevicePlatform.ANDROID, DeviceConfigHolder.currentConfig().value.platform)
        // System properties stay set for the rest of the JVM, so later tests see this feature as
        // enabled.
        System.setProperty("devtool.feature.accessibility", "true")
        assertTrue(FeatureToggles.isEnabled("accessibility"))
    }
}
