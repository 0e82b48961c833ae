/*
 * Shows a web page, whose address comes in the URL extra, in a WebView with JavaScript enabled,
 * and logs the page's console messages. When the page asks for a file, the chrome client stores
 * the WebView's callback in a field and launches an image picker. onActivityResult then hands the
 * picked Uri, or null, to whichever callback is pending. The older openFileChooser hooks deliver a
 * single Uri, and onShowFileChooser delivers a Uri array.
 */
package ru.selrotor.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ru.bossnote.R;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.ticket.SPLog;

public class SPSupportActivity extends SPRootActivity {

    public static final String TAG = SPSupportActivity.class.getSimpleName();

    public static final String URL = "url";
    private static final int FILECHOOSER_RESULTCODE = 1;

    private WebView webView;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Starts this activity from any context with the page address in the URL extra.
     */
    public static void open(Context ct, String url) {
        Intent i = new Intent(ct, SPSupportActivity.class);
        i.putExtra(URL, url);
        ct.startActivity(i);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_webform_2);

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        CustomWebChromeClient customWc = new CustomWebChromeClient();
        webView.setWebChromeClient(customWc);

        webView.setVisibility(View.VISIBLE);
        String url = getIntent().getStringExtra(URL);
        webView.loadUrl(url);
    }

    public void pickFile() {
        Log.d(TAG, "pickFile");
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.setType("image/*");
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored, and the method also returns early when no
        // upload callback is waiting.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage && null == mFilePathCallback) {
                return;
            }
            Uri result;
            // A cancelled pick or an empty result gives null, which is still passed on so the
            // page's file request is answered.
            if (intent == null || resultCode != RESULT_OK) {
                result = null;
            } else {
                result = intent.getData();
            }
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                // Each callback is cleared after use, so a later picker result cannot reach a
                // request that has already been answered.
                mFilePathCallback = null;
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Puts message, line number and source into one log entry, for example
            // "ms:x\nln:12\nsrcID:page.js".
            String log = "JSConsoleMessages: " + String.format("ms:%s\nln:%d\nsrcID:%s",
                    cm.message(), cm.lineNumber(), cm.sourceId()
            );
            SPLog.d(TAG, log, false);
            return super.onConsoleMessage(cm);
        }

        // Hidden WebChromeClient file upload callbacks, all routed to the image picker
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            pickFile();
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells the WebView that the callback stored here will be invoked later
            // from onActivityResult.
            mFilePathCallback = filePathCallback;
            pickFile();
            return true;
        }
    }

}
