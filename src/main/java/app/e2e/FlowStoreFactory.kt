/*
 * Wires a FlowStore to its data sources through lambdas, so nothing is captured as a snapshot.
 * Item lists are read from repository.state each time the store asks, and devices come from
 * deviceRepository and deviceManager. The text checks use whichever PlatformProvider
 * getPlatformProvider returns at call time. A selection change runs applyOverrides, which writes
 * adjusted run settings back through the selection stores.
 */
package app.e2e

import ge.devtool.app.device.DeviceManager
import kotlinx.coroutines.CoroutineScope

object FlowStoreFactory {

    fun createStore(
        scope: CoroutineScope,
        repository: DeviceRepository2,
        deviceManager: DeviceManager,
        deviceRepository: DeviceRepository,
        initialFilterText: String?,
        getActiveConfig: () -> RunConfig2?,
        onRunRequested: (CaseRecord, List<CaseRecord>) -> Unit,
        getPlatformProvider: () -> PlatformProvider,
    ): FlowStore {

        val state = repository.state
        // Saved filter text is parsed when present, and null falls back to a default FilterState.
        val initialFilter = initialFilterText?.let { FilterState.parse(it) } ?: FilterState()

        return FlowStore(
            scope = scope,
            getPrimaryItems = { state.primaryItems.value },
            getSecondaryItems = { state.secondaryItems.value },
            findDeviceInfo = { deviceId -> deviceRepository.find(deviceId) },
            getConnectedDevice = { deviceManager.connectedDevice.value },
            checkContainsAt = { text -> getPlatformProvider().containsAt(text) },
            checkContainsText = { text -> getPlatformProvider().containsText(text) },
            onSelectionChanged = { id -> applyOverrides(repository, id) },
            initialFilter = initialFilter,
            getActiveConfig = getActiveConfig,
            onRunRequested = onRunRequested,
        )
    }

    // Stores a copy of the matching flow's and case's settings with the first flag turned off.
    private fun applyOverrides(repository: DeviceRepository2, id: String) {
        // The id is looked up in both lists, so one call may write to the flow store, the case
        // store, both or neither.
        val state = repository.state
        // Items whose settings are null are skipped without writing anything.
        state.primaryItems.value.find { it.id == id }?.settings?.let { settings ->
            repository.flowSelectionStore.setRunOptions(id, settings.copy(false))
        }
        state.secondaryItems.value.find { it.id == id }?.settings?.let { settings ->
            repository.caseSelectionStore.setRunOptions(id, settings.copy(false))
        }
    }
}
