/*
 * Covers splash routing, the four onboarding pages and the settings screen. splashOpens is called
 * twice in one test. The first call, on a fresh run, must open the pager. The second must open
 * CardActivity once the last page's button has been pressed.
 */
package eyes.careyou.vesel4ak;

import static eyes.careyou.vesel4ak.Host.app;
import static eyes.careyou.vesel4ak.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The two idles bracket the splash delay: nothing is started after 1600 ms, but by 1700 ms the
     * next screen is started and the splash is finishing.
     */
    private static String splashOpens() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        idle(1600);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The pager keeps neighbouring pages alive, so the wanted page is found by its
     * "arg_page_number" argument rather than by fragment order.
     */
    private static View page(ViewPagerActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.first_pager)).setCurrentItem(position, false);
        idle(0);
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("arg_page_number") == position) return page.getView();
        }
        throw new AssertionError("no page " + position);
    }

    private static LottieAnimationView playing(View page, String header) {
        assertEquals(header, ((TextView) page.findViewById(R.id.night_mode_header)).getText().toString());
        LottieAnimationView lottie = page.findViewById(R.id.lottie_view);
        // The animation loads off the main thread. This polls up to 100 times at 50 ms of looper
        // time each, yielding so the loader can run.
        for (int i = 0; i < 100 && lottie.getComposition() == null; i++) {
            idle(50);
            Thread.yield();
        }
        assertNotNull(lottie.getComposition());
        // Robolectric never shows the window (its visibility stays GONE); Android would, which starts the play.
        lottie.getDrawable().setVisible(true, false);
        assertTrue(lottie.isAnimating());
        return lottie;
    }

    @Test
    public void firstRunShowsOnboardingPagesThenCardScreen() {
        assertEquals(ViewPagerActivity.class.getName(), splashOpens());
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.first_pager);
        // Four pages and four indicator dots, one per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((CircleIndicator) activity.findViewById(R.id.cIndicator)).getChildCount());

        View title = page(activity, 0);
        assertEquals(R.drawable.nightview,
                shadowOf(((ImageView) title.findViewById(R.id.img_holder)).getDrawable()).getCreatedFromResId());
        TextView name = title.findViewById(R.id.tv_pager);
        assertEquals(activity.getString(R.string.AppName), name.getText().toString());
        // 40 sp converted to pixels is 40 × scaledDensity, compared within 0.1 px.
        assertEquals(40 * activity.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.1);
        assertTrue(name.getTypeface() != null && name.getTypeface() != Typeface.DEFAULT);
        // The title page hides the header and the animation that the middle pages show.
        assertEquals(View.GONE, title.findViewById(R.id.night_mode_header).getVisibility());
        assertEquals(View.GONE, title.findViewById(R.id.lottie_view).getVisibility());

        playing(page(activity, 1), activity.getString(R.string.night_str_header));
        playing(page(activity, 2), activity.getString(R.string.blue_header));
        View advice = page(activity, 3);
        assertEquals(activity.getString(R.string.first_advices),
                ((TextView) advice.findViewById(R.id.tv_pager)).getText().toString());
        assertEquals(Color.parseColor("#34B5A8"),
                ((ColorDrawable) advice.findViewById(R.id.img_holder).getBackground()).getColor());

        ViewGroup root = (ViewGroup) pager.getParent();
        // The pager's parent's third child is the button that ends onboarding. Its click must
        // start CardActivity, and the later splashOpens call shows the choice is remembered.
        root.getChildAt(2).performClick();
        assertEquals(CardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CardActivity.class.getName(), splashOpens());
    }

    @Test
    public void settingsRowsOpenMailChooserAndRateDialog() {
        Activity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        // The settings row is the last child of the column that holds button_start's parent.
        ViewGroup column = (ViewGroup) card.findViewById(R.id.button_start).getParent().getParent();
        column.getChildAt(column.getChildCount() - 1).performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        AppCompatActivity settings = (AppCompatActivity) Robolectric.buildActivity(SettingsActivity.class, open)
                .setup().get();
        ActionBar bar = settings.getSupportActionBar();
        assertEquals(settings.getString(R.string.settings_title), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A true return means the up arrow is handled, and the parent intent shows where it leads.
        assertTrue(settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(CardActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());

        ListView list = settings.findViewById(R.id.settings_list);
        assertEquals(2, list.getChildCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The mail intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(settings.getString(R.string.review_eec), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Positions follow the order TTFancyGifDialog.Builder.build uses: image, title, message,
        // then a row with the negative button before the positive one.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(settings.getString(R.string.rate_us), ((TextView) content.getChildAt(1)).getText().toString());
        assertEquals(settings.getString(R.string.rate_desc), ((TextView) content.getChildAt(2)).getText().toString());
        Button ok = (Button) ((ViewGroup) content.getChildAt(3)).getChildAt(1);
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        // The button's listener dismisses the dialog, so it is no longer showing.
        assertFalse(dialog.isShowing());
    }
}
