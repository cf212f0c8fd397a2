/*
 * Identifies a dialog and tells which policy applies when a dialog with an equal key is requested.
 * The two singletons are equal only to themselves, and CUSTOM keys compare by their key string.
 */
package com.zenvozo.cm_dialog

sealed class DialogKey{

    /**
     * PARALLEL_PROGRESS and DEFAULT have fixed policies; CUSTOM returns whatever it was built
     * with.
     */
    val behavior: Behavior get() {

        return when(this){
            is PARALLEL_PROGRESS -> Behavior.PREFER_SHOWED
            is CUSTOM -> {
                _behavior
            }
            is DEFAULT ->{
                Behavior.DISMISS_SHOWED
            }
        }
    }

    /**
     * Behavior is ignored here, so two CUSTOM keys with the same string but different behaviors
     * are equal.
     */
    override fun equals(other: Any?): Boolean {

        if(other !is DialogKey)
            return false

        when(other){
            is DEFAULT -> return this is DEFAULT
            is PARALLEL_PROGRESS -> return this is PARALLEL_PROGRESS
            is CUSTOM ->{
                if (this is CUSTOM){
                    return other.key == this.key
                }
                else
                    return false
            }
        }

    }

    /**
     * This matches equals because equal keys always share a class, but all CUSTOM keys share one
     * hash value.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    object PARALLEL_PROGRESS: DialogKey()
    object DEFAULT: DialogKey()

    /**
     * @param key key of dialog. Two equal keys mean that the dialogs are identical
     */
    class CUSTOM(val key: String, internal val _behavior: Behavior): DialogKey()

    enum class Behavior{
        SHOW_ALWAYS, DISMISS_SHOWED, PREFER_SHOWED
    }

}
