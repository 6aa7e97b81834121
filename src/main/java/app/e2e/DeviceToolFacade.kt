/*
 * Builds one object graph over a shared coroutine scope and exposes it to the UI as delegating
 * calls. The constructor takes the per-concern stores from the combined repository and creates its
 * own MockFlowSource, DeviceRepository and DeviceSettings. It then builds the reporter and
 * controllers, handing them lambdas and method references that reach properties declared further
 * down; the init block starts observers and loads state once every property exists. Most public
 * methods forward one call to a single store or controller, while selectPage, the addMockItemTo
 * methods, isPageReady and the private callbacks combine several, and shutdown cancels the scope
 * that launched work runs in.
 */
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
    private val sessionStore: SessionStore = stores.sessionStore
    private val profileStore: ScenarioRepository = stores.scenarioRepository
    private val tokenStore: TokenStore = stores.tokenStore
    // ruleStore is the FlowSourceUpdater taken from stores, and every mock item and mock group
    // edit below goes through it.
    private val ruleStore: FlowSourceUpdater = stores.flowSourceUpdater
    private val flowStore: FlowSelectionStore = stores.flowSelectionStore
    private val scenarioStore: ScenarioStore = stores.scenarioStore
    private val caseStore: CaseSelectionStore = stores.caseSelectionStore
    private val historyStore: HistoryStore = stores.historyStore

    // These three are created here rather than taken from stores. stateStore is the one instance
    // shared by runController, mockController, sessionController and the coordinator, so all
    // of them see the same group state.
    private val stateStore: MockFlowSource = MockFlowSource()
    // The same deviceRepository goes to deviceRunController, rootStore and sessionController, and
    // isBusy reads its sync flag, so all of them work on this one instance built over
    // deviceConfigStorage.
    private val deviceRepository: DeviceRepository = DeviceRepository(deviceConfigStorage)
    // deviceSettings is handed to runController, deviceRunController, mockController and
    // sessionController, so those four share this one instance.
    private val deviceSettings: DeviceSettings = DeviceSettings()

    // Launches one coroutine in scope on the IO dispatcher that registers each label with
    // configStore in list order, and the caller returns before registration runs. runReporter's
    // onLabelsUpdated and syncMockRules both use it. An empty list still launches a coroutine that
    // does nothing, and after shutdown has cancelled scope the launched block does not run.
    private val listHandler: (List<String>) -> Unit = { items -> scope.launch(Dispatchers.IO) { items.forEach { configStore.register(it) } } }
    // initialResultsJson receives projectId, which may be null when the facade has no project. The
    // default name is empty while no device is selected.
    private val runReporter: FlowRunReporter = FlowRunReporter(
        initialResultsJson = projectId,
        sourceData = mockStore,
        defaultNameProvider = { deviceManager.selectedDevice.value?.displayName.orEmpty() },
        configProvider = settingsProvider,
        onLabelsUpdated = listHandler,
    )
    // onPageChanged reaches deviceRunController through getSessionState(), and
    // deviceRunController is initialized further down. The callback must therefore not fire while
    // RunController is being constructed, or it would see a null field.
    private val runController: RunController = RunController(
        scope = scope,
        deviceStateHolder = mockStore,
        configStore = configStore,
        source = stateStore,
        deviceManager = deviceManager,
        androidLabelProvider = androidLabelProvider,
        projectsProvider = projectsProvider,
        selectedProjectProvider = selectedProjectProvider,
        configProvider = configProvider,
        extraProvider = extraProvider,
        onPageChanged = { page -> runReporter.onResultReceived(page); getSessionState().resultRecorder.recordGroup(page) },
        iosLabelProvider = iosLabelProvider,
        deviceSettings = deviceSettings,
    )

    // flowSource.loadAll reads rootStore, which is declared later. It is only valid once the
    // whole facade is constructed.
    private val deviceRunController: DeviceRunController = DeviceRunController(
        scope = scope,
        configStore = configStore,
        sourceName = projectId,
        deviceRepository = deviceRepository,
        deviceSettings = deviceSettings,
        runController = runController,
        statusChange = ::buildState,
        platformName = ::labelFor,
        flowSource = FlowSource(
            loadByName = { runReporter.getResultsForFlow(it) },
            loadAll = { getFlowList() },
            loadNames = { collectLabels(it) },
        ),
        otherRunProvider = ::getSessionController,
    )

    // getSessionItems and updateSessionItem reach rootStore, which is declared below.
    // MockController must therefore not invoke them while it is being constructed. defaultTag
    // reads the string resource each time it is invoked, not once here.
    private val mockController: MockController = MockController(
        scope = scope,
        deviceStateHolder = mockStore,
        configStore = configStore,
        source = stateStore,
        deviceManager = deviceManager,
        androidLabelProvider = androidLabelProvider,
        projectsProvider = projectsProvider,
        selectedProjectProvider = selectedProjectProvider,
        configProvider = configProvider,
        extraProvider = extraProvider,
        getSessionItems = { getSessionItemsList() },
        updateSessionItem = { item -> updateSessionItem(item) },
        defaultTag = { StringResources.get(StringKey.DEFAULT_TAG) },
        deviceSettings = deviceSettings,
    )

    // Data stores
    private val changeHistory: ChangeHistory = ChangeHistory(stores)
    // labelUpdater removes and renames labels for the group observer started in init, and toggles
    // labels for assignLabel and unassignLabel.
    private val labelUpdater: SelectionUpdater = SelectionUpdater(stores)
    // getPlatformProvider returns sessionController, which is declared below this store. createStore
    // must not call it during construction. onRunRequested goes through syncMockRules to
    // deviceRunController, which is already set.
    private val rootStore: FlowStore = FlowStoreFactory.createStore(
        scope = scope,
        repository = stores,
        deviceManager = deviceManager,
        deviceRepository = deviceRepository,
        initialFilterText = projectId,
        getActiveConfig = settingsProvider,
        onRunRequested = { flow, segment -> syncMockRules(flow, segment) },
        getPlatformProvider = { getRecorder() },
    )

    // sessionController takes rootStore directly, so it must stay declared after it. It is the
    // instance returned by getSessionController and getRecorder, which deviceRunController and
    // rootStore reach through lambdas, and it is the one the session and recording methods call.
    private val sessionController: PlatformProvider = PlatformProvider(
        scope = scope,
        deviceStateHolder = mockStore,
        configStore = configStore,
        source = stateStore,
        deviceManager = deviceManager,
        deviceRepository = deviceRepository,
        rootStore = rootStore,
        androidLabelProvider = androidLabelProvider,
        androidHelper = deviceConfigurator,
        accessibilityEnabledProvider = { FeatureToggles.isEnabled("accessibility") },
        e2eHooks = TestRunnerBridge,
        projectsProvider = projectsProvider,
        selectedProjectProvider = selectedProjectProvider,
        configProvider = configProvider,
        extraProvider = extraProvider,
        deviceSettings = deviceSettings,
    )

    // Property initializers and this block run in textual order, so the block must stay after
    // every property. By then rootStore, sessionController and deviceRunController exist, and the
    // callbacks handed to the coordinator can reach them safely.
    init {
        // Start background observers and load the initial state.
        MockFlowCoordinator.start(scope, stateStore, mockStore) { runController.currentPlatform() }
        MockFlowCoordinator.syncMockUsers(scope, mockStore)
        // Sessions are loaded, device tracking is started and rootStore is started in this order,
        // once per facade; no other method here starts them again.
        sessionStore.load()
        deviceManager.start()
        rootStore.start()
        // groupSelection is read once, here, from the presenter held by deviceRunController.
        // Group removals and renames in stateStore are mirrored into label assignments through
        // labelUpdater.
        MockFlowCoordinator.observeGroups(scope, stateStore, { labelUpdater.removeLabel(it) }, { labelUpdater.renameLabels(it) }, getSessionState().groupSelection)
    }

    // Resolved through deviceRunController on every call. Callers get whatever presenter it
    // currently returns.
    fun getSessionState(): RunPresenter = deviceRunController.runPresenter

    // Like getSessionState, this reads deviceRunController on every call rather than caching the
    // loader.
    fun getConnectionState(): DataLoader = deviceRunController.dataLoader

    // Returns the same data that FlowSource.loadByName hands to deviceRunController, both coming
    // from runReporter.getResultsForFlow.
    fun loadLabels(caseId: String): List<FlowItem> = runReporter.getResultsForFlow(caseId)

    // ---- Devices ---------------------------------------------------------------

    fun getDeviceManager(): DeviceManager = deviceManager

    // The device getters return the manager's live StateFlows, so callers read .value or collect
    // rather than holding a fixed list.
    fun getDevices(): StateFlow<List<ConnectedDevice>> = deviceManager.devices

    fun getPlatformSet(): StateFlow<Set<DevicePlatform>> = deviceManager.platforms

    fun getConnecting(): StateFlow<Boolean> = deviceManager.connecting

    fun getSelectedDevice(): StateFlow<ConnectedDevice?> = deviceManager.selectedDevice

    fun getDeviceIds(): StateFlow<Set<String>> = deviceManager.deviceIds

    fun selectDevice(device: ConnectedDevice) = deviceManager.selectDevice(device)

    // These device calls run directly on the caller's thread and return whatever DeviceManager
    // returns; only installApp moves its work into scope.
    fun connectDevice(id: String) = deviceManager.connect(id)
    fun disconnectDevice(id: String) = deviceManager.disconnect(id)
    fun removeDevice(id: String) = deviceManager.remove(id)
    fun restartDevice(id: String) = deviceManager.restart(id)
    fun refreshDevices() = deviceManager.refresh()

    fun installApp(deviceId: String, apkPath: String, onResult: (Result<String>) -> Unit) {
        // onResult runs inside the coroutine launched in scope, not on the caller's thread before
        // installApp returns. If scope has already been cancelled by shutdown, onResult is never
        // called.
        scope.launch { onResult(deviceManager.install(deviceId, apkPath)) }
    }

    // Mock data
    fun getMockRules(): StateFlow<List<MockRule>> = mockStore.mockRules

    // Returns true when sessions are saving or devices are syncing. For example, saving false and
    // syncing true gives true.
    fun isBusy(): Boolean {
        // Both stores are queried before the results are combined.
        val sessionBusy = sessionStore.isSaving()
        val syncBusy = deviceRepository.isSyncing()
        return sessionBusy || syncBusy
    }

    fun getGroups(): StateFlow<List<MockGroup>> = mockStore.groups

    fun getMockItems(): StateFlow<List<MockItem>> = mockStore.mockItems

    fun getSelectedRule(): StateFlow<MockRule?> = mockStore.selectedRule

    // selectPage searches these entries by label to find the mockUserIds whose runs it pauses.
    fun getRuleEntries(): StateFlow<List<FlowItem2>> = mockStore.primaryItems

    fun getScenarios(): StateFlow<List<Scenario>> = mockStore.scenarios

    fun getRuleOptions(): StateFlow<List<CaseItem>> = mockStore.secondaryItems

    fun getRuleStates(): StateFlow<List<HistoryEntry>> = mockStore.ruleStates

    // Builds the entry through createHistoryEntry and adds it to historyStore.
    fun addHistory(entry: EntityRef, status: String) = historyStore.add(createHistoryEntry(entry, status))

    fun clearHistory() = historyStore.clear()

    // Only the key from historyKeyOf and the status go into the entry; nothing else from entry is
    // stored.
    private fun createHistoryEntry(entry: EntityRef, status: String): HistoryEntry = HistoryEntry(historyKeyOf(entry), status)

    // projectId is passed as is and may be null when the facade was built without a project.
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
        flowStore.createFlow(name, folderId, description)

    fun renameFlow(id: String, name: String): Boolean = flowStore.renameFlow(id, name)

    fun deleteFlow(id: String) = flowStore.deleteFlow(id)

    fun fetchToken(id: String) = tokenStore.fetch(id)

    fun addFlowStep(flowId: String, itemId: String) = flowStore.addStep(flowId, itemId)

    fun replaceFlowStep(flowId: String, stepId: String, itemId: String): String = flowStore.replaceStep(flowId, stepId, itemId)

    fun updateFlowStep(flowId: String, stepId: String, key: String, value: String) =
        flowStore.updateStep(flowId, stepId, key, value)

    // removeFlowStep and moveFlowStep address steps by position, while replaceFlowStep and
    // updateFlowStep address them by stepId.
    fun removeFlowStep(flowId: String, index: Int) = flowStore.removeStep(flowId, index)

    fun moveFlowStep(flowId: String, from: Int, to: Int) = flowStore.moveStep(flowId, from, to)

    fun setFlowStepOption(flowId: String, index: Int, key: String, action: StepAction) =
        flowStore.setStepOption(flowId, index, key, action)

    fun moveFlows(ids: Collection<String>, folderId: String?) = flowStore.moveFlows(ids, folderId)

    fun copyFlows(ids: Collection<String>, folderId: String, suffix: String?) = flowStore.copyFlows(ids, folderId, suffix)

    // ---- Scenarios -------------------------------------------------------------

    fun createScenario(name: String, flowId: String, folderId: String?): Scenario =
        scenarioStore.createScenario(name, flowId, folderId)

    fun renameScenario(id: String, name: String) = scenarioStore.renameScenario(id, name)

    fun deleteScenario(id: String) = scenarioStore.deleteScenario(id)

    // ---- Cases -----------------------------------------------------------------

    fun createCase(name: String, folderId: String?): CaseItem = caseStore.createCase(name, folderId)

    fun moveCases(ids: Collection<String>, folderId: String) = caseStore.moveCases(ids, folderId)

    fun duplicateCases(ids: List<String>, folderId: String): List<CaseItem> = caseStore.duplicateCases(ids, folderId)

    // Goes to flowStore, not caseStore, even though it sits among the case methods.
    fun duplicateFlows(ids: List<String>, folderId: String, suffix: String?): List<FlowItem2> =
        flowStore.duplicateFlows(ids, folderId, suffix)

    fun deleteCase(id: String) = caseStore.deleteCase(id)

    // Uses tokenStore, the same store fetchToken reads from.
    fun revokeToken(id: String) = tokenStore.revoke(id)

    fun renameCase(id: String, name: String): Boolean = caseStore.renameCase(id, name)

    fun linkCase(caseId: String, otherId: String) = caseStore.linkCase(caseId, otherId)

    fun addCaseStep(caseId: String, itemId: String) = caseStore.addStep(caseId, itemId)

    fun unlinkCase(caseId: String, otherId: String) = caseStore.unlinkCase(caseId, otherId)

    fun replaceCaseStep(caseId: String, stepId: String, itemId: String): String = caseStore.replaceStep(caseId, stepId, itemId)

    fun updateCaseStep(caseId: String, stepId: String, key: String, value: String) =
        caseStore.updateStep(caseId, stepId, key, value)

    fun removeCaseStep(caseId: String, index: Int) = caseStore.removeStep(caseId, index)

    // ---- Version history -------------------------------------------------------

    fun recordVersions(ids: Collection<String>, message: String) = changeHistory.recordCollection(ids, message)

    fun recordVersion(id: String, message: String) = changeHistory.recordWatcher(id, message)

    // Each version method maps to a differently named ChangeHistory call: revert to
    // recordChainWatcher, restore to recordRemoval and delete to recordChainRemoval. Search
    // ChangeHistory by those names.
    fun revertVersion(id: String, versionId: String) = changeHistory.recordChainWatcher(id, versionId)

    fun restoreVersion(id: String, versionId: String) = changeHistory.recordRemoval(id, versionId)

    fun deleteVersion(id: String, versionId: String) = changeHistory.recordChainRemoval(id, versionId)

    // Returns whatever changeHistory.undo() returns, null included.
    fun getCurrentVersion(): String? = changeHistory.undo()

    // The NamedValue returned here, possibly null, is what describeWatch expects back.
    fun watchHistory(id: String, onChange: () -> Unit): NamedValue? = changeHistory.push(id, onChange)

    fun describeWatch(watch: NamedValue): String? = changeHistory.undoEntry(watch)

    fun moveCaseStep(caseId: String, from: Int, to: Int) = caseStore.moveStep(caseId, from, to)

    fun setCaseStepOption(caseId: String, index: Int, key: String, action: StepAction) =
        caseStore.setStepOption(caseId, index, key, action)

    /** Creates a new mock item and appends it to the flow. */
    fun addMockItemToFlow(flowId: String, groupId: String, name: String) {
        // The item is created with a null id and no content, and its returned id links the new
        // step. If createItem throws, no step is added.
        val item = ruleStore.createItem(null, groupId, name)
        flowStore.addStep(flowId, item.id)
    }

    /** Creates a new mock item and appends it to the case. */
    fun addMockItemToCase(caseId: String, groupId: String, name: String) {
        // Same sequence as addMockItemToFlow, with caseStore receiving the step.
        val item = ruleStore.createItem(null, groupId, name)
        caseStore.addStep(caseId, item.id)
    }

    fun getDeviceProfiles(): StateFlow<List<DeviceProfile>> = deviceRepository.profiles

    fun setFlowRunOptions(flowId: String, options: RunOptions?) = flowStore.setRunOptions(flowId, options)

    fun setFlowDescription(flowId: String, text: String?) = flowStore.setDescription(flowId, text)

    fun setFlowFolder(flowId: String, folderId: String?) = flowStore.setFolder(flowId, folderId)

    fun reorderFlowSteps(flowId: String, stepIds: List<String>) = flowStore.reorderSteps(flowId, stepIds)

    // A new ExportBuilder over mockStore is constructed on each call.
    fun buildExport(id: String): ExportBundle = ExportBuilder(mockStore).build(id)

    fun setFlowMetadata(flowId: String, key: String?, value: String?) = flowStore.setMetadata(flowId, key, value)

    fun setFlowTags(flowId: String, tags: Set<String>) = flowStore.setTags(flowId, tags)

    // This calls toggleFlowLabel, so a second identical call toggles the same label again.
    fun assignLabel(id: String, label: String) = labelUpdater.toggleFlowLabel(id, label)

    // Reads stores.noteStore on each call instead of keeping a field like the other stores.
    fun getNoteStore(): NoteStore = stores.noteStore

    fun setCaseRunOptions(caseId: String, options: RunOptions?) = caseStore.setRunOptions(caseId, options)

    fun setCaseDescription(caseId: String, text: String?) = caseStore.setDescription(caseId, text)

    fun setCaseMetadata(caseId: String, key: String?, value: String?) = caseStore.setMetadata(caseId, key, value)

    fun reorderCaseSteps(caseId: String, stepIds: List<String>) = caseStore.reorderSteps(caseId, stepIds)

    fun setCaseTags(caseId: String, tags: Set<String>) = caseStore.setTags(caseId, tags)

    // This calls toggleCaseLabel, so it toggles the same way assignLabel does, only on cases.
    fun unassignLabel(id: String, label: String) = labelUpdater.toggleCaseLabel(id, label)

    fun getFlowRecords(): StateFlow<List<CaseRecord>> = rootStore.flows

    fun getFlowStoreState(): StateFlow<FlowStoreStatus> = rootStore.status

    fun refreshFlows() = rootStore.refresh()

    // Makes label the current group, then dispatches its event and pauses runs for the mock users
    // listed on its rule entry. Steps run in order: early return check, optional session stop,
    // stateStore.select, dispatchEvent, pauses.
    fun selectPage(label: String) {
        val current = getCurrentPage().value
        // With current label A and status RUNNING, selectPage("A") returns here and nothing
        // changes.
        if (current != null && current.label == label && current.status == ResultStatus.RUNNING) return
        // With no current group, or with current A not running and label A, the session is
        // stopped. With current A and label B the session is left running.
        if (current == null || current.label == label) {
            stopSession()
        }
        stateStore.select(label)
        dispatchEvent(label)
        // Only the first entry with a matching label counts. No match or null mockUserIds gives an
        // empty list and no pauses, and each id is passed to pauseRun as a groupId.
        val mockUserIds = getRuleEntries().value.firstOrNull { it.label == label }?.mockUserIds.orEmpty()
        mockUserIds.forEach { pauseRun(it) }
    }

    // Removes from the same stateStore the controllers share, so they see the removal too.
    fun removePage(label: String) = stateStore.remove(label)

    /** True when any group is running. */
    fun hasActiveRun(): Boolean = getPageMap().value.values.any { it.status == ResultStatus.RUNNING }

    /** True when the current group is running or the cursor has nothing left. */
    fun isPageReady(): Boolean {
        val page = getCurrentPage().value
        // A null current page with a cursor at remaining 0 still gives true. A null cursor makes
        // the second test false, since null == 0L is false.
        return page?.status == ResultStatus.RUNNING || getCurrentCursor().value?.remaining == 0L
    }

    // These stateStore getters expose the same instance runController, mockController,
    // sessionController and the coordinator use.
    fun getCurrentPage(): StateFlow<GroupInfo?> = stateStore.currentGroup

    fun getCurrentCursor(): StateFlow<CursorInfo?> = stateStore.cursor

    fun getPageMap(): StateFlow<Map<String, GroupRecord>> = stateStore.groups

    fun getRunLog(): RunLog = stateStore.log

    fun getGroupInfos(): StateFlow<Map<String, GroupInfo>> = stateStore.groupInfos

    fun dispatchEvent(label: String) = mockController.dispatchEvent(label)

    // sendCommand calls publishSourceResults on deviceRunController, and disconnectTarget below
    // calls publishRunResults.
    fun sendCommand(pageId: String) = deviceRunController.publishSourceResults(pageId)

    fun disconnectTarget(pageId: String) = deviceRunController.publishRunResults(pageId)

    // ---- Runs ------------------------------------------------------------------

    fun startRun(groupId: String, config: Boolean = false, forceStop: Boolean = false) = runController.start(groupId, config, forceStop)

    // selectPage also calls this once per mockUserId of the selected entry.
    fun pauseRun(groupId: String) = runController.pause(groupId)

    fun stopRun(groupId: String) = runController.stop(groupId)

    fun setRunLimit(groupId: String, count: Int) = runController.setLimit(groupId, count)

    fun setRunCount(groupId: String, count: Int) = runController.setCount(groupId, count)

    fun observeRun(groupId: String, listener: () -> Unit): () -> Unit = runController.observe(groupId, listener)

    // ---- Mock runs -------------------------------------------------------------

    fun canRunMock(request: MockRunRequest): Boolean = mockController.canRun(request)

    fun getPreferenceStore(): PreferenceStore = stores.preferenceStore

    fun getAttachmentStore(): AttachmentStore = stores.attachmentStore

    fun getProjectStore(): ProjectStore = stores.projectStore

    // Each pair is handed unchanged to mockController.platformsFor, and its map is returned as is.
    fun getPlatformsFor(refs: List<Pair<EntityRef, String>>): Map<String, Set<DevicePlatform>> = mockController.platformsFor(refs)

    fun getMockRunState(): StateFlow<MockRunState> = mockController.state

    fun getMockTracker(): MockTracker = mockController.tracker

    fun resetMocks() = mockController.reset()

    // Session control
    fun startSession() = sessionController.startSession()

    fun pauseSession() = sessionController.pauseSession()

    fun resumeSession() = sessionController.resumeSession()

    fun stopSession() = sessionController.stopSession()

    // setSessionLimit and stopRecording both go through endRecording: this one passes limit
    // positionally, while stopRecording passes only config by name.
    fun setSessionLimit(groupId: String, limit: Int): Boolean = sessionController.endRecording(groupId, limit)

    // startRecording maps to beginRecording on sessionController and returns its Boolean.
    fun startRecording(groupId: String, config: Boolean = false): Boolean = sessionController.beginRecording(groupId, config)

    fun stopRecording(groupId: String, config: Boolean = false): Boolean = sessionController.endRecording(groupId, config = config)

    // Cancels scope first, so any coroutine still running in it, including those from listHandler
    // and installApp, is cancelled. PickedMockRules is released for that scope only after that.
    // Nothing here recreates the scope, so later calls that launch in it do not run their bodies.
    fun shutdown() { scope.cancel(); PickedMockRules.release(scope) }

    // ---- Internal callbacks ----------------------------------------------------

    private fun buildState(includeExtra: Boolean): LaunchState.Config =
        LaunchState.Config(
            projectsProvider(),
            selectedProjectProvider()?.id,
            configProvider(),
            if (includeExtra) extraProvider() else null,
        )

    // Only IOS uses iosLabelProvider; every other platform value falls to androidLabelProvider.
    // The provider is invoked on each call.
    private fun labelFor(platform: DevicePlatform): String =
        if (platform == DevicePlatform.IOS) iosLabelProvider() else androidLabelProvider()

    // Returns a snapshot of rootStore.flows at call time; deviceRunController gets it through
    // FlowSource.loadAll.
    private fun getFlowList(): List<CaseRecord> = rootStore.flows.value

    /** Labels of the recorded items and of the flow records for [flowId]. */
    private fun collectLabels(flowId: String): List<String> =
        runReporter.getResultsForCase(flowId).mapNotNull { it.label } + rootStore.flowsFor(flowId).mapNotNull { it.label }

    // Passed to deviceRunController as a method reference, so sessionController is looked up when
    // called, after construction, not when the reference is taken.
    private fun getSessionController(): PlatformProvider = sessionController

    // Same snapshot as getFlowList, handed to mockController as getSessionItems.
    private fun getSessionItemsList(): List<CaseRecord> = rootStore.flows.value

    // Forwards mockController's updates to rootStore.
    private fun updateSessionItem(item: CaseRecord) {
        rootStore.update(item)
    }

    /** Records the flow and forwards the labels of the segment, if any, to the config store. */
    private fun syncMockRules(flow: CaseRecord, segment: List<CaseRecord>) {
        // Called from rootStore's onRunRequested. The flow is recorded through the current
        // presenter before labels are forwarded. A segment without labels skips listHandler, so no
        // coroutine is launched. For example, segment labels [x, null, y] become listHandler([x,
        // y]).
        getSessionState().resultRecorder.recordFlow(flow)
        val labels = segment.mapNotNull { it.label }
        labels.takeIf { it.isNotEmpty() }?.let { listHandler(it) }
    }

    // Backs rootStore's getPlatformProvider lambda and returns the same sessionController as
    // getSessionController.
    private fun getRecorder(): PlatformProvider = sessionController

    companion object
}
