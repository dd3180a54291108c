/*
 * Shows a hosted print dialog page in a WebView sized as a floating window, and gives it the
 * document that the launching intent points to. A WebViewClient records each page URL and, once
 * the dialog page has loaded, injects script that pulls type, title, content and encoding from a
 * JavaScript bridge and passes window messages back. The bridge answers only while the recorded
 * URL is the dialog page. Links to one scan host start a QR scan, and an http or https result is
 * loaded into the WebView.
 */
package com.google.android.cloudprint;

import app.util.LayoutUtilsKt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanritor.bandhelper.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PrintDialog extends Activity
{
  private final class PrintWebViewClient extends WebViewClient
  {

    private PrintWebViewClient()
    {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Bridge methods run on a background thread and read pageUrl, which is why the field is
      // volatile.
      PrintDialog.this.pageUrl = url;
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      PrintDialog.this.pageUrl = url;
      // Only the dialog page gets the injected script; other pages just update pageUrl.
      if (!DIALOG_URL.equals(url)) {
        return;
      }
      // Builds the print document from the four bridge getters; the content arrives
      // Base64-encoded, matching getEncoding.
      view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(window.AndroidPrintDialog.getType(),window.AndroidPrintDialog.getTitle(),window.AndroidPrintDialog.getContent(),window.AndroidPrintDialog.getEncoding()))");
      // Passes every posted window message to onPostMessage.
      view.loadUrl("javascript:window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The request code 65743 must match the check in onActivityResult; if no scanner activity
      // exists, the URL loads normally.
      if (url.startsWith("http://zxing.appspot.com")) {
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
        scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");

        try {
          PrintDialog.this.startActivityForResult(scanIntent, 65743);
          return false;
        }
        catch (ActivityNotFoundException e) {
          view.loadUrl(url);
          return false;
        }
      }
      view.loadUrl(url);
      return false;
    }
  }

  final class PrintJsBridge
  {

    PrintJsBridge()
    {
    }

    private boolean isDialogPage() {
      return DIALOG_URL.equals(PrintDialog.this.pageUrl);
    }

    @JavascriptInterface
    public String getContent() {
      if (!isDialogPage()) {
        return "";
      }
      try {
        InputStream input = PrintDialog.this.getContentResolver().openInputStream(PrintDialog.this.intent.getData());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4096-byte chunks until read returns a negative count, then returns
        // the bytes as Base64 with default flags.
        int read = input.read(buffer);
        do {
          if (read < 0) {
            input.close();
            output.flush();
            return Base64.encodeToString(output.toByteArray(), 0);
          }
          output.write(buffer, 0, read);
          read = input.read(buffer);
        } while (true);
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      // Input that is missing or unreadable yields an empty string for the page instead of an
      // error.
      return "";
    }

    @JavascriptInterface
    public String getEncoding() {
      return "base64";
    }

    @JavascriptInterface
    public String getTitle() {
      if (!isDialogPage()) {
        return null;
      }
      return PrintDialog.this.intent.getExtras().getString("android.intent.extra.TITLE");
    }

    @JavascriptInterface
    public String getType() {
      if (!isDialogPage()) {
        return null;
      }
      return PrintDialog.this.intent.getType();
    }

    @JavascriptInterface
    public void onPostMessage(String message) {
      // Any message that starts with this prefix closes the activity; all others are ignored.
      if (message.startsWith("cp-dialog-on-close")) {
        PrintDialog.this.finish();
      }
    }
  }

  private static final String DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";

  Intent intent;
  private WebView mDialog;
  private volatile String pageUrl;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful scan result (RESULT_OK is -1) is used, and the text is loaded only when it
    // parses with an http or https scheme.
    if (requestCode == 65743 && resultCode == -1) {
      String result = data.getStringExtra("SCAN_RESULT");
      if (result == null) {
        return;
      }
      String scheme = Uri.parse(result).getScheme();
      if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
        this.mDialog.loadUrl(result);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.print_dialog);
    this.mDialog = (WebView)findViewById(R.id.webview);
    this.intent = this.getIntent();
    Rect screenRect = LayoutUtilsKt.utils.getScreenRect(this);
    WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
    attributes.width = LayoutUtilsKt.utils.dpToPx(this, 500);
    attributes.height = LayoutUtilsKt.utils.dpToPx(this, 650);
    // The window asks for 500 by 650 dp, each side clamped to the screen; for example, if 500 dp
    // is 1000 px on an 800-px-wide screen, the width becomes 800.
    if (attributes.width > screenRect.width()) {
      attributes.width = screenRect.width();
    }
    if (attributes.height > screenRect.height()) {
      attributes.height = screenRect.height();
    }
    attributes.alpha = 1.0f;
    attributes.dimAmount = 0.5f;
    this.getWindow().setAttributes(attributes);
    WebSettings settings = this.mDialog.getSettings();
    settings.setJavaScriptEnabled(true);
    this.mDialog.setWebViewClient(new PrintWebViewClient());
    // The name AndroidPrintDialog must match the window.AndroidPrintDialog calls in the injected
    // script.
    this.mDialog.addJavascriptInterface(new PrintJsBridge(), "AndroidPrintDialog");
    this.mDialog.loadUrl(DIALOG_URL);
  }
}
