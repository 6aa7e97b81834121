package app.e2e

/**
 * Data-source provider the engine consults.
 *
 * - [loadByName] returns the flow list for a named suite.
 * - [loadAll] returns all stored cases.
 * - [loadNames] returns the labels recorded for a named suite.
 */
class FlowSource(
    val loadByName: (suite: String) -> List<FlowItem>,
    val loadAll: () -> List<CaseRecord>,
    val loadNames: (suite: String) -> List<String>,
)
