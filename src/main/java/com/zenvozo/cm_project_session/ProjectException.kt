/*
 * Exception whose only payload is an integer resource id, read when a save fails.
 */
package com.zenvozo.cm_project_session

class ProjectException(
        val rid: Int): Exception()
