/*
 * Callback type that receives the result of creating a project.
 */
@file:JvmName("ProjectSavingStateKt")

package com.zenvozo.cmstandard_project_session

internal typealias Callback = (ProjectCreateResult)->Unit
