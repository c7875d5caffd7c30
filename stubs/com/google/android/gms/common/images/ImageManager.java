/* Stand-in for Google Play services' ImageManager: there is no network here, so no image loads. */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class ImageManager {

    /** OnImageLoadedListener */
    public interface a {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    /** create */
    public static ImageManager a(Context context) {
        return new ImageManager();
    }

    /** loadImage: answers on the main thread with no drawable */
    public void b(final a listener, final Uri uri) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, null, false));
    }
}
