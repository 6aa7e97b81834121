/*
 * Forwards each E2eHooks call to the WatcherController or EventLog singleton and keeps no state of
 * its own.
 */
package app.e2e

/**
 * Implémentation concrète de [E2eHooks] qui délègue à [WatcherController] et [EventLog].
 */
object TestRunnerBridge : E2eHooks {
    override fun watch(watchers: Set<String>) =
        WatcherController.watch(watchers)

    override fun unwatch() =
        WatcherController.unwatch()

    override fun createRestorer(emulatorConfig: String, preferred: Set<String>): () -> Unit =
        WatcherController.createRestorer(emulatorConfig, preferred)

    /**
     * The event's fields are copied positionally into EventLog.Entry as kind, subject, detail,
     * trace, status, so this order must match the Entry constructor.
     */
    override fun logEvent(event: E2eHooks.E2eEvent) =
        EventLog.record(
            EventLog.Entry(event.kind, event.subject, event.detail, event.trace, event.status)
        )

    override fun clearLog() =
        EventLog.clear()
}
