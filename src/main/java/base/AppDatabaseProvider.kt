/*
 * Opens the Room database "local-database" once, applying AppDatabase.migration and rebuilding
 * destructively when no migration path fits, and keeps it in AppDatabase.instance for reuse.
 */
package base

import android.content.Context
import androidx.room.Room
import app.tramaeditorial.android.base.AppDatabase

class AppDatabaseProvider {
    // Builds the shared database on first use and reuses it afterwards
    fun getDatabase(context: Context): AppDatabase {
        return AppDatabase.instance ?: synchronized(this) {
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "local-database"
            )
                .addMigrations(AppDatabase.migration)
                .fallbackToDestructiveMigration()
                .build()

            // Storing the instance here lets the null check at the top return it on every later
            // call.
            AppDatabase.instance = instance
            instance
        }
    }
}
