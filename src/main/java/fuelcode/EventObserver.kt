package fuelcode

import androidx.lifecycle.Observer
import event.Event

/** Hands each event of a LiveData to the given block. */
class EventObserver<T>(private val onEvent: (Event<T>?) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        onEvent(event)
    }
}
