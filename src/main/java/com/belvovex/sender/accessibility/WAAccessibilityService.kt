/*
 * Watches WhatsApp's accessibility events. While the sender holds a current row, it searches the
 * active window for the com.whatsapp:id/send view, clicks it and clears ActivityHolder.current.
 * BirthdayScheduler's loop polls for that cleared field as the sign of success. The enabled flag
 * follows the service's connect and unbind.
 */
package com.belvovex.sender.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.birthday.ActivityHolder

/** Presses WhatsApp's send button for the row that the sender has opened. */
class WAAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        enabled = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        enabled = false
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Events from other apps, or from WhatsApp when no row is waiting, are ignored.
        if (event.packageName?.toString() != "com.whatsapp" || ActivityHolder.current == null) return
        val root = rootInActiveWindow ?: return
        val send = findSendButton(root) ?: return
        send.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        // Clearing current after the click ends the scheduler's wait for this row. Later events
        // then return at the first check, so no second click follows.
        ActivityHolder.current = null
    }

    private fun findSendButton(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // The search is depth-first and returns the first node whose id matches.
        if (node.viewIdResourceName == "com.whatsapp:id/send") return node
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { findSendButton(it) }?.let { return it }
        }
        return null
    }

    override fun onInterrupt() {
    }

    companion object {
        /** True while the system has the service connected. */
        @JvmField
        var enabled = false
    }
}
