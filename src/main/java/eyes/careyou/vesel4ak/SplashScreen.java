/*
 * Shows a full-screen splash layout and, after 1700 ms, starts the onboarding pager on first
 * launch or CardActivity afterwards. It then finishes, so back does not return here.
 */
package eyes.careyou.vesel4ak;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.splash_activity);
        UserPreferences userPreferences = new UserPreferences(SplashScreen.this);
        // isFirstEnter stays true until ViewPagerActivity.closeViewPager calls setFirstEnter, so
        // every launch before that shows the pager.
        if (userPreferences.isFirstEnter()) {
            intent = new Intent(this, ViewPagerActivity.class);
        }
        else {
            intent = new Intent(this, CardActivity.class);
        }
            // Handler() binds to the current thread's looper, which is the main thread in
            // onCreate.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    startActivity(intent);
                    finish();
                }


            }, 1700);
        }
    }
