package views

import android.view.View

object ViewFinder {
    @JvmStatic
    fun findView(root: View, id: Int): View? = root.findViewById(id)
}
