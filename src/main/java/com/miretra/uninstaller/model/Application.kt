/*
 * Immutable record of one installed app: its label, package, install time and size.
 */
package com.miretra.uninstaller.model

data class Application(
		val name: String,
		val packageName: String,
		val installTime: Long?,
		val size: Long?
)
