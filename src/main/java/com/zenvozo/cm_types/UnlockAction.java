/*
 * Defines an unlock action with a password-lock icon and a localized label. When performed, it
 * passes the LockedItem argument to the handler's onUnlock callback.
 */
package com.zenvozo.cm_types;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.LockedItem;
import com.zenvozo.cm_icons.SimpleIconName;

public class UnlockAction extends Action {
	public UnlockAction() {
		super(SimpleIconName.img_catalog_lock_password.cell(),
				ADE.getString(R.string.action_unlock));
	}

	@Override
	protected void onPerform(ActionHandler handler, Object arg) {
		// The handler must implement UnlockAction.Handler and the argument must be a LockedItem,
		// or these casts throw ClassCastException.
		Handler h = (Handler) handler;
		h.onUnlock(this, (LockedItem) arg);
	}

	public static interface Handler<Type extends LockedItem> extends
			ActionHandler {
		public void onUnlock(UnlockAction action, Type item);
	}
}
