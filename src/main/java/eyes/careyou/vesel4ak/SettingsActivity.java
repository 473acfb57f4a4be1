/*
 * Shows a two-row settings list and handles row taps by position. Row 0 opens an email chooser
 * with a prefilled recipient and subject, and row 1 builds a rating dialog. SettingsAdapter pairs
 * settingsNames and images by index, so both arrays must keep the order that the position checks
 * in the click listener expect.
 */
package eyes.careyou.vesel4ak;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bestsoft32.tt_fancy_gif_dialog_lib.TTFancyGifDialog;

public class SettingsActivity extends AppCompatActivity {
    /**
     * String resource ids for the row labels. Index 0 must stay the support row and index 1 the
     * rating row, because the click listener tests positions 0 and 1.
     */
    int[] settingsNames = new int[]{
            R.string.settings_support,
            R.string.settings_like};

    /**
     * Row icons, matched to settingsNames by index.
     */
    public int[] images = {R.drawable.settings_support_ico, R.drawable.settings_star_ico,};
    Context context;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        listView = findViewById(R.id.settings_list);
        context = this;
        SettingsAdapter adp = new SettingsAdapter(this, settingsNames, images, R.layout.list_item);
        listView.setAdapter(adp);
        // Positions map straight to array indices, so adding a row needs a new branch here and a
        // larger count in SettingsAdapter.getCount.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
                // recipient comes from EXTRA_EMAIL, not from the URI.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.review_eec));
                startActivity(Intent.createChooser(emailIntent, "Email"));
            }
            if (position == 1) {
                new TTFancyGifDialog.Builder(this)
                        .setTitle(getString(R.string.rate_us))
                        .setMessage(getString(R.string.rate_desc))
                        .setPositiveBtnText("Ok")
                        .setPositiveBtnBackground("#000000")  //pass any hex value as string
                        .setNegativeBtnText("No")
                        .setNegativeBtnBackground("#5A5A5A")
                        .setGifResource(R.raw.stars)
                        .isCancellable(true)
                        .OnPositiveClicked(() -> {

                        })
                        .OnNegativeClicked(() -> {

                        })
                        .build();

            }
        });

        // getSupportActionBar returns null when the theme has no action bar, so the title and up
        // button are set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getWindow().setStatusBarColor(Color.parseColor("#212121"));
    }
}
