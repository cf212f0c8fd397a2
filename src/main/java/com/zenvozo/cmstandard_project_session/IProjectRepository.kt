/*
 * Contract for the current project's source and workspace, state-driven saving, renaming, stopping
 * auto-save and checking the file exists.
 */
package com.zenvozo.cmstandard_project_session

import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmprj.Workspace

interface IProjectRepository {
    fun projectRepoStopAutoSaving()
    val projectRepoSource: ProjectSource?
    val projectRepoWorkspace: Workspace?
    fun projectRepoSave(state: ProjectSavingState)
    fun projectRepoRename(newName: String)
    fun getProjectRepoFileExists(): Boolean
}
