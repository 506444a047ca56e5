package views

import android.view.View

/** Finds a view by id inside an inflated layout. */
object ViewLookup {
    fun findChildById(root: View, id: Int): View? = root.findViewById(id)
}
