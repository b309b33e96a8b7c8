/*
 * Renders the current web page into a multi-page PDF in the public Downloads folder and posts a
 * notification that opens it. onPreExecute shows a non-cancelable progress dialog and reads the
 * title and scaled content height from the web view on the UI thread. doInBackground captures one
 * tall bitmap, cuts it into page-sized strips and writes each strip as a JPEG image on its own
 * page. onPostExecute closes the dialog and, depending on the shared error flag, either notifies
 * or shows an error toast.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.mywot.CaptureView;

public class PrintPDFAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ObservableWebView webView;
    private ProgressDialog dialog;
    /**
     * Set by doInBackground on any capture or write failure and read in onPostExecute to choose
     * between toast and notification.
     */
    private boolean error = false;
    private String name;
    private float contentHeight;
    /**
     * Shared by every instance in the process and incremented per notification, so each PDF gets
     * its own notification id, starting at 1.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * Assigned only on the success path, and onPostExecute reads it only when error is false.
     */
    private File file;


    public PrintPDFAsyncTask(Context context, ObservableWebView tatWebView) {
        this.context = context;
        this.webView = tatWebView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.save_pdf));
        dialog.show();
        name = webView.getTitle();
        // Read here on the UI thread before the background step; the content height is scaled by
        // CaptureView.getDensity before it is passed to the capture.
        contentHeight = webView.getContentHeight() * CaptureView.getDensity(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            int width = CaptureView.getWindowWidth(context);
            // A zero width or height leaves nothing to capture, so the task reports an error
            // without creating a file.
            if (width == 0 || contentHeight == 0) {
                error = true;
            } else {
                Bitmap bm = CaptureView.capture(webView, width, contentHeight, false,
                        Bitmap.Config.ARGB_8888);
                if (bm == null) {
                    error = true;
                } else {
                    final int twidth = bm.getWidth();
                    // Page height is 1.41 times the bitmap width; for a 1080 px wide capture,
                    // theight = (int)(1080 * 1.41) = 1522.
                    final int theight = (int) ((float) twidth * 1.41);
                    int bmHeight = bm.getHeight();
                    final File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    int y = 0;


                    // Every character other than ASCII letters, digits, dot and hyphen becomes an
                    // underscore, e.g. "My Page: News" becomes "My_Page__News".
                    name = name.replaceAll("[^a-zA-Z0-9.-]", "_");
                    file = new File(outputDir.getAbsolutePath() + "/" + name + ".pdf");

                    Document document = new Document();
                    Rectangle rectPageSize = new Rectangle(twidth, theight);
                    document.setPageSize(rectPageSize);
                    // FileOutputStream creates or truncates the file, so a page with the same
                    // sanitized title overwrites an earlier PDF.
                    PdfWriter.getInstance(document, new FileOutputStream(outputDir.getAbsolutePath() + "/" + name + ".pdf"));
                    document.open();

                    while (y < bmHeight) {
                        int cropedHeight;
                        int paddingTop;
                        // For a 4000 px bitmap with theight 1522, strips at y = 0 and 1522 are
                        // full height; at y = 3044 the else branch gives cropedHeight 956 and
                        // paddingTop 566.
                        if (y + theight < bmHeight) {
                            cropedHeight = theight;
                            paddingTop = 0;
                        } else {
                            cropedHeight = bmHeight - y;
                            paddingTop = theight - cropedHeight;
                        }

                        Bitmap cropedBitmap = Bitmap.createBitmap(bm, 0, y, bm.getWidth(), cropedHeight);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Each strip is re-encoded as a quality-100 JPEG so iText can load it from
                        // bytes.
                        cropedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        Image myImg = Image.getInstance(stream.toByteArray());
                        // document.open already starts the first page, so a new page is added only
                        // from the second strip on.
                        if (y != 0) {
                            document.newPage();
                        }
                        // iText positions images by their lower-left corner measured from the page
                        // bottom, so raising a short final strip by paddingTop puts its top edge
                        // at the top of the page.
                        myImg.setAbsolutePosition(0, paddingTop);
                        document.add(myImg);
                        y += theight;
                    }


                    document.close();
                }
            }
        } catch (DocumentException | IOException | OutOfMemoryError e) {
            error = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dialog.hide();
        dialog.dismiss();
        if (!error) {
            notify_pdf_created(file);
        } else {
            Toast.makeText(context, R.string.error_pdf, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tapping the notification opens the PDF with a viewer. notificationId is both notification id
     * and request code, which keeps each one-shot PendingIntent distinct.
     */
    private void notify_pdf_created(File file) {
        int notificationId = NOTIFICATION_ID;
        NOTIFICATION_ID++;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Intent openDoc = new Intent(Intent.ACTION_VIEW);
        openDoc.setDataAndType(Uri.fromFile(file), "application/pdf");
        // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
        openDoc.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        final PendingIntent pIntentRefresh = PendingIntent.getActivity(context, notificationId, openDoc,
                PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.browser_icon)
                        .setTicker(file.getName())
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentIntent(pIntentRefresh)
                        .setContentText(file.getName())
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentTitle(WebViewActivity.url_start_page);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
