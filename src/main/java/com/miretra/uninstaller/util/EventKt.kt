/*
 * Wrap a value in a fresh Event and post it via postValue; the Unit form signals without a
 * payload.
 */
@file:JvmName("EventKt")

package com.miretra.uninstaller.util

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<Event<T>>.postEvent(item: T) =
		postValue(Event(item))

fun MutableLiveData<Event<Unit>>.postEvent() =
		postValue(Event(Unit))
