/*
 * Wraps a value so that get hands it out once and returns null afterwards, while peek always
 * returns it.
 */
package com.miretra.uninstaller.util

class Event<out T>(
		private val item: T
) {
	private var claimed: Boolean = false

	fun get(): T? = when (claimed) {
		true -> null
		else -> item
	}.also {
		claimed = true
	}

	fun peek() = item
}
