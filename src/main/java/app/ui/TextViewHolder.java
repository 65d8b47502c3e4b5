/*
 * Holds the TextView that forms one RecyclerView row, so adapters can set its text without looking
 * it up again.
 */
package app.ui;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {

   public final TextView textView;

   public TextViewHolder(TextView textView) {
      super(textView);
      this.textView = textView;
   }
}
