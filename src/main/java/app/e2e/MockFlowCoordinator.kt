/*
 * Connects device and mock-flow state to runners and stores. start gives a FlowRunner lambdas that
 * work out platform names and step counts when called. syncMockUsers republishes holder items as
 * MockUser lists, and observeGroups forwards group-store updates and sets SyncController's active
 * flag. The collectors here run in coroutines launched on the caller's scope and stop when that
 * scope is cancelled.
 */
package app.e2e

import ge.devtool.app.MockGroupStore
import ge.devtool.app.MockUser
import ge.devtool.app.PickedMockRules
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.model.DevicePlatform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

object MockFlowCoordinator {
    fun start(
        scope: CoroutineScope,
        source: MockFlowSource,
        stateHolder: DeviceStateHolder,
        platform: () -> DevicePlatform,
    ) {
        // Each lambda calls platform() when invoked, so a platform change after start is still
        // seen.
        FlowRunner(
            { platformName(platform) },
            { targetName(platform) },
            { findStepCount(stateHolder, it) },
        ).start(scope, source)
    }

    /**
     * Gives null when the parser rejects the script with IllegalArgumentException; other
     * exceptions still propagate.
     */
    private fun countParsedSteps(script: String): Int? =
        try {
            FlowCommandParser(stressingDefaultAt = true)
                .parse(E2eFlowInput("analytics", "analytics", script))
                .size
        } catch (e: IllegalArgumentException) { null }

    /** Mirrors every holder mutation into the `PickedMockRules` user store;
     *  `distinctUntilChanged` keeps the re-attach from running on no-op emissions. */
    fun syncMockUsers(scope: CoroutineScope, stateHolder: DeviceStateHolder) {
        scope.launch {
            // Primary items become MockUsers flagged false and secondary items become MockUsers
            // flagged true. combine emits nothing until both flows have emitted at least once.
            combine(stateHolder.primaryItems, stateHolder.secondaryItems) { flows, cases ->
                flows.map { MockUser(it.name, false, it.rules) } + cases.map { MockUser(it.name, true, it.rules) }
            }.distinctUntilChanged().collect { list ->
                PickedMockRules.attach(list, scope)
            }
        }
    }

    fun observeGroups(
        scope: CoroutineScope,
        source: MockFlowSource,
        onName: (String) -> Unit,
        onMap: (Map<String, String>) -> Unit,
        flow: StateFlow<DeviceState>,
    ) {
        // These three launches run independently, so name, map and active updates arrive in no
        // fixed order.
        scope.launch { MockGroupStore.groupNameUpdates().collect { onName(it) } }
        scope.launch { MockGroupStore.groupMapUpdates().collect { onMap(it) } }
        scope.launch {
            // distinctUntilChanged means setActive is called only when the result flips.
            combine(source.groups, source.currentGroup, source.ruleTiming, flow) { map, info, timing, state ->
                shouldSkip(map.values.map { it.status }, info?.status, timing, state)
            }.distinctUntilChanged().collect { active -> SyncController.setActive(active) }
        }
    }

    /**
     * Any single condition is enough. For example, delayMs 0 with no ACTIVE status still gives
     * true, while a null timing or null state counts as false.
     */
    fun shouldSkip(
        recordStatuses: Collection<ResultStatus>,
        infoStatus: ResultStatus?,
        timing: RuleTiming?,
        state: DeviceState?,
    ): Boolean =
        recordStatuses.any { it == ResultStatus.ACTIVE } ||
            infoStatus == ResultStatus.ACTIVE ||
            timing?.delayMs == 0L ||
            state?.isBlocked() == true

    private fun platformName(platform: () -> DevicePlatform): String = platform().name.lowercase()

    /**
     * On non-iOS devices the name comes from the current config, not from the platform lambda, so
     * the two can differ.
     */
    private fun targetName(platform: () -> DevicePlatform): String =
        if (platform() == DevicePlatform.IOS) "wda"
        else DeviceConfigHolder.currentConfig().value.platform.name.lowercase()

    /**
     * The first entry with a matching key wins. The result is null if no entry matches or its
     * script is null.
     */
    private fun findStepCount(stateHolder: DeviceStateHolder, name: String): Int? =
        stateHolder.entries.value.firstOrNull { it.key == name }?.script?.let(::countParsedSteps)
}
