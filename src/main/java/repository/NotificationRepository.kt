/*
 * Passes notification reads and the mark-all-read update straight to the DAO, with no caching.
 */
package repository

import com.brilelin.ovpn.data.db.NotificationDao
import com.brilelin.ovpn.data.models.Notification

class NotificationRepository(private val dao: NotificationDao) {
    fun getAll(): List<Notification> = dao.getAll()

    fun markAllAsRead() = dao.markAllAsRead()
}
