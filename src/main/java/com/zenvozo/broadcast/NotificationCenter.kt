/*
 * Routes notifications either synchronously to in-process observers or through
 * LocalBroadcastManager as intents carrying the notification class and payload. Each subscription
 * registers both a broadcast receiver for the given names and an instant observer in a shared
 * name-keyed map, so it hears both delivery modes. Receivers rebuild a notification from the
 * intent through its class's no-argument constructor. Unsubscribing unregisters the receiver,
 * drops the observer from every name, and clears its callback.
 */
package com.zenvozo.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.SDK

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object NotificationCenter {
	/**
	 * Maps each notification name to its instant observers; each set is a plain HashSet created on
	 * first subscribe.
	 */
	private val _observers = ConcurrentHashMap<String, MutableSet<InstantObserver>>()

	@JvmStatic
	fun sendNotification(notification : Notification<*>, instantly : Boolean) {
		if (instantly) {
			// Iterates a copy, so a callback that unsubscribes does not change the set being
			// walked.
			this._observers[notification.name]?.toList()?.forEach {
				it._onCome?.invoke(notification)
			}
		} else {
			LocalBroadcastManager.getInstance(SDK.getContext()).apply {
				val intent = Intent(notification.name)
				// The class is sent so receivers can instantiate it, which needs a no-argument
				// constructor on each subclass.
				intent.putExtra("clazz", notification::class.java)
				intent.putExtra("Notification.info", notification.info)
				this.sendBroadcast(intent)
			}
		}
	}

	@JvmStatic
	fun sendIntent(intent : Intent) {
		LocalBroadcastManager.getInstance(SDK.getContext()).apply {
			this.sendBroadcast(intent)
		}
	}

	fun subscribe(clazzes : Array<Class<Notification<*>>>, onCome : (Notification<*>) -> Unit) : IObservable.ISubscription {
		// Relies on simpleName matching the default notification name.
		return this.subscribeImpl(clazzes.map { it.simpleName }, onCome)
	}

	fun subscribe(notifications : Array<Notification<*>>, onCome : (Notification<*>) -> Unit) : IObservable.ISubscription {
		return this.subscribeImpl(notifications.map { it.name }, onCome)
	}

	private fun subscribeImpl(names : List<String>, onCome : (Notification<*>) -> Unit) : IObservable.ISubscription {
		val filter = IntentFilter().apply {
			names.forEach { this.addAction(it) }
		}
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent) {
				val info = intent.getSerializableExtra("Notification.info") as? Serializable
				intent.action?.let { action ->
					// 根据广播中携带的类重建通知实例
					@Suppress("UNCHECKED_CAST")
					val clazz  = intent.getSerializableExtra("clazz") as? Class<Notification<*>>
					// A missing or uncastable class extra yields no notification and no callback.
					val notification = clazz?.getDeclaredConstructor()?.newInstance()
					notification?.apply {
						this.name = action
						// A missing payload becomes an empty HashMap, so the merge below has a
						// target.
						this._info = info ?: HashMap<String, Any>()
					}
					notification?.apply {
						// info 为 HashMap 时, 把 extras 中可序列化的值合并进去
						@Suppress("UNCHECKED_CAST")
						val map = this.info as? HashMap<String, Any>
						// Every serializable extra, including clazz and Notification.info
						// themselves, is copied into a HashMap payload.
						intent.extras?.keySet()?.forEach { key -> (intent.extras?.get(key) as? Serializable)?.apply { map?.put(key, this) } }
						onCome(this)
					}
				}
			}
		}

		val manager = LocalBroadcastManager.getInstance(SDK.getContext())
		manager.registerReceiver(receiver, filter)

		val observer = InstantObserver(onCome)
		names.forEach {
			val set = this._observers[it] ?: HashSet<InstantObserver>().also { set0 -> this._observers[it] = set0 }
			set.add(observer)
		}

		return Subscription(names.toSet(), observer).apply {
			this.receiver = receiver
		}
	}

	private class InstantObserver(onCome: (Notification<*>) -> Unit) {
		@Volatile internal var _onCome : ((Notification<*>) -> Unit)? = onCome
	}

	private class Subscription(val names: Set<String>, observer: InstantObserver) : IObservable.ISubscription {
		@Volatile var receiver : BroadcastReceiver? = null
		@Volatile private var _observer : WeakReference<InstantObserver>? = WeakReference(observer)
		override fun unsubscribe() {
			this.receiver?.apply {
				val manager = LocalBroadcastManager.getInstance(SDK.getContext())
				manager.unregisterReceiver(this)
			}
			this.receiver = null
			this._observer?.get()?.apply {
				this@Subscription.names.forEach {
					this@NotificationCenter._observers[it]?.remove(this)
				}
				// Nulling the callback stops a copy already taken in sendNotification from
				// invoking it.
				this._onCome = null
			}
			this._observer = null
		}
	}
}
