/*
 * Sort modes for application lists. Each subclass picks one key per Application, and comparator
 * wraps that key, reversing the order when revert is set.
 */
package com.miretra.uninstaller.model

import java.util.Locale

sealed class SortOrder(val revert: Boolean) {

	protected abstract fun compare(application: Application): Comparable<*>

	class Name(revert: Boolean) : SortOrder(revert) {
		override fun compare(application: Application): Comparable<*> =
				application.name.toLowerCase(Locale.getDefault())
	}

	class FirstInstall(revert: Boolean) : SortOrder(revert) {
		override fun compare(application: Application): Comparable<*> =
				application.installTime ?: 0L
	}

	class Size(revert: Boolean) : SortOrder(revert) {
		/**
		 * Negation puts larger apps first when not reverted: sizes 5 and 9 become -5 and -9, so 9
		 * leads. A null size counts as 0.
		 */
		override fun compare(application: Application): Comparable<*> =
				-(application.size ?: 0)
	}

	/**
	 * Equality is by concrete subclass plus revert, so two separate Name(true) instances are
	 * equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is SortOrder) return false
		if (this::class.java != other::class.java) return false
		if (revert != other.revert) return false
		return true
	}

	override fun hashCode(): Int {
		var result = this::class.java.hashCode()
		result += revert.hashCode()
		return result
	}

	val comparator: Comparator<Application>
		get() = when (this.revert) {
			true -> compareBy<Application> { compare(it) }.reversed()
			else -> compareBy { compare(it) }
		}
}
