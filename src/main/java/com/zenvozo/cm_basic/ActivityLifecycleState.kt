package com.zenvozo.cm_basic

/**
 * Represents the lifecycle stages for activities
 */
enum class ActivityLifecycleState {
    /**
     * Listed in the order an activity moves toward the foreground.
     */
    CREATED,
    STARTED,
    RESUMED
}
