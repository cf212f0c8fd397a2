package com.zenvozo.carrymap.controls.core.action;

/**
 * Marks what performs actions. Each action declares a Handler sub-interface with the callback it
 * needs, and its handler must implement that.
 */
public interface ActionHandler {
}
