package app.e2e

import ge.devtool.app.PickedMockRules
import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.supervisedScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** UI-facing orchestrator that wires together db/config, device, mock and flow stores. */
class DeviceToolFacade(
    private val stores: DeviceRepository2,
    configStore: ConfigStore,
    private val scope: CoroutineScope = supervisedScope(),
    private val androidLabelProvider: () -> String = { "" },
    private val deviceManager: DeviceManager = DeviceManager(scope, androidLabelProvider),
    deviceConfigurator: DeviceConfigurator,
    deviceConfigStorage: DeviceConfigStorage,
    private val projectId: String? = null,
    private val projectsProvider: () -> List<Project> = { emptyList() },
    private val selectedProjectProvider: () -> Project? = { null },
    private val configProvider: () -> ProjectConfig? = { null },
    private val extraProvider: () -> ExtraSettings? = { null },
    private val iosLabelProvider: () -> String = { "" },
    private val settingsProvider: () -> RunConfig2? = { null },
) {
    // Individual stores from the combined repository
    private val mockStore: DeviceStateHolder = stores.state
    // sessionStore is loaded once during init. isSaving reports on that store, not on stateStore.
    private val sessionStore: SessionStore = stores.sessionStore
    private val profileStore: ScenarioRepository = stores.scenarioRepository
    private val tokenStore: TokenStore = stores.tokenStore
    private val ruleStore: FlowSourceUpdater = stores.flowSourceUpdater
    private val mockDataStore: FlowSelectionStore = stores.flowSelectionStore
    private val scenarioStore: ScenarioStore = stores.scenarioStore
    private val groupStore: CaseSelectionStore = stores.caseSelectionStore
    private val historyStore: HistoryStore = stores.historyStore

    // These three are created here rather than taken from stores. stateStore is the one instance
    // shared by platformController, mockController, sessionController and the coordinator, so all
    // of them see the same group state.
    private val stateStore: MockFlowSource = MockFlowSource()
    // Profiles and syncing state come from deviceConfigStorage. isBusy depends on this store as
    // well as on sessionStore.
    private val filterStore: DeviceRepository = DeviceRepository(deviceConfigStorage)
    private val lookupStore: DeviceSettings = DeviceSettings()

    // Registration is fire-and-forget on Dispatchers.IO. Callers return before
    // configStore.register has run, and a failure ends up in scope, not with the caller. The items
    // are registered one by one, in list order.
    private val listHandler: (List<String>) -> Unit = { items -> scope.launch(Dispatchers.IO) { items.forEach { configStore.register(it) } } }
    // initialResultsJson receives projectId, which may be null when the facade has no project. The
    // default name is empty while no device is selected.
    private val labelStore: FlowRunReporter = FlowRunReporter(
        initialResultsJson = projectId,
        sourceData = mockStore,
        defaultNameProvider = { deviceManager.selectedDevice.value?.displayName.orEmpty() },
        configProvider = settingsProvider,
        onLabelsUpdated = listHandler,
    )
    // onPageChanged reaches connectionController through getSessionState(), and
    // connectionController is initialized further down. The callback must therefore not fire while
    // RunController is being constructed, or it would see a null field.
    private val platformController: RunController = RunController(
        scope = scope,
        deviceStateHolder = mockStore,
        configStore = configStore,
        sessionStore = stateStore,
        deviceManager = deviceManager,
        androidLabelProvider = androidLabelProvider,
        projectsProvider = projectsProvider,
        selectedProjectProvider = selectedProjectProvider,
        configProvider = configProvider,
        extraProvider = extraProvider,
        onPageChanged = { page -> labelStore.onResultReceived(page); getSessionState().resultRecorder.recordGroup(page) },
        iosLabelProvider = iosLabelProvider,
        deviceSettings = lookupStore,
    )

    // flowSource.loadAll reads rootStore, which is declared later. It is only valid once the
    // whole facade is constructed.
    private val connectionController: DeviceRunController = DeviceRunController(
        scope = scope,
        configStore = configStore,
        sourceName = projectId,
        deviceRepository = filterStore,
        deviceSettings = lookupStore,
        runController = platformController,
        statusChange = ::buildState,
        platformName = ::labelFor,
        flowSource = FlowSource(
            loadByName = { labelStore.getResultsForFlow(it) },
            loadAll = { getFlowList() },
            loadNames = { collectLabels(it) },
        ),
        otherRunProvider = ::getSessionController,
    )

    private val mockController: MockController = MockController(
        scope = scope,
        deviceStateHolder = mockStore,
        configStore = configStore,
        sessionStore = stateStore,
        deviceManager = deviceManager,
        androidLabelProvider = androidLabelProvider,
        projectsProvider = projectsProvider,
        selectedProjectProvider = selectedProjectProvider,
        configProvider = configProvider,
        extraProvider = extraProvider,
        getSessionItems = { getSessionItemsList() },
        updateSessionItem = { item -> updateSessionItem(item) },
        defaultTag = { StringResources.get(StringKey.DEFAULT_TAG) },
        deviceSettings = lookupStore,
    )

    // Data stores
    private val tagStore: ChangeHistory = ChangeHistory(stores)
    private val attributeStore: SelectionUpdater = SelectionUpdater(stores)
    // getPlatformProvider returns sessionController, which is declared below this store. createStore
    // must not call it during construction. onRunRequested goes through syncMockRules to
    // connectionController, which is already set.
    private val rootStore: FlowStore = FlowStoreFactory.createStore(
        scope = scope,
        repository = stores,
        deviceManager = deviceManager,
        deviceRepository = filterStore,
        initialFilterText = projectId,
        getActiveConfig = settingsProvider,
        onRunRequested = { flow, segment -> syncMockRules(flow, segment) },
        getPlatformProvider = { getRecorder() },
    )

    // Takes rootStore directly, so this declaration has to stay below rootStore.
    private val sessionController: PlatformProvider = PlatformProvider(
        scope = scope,
        deviceStateHolder = mockStore,
        configStore = configStore,
        sessionStore = stateStore,
        deviceManager = deviceManager,
        deviceFilter = filterStore,
        rootStore = rootStore,
        androidLabelProvider = androidLabelProvider,
        androidHelper = deviceConfigurator,
        accessibilityEnabledProvider = { FeatureToggles.isEnabled("accessibility") },
        e2eHooks = TestRunnerBridge,
        projectsProvider = projectsProvider,
        selectedProjectProvider = selectedProjectProvider,
        configProvider = configProvider,
        extraProvider = extraProvider,
        deviceSettings = lookupStore,
    )

    // Property initializers and this block run in textual order, so the block must stay after
    // every property. By then rootStore, sessionController and connectionController exist, and the
    // callbacks handed to the coordinator can reach them safely.
    init {
        // Start background observers and load the initial state.
        MockFlowCoordinator.start(scope, stateStore, mockStore) { platformController.currentPlatform() }
        // mockStore has already been handed to the coordinator's start call on the line above,
        // before users are synced.
        MockFlowCoordinator.syncMockUsers(scope, mockStore)
        sessionStore.load()
        deviceManager.start()
        rootStore.start()
        // groupSelection is read once, here, from the presenter held by connectionController.
        // Group removals and renames in stateStore are mirrored into label assignments through
        // attributeStore.
        MockFlowCoordinator.observeGroups(scope, stateStore, { attributeStore.removeLabel(it) }, { attributeStore.renameLabels(it) }, getSessionState().groupSelection)
    }

    // Resolved through connectionController on every call. Callers get whatever presenter it
    // currently returns.
    fun getSessionState(): RunPresenter = connectionController.runPresenter

    fun getConnectionState(): DataLoader = connectionController.dataLoader

    fun loadLabels(caseId: String): List<FlowItem> = labelStore.getResultsForFlow(caseId)

    // ---- Devices ---------------------------------------------------------------

    fun getDeviceManager(): DeviceManager = deviceManager

    fun getDevices(): StateFlow<List<ConnectedDevice>> = deviceManager.devices

    fun getPlatformSet(): StateFlow<Set<DevicePlatform>> = deviceManager.platforms

    fun getConnecting(): StateFlow<Boolean> = deviceManager.connecting

    fun getSelectedDevice(): StateFlow<ConnectedDevice?> = deviceManager.selectedDevice

    fun getDeviceIds(): StateFlow<Set<String>> = deviceManager.deviceIds

    fun selectDevice(device: ConnectedDevice) = deviceManager.selectDevice(device)

    fun connectDevice(id: String) = deviceManager.connect(id)
    fun disconnectDevice(id: String) = deviceManager.disconnect(id)
    fun removeDevice(id: String) = deviceManager.remove(id)
    fun restartDevice(id: String) = deviceManager.restart(id)
    fun refreshDevices() = deviceManager.refresh()

    fun installApp(deviceId: String, apkPath: String, onResult: (Result<String>) -> Unit) {
        // onResult is called from inside the coroutine, not on the caller's thread. If shutdown
        // has already cancelled scope, the coroutine never runs and onResult is never called.
        scope.launch { onResult(deviceManager.install(deviceId, apkPath)) }
    }

    // Mock data
    fun getMockRules(): StateFlow<List<MockRule>> = mockStore.mockRules

    fun isBusy(): Boolean {
        // Both stores are queried before the results are combined.
        val sessionBusy = sessionStore.isSaving()
        val filterBusy = filterStore.isSyncing()
        return sessionBusy || filterBusy
    }

    fun getGroups(): StateFlow<List<MockGroup>> = mockStore.groups

    fun getMockItems(): StateFlow<List<MockItem>> = mockStore.mockItems

    fun getSelectedRule(): StateFlow<MockRule?> = mockStore.selectedRule

    fun getRuleEntries(): StateFlow<List<FlowItem2>> = mockStore.primaryItems

    fun getScenarios(): StateFlow<List<Scenario>> = mockStore.scenarios

    fun getRuleOptions(): StateFlow<List<CaseItem>> = mockStore.secondaryItems

    fun getRuleStates(): StateFlow<List<HistoryEntry>> = mockStore.ruleStates

    // The entry is built from the reference and status before it is stored.
    fun addHistory(entry: EntityRef, status: String) = historyStore.add(createHistoryEntry(entry, status))

    fun clearHistory() = historyStore.clear()

    // The key is derived from the reference by historyKeyOf, so entries for the same reference
    // share a key.
    private fun createHistoryEntry(entry: EntityRef, status: String): HistoryEntry = HistoryEntry(historyKeyOf(entry), status)

    fun exportProject(file: File) = FlowExporter.export(projectId, file)

    fun loadProfile(profileId: String) = profileStore.load(profileId)

    fun saveProfile(profileId: String, value: String) = profileStore.save(profileId, value)

    // ---- Mock items and groups -------------------------------------------------

    fun createMockItem(id: String?, groupId: String, name: String, content: String? = null): MockItem =
        ruleStore.createItem(id, groupId, name, content)

    fun updateMockItem(id: String, groupId: String, name: String): Boolean = ruleStore.updateItem(id, groupId, name)

    fun deleteMockItem(id: String) = ruleStore.deleteItem(id)

    fun createMockGroup(id: String, name: String, parentId: String?): MockGroup = ruleStore.createGroup(id, name, parentId)

    fun renameMockGroup(id: String, name: String) = ruleStore.renameGroup(id, name)

    fun deleteMockGroup(id: String) = ruleStore.deleteGroup(id)

    fun moveMockItems(ids: List<String>, groupId: String?) = ruleStore.moveItems(ids, groupId)

    fun copyMockItems(ids: List<String>, groupId: String, name: String?) = ruleStore.copyItems(ids, groupId, name)

    fun duplicateMockItems(ids: List<String>, groupId: String, suffix: String?): List<MockItem> =
        ruleStore.duplicateItems(ids, groupId, suffix)

    fun moveMockGroup(id: String, parentId: String, beforeId: String?): Boolean = ruleStore.moveGroup(id, parentId, beforeId)

    fun duplicateMockGroup(id: String, name: String, parentId: String?): MockGroup = ruleStore.duplicateGroup(id, name, parentId)

    // ---- Flows -----------------------------------------------------------------

    fun createFlow(name: String, folderId: String?, description: String?): FlowItem2 =
        mockDataStore.createFlow(name, folderId, description)

    fun renameFlow(id: String, name: String): Boolean = mockDataStore.renameFlow(id, name)

    fun deleteFlow(id: String) = mockDataStore.deleteFlow(id)

    fun fetchToken(id: String) = tokenStore.fetch(id)

    fun addFlowStep(flowId: String, itemId: String) = mockDataStore.addStep(flowId, itemId)

    fun replaceFlowStep(flowId: String, stepId: String, itemId: String): String = mockDataStore.replaceStep(flowId, stepId, itemId)

    fun updateFlowStep(flowId: String, stepId: String, key: String, value: String) =
        mockDataStore.updateStep(flowId, stepId, key, value)

    fun removeFlowStep(flowId: String, index: Int) = mockDataStore.removeStep(flowId, index)

    fun moveFlowStep(flowId: String, from: Int, to: Int) = mockDataStore.moveStep(flowId, from, to)

    fun setFlowStepOption(flowId: String, index: Int, key: String, action: StepAction) =
        mockDataStore.setStepOption(flowId, index, key, action)

    fun moveFlows(ids: Collection<String>, folderId: String?) = mockDataStore.moveFlows(ids, folderId)

    fun copyFlows(ids: Collection<String>, folderId: String, suffix: String?) = mockDataStore.copyFlows(ids, folderId, suffix)

    // ---- Scenarios -------------------------------------------------------------

    fun createScenario(name: String, flowId: String, folderId: String?): Scenario =
        scenarioStore.createScenario(name, flowId, folderId)

    fun renameScenario(id: String, name: String) = scenarioStore.renameScenario(id, name)

    fun deleteScenario(id: String) = scenarioStore.deleteScenario(id)

    // ---- Cases -----------------------------------------------------------------

    fun createCase(name: String, folderId: String?): CaseItem = groupStore.createCase(name, folderId)

    fun moveCases(ids: Collection<String>, folderId: String) = groupStore.moveCases(ids, folderId)

    fun duplicateCases(ids: List<String>, folderId: String): List<CaseItem> = groupStore.duplicateCases(ids, folderId)

    fun duplicateFlows(ids: List<String>, folderId: String, suffix: String?): List<FlowItem2> =
        mockDataStore.duplicateFlows(ids, folderId, suffix)

    fun deleteCase(id: String) = groupStore.deleteCase(id)

    fun revokeToken(id: String) = tokenStore.revoke(id)

    fun renameCase(id: String, name: String): Boolean = groupStore.renameCase(id, name)

    fun linkCase(caseId: String, otherId: String) = groupStore.linkCase(caseId, otherId)

    fun addCaseStep(caseId: String, itemId: String) = groupStore.addStep(caseId, itemId)

    fun unlinkCase(caseId: String, otherId: String) = groupStore.unlinkCase(caseId, otherId)

    fun replaceCaseStep(caseId: String, stepId: String, itemId: String): String = groupStore.replaceStep(caseId, stepId, itemId)

    fun updateCaseStep(caseId: String, stepId: String, key: String, value: String) =
        groupStore.updateStep(caseId, stepId, key, value)

    fun removeCaseStep(caseId: String, index: Int) = groupStore.removeStep(caseId, index)

    // ---- Version history -------------------------------------------------------

    fun recordVersions(ids: Collection<String>, message: String) = tagStore.recordCollection(ids, message)

    fun recordVersion(id: String, message: String) = tagStore.recordWatcher(id, message)

    fun revertVersion(id: String, versionId: String) = tagStore.recordChainWatcher(id, versionId)

    fun restoreVersion(id: String, versionId: String) = tagStore.recordRemoval(id, versionId)

    fun deleteVersion(id: String, versionId: String) = tagStore.recordChainRemoval(id, versionId)

    fun getCurrentVersion(): String? = tagStore.undo()

    fun watchHistory(id: String, onChange: () -> Unit): NamedValue? = tagStore.push(id, onChange)

    fun describeWatch(watch: NamedValue): String? = tagStore.undoEntry(watch)

    fun moveCaseStep(caseId: String, from: Int, to: Int) = groupStore.moveStep(caseId, from, to)

    fun setCaseStepOption(caseId: String, index: Int, key: String, action: StepAction) =
        groupStore.setStepOption(caseId, index, key, action)

    /** Creates a new mock item and appends it to the flow. */
    fun addMockItemToFlow(flowId: String, groupId: String, name: String) {
        // The item is created before it is appended. If addStep fails, the new item stays in
        // ruleStore without belonging to any flow.
        val item = ruleStore.createItem(null, groupId, name)
        mockDataStore.addStep(flowId, item.id)
    }

    /** Creates a new mock item and appends it to the case. */
    fun addMockItemToCase(caseId: String, groupId: String, name: String) {
        // Same order as for flows: if addStep on the case fails, the created item is left in
        // ruleStore.
        val item = ruleStore.createItem(null, groupId, name)
        groupStore.addStep(caseId, item.id)
    }

    fun getDeviceProfiles(): StateFlow<List<DeviceProfile>> = filterStore.profiles

    fun setFlowRunOptions(flowId: String, options: RunOptions?) = mockDataStore.setRunOptions(flowId, options)

    fun setFlowDescription(flowId: String, text: String?) = mockDataStore.setDescription(flowId, text)

    fun setFlowFolder(flowId: String, folderId: String?) = mockDataStore.setFolder(flowId, folderId)

    fun reorderFlowSteps(flowId: String, stepIds: List<String>) = mockDataStore.reorderSteps(flowId, stepIds)

    fun buildExport(id: String): ExportBundle = ExportBuilder(mockStore).build(id)

    fun setFlowMetadata(flowId: String, key: String?, value: String?) = mockDataStore.setMetadata(flowId, key, value)

    fun setFlowTags(flowId: String, tags: Set<String>) = mockDataStore.setTags(flowId, tags)

    fun assignLabel(id: String, label: String) = attributeStore.toggleFlowLabel(id, label)

    fun getNoteStore(): NoteStore = stores.noteStore

    fun setCaseRunOptions(caseId: String, options: RunOptions?) = groupStore.setRunOptions(caseId, options)

    fun setCaseDescription(caseId: String, text: String?) = groupStore.setDescription(caseId, text)

    fun setCaseMetadata(caseId: String, key: String?, value: String?) = groupStore.setMetadata(caseId, key, value)

    fun reorderCaseSteps(caseId: String, stepIds: List<String>) = groupStore.reorderSteps(caseId, stepIds)

    fun setCaseTags(caseId: String, tags: Set<String>) = groupStore.setTags(caseId, tags)

    fun unassignLabel(id: String, label: String) = attributeStore.toggleCaseLabel(id, label)

    fun getFlowRecords(): StateFlow<List<CaseRecord>> = rootStore.flows

    fun getFlowStoreState(): StateFlow<FlowStoreStatus> = rootStore.status

    fun refreshFlows() = rootStore.refresh()

    // Re-selecting the page that is already running changes nothing. With no current page, or when
    // the same label is selected again while it is not running, the session is stopped first.
    // Switching from one page to a different one leaves the session running.
    fun selectPage(label: String) {
        val current = getCurrentPage().value
        // The early return needs the current page to match the label and be RUNNING. Any other
        // status falls through to the checks below.
        if (current != null && current.label == label && current.status == ResultStatus.RUNNING) return
        if (current == null || current.label == label) {
            stopSession()
        }
        stateStore.select(label)
        // Dispatched after stateStore has switched to the label, so the event sees the new
        // selection.
        dispatchEvent(label)
        // Only the first rule entry with this label is used. If no entry matches, the list is
        // empty and no run is paused.
        val mockUserIds = getRuleEntries().value.firstOrNull { it.label == label }?.mockUserIds.orEmpty()
        // Runs are paused after the selection and the event have been handled.
        mockUserIds.forEach { pauseRun(it) }
    }

    fun removePage(label: String) = stateStore.remove(label)

    /** True when any group is running. */
    fun hasActiveRun(): Boolean = getPageMap().value.values.any { it.status == ResultStatus.RUNNING }

    /** True when the current group is running or the cursor has nothing left. */
    fun isPageReady(): Boolean {
        val page = getCurrentPage().value
        // A null page or a null cursor does not count as ready. Only a cursor whose remaining is
        // exactly 0 makes an idle page ready.
        return page?.status == ResultStatus.RUNNING || getCurrentCursor().value?.remaining == 0L
    }

    fun getCurrentPage(): StateFlow<GroupInfo?> = stateStore.currentGroup

    fun getCurrentCursor(): StateFlow<CursorInfo?> = stateStore.cursor

    fun getPageMap(): StateFlow<Map<String, GroupRecord>> = stateStore.groups

    fun getRunLog(): RunLog = stateStore.log

    fun getGroupInfos(): StateFlow<Map<String, GroupInfo>> = stateStore.groupInfos

    fun dispatchEvent(label: String) = mockController.dispatchEvent(label)

    fun sendCommand(pageId: String) = connectionController.publishSourceResults(pageId)

    fun disconnectTarget(pageId: String) = connectionController.publishRunResults(pageId)

    // ---- Runs ------------------------------------------------------------------

    fun startRun(groupId: String, config: Boolean = false, forceStop: Boolean = false) = platformController.start(groupId, config, forceStop)

    fun pauseRun(groupId: String) = platformController.pause(groupId)

    fun stopRun(groupId: String) = platformController.stop(groupId)

    fun setRunLimit(groupId: String, count: Int) = platformController.setLimit(groupId, count)

    fun setRunCount(groupId: String, count: Int) = platformController.setCount(groupId, count)

    fun observeRun(groupId: String, listener: () -> Unit): () -> Unit = platformController.observe(groupId, listener)

    // ---- Mock runs -------------------------------------------------------------

    fun canRunMock(request: MockRunRequest): Boolean = mockController.canRun(request)

    fun getPreferenceStore(): PreferenceStore = stores.preferenceStore

    fun getAttachmentStore(): AttachmentStore = stores.attachmentStore

    fun getProjectStore(): ProjectStore = stores.projectStore

    fun getPlatformsFor(refs: List<Pair<EntityRef, String>>): Map<String, Set<DevicePlatform>> = mockController.platformsFor(refs)

    fun getMockRunState(): StateFlow<MockRunState> = mockController.state

    fun getMockTracker(): MockTracker = mockController.tracker

    fun resetMocks() = mockController.reset()

    // Session control
    fun startSession() = sessionController.startSession()

    fun pauseSession() = sessionController.pauseSession()

    fun resumeSession() = sessionController.resumeSession()

    fun stopSession() = sessionController.stopSession()

    fun setSessionLimit(groupId: String, limit: Int): Boolean = sessionController.endRecording(groupId, limit)

    fun startRecording(groupId: String, config: Boolean = false): Boolean = sessionController.beginRecording(groupId, config)

    fun stopRecording(groupId: String, config: Boolean = false): Boolean = sessionController.endRecording(groupId, config = config)

    // The scope is cancelled before the rules are released. After this, work launched through the
    // scope never runs, including listHandler registrations and installApp callbacks. If
    // deviceManager was left at its default, it shares this scope and stops as well.
    fun shutdown() { scope.cancel(); PickedMockRules.release(scope) }

    // ---- Internal callbacks ----------------------------------------------------

    private fun buildState(includeExtra: Boolean): LaunchState.Config =
        LaunchState.Config(
            projectsProvider(),
            selectedProjectProvider()?.id,
            configProvider(),
            if (includeExtra) extraProvider() else null,
        )

    // Every platform other than IOS, not only Android, gets the Android label.
    private fun labelFor(platform: DevicePlatform): String =
        if (platform == DevicePlatform.IOS) iosLabelProvider() else androidLabelProvider()

    // A snapshot of rootStore.flows at call time, the same list getSessionItemsList returns.
    private fun getFlowList(): List<CaseRecord> = rootStore.flows.value

    /** Labels of the recorded items and of the flow records for [flowId]. */
    private fun collectLabels(flowId: String): List<String> =
        labelStore.getResultsForCase(flowId).mapNotNull { it.label } + rootStore.flowsFor(flowId).mapNotNull { it.label }

    private fun getSessionController(): PlatformProvider = sessionController

    // Returns the value at call time, not a live view. Later changes in rootStore are not
    // reflected in the returned list.
    private fun getSessionItemsList(): List<CaseRecord> = rootStore.flows.value

    private fun updateSessionItem(item: CaseRecord) {
        rootStore.update(item)
    }

    /** Records the flow and forwards the labels of the segment, if any, to the config store. */
    private fun syncMockRules(flow: CaseRecord, segment: List<CaseRecord>) {
        // The flow is recorded even when the segment has no labels.
        getSessionState().resultRecorder.recordFlow(flow)
        val labels = segment.mapNotNull { it.label }
        // An empty label list skips listHandler entirely, so no coroutine is launched. Segment
        // records with a null label are dropped before this check.
        labels.takeIf { it.isNotEmpty() }?.let { listHandler(it) }
    }

    // Returns the same instance as getSessionController, so the recorder and the session
    // controller are one object.
    private fun getRecorder(): PlatformProvider = sessionController

    companion object
}
