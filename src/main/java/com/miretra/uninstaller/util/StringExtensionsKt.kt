/*
 * Returns the start and exclusive end of query's first match, or null; "Camera" and "mer" give (2,
 * 5).
 */
@file:JvmName("StringExtensionsKt")

package com.miretra.uninstaller.util

fun CharSequence.findRange(
		query: String,
		ignoreCase: Boolean = true
): Pair<Int, Int>? =
		indexOf(string = query, ignoreCase = ignoreCase).let {
			when (it) {
				-1 -> null
				else -> Pair(it, it + query.length)
			}
		}
