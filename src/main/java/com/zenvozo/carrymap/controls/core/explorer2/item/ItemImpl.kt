/*
 * Gives the fallback behaviour of an entry: every property comes from the source or is empty, and
 * subclasses such as Directory override only what they have.
 */
package com.zenvozo.carrymap.controls.core.explorer2.item

import com.zenvozo.ade.core.util.code.Reduction
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.state.State
import java.io.Serializable

/**
 * An entry made from its source: named after it, without description, state or preview until a
 * subclass gives them.
 */
open class ItemImpl(source: Source) : Item, Serializable {

    override val source: Source = source

    /**
     * A source without a name gives an empty name, so sorting and searching never get null.
     */
    override val name: CharSequence
        get() = source.name ?: ""

    override val description: CharSequence?
        get() = null

    override val isDirectory: Boolean
        get() = false

    override val state: State?
        get() = null

    override val priority: Int
        get() = 0

    @Throws(InterruptedException::class)
    override fun loadPreview(width: Int, height: Int): Preview? = null

    /**
     * Searching looks at the name only, not the description or the source's type.
     */
    override fun filterBy(pattern: String): Boolean = Reduction.search(pattern, name.toString(), false)

    companion object {
        private const val serialVersionUID = 1L
    }
}
