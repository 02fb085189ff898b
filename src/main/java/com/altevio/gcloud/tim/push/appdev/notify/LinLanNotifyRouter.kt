/*
 * Passes a notification-tap target inside the process. `offerChat` or `offerCall` writes pending
 * fields and then emits a signal that carries no data. A subscriber must call `consumeChat` or
 * `consumeCall`, and each returns the intent once.
 */
package com.altevio.gcloud.tim.push.appdev.notify

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 通知点击意图的进程内路由。
 *
 * 意图先写入 pending 字段，再经 [events] 通知订阅方；订阅方通过 [consumeChat] / [consumeCall]
 * 取走一次，取走后即清空。
 */
object LinLanNotifyRouter {

    /**
     * With replay 0, a signal sent while nobody collects is lost, but the pending fields still
     * hold the data. The buffer of 8 lets `tryEmit` succeed without suspending.
     */
    private val _events = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 8)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    /** 记录聊天意图并通知订阅方。 */
    fun offerChat(peerId: String, isGroup: Boolean, title: String) {
        pendingPeerId = peerId
        pendingIsGroup = isGroup
        pendingTitle = title
        // A chat tap replaces a pending call, so `consumeCall` returns false after it.
        pendingIsCall = false
        _events.tryEmit(Unit)
    }

    /** 记录来电意图并通知订阅方。 */
    fun offerCall() {
        pendingIsCall = true
        // Clearing the peer makes `consumeChat` return null until the next `offerChat`.
        pendingPeerId = null
        _events.tryEmit(Unit)
    }

    // 待消费的意图数据，由 consumeChat / consumeCall 读取。
    @Volatile var pendingPeerId: String? = null
    @Volatile var pendingIsGroup: Boolean = false
    @Volatile var pendingTitle: String = ""
    @Volatile var pendingIsCall: Boolean = false

    /** 消费一次 pending 聊天数据，消费后立刻清空，避免重复消费；标题为空时用 peerId。 */
    fun consumeChat(): Triple<String, Boolean, String>? {
        val id = pendingPeerId ?: return null
        val group = pendingIsGroup
        // For example, peer "u1" with title "" gives ("u1", false, "u1").
        val title = pendingTitle.ifBlank { id }
        // Only the peer is cleared, which is enough because `consumeChat` checks only the peer.
        // The stale group and title are overwritten by the next `offerChat`.
        pendingPeerId = null
        return Triple(id, group, title)
    }

    /**
     * Returns true at most once for each `offerCall`.
     */
    fun consumeCall(): Boolean {
        if (!pendingIsCall) return false
        pendingIsCall = false
        return true
    }
}
