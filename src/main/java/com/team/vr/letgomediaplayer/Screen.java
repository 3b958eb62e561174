/*
 * Gates entry to MainActivity behind network and server checks. onCreate stops with a
 * non-cancelable dialog when there is no connection, when a system HTTP proxy is set or when a
 * tun0/ppp0 interface exists; otherwise it sets the country flag and calls checkAccessStatus. That
 * request's whitespace-stripped reply picks verifyAccess or verifyAccessWithPackage, which repeat
 * the request with a Referer header, a monthly MD5 user agent and query parameters, and open
 * MainActivity two seconds after a reply of "1". Any other reply, or a failed request, ends in
 * showIpNotVerifiedDialog.
 */
package com.team.vr.letgomediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Screen extends Activity {

    private FirebaseAnalytics analytics;

    private String dotSeparator = ".";

    /**
     * Only the first 21 characters feed the user-agent hash, through HashUtil.md5PrefixWithMonth.
     */
    private char[] secretChars = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', 'S', 'E', 'C', 'R', 'E', 'T', '-', 'K', 'E', 'Y'};
    /**
     * These pieces are joined as scriptBase + dotSeparator + phpHead + phpTail + phpHead, giving
     * "get_au.php" after url_getsources, and all three requests use that path.
     */
    private String phpHead = "p";
    private String scriptBase = "get_au";
    private String phpTail = "h";
    /**
     * Holds the "codeCountry" flag from the "myCountry" preferences file; it is null until
     * initPrefs runs, so initPrefs must come before any call to isCountryCached or
     * setCountryCached.
     */
    SharedPreferences countryPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen);

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));

        analytics = FirebaseAnalytics.getInstance(this);

        // initPrefs has to run before the branches below, because the path with no proxy and no
        // VPN writes the country flag at once.
        initPrefs();
        initAds();

        if (!isNetworkConnected()) {
            // The positive button only closes this screen; the negative button opens Wi-Fi
            // settings and then closes it, so the checks run again only when the activity is
            // launched anew.
            DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            finish();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml("Ứng dụng không thể kết nối mạng. Vui lòng kiểm tra lại kết nối 3G/ Wifi trên thiết bị của bạn!"));
            builder.setPositiveButton("Trở lại", dialog);
            builder.setNegativeButton("Kiểm tra", dialog);
            builder.setTitle("Chú ý:");
            builder.setIcon(R.mipmap.ic_launcher);
            // Without a cancel, back cannot dismiss the dialog and leave an empty screen behind; a
            // button press is required.
            builder.setCancelable(false);
            builder.show();
        } else {
            // The proxy is tested before the VPN, and each failed check shows its own one-button
            // dialog that only closes the activity.
            if (!isProxyEnabled(this)) {
                if (!isVpnActive(this)) {
                    // The flag is written as true before the server is asked; in this class only
                    // isCountryCached reads it back.
                    setCountryCached(true);
                    checkAccessStatus();
                } else {
                    // Only a positive button is set on this dialog, so that is the one case
                    // handled.
                    DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    finish();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Html.fromHtml("Ứng dụng không thể kết nối hệ thống thông qua VPN. Vui lòng ngắt kết nối VPN để tiếp tục sử dụng ứng dụng!"));
                    builder.setPositiveButton("Trở lại", dialog);
                    builder.setTitle("Chú ý:");
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setCancelable(false);
                    builder.show();
                }
            } else {
                DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                finish();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Html.fromHtml("Ứng dụng không thể kết nối hệ thống thông qua Proxy. Vui lòng ngắt kết nối Proxy để tiếp tục sử dụng ứng dụng!"));
                builder.setPositiveButton("Trở lại", dialog);
                builder.setTitle("Chú ý:");
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setCancelable(false);
                builder.show();
            }

        }
    }

    public boolean isProxyEnabled(Context context) {
        String proxyAddress;

        try {
            // Before Ice Cream Sandwich the proxy host comes from android.net.Proxy; later
            // versions read the http.proxyHost system property. Any non-empty host counts as a
            // proxy, and any exception counts as no proxy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                proxyAddress = Proxy.getHost(context);
            } else {
                proxyAddress = System.getProperty("http.proxyHost");
            }

            return proxyAddress != null && !proxyAddress.equals("");

        } catch (Exception e) {
            return false;
        }
    }

    public boolean isVpnActive(Context context) {
        Boolean isVpnActive = false;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();

                // Names are matched by substring, so a longer name containing tun0 or ppp0 also
                // counts, and the first match stops the scan. If the interfaces cannot be listed,
                // the SocketException is logged and the result stays false.
                if (networkInterface.getName().contains("tun0") || networkInterface.getName().contains("ppp0")) {
                    isVpnActive = true;
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return isVpnActive;
    }

    public void routeByResult(String result){
        // result is the whitespace-stripped body from checkAccessStatus. A "1" leads to the plain
        // check; anything else, an empty body included, leads to the check that also sends the
        // package name.
        if (result.equals("1")) {
            verifyAccess();
        }

        else{
            verifyAccessWithPackage();
        }
    }

    public void verifyAccess() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Referer", getString(R.string.url_referer));
        // The user agent is the MD5 hex of the first 21 secret characters followed by yyyyMM, so
        // it changes with the month; vmt carries the same year-month string used in that hash.
        client.setUserAgent(HashUtil.md5PrefixWithMonth(secretChars, 21));
        RequestParams requestParams = new RequestParams();

        requestParams.put("vmt", HashUtil.currentYearMonth());


        client.get(getString(R.string.url_getsources) + scriptBase + dotSeparator + phpHead + phpTail + phpHead, requestParams, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // called when response HTTP status is "200 OK"
                String result = res.replaceAll("\\s+", "");

                // Whitespace, trailing newlines included, is stripped before the comparison, so a
                // body of " 1\n" counts as "1".
                if (result.equals("1")) {

                    // The two-second pause runs through a Handler bound to the looper of the
                    // thread running onSuccess, after which proceedAfterDelay opens MainActivity.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            proceedAfterDelay();
                        }
                    }, 2000);

                } else {
                    // A successful response whose stripped body is anything other than "1" is
                    // treated the same as a failed request.
                    showIpNotVerifiedDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Any non-2xx status or network error ends here and shows the same dialog as a
                // reply other than "1".
                showIpNotVerifiedDialog();
            }
        });
    }

    /**
     * Sends the same request as verifyAccess plus pa, the app's package name from readPackageName,
     * which is empty if the lookup fails.
     */
    public void verifyAccessWithPackage() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Referer", getString(R.string.url_referer));
        client.setUserAgent(HashUtil.md5PrefixWithMonth(secretChars, 21));
        RequestParams requestParams = new RequestParams();

        requestParams.put("vmt", HashUtil.currentYearMonth());
        requestParams.put("pa", readPackageName());

        client.get(getString(R.string.url_getsources) + scriptBase + dotSeparator + phpHead + phpTail + phpHead, requestParams, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // called when response HTTP status is "200 OK"
                String result = res.replaceAll("\\s+", "");

                if (result.equals("1")) {

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            proceedAfterDelay();
                        }
                    }, 2000);

                } else {
                    showIpNotVerifiedDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                showIpNotVerifiedDialog();
            }
        });
    }

    /**
     * Unlike the other dialogs this one stays cancelable, so back dismisses it and leaves this
     * screen open with no further check running.
     */
    public void showIpNotVerifiedDialog() {
        DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml("Ứng dụng chưa thể xác thực IP trên hệ thống. Vui lòng thoát ứng dụng, kiểm tra lại mạng và thử lại. Cảm ơn!"));
        builder.setPositiveButton("Trở lại", dialog);
        builder.setNegativeButton("Kiểm tra", dialog);
        builder.setTitle("Chú ý:");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public boolean isCountryCached() {
        return countryPrefs.getBoolean("codeCountry", false);
    }

    public void setCountryCached(Boolean bool) {
        SharedPreferences.Editor editor = countryPrefs.edit();
        editor.putBoolean("codeCountry", bool);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }

    public void initPrefs() {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        countryPrefs = getApplicationContext().getSharedPreferences("myCountry", MODE_PRIVATE);

    }

    /**
     * Requests country-5-v2.php with no parameters. On "1" it caches true and runs
     * checkAccessStatus; on any other body it caches false and stops; a failed request changes
     * nothing.
     */
    public void fetchCountryStatus() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(getString(R.string.url_getsources) + "country-5-v2.php", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // called when response HTTP status is "200 OK"

                String result = res.replaceAll("\\s+", "");

                if (result.equals("1")) {
                    setCountryCached(true);
                    checkAccessStatus();
                } else {
                    setCountryCached(false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

            }
        });
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            // getActiveNetworkInfo returns null when no network is active, and the resulting
            // NullPointerException is caught, so that case reads as not connected.
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception ex) {
            return false;
        }

    }

    public void proceedAfterDelay() {
        openMainActivity();
    }

    public void openMainActivity() {
        // finish removes this screen from the back stack, so back from MainActivity does not
        // return to the checks.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void checkAccessStatus() {
        AsyncHttpClient client = new AsyncHttpClient();

        // This first request carries no headers or parameters. Its body only chooses which verify
        // call follows; it never opens MainActivity itself.
        client.get(getString(R.string.url_getsources) + scriptBase + dotSeparator + phpHead + phpTail + phpHead, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // called when response HTTP status is "200 OK"
                String result = res.replaceAll("\\s+", "");
                routeByResult(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                showIpNotVerifiedDialog();
            }
        });
    }

    public String readPackageName() {
        // Starts as "" so that a NameNotFoundException still yields a non-null value for the pa
        // parameter.
        String packageName = "";
        try {

            //getting application package name, as defined in manifest
            packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageName;
    }

    private void initAds() {
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));
    }

}
