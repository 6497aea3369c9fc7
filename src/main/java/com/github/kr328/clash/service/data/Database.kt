package com.github.kr328.clash.service.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.kr328.clash.common.Global
import java.util.UUID

data class Imported(val uuid: UUID, val name: String, val url: String, val ageSecretKey: String?, val createdAt: Long)

data class Selection(val uuid: UUID, val proxy: String, val selected: String)

class Database private constructor(val context: Context) : SQLiteOpenHelper(context, "profiles.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE imported (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, url TEXT NOT NULL, age_secret_key TEXT, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE selections (uuid TEXT NOT NULL, proxy TEXT NOT NULL, selected TEXT NOT NULL, PRIMARY KEY (uuid, proxy))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun openSelectionProxyDao() = SelectionProxyDao(writableDatabase)

    companion object {
        private var instance: Database? = null

        // One helper per application, so a new application instance gets its own database.
        val database: Database
            @Synchronized get() = instance?.takeIf { it.context === Global.application }
                ?: Database(Global.application).also { instance = it }
    }
}

class ImportedDao {
    private val db get() = Database.database.writableDatabase

    fun queryByUUID(uuid: UUID): Imported? = query("SELECT * FROM imported WHERE uuid = ?", uuid.toString()).firstOrNull()

    fun queryAll(): List<Imported> = query("SELECT * FROM imported ORDER BY created_at")

    fun insert(imported: Imported) {
        val values = ContentValues().apply {
            put("uuid", imported.uuid.toString())
            put("name", imported.name)
            put("url", imported.url)
            put("age_secret_key", imported.ageSecretKey)
            put("created_at", imported.createdAt)
        }
        db.insertWithOnConflict("imported", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun query(sql: String, vararg args: String): List<Imported> = db.rawQuery(sql, args).use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            Imported(
                UUID.fromString(it.getString(0)), it.getString(1), it.getString(2),
                if (it.isNull(3)) null else it.getString(3), it.getLong(4),
            )
        }.toList()
    }
}

class SelectionProxyDao(private val db: SQLiteDatabase) {
    fun querySelections(uuid: UUID): List<Selection> =
        db.rawQuery("SELECT proxy, selected FROM selections WHERE uuid = ?", arrayOf(uuid.toString())).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map { Selection(uuid, it.getString(0), it.getString(1)) }.toList()
        }

    fun setSelected(selection: Selection) {
        val values = ContentValues().apply {
            put("uuid", selection.uuid.toString())
            put("proxy", selection.proxy)
            put("selected", selection.selected)
        }
        db.insertWithOnConflict("selections", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteSelections(uuid: UUID, proxies: List<String>) {
        proxies.forEach { db.delete("selections", "uuid = ? AND proxy = ?", arrayOf(uuid.toString(), it)) }
    }
}
