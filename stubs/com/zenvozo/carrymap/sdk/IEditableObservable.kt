// Stand-in for the map engine's IEditableObservable: an observable that takes new values (and is its own editor).
package com.zenvozo.carrymap.sdk

interface IEditableObservable<T> : IObservable<T> {
    fun accept(value: T, notify: Boolean = true)

    override val editor: IObservable.IEditor<T>?
        get() = object : IObservable.IEditor<T> {
            override fun accept(value: T, notify: Boolean) = this@IEditableObservable.accept(value, notify)
        }
}
