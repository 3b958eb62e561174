/*
 * Turns an incoming channel request or stream URI into a playable address, starts a player
 * activity with it, and finishes. onCreate either fetches a channel list as a JSON array into
 * links or dispatches the URI directly. resolveLink then acts on the flag field of the entry at
 * linkIndex. Several handlers chain HTTP requests whose whitespace-stripped bodies are posted to
 * backend scripts and dispatched again on the returned flag. The is*Link parsers write link,
 * userAgent and the parsed* fields, which later branches and callbacks read. Failed resolution
 * requests call retryNextLink, which moves through links until an entry is missing, empty or past
 * the end, then finishes.
 */
package com.team.vr.letgomediaplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most paths end by starting PlayerActivity or PlayerF and finishing. Bundles always carry "link"
 * and "uagent". They add "ref" when the entry supplies a referer, and "uname" and "ulink" when the
 * entry came from a channel list.
 */
public class GetLink extends AppCompatActivity {

    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    /**
     * Intent extra key whose value becomes channelName; the group path builds its list URL from
     * it, and every list-based bundle passes it on as "uname".
     */
    public static final String CHANNEL_EXTRA= "channel";
    public static final String URI_LIST_EXTRA = "uri_list";
    /**
     * First "|"-separated field of the string most recently given to any is*Link parser other than
     * isRefLink. Branches read it right after the check that set it, and asynchronous callbacks
     * read it when they fire.
     */
    private String link;
    /**
     * The links entry being resolved, in the form "url|...|flag"; resolveLink reparses it once for
     * each flag check.
     */
    private String selectedUrl;
    /**
     * Written by the fpt2, video lookup and get-5-2 callbacks before they dispatch on it; several
     * other callbacks declare a local of the same name that shadows it.
     */
    private String responseBody;
    /**
     * One-element array holding the intent's data URI; only uris[0] is read.
     */
    Uri[] uris ;
    /**
     * Starts as the agent built in onCreate. isHdvLink replaces it with the second field of any
     * entry with three or more fields, and bundles sent as "uagent" read whatever it holds at that
     * moment.
     */
    String userAgent;
    /**
     * Channel name from the "uName" extra; when non-null it takes priority over the URI in
     * onCreate.
     */
    public String requestedChannel;
    /**
     * Set field by field by isRefLink, even when the fourth field is not "ref=0"; a string with
     * fewer fields leaves the remaining ones at their earlier values.
     */
    public String parsedLink;
    public String parsedReferer;
    public String parsedAgent;
    /**
     * Name used to build the channel list URL and passed on as "uname"; set from CHANNEL_EXTRA,
     * then replaced by requestedChannel in loadChannelByName.
     */
    String channelName;
    ProgressBar progressBar;
    /**
     * "link" values of the fetched channel list, in response order, with null wherever an element
     * has no "link" string. It stays empty until a list arrives, so a retry before that finishes
     * at once.
     */
    String[] links = new String[]{};
    /**
     * Position in links being tried; starts at the "uLink" extra and only grows, by one per
     * retryNextLink.
     */
    public int linkIndex = 0;
    /**
     * Only read as the first argument to HashUtil.md5Prefix, always paired with the count 19.
     */
    private static char[] apiKeyChars = { 'Y', 'O', 'U', 'R', '-', 'A', 'P', 'I', '-', 'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', '0', '0', '0', '0', '0'};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getlink);
        // The full-screen flag is added and the force-not-fullscreen flag cleared together so the
        // status bar stays hidden; the navigation bar is hidden only where the version check below
        // passes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        progressBar = findViewById(R.id.progress_root);
        // Util.getUserAgent receives the WebView's default agent string in place of an application
        // name, so the result starts with that string, followed by the app version and ExoPlayer
        // library details.
        userAgent = Util.getUserAgent(MainActivity.getAppContext(), new WebView(MainActivity.getAppContext()).getSettings().getUserAgentString());
        Intent intent = this.getIntent();
        channelName = intent.getStringExtra(CHANNEL_EXTRA);
        uris = new Uri[] {intent.getData()};
        Bundle extras = this.getIntent().getExtras();
        // getInt yields 0 when "uLink" is absent, so a list lookup starts at the first entry by
        // default.
        requestedChannel = extras.getString("uName");
        linkIndex = extras.getInt("uLink");
        // The order of these checks matters. A requested channel wins over the URI, and isRefLink
        // runs before the scheme checks, so a four-field ref entry with an rtmp or rtsp URL still
        // goes to PlayerActivity.
        if (requestedChannel != null) {
            loadChannelByName();
        }else if (uris[0].toString().indexOf("YY!9MJfdyUSn7~BwHb9jSp8:]n<YP9};7eT6ApkNpN,=44g%") > 0) {
            loadChannelByGroup();
        }else if (isRefLink(uris[0].toString())){
            // isRefLink has just filled parsedLink, parsedAgent and parsedReferer; for
            // "u|a|r|ref=0" the player gets link u, agent a and referer r.
            Bundle play = new Bundle();
            play.putString("link", parsedLink);
            play.putString("uagent", parsedAgent);
            play.putString("ref", parsedReferer);
            Intent playerActivity = new Intent(GetLink.this, PlayerActivity.class);
            playerActivity.putExtras(play);
            startActivity(playerActivity);
            finish();
        }
        else if (uris[0].toString().matches("rtmp://.*") || uris[0].toString().matches("rtsp://.*")) {
            Bundle playerF = new Bundle();
            playerF.putString("link", uris[0].toString());
            playerF.putString("uagent", userAgent);
            Intent playerF1 = new Intent(GetLink.this, PlayerF.class);
            playerF1.putExtras(playerF);
            startActivity(playerF1);
            finish();
        }
        else if (isSoftLink(uris[0].toString())){
            Bundle playerF = new Bundle();
            playerF.putString("link", link);
            playerF.putString("uagent", userAgent);
            Intent playerF1 = new Intent(GetLink.this, PlayerF.class);
            playerF1.putExtras(playerF);
            startActivity(playerF1);
            finish();
        }
        else {
            // Anything else is sent unchanged, flag field included, with the agent built above.
            Bundle play = new Bundle();
            play.putString("link", uris[0].toString());
            play.putString("uagent", userAgent);
            Intent playerActivity = new Intent(GetLink.this, PlayerActivity.class);
            playerActivity.putExtras(play);
            startActivity(playerActivity);
            finish();
        }
    }

    /**
     * Agent for the fpt6 requests: the value HashUtil.md5Hex returns for a fixed desktop browser
     * agent string, not that string itself.
     */
    public String legacyUserAgent() {
        return HashUtil.md5Hex("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
    }

    /**
     * Referer for the fpt6 requests and the plain get=0 request, taken from HashUtil.md5Hex of the
     * url_referer resource; the fpt2, fpt8, fpt9 and get-5-2 posts send the resource string itself
     * instead.
     */
    public String referer() {
        return HashUtil.md5Hex(getString(R.string.url_referer));
    }

    /**
     * Handles a channel list request: a failed request, or a body that is not a JSON array, ends
     * the activity.
     */
    private class ChannelListHandler extends JsonHttpResponseHandler {
        /**
         * A JSON object body, where an array is expected, ends the activity just as a failed
         * request does.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            GetLink.this.finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            GetLink.this.finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            GetLink.this.finish();
        }
    }

    /**
     * Fetches the list for requestedChannel and resolves the entry at linkIndex once it arrives;
     * later retries reuse the same links through tryNextLink.
     */
    public void loadChannelByName() {
        // Copied so that list-based bundles carry the requested name as "uname".
        channelName = requestedChannel;
        AsyncHttpClient get = new AsyncHttpClient();
        // Every request to url_channel and url_getsources sends this same HashUtil.md5Prefix value
        // as its agent.
        get.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        // The list URL is url_channel followed by the name and ".php"; the name is appended as it
        // is.
        get.get(getString(R.string.url_channel) + requestedChannel + ".php", null, new ChannelListHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                links = new String[response.length()];
                // Elements that are not objects or lack a "link" string are logged and left null,
                // which keeps indices aligned with the response: three elements whose middle one
                // lacks "link" give links = {a, null, c}.
                for (int i = 0; i < response.length(); i++) {
                    JSONObject object = null;
                    try {
                        object = response.getJSONObject(i);
                        links[i] = object.getString("link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // A null or empty entry ends the activity. An index past the end throws
                    // ArrayIndexOutOfBoundsException, caught below, which also ends it: with three
                    // entries, linkIndex 3 finishes.
                    if (links[linkIndex] == null || links[linkIndex].isEmpty()) {
                        GetLink.this.finish();
                    } else {
                        selectedUrl = links[linkIndex];
                        resolveLink();
                    }
                } catch (Exception e) {
                    GetLink.this.finish();
                }
            }
        });
    }

    /**
     * Same list fetch, for the name in channelName taken from CHANNEL_EXTRA, but it always starts
     * from the first entry.
     */
    public void loadChannelByGroup() {
        AsyncHttpClient get = new AsyncHttpClient();
        get.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        get.get(getString(R.string.url_channel) + channelName + ".php", null, new ChannelListHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                links = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    JSONObject object = null;
                    try {
                        object = response.getJSONObject(i);
                        links[i] = object.getString("link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // An empty array ends the activity here, since links[0] below would otherwise be
                // out of range.
                if (links.length == 0) {
                    GetLink.this.finish();
                    return;
                }

                    // linkIndex is not reset here, so after a failure retryNextLink tries
                    // links[linkIndex + 1]; with the default index of 0 the next entry tried is
                    // links[1].
                    selectedUrl = links[0];
                    resolveLink();


            }
        });
    }

    /**
     * Resolves links[linkIndex] with the same end rules as the first lookup: a null, empty or
     * out-of-range entry finishes the activity instead of resolving.
     */
    public void tryNextLink() {
        try {
            if (links[linkIndex] == null || links[linkIndex].isEmpty()) {
                finish();
            } else {
                selectedUrl = links[linkIndex];
                resolveLink();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Dispatches on the flag of selectedUrl. Each is*Link call reparses selectedUrl and overwrites
     * link even when it returns false, and isHdvLink also overwrites userAgent. The order of the
     * checks therefore decides which values later branches see.
     */
    public void resolveLink() {
        // isGetLink has set link to the first field; the script name inside it picks one of three
        // request chains.
        if (isGetLink(selectedUrl) == true) {
            if (link.indexOf("fpt1.php") > 0) {
                // String.replace swaps every occurrence: "x/fpt1.php?id=7" becomes
                // "x/fpt6.php?id=7". The fpt1 chain then goes fpt6 post, a GET or POST to the
                // returned address, and the fpt2 script.
                String fpt6Link = link.replace("fpt1.php", "fpt6.php");
                AsyncHttpClient fpt6 = new AsyncHttpClient();
                fpt6.addHeader("Referer", referer());
                fpt6.setUserAgent(legacyUserAgent());
                // Posted with no parameters. Only the first object of the JSON array reply is
                // read, and its "r", "c" and "l" strings become the Referer, Cookie and address of
                // the next request.
                fpt6.post(fpt6Link, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        String r = null;
                        String c = null;
                        String l = null;
                        try {
                            JSONObject result = response.getJSONObject(0);
                            r = result.getString("r");
                            c = result.getString("c");
                            l = result.getString("l");
                            String p = result.getString("p");
                            // "p" picks the method: any value containing "get" gives a GET,
                            // anything else a POST, and both end at the fpt2 script.
                            if (p.contains("get")) {
                                requestGetSource(r, c, l);
                            } else {
                                requestPostSource(r, c, l);
                            }
                        } catch (JSONException e) {
                            // A reply lacking one of the four keys, or an empty array, raises
                            // JSONException and moves on to the next entry.
                            retryNextLink();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        retryNextLink();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                        retryNextLink();
                    }
                });
            } else if (link.indexOf("fpt2.php") > 0) {
                String fpt6Link = link.replace("fpt2.php", "fpt6.php");
                AsyncHttpClient fpt6 = new AsyncHttpClient();
                fpt6.addHeader("Referer", referer());
                fpt6.setUserAgent(legacyUserAgent());
                fpt6.post(fpt6Link, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        String r = null;
                        String c = null;
                        String l = null;
                        try {
                            JSONObject result = response.getJSONObject(0);
                            r = result.getString("r");
                            c = result.getString("c");
                            l = result.getString("l");
                            String p = result.getString("p");
                            if (p.contains("get")) {
                                requestGetThenFpt8(r, c, l);
                            } else {
                                requestPostSource(r, c, l);
                            }
                        } catch (JSONException e) {
                            retryNextLink();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        retryNextLink();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                        retryNextLink();
                    }
                });
            } else {
                // Any other get=0 address is fetched directly with the desktop agent and the
                // hashed referer, and the stripped page is posted to get-5-2 for a further flag
                // dispatch.
                AsyncHttpClient get = new AsyncHttpClient();
                get.setUserAgent(desktopUserAgent());
                get.addHeader("Referer", referer());
                get.get(link, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        // All whitespace, line breaks included, is removed before the body is
                        // posted on as "id".
                        String responseBody = response.replaceAll("\\s","");
                        requestGet52Sources(responseBody);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                        retryNextLink();
                    }
                });
            }
        } else if (isFacebookLink(selectedUrl) == true) {
            /*
            Plugin check Facebook
             */
            AsyncHttpClient face = new AsyncHttpClient();
            // For face=0 entries, link is fetched with fixed origin and referer headers and the
            // desktop agent, and whatever get-5-2 returns for the stripped page is played with no
            // further flag check.
            face.addHeader("Content-Type", "application/x-www-form-urlencoded");
            face.addHeader("Origin", "https://www.facebook.com");
            face.addHeader("Referer", "https://www.facebook.com");
            face.setUserAgent(desktopUserAgent());
            face.get(link, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    String responseBody = response.replaceAll("\\s","");
                    requestGet52Direct(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    retryNextLink();
                }
            });
        } else if (isHdvLink(selectedUrl) == true) {
            // link and userAgent were both set by isHdvLink. userAgent is null when the second
            // field was "113".
            Bundle playerF = new Bundle();
            playerF.putString("link", link);
            playerF.putString("uagent", userAgent);
            playerF.putString("uname", channelName);
            playerF.putInt("ulink", linkIndex);
            Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
            playerF1.putExtras(playerF);
            startActivity(playerF1);
            finish();
        } else if (isRefLink(selectedUrl) == true) {
            Bundle playerF = new Bundle();
            playerF.putString("link", parsedLink);
            playerF.putString("uagent", parsedAgent);
            playerF.putString("ref", parsedReferer);
            playerF.putString("uname", channelName);
            playerF.putInt("ulink", linkIndex);
            Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
            playerF1.putExtras(playerF);
            startActivity(playerF1);
            finish();
        } else if (isAcestreamLink(selectedUrl) == true) {
            // isAcestreamLink has left the first field in link, which becomes the stream id below.
            if (isAceStreamInstalled()) {
                // Pings the local Ace Stream engine; if it does not answer, the Ace Stream app is launched
                String url = "http://127.0.0.1:6878/webui/api/service?method=get_version&format=jsonp&callback=mycallback";
                // This StringRequest constructor sends a GET; the success listener is empty, so a
                // reply needs no action.
                StringRequest stringRequest = new StringRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The engine app is launched with FLAG_ACTIVITY_SINGLE_TOP; when
                                // the package has no launch intent, nothing happens.
                                Intent LaunchIntent = getPackageManager()
                                        .getLaunchIntentForPackage("org.acestream.media");
                                if (LaunchIntent != null) {
                                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(LaunchIntent);
                                    finish();
                                }
                            }
                        });
                // A new request queue is created for this single request, and the call returns at
                // once, so the ping result arrives after the player below has been started.
                Volley.newRequestQueue(GetLink.this).add(stringRequest);

                Bundle playerF = new Bundle();
                // For "abc|acestream=0" the player receives the local engine's stream address with
                // id abc.
                playerF.putString("link", "http://127.0.0.1:6878/ace/getstream?id=" + link);
                playerF.putString("uagent", userAgent);
                playerF.putString("uname", channelName);
                playerF.putInt("ulink", linkIndex);
                Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                playerF1.putExtras(playerF);
                startActivity(playerF1);
                finish();

            } else {
                // Only the positive button has an action, opening the engine app's store page. No
                // finish() is called on this path, so the activity stays behind the dialog.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.acestream.media"));
                                startActivity(intent);
                                break;
                               }
                        }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Html.fromHtml("Kênh này cần cài ứng dụng Ace Stream Media để hoạt động." + " " + "Vui lòng nhấn vào nút 'CÀI ĐẶT' để cài trực tiếp từ PlayStore hoặc tải từ website http://www.downloads.example." + " " + "Cảm ơn! "));
                builder.setPositiveButton("CÀI ĐẶT", dialogClickListener);
                builder.setTitle("Chú ý:");
                builder.setIcon(R.mipmap.ic_launcher);
                // With setCancelable(false), the back key and outside taps do not dismiss the
                // dialog; only its button closes it.
                builder.setCancelable(false);
                builder.show();
            }

        } else if (isTvtotLink(selectedUrl) == true) {
            // For tvtot=0 entries, an empty form is posted to link with fixed headers and the
            // desktop agent, and the stripped reply goes to get-5-2 for another round of flag
            // dispatch.
            AsyncHttpClient tvtot = new AsyncHttpClient();
            tvtot.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            tvtot.addHeader("Accept-Encoding", "gzip");
            tvtot.addHeader("Origin", "http://tvtot.net");
            tvtot.addHeader("Referer", "http://tvtot.net");
            tvtot.addHeader("X-Requested-With", "XMLHttpRequest");
            tvtot.setUserAgent(desktopUserAgent());
            RequestParams tvtotParams = new RequestParams();
            tvtot.post(link, tvtotParams, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    String responseBody = response.replaceAll("\\s", "");
                    requestGet52Sources(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    retryNextLink();
                }
            });
        }else if (isTv8Link(selectedUrl) == true) {
            // tv8=0 entries follow the tvtot path with different origin headers and the userAgent
            // field as agent.
            AsyncHttpClient tv8 = new AsyncHttpClient();
            tv8.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            tv8.addHeader("Accept-Encoding", "gzip");
            tv8.addHeader("Origin", "http://www.tivi8k.net");
            tv8.addHeader("Referer", "http://www.tivi8k.net");
            tv8.addHeader("X-Requested-With", "XMLHttpRequest");
            // This is the userAgent field. isHdvLink leaves it as it was for this two-field entry.
            tv8.setUserAgent(userAgent);
            RequestParams tv8Params = new RequestParams();
            tv8.post(link, tv8Params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    String responseBody = response.replaceAll("\\s","");
                    requestGet52Sources(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    retryNextLink();
                }
            });
        }
        else {
            // The fallback forwards the whole selectedUrl, flag included. userAgent has already
            // been replaced by isHdvLink whenever selectedUrl has a third field.
            Bundle playerF = new Bundle();
            playerF.putString("link", selectedUrl);
            playerF.putString("uagent", userAgent);
            playerF.putString("uname", channelName);
            playerF.putInt("ulink", linkIndex);
            Intent playerF1 = new Intent(GetLink.this, PlayerF.class);
            playerF1.putExtras(playerF);
            startActivity(playerF1);
            finish();
        }
    }

    /**
     * True when at least one activity matches the explicit component under MATCH_DEFAULT_ONLY; it
     * says nothing about whether the engine is running.
     */
    public boolean isAceStreamInstalled() {
        Intent intent = new Intent();
        intent.setClassName("org.acestream.media", "org.acestream.engine.MainActivity");
        return this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    // The link parsers split "url|...|flag" and store the parts in fields as a side effect
    boolean isSoftLink(String uri) {
        // True only when the second field is exactly "soft=0"; later fields are ignored, so
        // "u|soft=0|x" also matches.
        boolean matches = false;
        try {
            // StringTokenizer treats runs of "|" as one separator and skips empty fields:
            // "u||soft=0" yields u and soft=0 and matches.
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            // link is written before the second field is read, so "u" sets link to u and returns
            // false through the caught NoSuchElementException, while an empty string leaves link
            // unchanged. Each two-field parser below behaves the same way.
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("soft=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Same parse; true when the second field is exactly "get=0".
     */
    boolean isGetLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("get=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Needs three fields: "u|a|hdv=0" sets link to u and userAgent to a and returns true, while
     * "u|a|r|ref=0" still sets userAgent to a and returns false.
     */
    boolean isHdvLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String sec = tokens.nextToken();
            String suff = tokens.nextToken();
            // userAgent is assigned only once the third field is read, so a two-field entry keeps
            // it and its flag string is never sent as an agent.
            userAgent = sec;
            if (userAgent.equals("113")) {
                userAgent = null;
            }
            matches = suff.equals("hdv=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Same parse; true when the second field is exactly "face=0".
     */
    boolean isFacebookLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("face=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Same parse; true when the second field is exactly "vtc=0", a flag tested only on fpt2
     * replies.
     */
    boolean isTvnetLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("vtc=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Same parse; true when the second field is exactly "tv8=0".
     */
    boolean isTv8Link(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("tv8=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Same parse; true when the second field is exactly "tvtot=0".
     */
    boolean isTvtotLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("tvtot=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Same parse; true when the second field is exactly "acestream=0".
     */
    boolean isAcestreamLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            link = first;
            String suff = tokens.nextToken();
            matches = suff.equals("acestream=0");
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * Expects "link|agent|referer|ref=0" and stores each field as soon as it is read: "u|a|r" sets
     * all three parsed fields, then fails for lack of a fourth and returns false.
     */
    boolean isRefLink(String uri) {
        boolean matches = false;
        try {
            StringTokenizer tokens = new StringTokenizer(uri, "|");
            String first = tokens.nextToken();
            parsedLink = first;
            String sec = tokens.nextToken();
            parsedAgent = sec;
            String thd = tokens.nextToken();
            parsedReferer = thd;
            String suff = tokens.nextToken();
            matches = suff.equals("ref=0");
        } catch (Exception e) {

        }
        return matches;
    }

    /**
     * GET to the address l from the fpt6 reply, sending r as Referer and c as Cookie; the stripped
     * body goes to the fpt2 script as "id".
     */
    public void requestGetSource(String r, String c, String l) {
        AsyncHttpClient get = new AsyncHttpClient();
        get.addHeader("Content-Type", "application/x-www-form-urlencoded");
        get.addHeader("Referer", r);
        get.addHeader("X-Requested-With", "XMLHttpRequest");
        get.addHeader("Cookie", c);
        get.setUserAgent(desktopUserAgent());
        get.get(l, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                String responseBody;
                responseBody = response.replaceAll("\\s","");
                requestFpt2Sources(responseBody);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();

            }
        });
    }

    /**
     * Posts content as "id" to fpt2.php. The reply is checked in the order hdv, ref, vtc, tv8, and
     * anything else is played as it is. Because isHdvLink runs first, it changes the link and
     * userAgent that the later branches use.
     */
    public void requestFpt2Sources(String content) {
        // Unlike the fpt6 requests, this sends the url_referer string itself as Referer rather
        // than the referer() value.
        AsyncHttpClient fpt2 = new AsyncHttpClient();
        fpt2.addHeader("Referer", getString(R.string.url_referer));
        fpt2.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        RequestParams paramFptId = new RequestParams();
        paramFptId.put("id", content);
        fpt2.post(getString(R.string.url_getsources) + "fpt2.php", paramFptId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                // Stored stripped in the field, so the flag tests below compare exact field text.
                responseBody = response.replaceAll("\\s","");
                if (isHdvLink(responseBody) == true) {
                    Bundle playerF = new Bundle();
                    playerF.putString("link", link);
                    playerF.putString("uagent", userAgent);
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                } else if (isRefLink(responseBody) == true) {
                    Bundle playerF = new Bundle();
                    playerF.putString("link", parsedLink);
                    playerF.putString("uagent", parsedAgent);
                    playerF.putString("ref", parsedReferer);
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                } else if (isTvnetLink(responseBody) == true) {
                    AsyncHttpClient get = new AsyncHttpClient();
                    get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    get.addHeader("Accept-Encoding", "gzip");
                    get.addHeader("Origin", "http://vn.tvnet.gov.vn");
                    get.addHeader("Referer", "http://vn.tvnet.gov.vn");
                    get.addHeader("X-Requested-With", "XMLHttpRequest");
                    get.setUserAgent(desktopUserAgent());
                    RequestParams getParams = new RequestParams();
                    get.get(link, getParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            String responseBody = response.replaceAll("\\s", "");
                            requestFpt9Sources(responseBody);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            retryNextLink();
                        }
                    });
                } else if (isTv8Link(responseBody) == true) {
                    AsyncHttpClient get = new AsyncHttpClient();
                    get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    get.addHeader("Accept-Encoding", "gzip");
                    get.addHeader("Origin", "http://www.tivi8k.net");
                    get.addHeader("Referer", "http://www.tivi8k.net");
                    get.addHeader("X-Requested-With", "XMLHttpRequest");
                    get.setUserAgent(userAgent);
                    RequestParams getParams = new RequestParams();
                    get.get(link, getParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            String responseBody = response.replaceAll("\\s", "");
                            Bundle player = new Bundle();
                            player.putString("link", responseBody);
                            player.putString("uagent", userAgent);
                            player.putString("uname", channelName);
                            player.putInt("ulink", linkIndex);
                            Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                            playerF1.putExtras(player);
                            startActivity(playerF1);
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            retryNextLink();
                        }
                    });
                } else {
                    // A reply with no known flag is treated as the stream address itself.
                    Bundle playerF = new Bundle();
                    playerF.putString("link", responseBody);
                    playerF.putString("uagent", userAgent);
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();
            }
        });
    }
    /**
     * Posts the fetched page as "id" to the fpt9 script and plays the stripped reply with the
     * desktop agent, whatever userAgent holds.
     */
    public void requestFpt9Sources(String responseBody){
        AsyncHttpClient fpt9 = new AsyncHttpClient();
        fpt9.addHeader("Referer", getString(R.string.url_referer));
        fpt9.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        RequestParams paramFptId = new RequestParams();
        paramFptId.put("id",responseBody);
        fpt9.post(getString(R.string.url_getsources)+"fpt9.php", paramFptId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                String responseBody = response.replaceAll("\\s", "");
                Bundle playerF = new Bundle();
                playerF.putString("link", responseBody);
                playerF.putString("uagent", desktopUserAgent());
                playerF.putString("uname", channelName);
                playerF.putInt("ulink", linkIndex);
                Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                playerF1.putExtras(playerF);
                startActivity(playerF1);
                finish();

                }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();
            }
        });
    }

    /**
     * Same as requestGetSource but sent as a POST with no body parameters; both the fpt1 and fpt2
     * chains use it when "p" lacks "get".
     */
    public void requestPostSource(String r, String c, String l) {
        AsyncHttpClient post = new AsyncHttpClient();
        post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        post.addHeader("Referer", r);
        post.addHeader("X-Requested-With", "XMLHttpRequest");
        post.addHeader("Cookie", c);
        post.setUserAgent(desktopUserAgent());
        post.post(l, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                String responseBody;
                responseBody = response.replaceAll("\\s","");
                requestFpt2Sources(responseBody);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();

            }
        });
    }

    /**
     * GET step of the fpt2 chain, with the same headers as requestGetSource, but the stripped body
     * goes to the fpt8 script.
     */
    public void requestGetThenFpt8(String r, String c, String l) {
        AsyncHttpClient get = new AsyncHttpClient();
        get.addHeader("Content-Type", "application/x-www-form-urlencoded");
        get.addHeader("Referer", r);
        get.addHeader("X-Requested-With", "XMLHttpRequest");
        get.addHeader("Cookie", c);
        get.setUserAgent(desktopUserAgent());
        get.get(l, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                String responseBody;
                responseBody = response.replaceAll("\\s","");
                requestFpt8Sources(responseBody);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();

            }
        });
    }

    /**
     * Posts the page as "id" to the fpt8 script; its stripped reply is the value sent to the video
     * lookup.
     */
    public void requestFpt8Sources(String responseBody) {
        AsyncHttpClient fpt8 = new AsyncHttpClient();
        fpt8.addHeader("Referer", getString(R.string.url_referer));
        fpt8.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        RequestParams paramFptId = new RequestParams();
        paramFptId.put("id", responseBody);
        fpt8.post(getString(R.string.url_getsources) + "fpt8.php", paramFptId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                String responseBody = response.replaceAll("\\s", "");
                requestHplusVideo(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();
            }
        });
    }

    /**
     * Posts the fpt8 result as "url", with type 1 and is_mobile 0, to a fixed lookup endpoint
     * using a fixed referer and the desktop agent; the stripped reply is the address to play.
     */
    public void requestHplusVideo(String content) {
        AsyncHttpClient hPlusApi = new AsyncHttpClient();
        hPlusApi.addHeader("Referer", "http://hplus.com.vn");
        hPlusApi.setUserAgent(desktopUserAgent());
        RequestParams params = new RequestParams();
        params.put("url", content);
        params.put("type", "1");
        params.put("is_mobile", "0");
        hPlusApi.post("http://hplus.com.vn/content/getlinkvideo/", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                responseBody = response.replaceAll("\\s", "");
                // A reply containing the host string tested here, after position 0, is played with
                // a fixed referer; any other reply is played without one, and both get the desktop
                // agent.
                if (responseBody.indexOf("fptplay.net") > 0) {
                    Bundle playerF = new Bundle();
                    playerF.putString("link", responseBody);
                    playerF.putString("uagent", desktopUserAgent());
                    playerF.putString("ref", "http://hplus.com.vn/");
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                } else {
                    Bundle playerF = new Bundle();
                    playerF.putString("link", responseBody);
                    playerF.putString("uagent", desktopUserAgent());
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();
            }
        });
    }

    /**
     * Posts content as "id" to get-5-2 and dispatches on the reply in the order hdv, ref, tvtot,
     * tv8, falling back to playing the reply as the address.
     */
    public void requestGet52Sources(String content) {
        AsyncHttpClient get52Sources = new AsyncHttpClient();
        get52Sources.addHeader("Referer", getString(R.string.url_referer));
        get52Sources.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        RequestParams params = new RequestParams();
        params.put("id", content);
        get52Sources.post(getString(R.string.url_getsources) + "get-5-2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Kept as received, unlike the other replies, which are stripped of whitespace;
                // the flag tests below compare field text exactly.
                responseBody = response;
                if (isHdvLink(responseBody) == true) {
                    Bundle playerF = new Bundle();
                    playerF.putString("link", link);
                    playerF.putString("uagent", userAgent);
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                } else if (isRefLink(responseBody) == true) {
                    Bundle playerF = new Bundle();
                    playerF.putString("link", parsedLink);
                    playerF.putString("uagent", parsedAgent);
                    playerF.putString("ref", parsedReferer);
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                } else if (isTvtotLink(responseBody) == true) {
                    AsyncHttpClient get = new AsyncHttpClient();
                    get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    get.addHeader("Accept-Encoding", "gzip");
                    get.addHeader("Origin", "http://tvtot.net");
                    get.addHeader("Referer", "http://tvtot.net");
                    get.addHeader("X-Requested-With", "XMLHttpRequest");
                    get.setUserAgent(desktopUserAgent());
                    RequestParams getParams = new RequestParams();
                    get.get(link, getParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            String responseBody = response.replaceAll("\\s", "");
                            Bundle player = new Bundle();
                            player.putString("link",responseBody);
                            player.putString("uagent", userAgent);
                            player.putString("uname", channelName);
                            player.putInt("ulink", linkIndex);
                            Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                            playerF1.putExtras(player);
                            startActivity(playerF1);
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            retryNextLink();
                        }
                    });
                } else if (isTv8Link(responseBody) == true) {
                    AsyncHttpClient get = new AsyncHttpClient();
                    get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    get.addHeader("Accept-Encoding", "gzip");
                    get.addHeader("Origin", "http://www.tivi8k.net");
                    get.addHeader("Referer", "http://www.tivi8k.net");
                    get.addHeader("X-Requested-With", "XMLHttpRequest");
                    get.setUserAgent(userAgent);
                    RequestParams getParams = new RequestParams();
                    get.get(link, getParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            String responseBody = response.replaceAll("\\s", "");
                            Bundle player = new Bundle();
                            player.putString("link", responseBody);
                            player.putString("uagent", userAgent);
                            player.putString("uname", channelName);
                            player.putInt("ulink", linkIndex);
                            Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                            playerF1.putExtras(player);
                            startActivity(playerF1);
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            retryNextLink();
                        }
                    });
                } else {
                    // Falls back to the reply, as received, as the address.
                    Bundle playerF = new Bundle();
                    playerF.putString("link", responseBody);
                    playerF.putString("uagent", userAgent);
                    playerF.putString("uname", channelName);
                    playerF.putInt("ulink", linkIndex);
                    Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                    playerF1.putExtras(playerF);
                    startActivity(playerF1);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();
            }
        });
    }

    /**
     * Same get-5-2 post as requestGet52Sources, but the stripped reply is played directly without
     * any flag dispatch; only the face=0 branch uses it.
     */
    public void requestGet52Direct(String content) {
        AsyncHttpClient get52Sources = new AsyncHttpClient();
        get52Sources.addHeader("Referer", getString(R.string.url_referer));
        get52Sources.setUserAgent(HashUtil.md5Prefix(apiKeyChars,19));
        RequestParams params = new RequestParams();
        params.put("id", content);
        get52Sources.post(getString(R.string.url_getsources) + "get-5-2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                responseBody = response.replaceAll("\\s","");
                Bundle playerF = new Bundle();
                playerF.putString("link", responseBody);
                playerF.putString("uagent", userAgent);
                playerF.putString("uname", channelName);
                playerF.putInt("ulink", linkIndex);
                Intent playerF1 = new Intent(GetLink.this, PlayerActivity.class);
                playerF1.putExtras(playerF);
                startActivity(playerF1);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                retryNextLink();
            }
        });
    }

    // TLS context backed by the platform's default trust managers
    public SSLContext createSslContext() {
        // Returns null if the "TLS" algorithm is unavailable, and a context that was never
        // initialised if init throws; both failures are only logged.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");

            try {
                // With null key managers and a null random source as well, the installed
                // providers' defaults are used for those too.
                sslContext.init(null, null, null);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * With three entries and linkIndex 1, a failure tries links[2]; a second failure makes the
     * index 3, past the end, so tryNextLink finishes.
     */
    public void retryNextLink() {
        linkIndex++;
        tryNextLink();
    }

    /**
     * Fixed desktop browser agent for requests to addresses taken from entries and replies; the
     * backend scripts get the HashUtil.md5Prefix agent instead.
     */
    public String desktopUserAgent() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    }
}
