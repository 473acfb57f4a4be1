/*
 * Supplies list rows by inflating the given layout and filling its text and image views with the
 * resource ids found at the row's index in the names and images arrays.
 */
package eyes.careyou.vesel4ak;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class SettingsAdapter extends BaseAdapter {

    private Context context;
    private int[] names;
    private int[] images;
    private int resId;

    SettingsAdapter(Context context, int[] names, int[] images, int resId) {
        this.context = context;
        this.names = names;
        this.images = images;
        this.resId = resId;
    }

    @Override
    public int getCount() {
        // Fixed at two rows rather than read from the arrays, so both arrays need at least two
        // entries or getView throws ArrayIndexOutOfBoundsException.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows skip inflation, but text and image are set again on every call so a reused
        // row never keeps its old content.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resId, viewGroup, false);
        }
        TextView textView = view.findViewById(R.id.settings_text);
        ImageView imageView = view.findViewById(R.id.settings_img1);
        textView.setText(names[i]);
        imageView.setImageResource(images[i]);
        return view;
    }
}
