/*
 * Deserializes objects while redirecting class names: registered renames come first, then normal
 * resolution, and then names in oldNames map to newClassName. fetchOldName extracts a class name
 * from resolution or cast failures.
 */
package com.zenvozo.ade.core.util.stream

import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

class MigrationObjectInputStream(
    val newClassName: String,
    val oldNames: List<String>,
    inputStream: InputStream,
) : ObjectInputStream(inputStream) {

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        renames[desc.name]?.let { return it }
        // Normal resolution failures are swallowed here so oldNames gets checked; any other name
        // re-runs super.resolveClass and throws.
        runCatching { super.resolveClass(desc) }.getOrNull()?.let { return it }
        return when (desc.name) {
            in oldNames -> Class.forName(newClassName)
            else -> super.resolveClass(desc)
        }
    }

    companion object {
        /**
         * Shared by every stream, so each registration affects all later resolveClass calls.
         */
        private val renames: MutableMap<String, Class<*>> = mutableMapOf()

        @JvmStatic
        fun registerRename(oldFqn: String, newClass: Class<*>) {
            renames[oldFqn] = newClass
        }

        @JvmStatic
        fun fetchOldName(e: Exception): String? {
            return when (e) {
                is ClassNotFoundException -> e.message
                is ClassCastException -> {
                    // Example: "a.Foo cannot be cast to b.Foo" yields "Foo"; different simple
                    // names yield null.
                    val classes = e.message?.split(" cannot be cast to ") ?: return null
                    if (classes.size != 2) return null
                    classes[0].substringAfterLast(".")
                        .takeIf { it == classes[1].substringAfterLast(".") }
                }

                else -> null
            }
        }
    }
}
