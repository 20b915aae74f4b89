/*
 * Runs onEventChanged once per Event; null events and events already claimed are skipped.
 */
package com.miretra.uninstaller.util

import androidx.lifecycle.Observer

class EventObserver<T>(
		val onEventChanged: (T) -> Unit
) : Observer<Event<T>> {
	override fun onChanged(item: Event<T>?) {
		item?.get()?.let {
			onEventChanged(it)
		}
	}
}
