/*
 * Room row of one push message: an id of 0 lets Room assign the next one on insert, receiveTime
 * holds epoch milliseconds, and seen marks it read.
 */
package com.brilelin.ovpn.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A received push message. */
@Entity(tableName = "notifications")
class Notification {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var title: String = ""
    var body: String = ""
    var receiveTime: Long = 0
    var seen: Boolean = false
}
