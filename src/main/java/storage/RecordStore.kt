package storage

import android.content.Context

/**
 * Records of one model type kept on the device, in a preferences file named after the type and
 * keyed by record id.
 */
class RecordStore<T>(type: Class<T>, context: Context) {
    private val records = context.getSharedPreferences(type.simpleName, Context.MODE_PRIVATE)

    /** Deletes the record with that id, or every record when id is 0 and no key narrows it. */
    fun delete(id: Long, key: String?, value: String?) {
        val editor = records.edit()
        if (id == 0L && key == null) {
            editor.clear()
        } else {
            editor.remove(id.toString())
        }
        editor.commit()
    }
}
