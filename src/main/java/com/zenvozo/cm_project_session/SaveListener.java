/*
 * Receives the saving, saved and failed callbacks that ProjectManager.save relays from its save
 * interactor.
 */
package com.zenvozo.cm_project_session;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.cmprj.ProjectSource;

public interface SaveListener {
   void onSaving(ProjectSource source);

   void onSaved(ProjectSource source);

   void onFailed(Message message);
}
