/*
 * Shows each entry of the public items list as one TextView row inflated from item_log.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvovex.sender.R

class LogAdapter : RecyclerView.Adapter<TextViewHolder>() {
    @JvmField
    val items = ArrayList<CharSequence>()
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_log, parent, false) as TextView

        return TextViewHolder(view)
    }

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        holder.textView.text = items[position]
    }
}
