package event

/**
 * A value handed on once: the first value() gives it, later calls give null, so an observer that
 * is attached again does not act on it twice.
 */
class Event<T>(private val content: T) {
    private var handled = false

    fun value(): T? {
        if (handled) return null
        handled = true
        return content
    }
}
