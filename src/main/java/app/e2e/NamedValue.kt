/*
 * Pairs a name string with a Checkpoint value, both read-only after construction.
 */
package app.e2e

class NamedValue(
    val name: String,
    val value: Checkpoint,
)
