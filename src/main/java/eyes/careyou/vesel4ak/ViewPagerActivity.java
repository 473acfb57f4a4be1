/*
 * Shows a four-page onboarding pager with a circle indicator tied to it, and builds each page with
 * PageFragment.newInstance(position). closeViewPager takes the clicked View, opens CardActivity
 * and clears the first-entry flag, so SplashScreen skips this pager from then on.
 */
package eyes.careyou.vesel4ak;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

public class ViewPagerActivity extends AppCompatActivity {
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_list);
        viewPager = findViewById(R.id.first_pager);
        FragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
        CircleIndicator indicator = findViewById(R.id.cIndicator);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the pager
        // can draw under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Static, so the adapter holds no reference to the activity.
     */
    private static class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
        public CustomFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The page count is fixed, so PageFragment.newInstance must handle positions 0 to 3.
            return 4;
        }
    }
    public void closeViewPager(View view) {
        Intent intent = new Intent(this, CardActivity.class);
        startActivity(intent);
        UserPreferences userPreferences = new UserPreferences(ViewPagerActivity.this);
        // Saved after starting CardActivity. apply updates the in-memory value at once, so
        // SplashScreen reads false on the next launch.
        userPreferences.setFirstEnter();
    }
}
