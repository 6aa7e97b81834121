/*
 * Connects a device repository's live state and a flow source to a RunPresenter and a DataLoader,
 * passing them lambdas that read the current pending, run and source lists each time they are
 * called. Run requests go to one of three backends, chosen by the kind of request. The two publish
 * methods look a device up by id in the current state, turn its steps or cases into result rows
 * and hand them to the presenter. The order of the property initializers matters because later
 * ones capture earlier ones.
 */
package app.e2e

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class DeviceRunController(
    scope: CoroutineScope,
    configStore: ConfigStore,
    sourceName: String?,
    deviceRepository: DeviceRepository,
    deviceSettings: DeviceSettings,
    statusChange: (Boolean) -> LaunchState.Config,
    platformName: (DevicePlatform) -> String,
    flowSource: FlowSource,
    private val runController: RunController,
    private val otherRunProvider: () -> PlatformProvider
) {
    private val deviceState = deviceRepository.state()
    private val flowResolver = FlowResolver({ buildState() }, statusChange, platformName)
    /**
     * A null name and a name that SourceCatalog does not recognise both fall back to the default
     * catalog.
     */
    private val sourceCatalog = sourceName
        ?.let { SourceCatalog.fromName(it) ?: SourceCatalog.defaults() }
        ?: SourceCatalog.defaults()
    val runPresenter =
        RunPresenter(
            scope = scope,
            configStore = configStore,
            runner = { request, device -> resolveRun(request, device) },
            activeRunProbe = ::isOtherRunActive,
            sourceLabel = DefaultRunSource::source,
            sourceCatalog = sourceCatalog,
            sourceLoader = { name -> loadSourceItems(flowSource, name) },
            sourceLoaderAll = flowSource.loadNames,
            sourceFolder = DeviceListProvider { toFile(sourceName) },
            findSourceLabel = { name -> findSourceLabel(name) },
            sourceListener = deviceRepository.flowSourceStore()::updateFlowSource,
            defaultTitle = { getDefaultTitle() },
            deviceSettings = deviceSettings
        )
    /**
     * This must stay below runPresenter, because runPresenter::load reads that property while this
     * initializer runs.
     */
    val dataLoader =
        DataLoader(
            scope = scope,
            config = RunConfig(
                configStore = configStore,
                sourceLoader = flowSource.loadByName,
                sourceCatalog = sourceCatalog::entries,
                sourceLoaderAll = flowSource.loadAll
            ),
            mapDevices = { toItems() },
            resolveRunPresenter = runPresenter::load,
            dispatcher = Dispatchers.IO,
            showRunning = { isRunning() },
            startSource = { name -> startSource(name) }
        )

    /**
     * Returns quietly when the id is not in the current source list.
     */
    fun publishSourceResults(deviceId: String) {
        val device = deviceState.sources().value
            .find { it.id() == deviceId }
            ?: return
        // If there is no last result, the list is empty and nothing is shown. A step with section
        // "Login" and name "Submit" becomes "Login › Submit", and a null section gives just
        // "Submit".
        val rows = (flowResolver.lastResult(deviceId)?.steps() ?: emptyList()).map {
            ResultRow(
                listOfNotNull(it.section(), it.name()).joinToString(" › "),
                StatusMapper.map(it.status())
            )
        }
        // Empty results leave the presenter untouched.
        if (rows.isNotEmpty()) {
            runPresenter.showResults(deviceId, device.title(), rows, true)
        }
    }

    fun publishRunResults(deviceId: String) {
        val device = deviceState.runs().value
            .find { it.id() == deviceId }
            ?: return
        // The cases are built against the pending list as it is at this moment.
        val rows = device.casesFrom(deviceState.pendings().value).map {
            ResultRow(
                it.title(),
                StatusMapper.map(it.status())
            )
        }
        if (rows.isNotEmpty()) {
            runPresenter.showResults(deviceId, device.title(), rows)
        }
    }

    /**
     * The local controller is checked first, and because of short-circuiting the provider is not
     * called when a local run is already active.
     */
    private fun isOtherRunActive(): Boolean {
        return runController.hasActiveRun() || otherRunProvider().hasActiveRun()
    }

    private fun buildState(): FlowDocument {
        return FlowDocument(
            pendings = deviceState.pendings().value,
            runs = deviceState.runs().value,
            source = deviceState.sources().value
        )
    }

    // Routes a request to the flow resolver, the external provider or the local runner.
    private fun resolveRun(request: RunRequest, device: ConnectedDevice): Result<String> {
        return when {
            // The flow check comes first, so a request that is both flow and external goes to the
            // flow resolver.
            request.isFlow() ->
                flowResolver.resolve(request.target(), device.platform)

            request.isExternal() ->
                otherRunProvider()
                    .runOn(request.target(), device.platform)

            else ->
                runController.run(request.target())
        }
    }

    /**
     * Combines the rows loaded for this name with the rows from the full load.
     */
    private fun loadSourceItems(flowSource: FlowSource, name: String) =
        CaseListMerger.mergeCaseRows(name, flowSource.loadByName(name), flowSource.loadAll())

    /**
     * A null name returns null without calling the locator.
     */
    private fun toFile(sourceName: String?): File? {
        return sourceName?.let { FileLocator.locate(it).file }
    }

    /**
     * Uses the status of the pending entry with this id as the label, and returns null when no
     * entry matches.
     */
    private fun findSourceLabel(name: String): String? {
        return deviceState.pendings().value.find { it.id() == name }?.status()
    }

    private fun getDefaultTitle(): String = StringResources.get(StringKey.RUN_TITLE)

    private fun toItems(): List<DeviceItem> {
        return deviceState.pendings().value.map {
            DeviceItem(it.id(), it.title())
        }
    }

    /**
     * A null presenter state counts as not busy.
     */
    private fun isRunning(): Boolean = isOtherRunActive() || runPresenter.state().value?.isBusy() == true

    /**
     * Every start from the loader is sent as an update.
     */
    private fun startSource(name: String) {
        runController.start(name = name, isUpdate = true)
    }
}
