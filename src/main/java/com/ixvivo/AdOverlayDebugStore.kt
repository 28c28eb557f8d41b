/*
 * Keeps the latest ad-overlay status snapshot so one thread can publish it and another can read
 * it; update swaps in a whole immutable Snapshot.
 */
package com.ixvivo

object AdOverlayDebugStore {

    data class Snapshot(
        val tsMs: Long = 0L,
        val enabled: Boolean = false,
        val idleMs: Long = 0L,
        val idleTriggerMs: Long = 0L,
        val idleEligible: Boolean = false,
        val hasImage: Boolean = false,
        val showOverlay: Boolean = false,
        val blockers: String = "not_initialized"
    )

    @Volatile
    private var latest: Snapshot = Snapshot()

    fun update(snapshot: Snapshot) {
        latest = snapshot
    }

    fun read(): Snapshot = latest
}
