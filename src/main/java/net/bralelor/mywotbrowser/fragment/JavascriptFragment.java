/*
 * Shows one of the console buffers held in WebViewActivity's static fields, picked by the "type"
 * argument and rendered from HTML into a single text view. Each case uses the two-argument
 * Html.fromHtml with FROM_HTML_MODE_LEGACY on Android N and later, and the one-argument form below
 * that. The text is read once, when the view is built, so later console output appears only when
 * the view is created again.
 */
package net.bralelor.mywotbrowser.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

public class JavascriptFragment extends Fragment
{
    /**
     * Public and empty because the framework recreates fragments through the no-argument
     * constructor, so data arrives only through the arguments bundle.
     */
    public JavascriptFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_javascript, container, false);

        TextView javascript_content = rootView.findViewById(R.id.javascript_content);

        // Arguments must be set before the view is created, since getArguments() is used without a
        // null check. A missing "type" leaves the text view with its layout text.
        String type = getArguments().getString("type");

        if (type != null)
        {
            switch (type)
            {
                case "Log":

                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleLog, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleLog));
                    }

                break;
                case "Info":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleInfo, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleInfo));
                    }
                    break;
                case "Warn":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleWarn, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleWarn));
                    }
                    break;
                case "Error":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleError, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleError));
                    }
                    break;
                // Any unknown type falls back to the Log buffer.
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleLog, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        javascript_content.setText(Html.fromHtml(WebViewActivity.consoleLog));
                    }
                    break;
            }
        }

        return rootView;
    }
}
