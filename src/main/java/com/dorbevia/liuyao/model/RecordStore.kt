/*
 * Stores a list of CastRecord as one UTF-8 JSON array in a file through AtomicFile, and serializes
 * every read and write on one lock. change reads the list, lets the caller edit it in place,
 * writes it back and returns a copy, all under a single lock hold, so concurrent edits cannot
 * overwrite each other. savePlan runs such a change on its own single-thread dispatcher. A missing
 * file reads as an empty list.
 */
package com.dorbevia.liuyao.model

import android.util.AtomicFile
import com.dorbevia.liuyao.engine.jsonCodec
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

class RecordStore(val file: File) {
    private val lock = Any()
    private val atomic = AtomicFile(file)
    private val serializer = ListSerializer(CastRecord.serializer())
    private val background = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "liuyao-records")
    }.asCoroutineDispatcher()

    fun read(): List<CastRecord> = synchronized(lock) { readUnlocked() }

    fun write(records: List<CastRecord>) = synchronized(lock) { writeUnlocked(records) }

    fun change(mutation: (MutableList<CastRecord>) -> Unit): List<CastRecord> = synchronized(lock) {
        val records = readUnlocked().toMutableList()
        mutation(records)
        writeUnlocked(records)
        records.toList()
    }

    /**
     * If no record has this id, RecordFailure.deleted leaves change before writeUnlocked runs, so
     * nothing is written.
     */
    suspend fun savePlan(id: String, text: String): Unit = withContext(background) {
        change { records ->
            val index = records.indexOfFirst { it.id == id }
            if (index < 0) throw RecordFailure.deleted
            records[index] = records[index].copy(actionPlan = text)
        }
    }

    private fun readUnlocked(): List<CastRecord> {
        if (!file.exists()) return emptyList()
        // A directory or other non-file at the path is an error, not an empty store.
        if (!file.isFile) throw IOException("record store is not a regular file")
        return try {
            val bytes = atomic.readFully()
            jsonCodec.decodeFromString(serializer, String(bytes, Charsets.UTF_8))
        } catch (error: FileNotFoundException) {
            // The error is rethrown only while the file still exists; if the file disappeared
            // during the read, the store reads as empty.
            if (file.exists()) throw error
            emptyList()
        }
    }

    private fun writeUnlocked(records: List<CastRecord>) {
        file.parentFile?.mkdirs()
        val stream = atomic.startWrite()
        try {
            stream.write(jsonCodec.encodeToString(serializer, records).toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite drops the partial output, so the file keeps its previous contents.
            atomic.failWrite(stream)
            throw error
        }
        // A leftover ".new" file means the atomic rename did not take place.
        val temporary = File(file.path + ".new")
        // The write also counts as failed when the target path is no longer a regular file.
        if (temporary.exists() || !file.isFile) {
            temporary.delete()
            throw IOException("record store rename failed")
        }
    }
}
