/*
 * End-to-end tests of the facade on Fixture's devices file and a copy of the example session. They
 * cover device commands and installs, shutdown, script runs and their reports, page selection,
 * sessions and recording, mock runs, and the flow list. Each test waits on flows with `await`,
 * since device and run updates land asynchronously in the fixture's scope.
 */
package app.e2e

import ge.devtool.app.PickedMockRules
import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.RunResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunsTest {
    @Test
    fun `devices come from the adb stand-in and follow its file`() = Fixture().use { f ->
        val facade = f.facade
        // Two devices are listed, but only the one in state `device` is online.
        facade.getDevices().await { it.size == 2 }
        assertEquals(setOf("emulator-5554"), facade.getDeviceIds().value)
        assertEquals(setOf(DevicePlatform.ANDROID), facade.getPlatformSet().value)
        // The appended line shows only after an explicit refresh.
        devicesFile.appendText("emulator-5558 device Pixel_8\n")
        facade.refreshDevices()
        facade.getDevices().await { it.size == 3 }
        // Connecting the offline device brings it online, as the wait for its id shows.
        facade.connectDevice("emulator-5556")
        facade.getDeviceIds().await { "emulator-5556" in it }
        facade.selectDevice(facade.getDevices().value.single { it.id == "emulator-5556" })
        facade.restartDevice("emulator-5556")
        facade.disconnectDevice("emulator-5556")
        facade.getDeviceIds().await { "emulator-5556" !in it }
        // The selected device is still set but offline, so the last reload left no connected
        // device.
        assertNull(facade.getDeviceManager().connectedDevice.value)
        // Removing hides the device from every later listing even though the devices file still
        // holds it.
        facade.removeDevice("emulator-5558")
        facade.getDevices().await { list -> list.map { it.id } == listOf("emulator-5554", "emulator-5556") }

        // Turns the callback of `installApp` into a blocking call of up to five seconds.
        fun install(device: String, apk: String) = CompletableFuture<Result<String>>().also { r -> facade.installApp(device, apk) { r.complete(it) } }.get(5, TimeUnit.SECONDS)
        // Any file serves as the apk here; success is judged by the last word of the output.
        assertTrue(install("emulator-5554", "pom.xml").getOrThrow().endsWith("Success"))
        // The device error comes back as the failed Result's message.
        assertEquals("adb: device 'nope' not found", install("nope", "pom.xml").exceptionOrNull()?.message)
        assertTrue(install("emulator-5554", "missing.apk").isFailure)
    }

    @Test
    fun `shutdown cancels the scope and releases the picked mock users`() {
        // Not closed through `use`, since the test calls shutdown itself and then inspects the
        // scope.
        val f = Fixture(exampleCopy("session.json"))
        // Loading the example session attaches its mock users under the fixture's scope.
        PickedMockRules.attached.await { it[f.scope]?.map { user -> user.name } == listOf("Login", "Login with a wrong password") }
        f.facade.shutdown()
        assertFalse(f.scope.isActive)
        assertNull(PickedMockRules.attached.value[f.scope])
    }

    @Test
    fun `a run goes through its script and is recorded and reported`() = Fixture(exampleCopy("session.json")).use { f ->
        val facade = f.facade
        facade.selectDevice(facade.getDevices().await { it.isNotEmpty() }.first())
        val changes = AtomicInteger()
        val stopObserving = facade.observeRun("login") { changes.incrementAndGet() }
        val event = runBlocking {
            // Started undispatched, so the collector subscribes before `startRun`; an event sent
            // earlier would be missed.
            val next = async(start = CoroutineStart.UNDISPATCHED) { EventBus.events.first() }
            facade.startRun("login")
            next.await() as AppEvent.RunCompleted
        }
        val record = facade.getPageMap().value.getValue("login")
        assertEquals(ResultStatus.PASSED, record.status)
        // The event's time is the record's start plus its duration.
        assertEquals(RunResult.PASSED to record.startMs + record.durationMs, event.result to event.timestampMs)
        assertEquals("android/android login: step 4 of 4", facade.getRunLog().lines.value.last())
        assertEquals(0L, facade.getCurrentCursor().value?.remaining)
        assertTrue(facade.isPageReady())
        assertEquals(listOf("Pixel 7"), facade.loadLabels("login").map { it.deviceName })
        f.configStore.registered.await { it == listOf("login") }
        assertTrue(changes.get() > 0)
        // From here on the observer is gone, so limit, count, pause and stop must leave the
        // counter unchanged.
        stopObserving()
        val seen = changes.get()
        facade.setRunLimit("login", 3)
        facade.setRunCount("login", 2)
        facade.pauseRun("login")
        assertEquals(Triple(3, 2, ResultStatus.PAUSED), facade.getPageMap().value.getValue("login").let { Triple(it.limit, it.count, it.status) })
        facade.stopRun("login")
        assertEquals(ResultStatus.STOPPED, facade.getPageMap().value.getValue("login").status)
        assertEquals(seen, changes.get())
    }

    @Test
    fun `a script the parser refuses fails the run, and results of unknown devices are dropped`() {
        // Swapping `launch app` for an unknown verb makes the parser reject the login script.
        val session = exampleCopy("session.json").apply { writeText(readText().replace("launch app", "dance")) }
        Fixture(session).use { f ->
            val facade = f.facade
            val devices = facade.getDevices().await { it.size == 2 }
            facade.selectDevice(devices[0])
            facade.startRun("login")
            facade.getPageMap().await { it["login"]?.status == ResultStatus.FAILED }
            f.facade.getSessionState().resultRecorder.groups.await { it["login"]?.status == ResultStatus.FAILED }
            // The status text carries the exit code and the parse failure.
            assertEquals("Failed (code 1): The script of login cannot be parsed", facade.loadLabels("login").single().statusText)
            facade.selectDevice(devices[1])
            facade.startRun("other")
            f.facade.getSessionState().resultRecorder.groups.await { it["other"]?.status == ResultStatus.FAILED }
            // The run on the second device fails as well, but no outcome is kept for it.
            assertTrue(facade.loadLabels("other").isEmpty())
        }
    }

    @Test
    fun `selectPage keeps a running page, stops the session on the same or no page`() = Fixture(exampleCopy("session.json")).use { f ->
        val facade = f.facade
        // The private state store's delay is set to 300 through reflection.
        facade.part<MockFlowSource>("stateStore").ruleTiming.value = RuleTiming(300)
        // Counts stop entries in the event log; the asserts show the count back at 0 after each
        // `startSession`.
        fun sessionStops() = EventLog.entries.value.count { it.subject == "stop" }
        facade.startSession()
        facade.selectPage("a")
        // The first selection in a session, made with no page selected yet, stops the session;
        // selecting the same page again does too.
        assertEquals(1, sessionStops())
        facade.startSession()
        facade.selectPage("b")
        // Moving to a new page after a fresh session keeps the session running.
        assertEquals(0, sessionStops())
        facade.selectPage("b")
        assertEquals(1, sessionStops())
        facade.startRun("login")
        facade.selectPage("login")
        facade.getCurrentPage().await { it?.status == ResultStatus.RUNNING }
        facade.startSession()
        facade.selectPage("login")
        // A page whose run is in progress keeps the session going.
        assertEquals(0, sessionStops())
        assertEquals(listOf("a", "b", "b", "login"), facade.getMockTracker().events.value)
        assertTrue(facade.hasActiveRun())
        facade.removePage("login")
        assertNull(facade.getCurrentPage().value)
        assertTrue(facade.getGroupInfos().value.isEmpty())
    }

    @Test
    fun `sessions watch the devices and log through the bridge, and recording refuses where it cannot`() = Fixture().use { f ->
        val facade = f.facade
        facade.getDevices().await { it.isNotEmpty() }
        // Recording is refused before any session starts.
        assertFalse(facade.startRecording("g"))
        facade.startSession()
        assertEquals(EventLog.Entry("session", "start", "session", null, "RUNNING"), EventLog.entries.value.single())
        assertEquals(setOf("emulator-5554"), WatcherController.watched.value)
        assertTrue(facade.startRecording("g", config = true))
        // A second recording of the same page is refused while the first is active.
        assertFalse(facade.startRecording("g"))
        assertEquals(ResultStatus.ACTIVE, facade.getPageMap().value.getValue("g").status)
        SyncController.active.await { it }
        assertTrue(facade.setSessionLimit("g", 5))
        // Setting a session limit stops the recording, so stopping it again is refused.
        assertEquals(5 to ResultStatus.STOPPED, facade.getPageMap().value.getValue("g").let { it.limit to it.status })
        assertFalse(facade.stopRecording("g"))
        facade.pauseSession()
        facade.resumeSession()
        facade.stopSession()
        assertEquals(listOf("start", "record", "end recording", "pause", "resume", "stop"), EventLog.entries.value.map { it.subject })
        // Stopping the session drops every watched device, and the restorer from the bridge puts
        // the given set back.
        assertTrue(WatcherController.watched.value.isEmpty())
        TestRunnerBridge.createRestorer("emulator.json", setOf("emulator-5554"))()
        assertEquals(setOf("emulator-5554"), WatcherController.watched.value)
    }

    @Test
    fun `mock runs mark the page's records and know the devices' platforms`() = Fixture(exampleCopy("session.json")).use { f ->
        val facade = f.facade
        facade.getDevices().await { it.isNotEmpty() }
        facade.refreshFlows()
        assertEquals(listOf("login", null), facade.getFlowRecords().value.map { it.label })
        facade.dispatchEvent("untagged")
        // Dispatching the untagged event marks the second record ACTIVE and counts one mock run.
        assertEquals(listOf(ResultStatus.IDLE, ResultStatus.ACTIVE), facade.getFlowRecords().value.map { it.status })
        assertEquals(MockRunState("untagged", 1), facade.getMockRunState().value)
        assertTrue(facade.canRunMock(MockRunRequest("login", "emulator-5554")))
        // Refused for the offline device and for an unknown flow.
        assertFalse(facade.canRunMock(MockRunRequest("login", "emulator-5556")))
        assertFalse(facade.canRunMock(MockRunRequest("nothing", "emulator-5554")))
        val refs = listOf(EntityRef("scenario", "nightly") to "n", EntityRef("scenario", "other") to "o")
        // Results are keyed by each ref's label: nightly yields the Android platform, and other
        // yields no platform.
        assertEquals(mapOf("n" to setOf(DevicePlatform.ANDROID), "o" to emptySet()), facade.getPlatformsFor(refs))
        facade.resetMocks()
        // Reset clears both the mock run state and the tracker's events.
        assertEquals(MockRunState() to emptyList<String>(), facade.getMockRunState().value to facade.getMockTracker().events.value)
    }

    @Test
    fun `the flow list applies overrides on selection and syncs mock rules on a run request`() = Fixture(exampleCopy("session.json")).use { f ->
        val facade = f.facade
        facade.setFlowRunOptions("login", RunOptions(applyOverrides = true, retries = 1))
        val store = facade.part<FlowStore>("rootStore")
        store.refresh()
        store.select("login")
        // After selection the entry keeps retries 1 but shows `applyOverrides` false.
        assertEquals(RunOptions(false, 1), facade.getRuleEntries().value.single().settings)
        store.requestRun("login")
        // A run request records the flow in the result recorder and registers it with the config
        // store.
        assertEquals(listOf("login"), facade.getSessionState().resultRecorder.flows.value.map { it.id })
        f.configStore.registered.await { it == listOf("login") }
        store.update(store.flows.value[0].copy(name = "Renamed"))
        // Updating a flow in the store renames the facade's record too.
        assertEquals("Renamed", facade.getFlowRecords().value[0].name)
    }
}
