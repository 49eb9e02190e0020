package com.zenvaria.hotsongs;

import android.content.Context;
import android.graphics.Typeface;

public class FontsUtils {
    private static Typeface cmtTypeface;

    /** The "CMT" font from the assets, loaded once. */
    static Typeface getCMTTypeface(Context context) {
        if (cmtTypeface == null) {
            cmtTypeface = Typeface.createFromAsset(context.getAssets(), "CMT.ttf");
        }
        return cmtTypeface;
    }
}
