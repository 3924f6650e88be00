/*
 * Room database with a servers table and a notifications table, reached through one shared AppDB.
 * ServerDao reads servers by id, all in id order, or as LiveData that emits again on each table
 * change. It replaces the stored list by deleting all rows and inserting the new ones.
 * NotificationDao stores push messages, counts the unread, lists them newest first, marks all read
 * and deletes one by id.
 */
package com.brilelin.ovpn.data.db

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brilelin.ovpn.data.models.Notification
import com.brilelin.ovpn.data.models.Server
import repository.NotificationRepository

@Dao
interface ServerDao {
    /**
     * Returns null when no row has the id, as for AUTO_ID when no server carries -1.
     */
    @Query("SELECT * FROM servers WHERE id = :id")
    fun getById(id: Int): Server?

    @Query("SELECT * FROM servers ORDER BY id")
    fun getAll(): List<Server>

    @Query("SELECT * FROM servers ORDER BY id")
    fun observeAll(): LiveData<List<Server>>

    @Query("DELETE FROM servers")
    fun deleteAll()

    /**
     * The default conflict strategy aborts, so inserting an id already stored throws; replacing
     * the list needs deleteAll before it.
     */
    @Insert
    fun insertAll(servers: List<Server>)
}

@Dao
interface NotificationDao {
    /**
     * Returns the generated row id.
     */
    @Insert
    fun insert(notification: Notification): Long

    /** Unread ones. */
    @Query("SELECT COUNT(*) FROM notifications WHERE seen = 0")
    fun count(): Int

    @Query("SELECT * FROM notifications ORDER BY receiveTime DESC")
    fun getAll(): List<Notification>

    @Query("UPDATE notifications SET seen = 1")
    fun markAllAsRead()

    /**
     * An id with no row deletes nothing.
     */
    @Query("DELETE FROM notifications WHERE id = :id")
    fun delete(id: Long)
}

@Database(entities = [Server::class, Notification::class], version = 1, exportSchema = false)
abstract class AppDB : RoomDatabase() {
    abstract fun serverDao(): ServerDao

    abstract fun notificationDao(): NotificationDao

    /**
     * A new repository on each call, over the same DAO.
     */
    fun notificationRepository() = NotificationRepository(notificationDao())

    companion object {
        // Volatile plus the second check inside synchronized makes concurrent first calls build
        // only one database.
        @Volatile
        private var instance: AppDB? = null

        fun getInstance(context: Context): AppDB = instance ?: synchronized(this) {
            // Only the application context is kept, so the singleton holds no activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDB::class.java, "app.db").build()
                .also { instance = it }
        }
    }
}
