package app.e2e

/**
 * Toutes les dépendances nécessaires à la surcouche e2e, regroupées pour être
 * assemblées en un seul point ([E2eDependenciesFactory]).
 */
data class E2eDependencies(
    val repositories: DeviceRepository,
    val deviceConfigurator: DeviceConfigurator,
    val deviceConfigStorage: DeviceConfigStorage,
    val e2eRunner: E2eSurface,
)
