// Stand-in for the map engine's ISerializableObservable: an observable whose value can be serialized with it.
package com.zenvozo.carrymap.sdk

import java.io.Serializable

interface ISerializableObservable<T : Serializable> : IObservable<T>, Serializable
