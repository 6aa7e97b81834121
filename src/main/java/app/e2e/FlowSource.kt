package app.e2e

/**
 * Data-source provider the engine consults.
 *
 * - [loadByName] returns the flow list for a named suite.
 * - [loadAll] returns all stored cases.
 * - [loadNames] returns the suite names.
 */
class FlowSource(
    val loadByName: (suite: String) -> List<FlowItem>,
    val loadAll: () -> List<CaseRecord>,
    val loadNames: () -> List<String>,
)
