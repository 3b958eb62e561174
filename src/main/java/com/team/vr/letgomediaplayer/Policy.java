/*
 * Shows a bundled HTML privacy policy. onCreate reads the asset file through readStream into one
 * string and hands it to the layout's WebView, with JavaScript and zoom controls turned on. A read
 * failure is only logged, which leaves the view empty.
 */
package com.team.vr.letgomediaplayer;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class Policy extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.policy);


    WebView wv;
    wv = findViewById(R.id.webView);
    WebSettings settings = wv.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDisplayZoomControls(true);

    AssetManager assetManager = getBaseContext().getAssets();
    try {
      InputStream inputStream = assetManager.open("privacy-policy.htm",
          AssetManager.ACCESS_BUFFER);
      String html = readStream(inputStream);
      inputStream.close();
      wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Decodes the stream as UTF-8 in chunks of 1024 characters until read returns -1. A null stream
   * yields an empty string, and the caller stays responsible for closing the stream.
   */
  public static String readStream(InputStream is) throws IOException {
    if (is == null) {
      return "";
    }
    Writer writer = new StringWriter();
    char[] buffer = new char[1024];
    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    int n;
    while ((n = reader.read(buffer)) != -1) {
      writer.write(buffer, 0, n);
    }
    return writer.toString();
  }
}
