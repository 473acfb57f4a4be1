// Stand-in for the TTFancyGifDialog library, which no registry here serves: a dialog with an image, a title,
// a message and two coloured buttons, each of which calls its listener and dismisses the dialog.
package com.bestsoft32.tt_fancy_gif_dialog_lib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TTFancyGifDialog {
    private TTFancyGifDialog() {
    }

    public static class Builder {
        private final Activity activity;
        private String title, message, positiveText, negativeText;
        private String positiveColor = "#000000", negativeColor = "#000000";
        private int gifResource;
        private boolean cancellable = true;
        private TTFancyGifDialogListener positive, negative;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setMessage(String message) { this.message = message; return this; }

        public Builder setPositiveBtnText(String text) { positiveText = text; return this; }

        public Builder setPositiveBtnBackground(String color) { positiveColor = color; return this; }

        public Builder setNegativeBtnText(String text) { negativeText = text; return this; }

        public Builder setNegativeBtnBackground(String color) { negativeColor = color; return this; }

        public Builder setGifResource(int resource) { gifResource = resource; return this; }

        public Builder isCancellable(boolean cancellable) { this.cancellable = cancellable; return this; }

        public Builder OnPositiveClicked(TTFancyGifDialogListener listener) { positive = listener; return this; }

        public Builder OnNegativeClicked(TTFancyGifDialogListener listener) { negative = listener; return this; }

        public Dialog build() {
            Dialog dialog = new Dialog(activity);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackgroundColor(Color.WHITE);
            ImageView image = new ImageView(activity);
            image.setImageResource(gifResource);
            root.addView(image);
            root.addView(text(title, 20));
            root.addView(text(message, 16));
            LinearLayout buttons = new LinearLayout(activity);
            buttons.addView(button(dialog, negativeText, negativeColor, negative));
            buttons.addView(button(dialog, positiveText, positiveColor, positive));
            root.addView(buttons);
            dialog.setContentView(root);
            dialog.setCancelable(cancellable);
            dialog.show();
            return dialog;
        }

        private TextView text(String value, int size) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(Color.BLACK);
            view.setPadding(24, 12, 24, 12);
            return view;
        }

        private Button button(Dialog dialog, String label, String color, TTFancyGifDialogListener listener) {
            Button button = new Button(activity);
            button.setText(label);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.parseColor(color));
            button.setOnClickListener(v -> {
                if (listener != null) listener.OnClick();
                dialog.dismiss();
            });
            return button;
        }
    }
}
