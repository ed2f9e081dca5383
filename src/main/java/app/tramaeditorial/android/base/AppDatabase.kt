/*
 * Declares a Room database with one cart table, keyed by item id and holding a quantity, plus the
 * migration from schema version 1 to 2.
 */
package app.tramaeditorial.android.base

import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import base.AppDatabaseProvider

@Entity
data class CartItem(@PrimaryKey val id: Long, val quantity: Int)

@Database(entities = [CartItem::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        @Volatile
        var instance: AppDatabase? = null
        val provider = AppDatabaseProvider()

        // Version 1 kept no quantity
        val migration = object : Migration(1, 2) {
            // The DEFAULT is what lets a NOT NULL column be added at all: SQLite refuses to add a
            // non-null column without a default, and existing rows get quantity 1.
            override fun migrate(db: SupportSQLiteDatabase) =
                db.execSQL("ALTER TABLE CartItem ADD COLUMN quantity INTEGER NOT NULL DEFAULT 1")
        }
    }
}
