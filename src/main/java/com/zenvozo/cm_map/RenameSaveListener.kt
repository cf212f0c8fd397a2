/*
 * Save listener used by onSaveProject's rename: on success it stores the manager's current source
 * in the repository and moves the graphic-notes file; failures and progress are ignored.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.message.Message
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_project_session.SaveListener
import com.zenvozo.cmprj.ProjectSource

class RenameSaveListener(
    private val presenter: MapScenePresenter,
    private val projectManager: ProjectManager,
) : SaveListener {
    override fun onSaved(source: ProjectSource?) {
        presenter.projectSourceRepository.projectSource = projectManager.source
        presenter.updateGraphicNotesFile()
    }

    override fun onFailed(message: Message?) {
    }

    override fun onSaving(source: ProjectSource?) {
    }
}
