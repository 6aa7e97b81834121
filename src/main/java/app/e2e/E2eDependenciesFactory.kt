/*
 * Assembles one E2eDependencies from a single emulatorConfig string, which is handed to the
 * repository factory, the file-backed config storage and the runner's file lookup.
 */
package app.e2e

/**
 * Assemble les dépendances e2e à partir de [emulatorConfig].
 */
object E2eDependenciesFactory {
    fun create(emulatorConfig: String): E2eDependencies {
        val repository: DeviceRepository = DeviceRepositoryFactory.create(emulatorConfig)
        val deviceConfigurator: DeviceConfigurator = HttpDeviceConfigurator()
        val deviceConfigStorage: DeviceConfigStorage =
            FileDeviceConfigStorage(emulatorConfig)

        // The lambda defers FileLocator.locate until the runner invokes it, so the lookup runs
        // again on every call rather than once here.
        val e2eRunner: E2eSurface = E2eSurfaceFactory.create(
            RevisionSource::revision,
            { FileLocator.locate(emulatorConfig).file },
            TestRunnerBridge,
        )

        return E2eDependencies(
            repositories = repository,
            deviceConfigurator = deviceConfigurator,
            deviceConfigStorage = deviceConfigStorage,
            e2eRunner = e2eRunner,
        )
    }
}
