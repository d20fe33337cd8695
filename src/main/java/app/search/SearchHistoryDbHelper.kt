/*
 * Opens the search history database and creates its one table, which has an autoincrement Id, a
 * unique content column and a type.
 */
package app.search

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SearchHistoryDbHelper(var context: Context) :
	SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
	
	companion object {
	 const 	val DATABASE_VERSION = 1
	 const 	val DATABASE_NAME = "studySearch.db"
		const val TABLE_NAME = "study_search_table"
	}


	override fun onCreate(database: SQLiteDatabase?) {
		database?.execSQL("create table if not exists $TABLE_NAME (Id integer primary key autoincrement,  content varchar(100) UNIQUE, type integer)")
	}

	override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
		// On a version change the table is dropped and rebuilt, so any stored history is lost.
		database!!.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
		onCreate(database)
	}
}
