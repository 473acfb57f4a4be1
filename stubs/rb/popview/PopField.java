// Stand-in for the PopView library (rb.popview), which no registry here serves: popView shrinks and fades the
// tapped view at once; the callers animate it back to full size and opacity.
package rb.popview;

import android.app.Activity;
import android.view.View;

public class PopField {
    private PopField() {
    }

    public static PopField attach2Window(Activity activity) {
        return new PopField();
    }

    public void popView(View view) {
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        view.setAlpha(0f);
    }
}
