/*
 * Pairs a location task with the state it reached when it was added or restarted.
 */
package com.zenvozo.carrymap.sdk

class LocationTaskEntry(val task: LocationTask, val state: LocationTask.State)
