/*
 * Defines a lock action with a lock icon and a localized label. When performed, it forwards the
 * LockedItem argument to the handler's onLock callback.
 */
package com.zenvozo.cm_types;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.LockedItem;
import com.zenvozo.cm_icons.SimpleIconName;

public class LockAction extends Action {
	public LockAction() {
		super(SimpleIconName.img_catalog_lock_password_open.cell(),
				ADE.getString(R.string.action_lock));
	}

	@Override
	protected void onPerform(ActionHandler handler, Object arg) {
		// The handler must implement LockAction.Handler and the argument must be a LockedItem, or
		// these casts throw ClassCastException.
		Handler h = (Handler) handler;
		h.onLock(this, (LockedItem) arg);
	}

	public static interface Handler<Type extends LockedItem> extends
			ActionHandler {
		public void onLock(LockAction action, Type item);
	}
}
