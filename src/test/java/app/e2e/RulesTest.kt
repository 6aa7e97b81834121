/*
 * Unit tests of the undo history, dependency walk, impact planner, label updater, sync-skip rule,
 * script parser, row merger and flow filter. JUnit makes a new instance for each test, so each
 * test gets its own repository on a fresh temporary session file.
 */
package app.e2e

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommand
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.storage.supervisedScope
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    private val stores = DeviceRepository2(File.createTempFile("session", ".json"))

    @Test
    fun `change history keeps the last 50 entries and undoes only the exact latest one`() {
        val history = ChangeHistory(stores)
        // Fifty-one pushes, each saving a profile; the history keeps the latest fifty, from 2 to
        // 51.
        val entries = (1..51).map { n -> history.push("change $n") { stores.scenarioRepository.save("p$n", "x") }!! }
        // A copy with the same name and value is not the latest entry itself, so undo refuses it.
        assertNull(history.undoEntry(NamedValue(entries.last().name, entries.last().value)))
        assertEquals("change 51", history.undoEntry(entries.last()))
        // After 51 is undone, 49 entries remain and are undone newest first, from 50 down to 2;
        // then the history is empty.
        assertEquals((50 downTo 2).map { "change $it" }, (1..49).map { history.undo() })
        assertNull(history.undo())
    }

    @Test
    fun `dependents are collected through a cycle`() {
        // The dependencies form a cycle between A and B, with C on A; device d3 carries C, and the
        // case's step points at d3.
        stores.state.replace(SessionData(
            cases = listOf(CaseItem("case", "Case", steps = listOf(Step("s", "d3")))),
            devices = listOf(DeviceEntry("d3", "emulator", "C")),
            dependencies = listOf(Dependency("A", "B"), Dependency("B", "A"), Dependency("C", "A")),
        ))
        val history = ChangeHistory(stores)
        history.recordWatcher("B", "B")
        assertEquals("Restored B", history.undo())
        // An id outside the data records nothing, so there is nothing to undo.
        history.recordWatcher("Z", "Z")
        assertNull(history.undo())
    }

    @Test
    fun `impact plans name the referring cases, devices and scenarios with step indexes`() {
        val cases = listOf(CaseItem("c1", "C1", steps = listOf(Step("a", "m1"), Step("b", "m2"), Step("c", "m1"))), CaseItem("c2", "C2"))
        val scenarios = listOf(Scenario("s1", "Nightly", "m1"), Scenario("s2", "Other", "f2"))
        // Steps 0 and 2 of c1 refer to m1, and scenario s1 runs flow m1, which makes it a chain
        // watcher; c2 and s2 are untouched.
        assertEquals(
            listOf(ImpactPlanner.ImpactedEntry("watcher", "c1", listOf(0, 2)), ImpactPlanner.ImpactedEntry("chain watcher", "s1", emptyList())),
            ImpactPlanner.impactedWatchingEntries(setOf("m1"), cases, scenarios),
        )
        // For m2, the hits are the device carrying it, step 1 of c1, and the chain of scenario m2,
        // which is listed by its flow f2.
        assertEquals(
            listOf(ImpactPlanner.ImpactedEntry("watcher", "emulator", emptyList()), ImpactPlanner.ImpactedEntry("case", "c1", listOf(1)),
                ImpactPlanner.ImpactedEntry("chain watcher", "f2", emptyList())),
            ImpactPlanner.ruleImportPlan("m2", listOf(DeviceEntry("d", "emulator", "E", "m2")), cases, scenarios + Scenario("m2", "Chain", "f2")),
        )
        assertEquals(listOf("s1"), ImpactPlanner.removalPlanForScenario(setOf("m1"), scenarios).map { it.file })
        // The chain removal plan matches by scenario name and lists the scenario's flow.
        assertEquals(listOf("f2"), ImpactPlanner.removalPlanForRuleChain(setOf("Other"), scenarios).map { it.file })
    }

    @Test
    fun `labels are remapped and merged, and toggled`() {
        val flow = stores.flowSelectionStore.createFlow("F", null, null)
        stores.flowSelectionStore.setLabels(flow.id, setOf("a", "b", "c"))
        val updater = SelectionUpdater(stores)
        // Renaming a to c merges into the existing c, leaving {b, c}; toggling b then removes it,
        // and an unknown flow id changes nothing.
        updater.renameLabels(mapOf("a" to "c"))
        assertEquals(setOf("b", "c"), stores.state.primaryItems.value.single().labels)
        updater.toggleFlowLabel(flow.id, "b")
        updater.toggleFlowLabel("nope", "b")
        assertEquals(setOf("c"), stores.state.primaryItems.value.single().labels)
    }

    @Test
    fun `sync is skipped on an active record or info, a zero delay, or a blocked state`() {
        val idle = listOf(ResultStatus.IDLE)
        // Each of the first four cases trips one reason to skip; the last has work running, a
        // positive delay and an unblocked state, so it syncs.
        assertTrue(MockFlowCoordinator.shouldSkip(idle + ResultStatus.ACTIVE, null, null, null))
        assertTrue(MockFlowCoordinator.shouldSkip(emptyList(), ResultStatus.ACTIVE, null, null))
        assertTrue(MockFlowCoordinator.shouldSkip(idle, null, RuleTiming(0), null))
        assertTrue(MockFlowCoordinator.shouldSkip(idle, null, null, DeviceState(blocked = true)))
        assertFalse(MockFlowCoordinator.shouldSkip(idle, ResultStatus.RUNNING, RuleTiming(5), DeviceState()))
    }

    @Test
    fun `the parser gives a command a line and refuses an unknown one`() {
        val parser = FlowCommandParser(stressingDefaultAt = true)
        assertEquals(listOf(FlowCommand("tap", "Sign in"), FlowCommand("back", "")), parser.parse(E2eFlowInput("f", "s", "tap Sign in\n\n# done\nback")))
        assertEquals("f:2: unknown command 'dance'", assertThrows(IllegalArgumentException::class.java) { parser.parse(E2eFlowInput("f", "s", "back\ndance")) }.message)
    }

    @Test
    fun `case rows of a device are merged by start, flow rows first on ties`() {
        val flows = listOf(FlowItem("d", "D", 20, 1, ResultStatus.PASSED, "flow"), FlowItem("other", "O", 5, 1, ResultStatus.PASSED, "x"))
        val cases = listOf(CaseRecord("c", "case", deviceId = "d", startMs = 20), CaseRecord("e", "early", deviceId = "d", startMs = 10))
        // The row of the other device is ignored; at start 20 the flow row comes before the case
        // row.
        assertEquals(listOf("early", "flow", "case"), CaseListMerger.mergeCaseRows("d", flows, cases).map { it.name })
    }

    @Test
    fun `the flow list keeps what the filter and the platform marks let through`() {
        stores.flowSelectionStore.createFlow("Login @ios", null, null)
        stores.flowSelectionStore.createFlow("Login @android", null, null)
        stores.flowSelectionStore.createFlow("Logout", null, null)
        stores.caseSelectionStore.createCase("Login twice", null)
        // The filter is trimmed and case-insensitive, and names with `@` pass only with
        // `@android`, so the iOS flow and Logout drop out while the case stays.
        val store = FlowStore(
            supervisedScope(), { stores.state.primaryItems.value }, { stores.state.secondaryItems.value },
            { null }, { null }, { "@" in it }, { "@android" in it }, {}, FilterState.parse(" LOGIN "), { null }, { _, _ -> },
        )
        store.refresh()
        assertEquals(listOf("Login @android", "Login twice"), store.flows.value.map { it.name })
        // An empty filter matches every name.
        assertTrue(FilterState().matches("anything"))
    }
}
