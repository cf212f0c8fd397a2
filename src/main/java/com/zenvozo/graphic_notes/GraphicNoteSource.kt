package com.zenvozo.graphic_notes

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource
import com.zenvozo.carrymap.controls.core.state.State

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * The graphic notes of a project: the notes file in the project's directory. The directory
 * follows the project when it is saved elsewhere.
 */
class GraphicNoteSource(projectDir: String) : DeletedSource {

    var directory: File = File(projectDir)

    val file: File
        get() = File(directory, GraphicNote.FileName)

    override fun getPointer(): String = file.absolutePath

    override fun getType(): String = TYPE

    override fun getName(): String = ADE.getString(R.string.graphic_notes_layer_name)

    override fun getUid(): String =
        UUID.nameUUIDFromBytes(pointer.toByteArray(StandardCharsets.UTF_8)).toString()

    override fun getThumbnail(): Int = 0

    override fun getState(): State? = null

    override fun reset() {}

    override fun exists(): Boolean = file.exists()

    override fun delete(): Boolean = file.delete()

    override fun equals(other: Any?): Boolean = other is GraphicNoteSource && other.file == file

    override fun hashCode(): Int = file.hashCode()

    companion object {
        private const val serialVersionUID = 1L

        /** The same as GraphicNoteLayer.TYPE_ID. */
        const val TYPE = "GraphicNotes"
    }
}
