package com.zenvozo.ade.ui.screen;

/**
 * Marks a screen (an Activity) for code that only gets a Context.
 */
public interface IActivity {
}
