/*
 * Stand-in (tests only): the base of the host content providers that Robolectric lacks
 * (CalendarProviderStub, MediaStoreProviderStub). Each URI path, less a numeric last segment, is
 * one table of an in-memory SQLite database that gains the (NUMERIC) columns inserts and updates name; a
 * numeric last segment addresses the row with that _id.
 */
package com.dorbevia.liuyao.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

open class TableProviderStub : ContentProvider() {
    private val db: SQLiteDatabase by lazy { SQLiteDatabase.create(null) }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    protected fun table(uri: Uri) = uri.pathSegments.filter { it.toLongOrNull() == null }.joinToString("_")

    private fun table(uri: Uri, values: ContentValues?): String = table(uri).also { table ->
        db.execSQL("CREATE TABLE IF NOT EXISTS $table (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
        val have = db.rawQuery("PRAGMA table_info($table)", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
        for (column in values?.keySet().orEmpty() - have) db.execSQL("ALTER TABLE $table ADD COLUMN $column NUMERIC")
    }

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return listOfNotNull("_id = ?", selection?.let { "($it)" }).joinToString(" AND ") to arrayOf(id.toString(), *args.orEmpty())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        db.insert(table(uri, values), "_id", values).takeIf { it >= 0 }?.let { ContentUris.withAppendedId(uri, it) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query(table(uri, null), projection, w, a, null, null, sort)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.update(table(uri, values), values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.delete(table(uri, null), w, a)
    }
}
