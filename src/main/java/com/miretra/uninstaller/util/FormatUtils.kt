/*
 * Formats a byte count as a rounded whole number plus a localized unit label; null gives an empty
 * string.
 */
package com.miretra.uninstaller.util

import android.content.Context
import com.miretra.uninstaller.R
import kotlin.math.pow
import kotlin.math.roundToInt

object FormatUtils {
	private enum class XBYTES(val value: Int) {
		BYTES(R.string.bytes),
		KILOBYTES(R.string.kilobytes),
		MEGABYTES(R.string.megabytes),
		GIGABYTES(R.string.gigabytes)
	}

	fun getFormatedSizeFromBytes(context: Context, size: Long?): String {
		if (size != null) {
			// Zero is replaced by 1 so the modulo below never divides by zero.
			var unit = size.takeIf { it != 0L } ?: 1L
			var counter = 0
			// 1000 % unit stays at 1000 as long as unit is larger than 1000
			while (1000L % unit >= 1000L) {
				unit /= 1000L
				counter++
			}
			val unitString = context.resources.getString(XBYTES.values()[counter].value)
			return (size / 1000.0.pow(counter)).roundToInt().toString() + unitString
		} else {
			return ""
		}
	}
}
