/*
 * Contract between explorer fragments and their host: the drawer toggle, the current fragment,
 * requests to show another explorer fragment, and mode flags that shape the explorer.
 */
package com.zenvozo.cm_library;

import android.os.Bundle;

import com.zenvozo.ade.ui.controll.drawer.event.toggle.EndDrawerToggle;

public interface Navigation {

	EndDrawerToggle getToggle();

	ExplorerFragment getFragment();

	void setFragment(Class<? extends ExplorerFragment> cls, Bundle args);

	void setFragment(Class<? extends ExplorerFragment> cls, Bundle args,
					 boolean isViewMode, boolean isFromPlusButton);

	boolean isAddMode();

	boolean isFromPlusButton();

	boolean isAddBasemapMode();

	boolean isMultiChoiceMode();

	boolean isShowRefresh();

	boolean isShowSearch();

}
