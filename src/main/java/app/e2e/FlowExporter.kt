package app.e2e

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object FlowExporter {

    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Writes a zip at [file]. A null [jsonData] produces an empty-object payload.
     * Returns the zip file, or whatever exception escaped.
     */
    fun export(jsonData: String?, file: File): Result<File> = runCatching {
        Bootstrap.ensureFactory()
        val payloadString = jsonData
            ?.let { json.encodeToString(FlowDocument.serializer(), FlowDecoder.decode(it).build()) }
            ?: "{}"

        // use closes the zip even when writing throws, and runCatching turns that exception into a
        // failed Result.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { zip ->
            zip.putNextEntry(ZipEntry("flows_data.json"))
            // Kotlin's toByteArray defaults to UTF-8, so the entry holds UTF-8 JSON.
            zip.write(payloadString.toByteArray())
            zip.closeEntry()
        }

        file
    }
}
