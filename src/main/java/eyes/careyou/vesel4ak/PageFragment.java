/*
 * One page of an introduction pager. The page index passed to newInstance selects an entry from
 * three parallel arrays for the image, body text and header. onCreateView then restyles each of
 * the four pages: page 0 is a title page in the bundled font, pages 1 and 2 play looping Lottie
 * animations over a black or orange background, and page 3 shows a teal background.
 */
package eyes.careyou.vesel4ak;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;

public class PageFragment extends Fragment {
    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    private int position;
    /**
     * The three arrays are indexed by the page, so only pages 0 to 3 are valid; a larger index
     * throws ArrayIndexOutOfBoundsException. A zero entry makes setImageResource show no image,
     * leaving the background color set below.
     */
    private int[] imgs = {R.drawable.nightview,0,0,0};
    private int[] text = {R.string.AppName,
            R.string.first_night_mode,
            R.string.first_blue_filter,
            R.string.first_advices};
    private int[] text_header = {R.string.night_str_header,
            R.string.night_str_header,
            R.string.blue_header,
            R.string.first_advice_header};

    /**
     * The page goes into the arguments Bundle, which survives the fragment being recreated, and
     * onCreate reads it back from there.
     */
    static PageFragment newInstance(int page){
        PageFragment pageFragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null unless the fragment came from newInstance.
        position = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "comfortaa.ttf");
        // Inflating with a null parent means layout parameters on the layout's root are not
        // applied.
        View view = inflater.inflate(R.layout.first_view, null);
        ImageView imageView= view.findViewById(R.id.img_holder);
        LottieAnimationView lottieAnimationView = view.findViewById(R.id.lottie_view);
        imageView.setImageResource(imgs[position]);
        TextView textView = view.findViewById(R.id.tv_pager);
        textView.setText(text[position]);
        TextView textHeader = view.findViewById(R.id.night_mode_header);
        textHeader.setText(text_header[position]);
        // The title page hides the header and the animation and shows the text at size 40 in the
        // comfortaa font.
        if(position == 0) {
            textHeader.setVisibility(View.GONE);
            lottieAnimationView.setVisibility(View.GONE);
            textView.setTextSize(40);
            textView.setTypeface(typeface);
        }
        if(position == 1) {
            imageView.setBackgroundColor(Color.BLACK);
            lottieAnimationView.setAnimation("moon.json");
            lottieAnimationView.loop(true);
            lottieAnimationView.playAnimation();
        }
        if(position == 2) {
            lottieAnimationView.setAnimation("lamp.json");
            lottieAnimationView.loop(true);
            lottieAnimationView.playAnimation();
            imageView.setBackgroundColor(Color.parseColor("#fc9003"));
        }
        if(position == 3) {
            lottieAnimationView.setVisibility(View.GONE);
            imageView.setBackgroundColor(Color.parseColor("#34B5A8"));
        }
        return view;
    }
}
