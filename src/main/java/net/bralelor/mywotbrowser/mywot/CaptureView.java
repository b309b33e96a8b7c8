package net.bralelor.mywotbrowser.mywot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

/**
 * Draws a whole WebView page into a bitmap, for saving the page as a PDF.
 */
public class CaptureView {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen width in pixels.
     */
    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Gives a width x height bitmap of the page, or null when it cannot be drawn, for example when
     * memory runs out. A view may only be drawn on the UI thread, so from any other thread the
     * drawing is posted there and this call waits for it. The flag is not used: the only caller
     * passes false and nothing tells its meaning.
     */
    public static Bitmap capture(final WebView view, final int width, final float height, boolean flag,
                                 final Bitmap.Config config) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return draw(view, width, height, config);
        }
        final Bitmap[] result = new Bitmap[1];
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = draw(view, width, height, config);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return result[0];
    }

    private static Bitmap draw(WebView view, int width, float height, Bitmap.Config config) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, (int) height, config);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | RuntimeException e) {
            return null;
        }
    }
}
