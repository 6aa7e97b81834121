/*
 * Turns an e2e script into commands, each a verb checked against a fixed set with the rest of the
 * line as its argument.
 */
package ge.devtool.app.e2e.engine

/** One e2e script: [name] and [suite] tell where it comes from. */
data class E2eFlowInput(val name: String, val suite: String, val script: String)

data class FlowCommand(val verb: String, val argument: String)

/** Reads e2e scripts: one `verb [argument]` command a line; blank lines and `#` comments are skipped. */
class FlowCommandParser(private val stressingDefaultAt: Boolean) {
    /** @throws IllegalArgumentException on a line whose verb is not a known command. */
    fun parse(input: E2eFlowInput): List<FlowCommand> =
        input.script.lines().withIndex()
            .filter { (_, line) -> line.isNotBlank() && !line.trimStart().startsWith("#") }
            .map { (index, line) ->
                val verb = line.trim().substringBefore(' ')
                // The index counts skipped lines too, so the message names the script's own line
                // number: in "back\ndance" it is 2.
                require(verb in VERBS) { "${input.name}:${index + 1}: unknown command '$verb'" }
                // The argument is what follows the first space, trimmed; a verb on its own gets
                // "".
                FlowCommand(verb, line.trim().substringAfter(' ', "").trim())
            }

    private companion object {
        val VERBS = setOf("launch", "tap", "type", "swipe", "wait", "assert", "back")
    }
}
