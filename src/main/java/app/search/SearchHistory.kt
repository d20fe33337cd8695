/*
 * Keeps recent search keywords in a SQLite table opened through SearchHistoryDbHelper. addKeyword
 * moves a repeated keyword to the top by deleting its old row before inserting. getHistory reads
 * the rows back newest first by id.
 */
package app.search

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.adapter.SearchHistoryAdapter.SearchHistoryItem

class SearchHistory(context: Context) {
    val tableName: String = SearchHistoryDbHelper.TABLE_NAME
    var dbHelper: SearchHistoryDbHelper? = SearchHistoryDbHelper(context)
    var database: SQLiteDatabase? = dbHelper!!.writableDatabase

    /**
     * Returns 1 when the insert succeeds and 2 when insert reports -1.
     */
    fun addKeyword(content: String?, type: Int): Int {
        val history = getHistory()
        // Drop an existing entry with the same content so the new one is stored on top
        for (item in history) {
            // The content column is UNIQUE, so inserting "kotlin" a second time without this
            // delete would fail; after the delete, the new row gets a larger id and sorts first.
            if (item.content == content) {
                item.id?.let { deleteById(it) }
            }
        }

        val values = ContentValues()
        values.put("content", content)
        values.put("type", type)
        val id = database!!.insert(tableName, null, values)
        return if (id != -1L) 1 else 2
    }

    fun deleteById(id: Int) {
        val whereArgs = arrayOf(id.toString())
        database!!.delete(tableName, "id=?", whereArgs)
    }

    fun clearAll() {
        database!!.delete(tableName, null, null)
    }

    @SuppressLint("Range")
    fun getHistory(): List<SearchHistoryItem> {
        val list: MutableList<SearchHistoryItem> = ArrayList()
        // Ordering by id descending puts the most recently inserted keyword first.
        val cursor = database!!.query(tableName, null, null, null, null, null, "id desc")
        while (cursor.moveToNext()) {
            val item = SearchHistoryItem(0, "", 0)
            item.id = cursor.getInt(cursor.getColumnIndex("Id"))
            item.content = cursor.getString(cursor.getColumnIndex("content"))
            item.type = cursor.getInt(cursor.getColumnIndex("type"))
            list.add(item)
        }
        cursor.close()
        return list
    }
}
