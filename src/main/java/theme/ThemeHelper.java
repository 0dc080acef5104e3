package theme;

import android.content.Context;
import android.graphics.PorterDuff;

public class ThemeHelper {

    /**
     * Tints a drawable resource. The filter goes into the drawable's shared state, so later loads
     * of the same resource show the colour too.
     */
    public static void setColor(Context context, int resId, int argb) {
        context.getResources().getDrawable(resId, null).setColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
    }
}
