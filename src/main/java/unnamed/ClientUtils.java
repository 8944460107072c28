package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public final class ClientUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
