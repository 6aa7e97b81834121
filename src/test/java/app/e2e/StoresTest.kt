/*
 * Drives a facade end to end through a Fixture, and each test opens a fresh Fixture with use so it
 * is closed when the block ends. Getters return state holders: a test reads value for state that
 * is settled, or calls await with a predicate when an update arrives in the background. Group
 * renames and deletions reach labels through MockGroupStore's shared flows, so that test waits for
 * subscribers before it changes groups. The last test runs two fixtures over the same session file
 * to check that state carries over from one facade to the next.
 */
package app.e2e

import ge.devtool.app.MockGroupStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StoresTest {
    @Test
    fun `mock items and groups, and group changes reaching labels`() = Fixture().use { f ->
        val facade = f.facade
        facade.createMockGroup("g1", "auth", null)
        val item = facade.createMockItem(null, "g1", "login 200")
        assertTrue(facade.updateMockItem(item.id, "g1", "login 201"))
        // The suffix is appended to the current name, so "login 201" becomes "login 201 copy".
        val copy = facade.duplicateMockItems(listOf(item.id), "g1", " copy").single()
        assertEquals("login 201 copy", copy.name)
        // Unlike a duplicate, this copy takes the explicit name "login again".
        facade.copyMockItems(listOf(item.id), "g1", "login again")
        facade.moveMockItems(listOf(copy.id), null)
        // The copy that was moved out of the group keeps its own name. Deleting "login again"
        // leaves the original as the only item in g1, which is why the rule below lists just
        // item.id.
        facade.deleteMockItem(facade.getMockItems().value.single { it.name == "login again" }.id)
        assertEquals(listOf(MockRule("g1", "auth", listOf(item.id))), facade.getMockRules().value)
        assertEquals("g1", facade.getSelectedRule().value?.id)
        val group2 = facade.duplicateMockGroup("g1", "auth 2", null)
        // Duplicating a group also copies its items into the new group.
        assertEquals(listOf("login 201"), facade.getMockItems().value.filter { it.groupId == group2.id }.map { it.name })
        assertTrue(facade.moveMockGroup(group2.id, "root", "g1"))
        // The move places group2 ahead of g1 in the group order.
        assertEquals(listOf(group2.id, "g1"), facade.getGroups().value.map { it.id })

        val flow = facade.createFlow("Login", null, null)
        val case = facade.createCase("Wrong password", null)
        facade.assignLabel(flow.id, "auth")
        // The case never had the "auth" label, so this unassign has nothing to remove.
        facade.unassignLabel(case.id, "auth")
        // The facade's observers of group changes subscribe in the background.
        MockGroupStore.renamedNames.subscriptionCount.await { it > 0 }
        MockGroupStore.removedNames.subscriptionCount.await { it > 0 }
        // Waiting on both subscription counts first means neither the rename nor the delete is
        // emitted before an observer listens.
        facade.renameMockGroup("g1", "session")
        facade.getRuleEntries().await { it.single().labels == setOf("session") }
        facade.getRuleOptions().await { it.single().labels == setOf("session") }
        facade.deleteMockGroup("g1")
        // Deleting the group clears its label and sets the group of its items back to null.
        facade.getRuleEntries().await { it.single().labels.isEmpty() }
        assertEquals(null, facade.getMockItems().value.single { it.id == item.id }.groupId)
    }

    @Test
    fun `flows and their steps`() = Fixture().use { f ->
        val facade = f.facade
        val id = facade.createFlow("Login", "f1", "signs in").id
        listOf("m1", "m2", "m3").forEach { facade.addFlowStep(id, it) }
        // Re-reads the flow each time, because every step call changes it.
        fun flow() = facade.getRuleEntries().value.single { it.id == id }
        // Replacing keeps the step's position but returns a new step id, which the parameter
        // update then uses. Rules go from [m1, m2, m3] to [m9, m2, m3].
        val replaced = facade.replaceFlowStep(id, flow().steps[0].id, "m9")
        facade.updateFlowStep(id, replaced, "status", "500")
        // Trace of the step calls: this move gives [m2, m3, m9], the option is set on m2, removing
        // index 1 drops m3, and reordering by the id of m9 alone gives [m9, m2].
        facade.moveFlowStep(id, 0, 2)
        facade.setFlowStepOption(id, 0, "skip", StepAction.ADD)
        facade.removeFlowStep(id, 1)
        facade.reorderFlowSteps(id, listOf(flow().steps[1].id))
        facade.setFlowRunOptions(id, RunOptions(retries = 2))
        facade.setFlowDescription(id, "signs in twice")
        facade.setFlowFolder(id, "f2")
        facade.setFlowMetadata(id, "owner", "qa")
        facade.setFlowTags(id, setOf("smoke"))
        assertTrue(facade.renameFlow(id, "Sign in"))
        // Renaming an unknown id returns false and changes nothing.
        assertFalse(facade.renameFlow("nope", "x"))
        assertEquals(listOf("m9", "m2"), flow().rules)
        assertEquals(mapOf("status" to "500") to setOf("skip"), flow().steps[0].params to flow().steps[1].options)
        assertEquals(FlowItem2(id, "Sign in", "f2", "signs in twice", flow().steps, RunOptions(retries = 2), mapOf("owner" to "qa"), setOf("smoke")), flow())

        val copy = facade.duplicateFlows(listOf(id), "f3", " (2)").single()
        facade.copyFlows(listOf(id), "f3", null)
        facade.moveFlows(listOf(copy.id), null)
        // The order is the original in f2, the duplicate moved to no folder, then the copy in f3.
        // The copy keeps its name because its name argument was null.
        assertEquals(listOf("Sign in" to "f2", "Sign in (2)" to null, "Sign in" to "f3"), facade.getRuleEntries().value.map { it.name to it.folderId })
        facade.deleteFlow(copy.id)
        facade.addMockItemToFlow(id, "g1", "new item")
        // Adding to a flow creates a new mock item and appends its id to the flow's rules.
        assertEquals("new item", facade.getMockItems().value.single { it.id == flow().rules.last() }.name)
    }

    @Test
    fun `cases, scenarios, history, tokens and profiles`() = Fixture().use { f ->
        val facade = f.facade
        val id = facade.createCase("Wrong password", null).id
        facade.addCaseStep(id, "m1")
        facade.linkCase(id, "other")
        facade.linkCase(id, "third")
        // Of the links "other" and "third", only "third" remains after the unlink.
        facade.unlinkCase(id, "other")
        facade.moveCases(listOf(id), "f1")
        assertTrue(facade.renameCase(id, "Bad password"))
        facade.setCaseTags(id, setOf("auth"))
        facade.duplicateCases(listOf(id), "f2")
        // With the original deleted, only the duplicate remains. It keeps the name, links and tags
        // and sits in folder f2.
        facade.deleteCase(id)
        val case = facade.getRuleOptions().value.single()
        assertEquals(listOf("Bad password", "f2", setOf("third"), setOf("auth")), listOf(case.name, case.folderId, case.links, case.tags))

        val scenario = facade.createScenario("Nightly", "flow-1", null)
        assertTrue(facade.renameScenario(scenario.id, "Nightly 2"))
        assertEquals("Nightly 2", facade.getScenarios().value.single().name)
        facade.deleteScenario(scenario.id)

        facade.addHistory(EntityRef("flow", "f"), "failed")
        facade.addHistory(EntityRef("flow", "f"), "passed")
        // Entries are keyed as "type/id", and only the latest state for a reference is kept.
        assertEquals(listOf(HistoryEntry("flow/f", "passed")), facade.getRuleStates().value)
        facade.clearHistory()
        assertTrue(facade.getRuleStates().value.isEmpty())

        val token = facade.fetchToken("u1")
        // The token is reused for a user until it is revoked.
        assertEquals(token, facade.fetchToken("u1"))
        facade.revokeToken("u1")
        assertTrue(facade.fetchToken("u1") != token)
        facade.saveProfile("p1", "dark")
        assertEquals("dark", facade.loadProfile("p1"))
        assertNull(facade.loadProfile("p2"))
    }

    @Test
    fun `version history restores and takes out, and describes what changed since`() = Fixture().use { f ->
        val facade = f.facade
        val item = facade.createMockItem("m1", "g1", "login 200")
        facade.deleteMockItem(item.id)
        facade.recordVersions(listOf("m1"), "m1")
        assertEquals(listOf(item), facade.getMockItems().value)
        // Once this label has been read, the restore is taken out again: the item list is empty
        // and no current version remains.
        assertEquals("Restored m1", facade.getCurrentVersion())
        assertTrue(facade.getMockItems().value.isEmpty())
        assertNull(facade.getCurrentVersion())

        val flow = facade.createFlow("Login", null, null)
        // Each of these version calls leaves the entity created just before it absent.
        facade.restoreVersion(flow.id, "login")
        assertTrue(facade.getRuleEntries().value.isEmpty())
        val case = facade.createCase("Case", null)
        facade.deleteVersion(case.id, "case")
        assertTrue(facade.getRuleOptions().value.isEmpty())
        facade.saveProfile("p1", "x")
        facade.revertVersion("p1", "profile")
        assertNull(facade.loadProfile("p1"))
        facade.recordVersion("m1", "item")
        assertTrue(facade.getMockItems().value.isEmpty())

        // A block that changes nothing yields no watch.
        assertNull(facade.watchHistory("nothing") { facade.deleteFlow("nope") })
        val watch = facade.watchHistory("Renamed") { facade.saveProfile("p2", "a") }!!
        val later = facade.watchHistory("Later") { facade.saveProfile("p3", "b") }!!
        assertNull(facade.describeWatch(watch))
        facade.saveProfile("p3", "c")
        // The earlier watch has no description. The later one counts the one profile changed after
        // it and leaves that change in place, so p3 stays "c".
        assertEquals("Later (1 item changed since, left as they are)", facade.describeWatch(later))
        assertEquals("Renamed" to "c", facade.getCurrentVersion() to facade.loadProfile("p3"))
        assertNull(facade.loadProfile("p2"))
    }

    @Test
    fun `the session file holds the state for the next facade, and exports bundle used items`() {
        val session = exampleCopy("session.json")
        Fixture(session).use { f ->
            f.facade.createFlow("Logout", null, null)
            // Creating the flow leaves the facade not busy.
            assertFalse(f.facade.isBusy())
            // The export holds the flow and the mock items it uses. An unknown id yields no item.
            val bundle = f.facade.buildExport("login")
            assertEquals("Login" to listOf("m1"), bundle.item?.name to bundle.mockItems.map { it.id })
            assertNull(f.facade.buildExport("nope").item)
        }
        Fixture(session).use { f ->
            assertEquals(listOf("Login", "Logout"), f.facade.getRuleEntries().value.map { it.name })
            assertEquals(listOf("auth"), f.facade.getGroups().value.map { it.name })
        }
    }
}
