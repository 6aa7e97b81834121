/*
 * Reads the app's settings from the devtool.properties resource on the classpath and from JVM
 * system properties, and holds a few small shared states in state flows. DevtoolProperties is
 * loaded once, on first use, and backs StringResources and the source catalogs. DeviceConfigHolder
 * and FeatureToggles read system properties.
 */
package app.e2e

import ge.devtool.app.model.DevicePlatform
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** devtool.properties, shipped with the code: strings, source catalogs and the revision. */
internal object DevtoolProperties {
    private val properties = Properties().apply {
        // A missing resource leaves the properties empty, so every lookup gives null.
        DevtoolProperties::class.java.getResourceAsStream("/devtool.properties")?.use { load(it) }
    }

    operator fun get(key: String): String? = properties.getProperty(key)
}

/** The labels registered by finished runs, in order. */
class ConfigStore {
    /**
     * Registering the same label twice keeps both entries, in order.
     */
    private val items = MutableStateFlow<List<String>>(emptyList())
    val registered: StateFlow<List<String>> = items

    fun register(item: String) = items.update { it + item }
}

data class DeviceConfig(val platform: DevicePlatform)

/** The device config: the platform comes from the `devtool.platform` system property, Android by default. */
object DeviceConfigHolder {
    private val config = MutableStateFlow(
        DeviceConfig(DevicePlatform.entries.find { it.name.equals(System.getProperty("devtool.platform"), true) } ?: DevicePlatform.ANDROID)
    )

    fun currentConfig(): StateFlow<DeviceConfig> = config
}

/** A feature is on when the system property `devtool.feature.NAME` is `true`. */
object FeatureToggles {
    /**
     * toBoolean is true only for "true", with case ignored, so a missing property gives false.
     */
    fun isEnabled(name: String): Boolean = System.getProperty("devtool.feature.$name").toBoolean()
}

enum class StringKey { DEFAULT_TAG, RUN_TITLE }

/** The UI's strings, as `string.KEY` in devtool.properties. */
object StringResources {
    /**
     * RUN_TITLE looks up string.run_title, and a missing key falls back to the enum name itself.
     */
    fun get(key: StringKey): String = DevtoolProperties["string.${key.name.lowercase()}"] ?: key.name
}

/** Whether the mock back end's sync is held off (true) while something is running. */
object SyncController {
    private val state = MutableStateFlow(false)
    val active: StateFlow<Boolean> = state

    fun setActive(active: Boolean) {
        state.value = active
    }
}

/** The run configuration that results are recorded under. */
data class RunConfig2(val configId: String, val configName: String)

data class Project(val id: String, val name: String)

data class ProjectConfig(val values: Map<String, String> = emptyMap())

data class ExtraSettings(val values: Map<String, String> = emptyMap())

/** What a launch needs: the projects, the selected one, its config and, where asked, the extras. */
interface LaunchState {
    data class Config(
        val projects: List<Project>,
        val selectedProjectId: String?,
        val config: ProjectConfig?,
        val extra: ExtraSettings?,
    ) : LaunchState
}
