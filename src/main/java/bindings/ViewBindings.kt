package bindings

import android.view.View

/** Finds a typed view by id inside an inflated layout. */
object ViewBindings {
    fun <T : View> findChildViewById(root: View, id: Int): T? = root.findViewById(id)
}
