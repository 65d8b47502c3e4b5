package app.ui;

import android.widget.TextView;

import d1.g1;

public final class TextViewHolder extends g1 {

   public final TextView textView;

   public TextViewHolder(TextView textView) {
      super(textView);
      this.textView = textView;
   }
}
