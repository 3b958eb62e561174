/*
 * Tests how GetLink turns a channel entry into a player intent. An entry is a bar-separated string
 * whose last flag field, such as hdv=0, get=0 or ref=0, picks a handler. GetLink reads the entry
 * from intent data, or fetches the channel's JSON list by name from the stub backend and tries
 * entry uLink. Canned replies under replies/ are key, tab, answer lines. The tests check the
 * player class started, its link, uagent and ref extras, and the requests GetLink sent. Failure
 * paths check that GetLink moves to the next entry or finishes.
 */
package com.team.vr.letgomediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import javax.net.ssl.SSLContext;

import stubs.backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class GetLinkTest {

    /**
     * Sent as the last path segment of a group entry; GetLink then plays the named channel's first
     * entry.
     */
    private static final String GROUP_TOKEN = "YY!9MJfdyUSn7~BwHb9jSp8:]n<YP9};7eT6ApkNpN,=44g%";
    /**
     * The browser agent expected on page and source fetches and on some players.
     */
    private static final String DESKTOP_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    /**
     * The user agent expected on the backend's API calls, derived with HashUtil.md5Prefix from
     * this key.
     */
    private static final String API_AGENT = HashUtil.md5Prefix("YOUR-API-KEY-PLACEHOLDER".toCharArray(), 19);

    @Rule
    public BackendRule backend = new BackendRule();

    /** The main screen comes first in the app and holds the context that GetLink reads. */
    @Before
    public void mainScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void channel(String name, String... entries) throws Exception {
        // Builds a JSON array of objects with one link field each; the comma goes before every
        // object after the first, so two entries give two comma-separated objects.
        StringBuilder json = new StringBuilder("[");
        for (String entry : entries) {
            json.append(json.length() > 1 ? "," : "").append("{\"link\":\"").append(entry).append("\"}");
        }
        // Served as channel/NAME.php, the list GetLink fetches by channel name; writing again
        // replaces the list.
        backend.file("channel/" + name + ".php", json.append("]").toString());
    }

    private Activity open(Intent intent) throws Exception {
        // setClass points the intent at GetLink whatever it held before.
        return Host.start(intent.setClass(RuntimeEnvironment.getApplication(), GetLink.class));
    }

    /** GetLink on intent data, as the main screen starts it. */
    private Intent openData(String data) throws Exception {
        open(new Intent().setData(Uri.parse(data)).putExtra(GetLink.CHANNEL_EXTRA, "c"));
        // No wait: data that needs no request resolves during setup, so the player intent is
        // already queued.
        return Host.nextStarted(0);
    }

    /** GetLink by channel name and entry index, as the player's fail-over starts it. */
    private Intent byName(String name, int index) throws Exception {
        open(new Intent().putExtra("uName", name).putExtra("uLink", index));
        // Fetching the channel list runs off the main thread, so this waits up to 10 s.
        return Host.nextStarted(10000);
    }

    /** The player started for a channel whose only entry is this one. */
    private Intent resolve(String entry) throws Exception {
        channel("c", entry);
        // Index 0 is the only entry. channel() overwrites the file, so each call replaces the
        // previous channel c.
        return byName("c", 0);
    }

    private static void assertPlayer(Class<?> player, String link, String agent, String referer,
            Intent started) {
        // A missing extra reads as null, so a null agent or referer asserts the extra was never
        // set.
        assertEquals(player.getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        assertEquals(link, extras.getString("link"));
        assertEquals(agent, extras.getString("uagent"));
        assertEquals(referer, extras.getString("ref"));
    }

    private StubBackend.Request last(String path) {
        List<StubBackend.Request> requests = backend.requests(path);
        // The latest request to that path; fails if none was logged.
        return requests.get(requests.size() - 1);
    }

    @Test
    public void intentDataGoesToItsPlayer() throws Exception {
        // link|agent|referer|ref=0 fills all three extras from its fields.
        assertPlayer(PlayerActivity.class, "http://localhost/a.m3u8", "Agent", "http://localhost/r",
                openData("http://localhost/a.m3u8|Agent|http://localhost/r|ref=0"));
        // rtsp links go to PlayerF unchanged.
        Intent rtsp = openData("rtsp://localhost:8554/cam");
        assertEquals(PlayerF.class.getName(), rtsp.getComponent().getClassName());
        assertEquals("rtsp://localhost:8554/cam", rtsp.getStringExtra("link"));
        // A soft entry also goes to PlayerF, keeping only the part before its first bar.
        Intent soft = openData("http://localhost/b.mp4|soft=0");
        assertEquals(PlayerF.class.getName(), soft.getComponent().getClassName());
        assertEquals("http://localhost/b.mp4", soft.getStringExtra("link"));
        // An entry with no flag field plays as it is.
        Intent plain = openData("http://localhost/c.m3u8");
        assertEquals(PlayerActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals("http://localhost/c.m3u8", plain.getStringExtra("link"));
    }

    @Test
    public void byNameTriesTheGivenEntry() throws Exception {
        channel("VTV1", "http://localhost/0.m3u8|A0|hdv=0", "http://localhost/1.m3u8|A1|hdv=0");

        // uLink 1 picks the second entry. The player gets uname and ulink back, so a failure asks
        // for entry 2.
        Intent player = byName("VTV1", 1);
        // hdv entries pass their agent field, here A1, and no referer.
        assertPlayer(PlayerActivity.class, "http://localhost/1.m3u8", "A1", null, player);
        assertEquals("VTV1", player.getStringExtra("uname"));
        assertEquals(1, player.getIntExtra("ulink", -1));
        // The channel list itself is fetched with the API agent.
        assertEquals(API_AGENT, last("/channel/VTV1.php").userAgent);
    }

    @Test
    public void groupEntryTriesTheChannelsFirstEntry() throws Exception {
        channel("VTV3", "http://localhost/0.m3u8|A0|hdv=0", "http://localhost/1.m3u8|A1|hdv=0");

        // Group data names no stream, so GetLink takes CHANNEL_EXTRA and plays entry 0 of that
        // channel's list.
        open(new Intent().setData(Uri.parse("http://localhost/group/" + GROUP_TOKEN))
                .putExtra(GetLink.CHANNEL_EXTRA, "VTV3"));
        Intent player = Host.nextStarted(10000);
        assertPlayer(PlayerActivity.class, "http://localhost/0.m3u8", "A0", null, player);
        // Started from a list, so a failure of this player can move on.
        assertEquals("VTV3", player.getStringExtra("uname"));
    }

    @Test
    public void plainGetEntryPostsItsPageToGet52AndPlaysByTheReplysFlag() throws Exception {
        // get-5-2 replies are keyed by the posted id, which is the fetched page's body.
        backend.file("replies/get-5-2.php", "hdv\thttp://localhost/h.m3u8|113|hdv=0\n"
                + "ref\thttp://localhost/r.m3u8|RA|http://localhost/rr|ref=0\n"
                + "tvtot\thttp://localhost/tvtot-page|tvtot=0\n"
                + "tv8\thttp://localhost/tv8-page|tv8=0\n"
                + "other\thttp://localhost/o.m3u8 \n");
        backend.file("tvtot-page", "http://localhost/t.m3u8\n").file("tv8-page", "http://localhost/8.m3u8");

        // Whitespace, line breaks included, is stripped from the page body, so " hd\nv " posts id
        // hdv.
        backend.file("page", " hd\nv ");
        // With 113 in its agent field the hdv reply yields no uagent, as the parser test below
        // shows for isHdvLink.
        assertPlayer(PlayerActivity.class, "http://localhost/h.m3u8", null, null,
                resolve("http://localhost/page|get=0"));
        StubBackend.Request page = last("/page");
        assertEquals(DESKTOP_AGENT, page.userAgent);
        // The page is fetched with the desktop agent and, as referer, the MD5 hex of the host root
        // rather than the plain URL.
        assertEquals(HashUtil.md5Hex("http://localhost/"), page.referer);
        StubBackend.Request post = last("/get-5-2.php");
        // The page word is then POSTed to get-5-2 as id, with the API agent and the plain referer.
        assertEquals("POST", post.method);
        assertEquals("hdv", post.params.get("id"));
        assertEquals(API_AGENT, post.userAgent);
        assertEquals("http://localhost/", post.referer);

        backend.file("page", "ref");
        assertPlayer(PlayerActivity.class, "http://localhost/r.m3u8", "RA", "http://localhost/rr",
                resolve("http://localhost/page|get=0"));
        // tvtot and tv8 replies point at another page whose body is the stream link; that page is
        // fetched with the desktop agent.
        backend.file("page", "tvtot");
        assertEquals("http://localhost/t.m3u8", resolve("http://localhost/page|get=0").getStringExtra("link"));
        assertEquals(DESKTOP_AGENT, last("/tvtot-page").userAgent);
        backend.file("page", "tv8");
        assertEquals("http://localhost/8.m3u8", resolve("http://localhost/page|get=0").getStringExtra("link"));
        backend.file("page", "other");
        // An unflagged reply passes through untrimmed, trailing space included.
        assertEquals("http://localhost/o.m3u8 ", resolve("http://localhost/page|get=0").getStringExtra("link"));
    }

    @Test
    public void fpt1ChainGoesThroughFpt6AndFpt2AndPlaysByTheReplysFlag() throws Exception {
        // fpt6 answers with one JSON step: r is the referer, c the cookie and l the source URL; p
        // set to get fetches the source with GET, and an empty p uses POST.
        backend.file("replies/fpt6.php",
                "g\t[{\"r\":\"http://localhost/r\",\"c\":\"sid=1\",\"l\":\"http://localhost/src\",\"p\":\"get\"}]\n"
                + "p\t[{\"r\":\"http://localhost/r\",\"c\":\"sid=2\",\"l\":\"http://localhost/src\",\"p\":\"\"}]\n");
        backend.file("replies/fpt2.php", "hdv\thttp://localhost/h.m3u8|HA|hdv=0\n"
                + "ref\thttp://localhost/r.m3u8|RA|http://localhost/rr|ref=0\n"
                + "vtc\thttp://localhost/vtc-page|vtc=0\n"
                + "tv8\thttp://localhost/tv8-page|tv8=0\n"
                + "other\thttp://localhost/o.m3u8\n");
        backend.file("replies/fpt9.php", "vtc-id\thttp://localhost/9.m3u8\n");
        backend.file("vtc-page", "vtc-id").file("tv8-page", "http://localhost/8.m3u8");

        // The source body becomes the id posted to fpt2, whose reply is then handled by its own
        // flag.
        backend.file("src", "hdv");
        assertPlayer(PlayerActivity.class, "http://localhost/h.m3u8", "HA", null,
                resolve("http://localhost/fpt1.php?id=g|get=0"));
        StubBackend.Request source = last("/src");
        assertEquals("GET", source.method);
        assertEquals("http://localhost/r", source.referer);
        assertEquals("sid=1", source.cookie);
        assertEquals("hdv", last("/fpt2.php").params.get("id"));

        backend.file("src", "ref");
        assertPlayer(PlayerActivity.class, "http://localhost/r.m3u8", "RA", "http://localhost/rr",
                resolve("http://localhost/fpt1.php?id=p|get=0"));
        assertEquals("POST", last("/src").method);
        // A vtc reply sends its page body to fpt9 as id, and the result plays with the desktop
        // agent.
        backend.file("src", "vtc");
        assertPlayer(PlayerActivity.class, "http://localhost/9.m3u8", DESKTOP_AGENT, null,
                resolve("http://localhost/fpt1.php?id=g|get=0"));
        assertEquals("vtc-id", last("/fpt9.php").params.get("id"));
        backend.file("src", "tv8");
        assertEquals("http://localhost/8.m3u8", resolve("http://localhost/fpt1.php?id=g|get=0").getStringExtra("link"));
        backend.file("src", "other");
        assertEquals("http://localhost/o.m3u8", resolve("http://localhost/fpt1.php?id=g|get=0").getStringExtra("link"));
    }

    @Test
    public void fpt2ChainGoesThroughFpt8AndTheHplusApi() throws Exception {
        // fpt2 entries run the same fpt6 step, then post the source body to fpt8 to get a video
        // page URL.
        backend.file("replies/fpt6.php",
                "g\t[{\"r\":\"http://localhost/r\",\"c\":\"sid=1\",\"l\":\"http://localhost/src\",\"p\":\"get\"}]\n");
        backend.file("src", "k");
        backend.file("replies/fpt8.php", "k\thttp://localhost/video/7\n");
        // getlinkvideo replies are keyed by the url parameter of the request.
        backend.file("replies/getlinkvideo", "http://localhost/video/7\thttp://live.fptplay.net.localhost/7.m3u8\n"
                + "http://localhost/video/8\thttp://localhost/8.m3u8\n");

        // A link on the host asserted here plays with the desktop agent and a fixed referer; the
        // second case below shows other hosts get no referer.
        assertPlayer(PlayerActivity.class, "http://live.fptplay.net.localhost/7.m3u8", DESKTOP_AGENT,
                "http://hplus.com.vn/", resolve("http://localhost/fpt2.php?id=g|get=0"));
        StubBackend.Request hplus = last("/content/getlinkvideo/");
        // The video page URL goes as url, with type 1 and a referer lacking the trailing slash.
        assertEquals("http://localhost/video/7", hplus.params.get("url"));
        assertEquals("1", hplus.params.get("type"));
        assertEquals("http://hplus.com.vn", hplus.referer);

        backend.file("replies/fpt8.php", "k\thttp://localhost/video/8\n");
        assertPlayer(PlayerActivity.class, "http://localhost/8.m3u8", DESKTOP_AGENT, null,
                resolve("http://localhost/fpt2.php?id=g|get=0"));
    }

    @Test
    public void otherEntryKindsReachTheirPlayer() throws Exception {
        // face entries fetch their page with the fixed referer asserted below, then look up its
        // body in get-5-2.
        backend.file("face-page", "face-id").file("replies/get-5-2.php", "face-id\thttp://localhost/f.m3u8\n");
        assertEquals("http://localhost/f.m3u8", resolve("http://localhost/face-page|face=0").getStringExtra("link"));
        assertEquals("https://www.facebook.com", last("/face-page").referer);

        // hdv and ref entries need no request at all.
        assertPlayer(PlayerActivity.class, "http://localhost/h.m3u8", null, null,
                resolve("http://localhost/h.m3u8|113|hdv=0"));
        assertPlayer(PlayerActivity.class, "http://localhost/r.m3u8", "RA", "http://localhost/rr",
                resolve("http://localhost/r.m3u8|RA|http://localhost/rr|ref=0"));

        // tvtot and tv8 entries POST to their own page, then look up its body in get-5-2.
        backend.file("tvtot-page", "tvtot-id").file("tv8-page", "tv8-id").file("replies/get-5-2.php",
                "tvtot-id\thttp://localhost/t.m3u8\ntv8-id\thttp://localhost/8.m3u8\n");
        assertEquals("http://localhost/t.m3u8", resolve("http://localhost/tvtot-page|tvtot=0").getStringExtra("link"));
        assertEquals("POST", last("/tvtot-page").method);
        assertEquals("http://localhost/8.m3u8", resolve("http://localhost/tv8-page|tv8=0").getStringExtra("link"));
        assertEquals("POST", last("/tv8-page").method);

        // An unknown flag goes to PlayerF with the whole entry, bars and flag included.
        Intent fallback = resolve("http://localhost/x.m3u8|other=0");
        assertEquals(PlayerF.class.getName(), fallback.getComponent().getClassName());
        assertEquals("http://localhost/x.m3u8|other=0", fallback.getStringExtra("link"));
    }

    @Test
    public void aceStreamEntryPlaysThroughTheEngineOrLaunchesOrOffersTheApp() throws Exception {
        // With no engine app installed, GetLink shows a dialog whose positive button starts an
        // ACTION_VIEW intent naming the engine package as id.
        channel("ace", "stream7|acestream=0");
        open(new Intent().putExtra("uName", "ace"));
        AlertDialog dialog = Host.dialog(10000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("org.acestream.media", store.getData().getQueryParameter("id"));

        // Registering a launcher activity makes the engine app look installed. GetLink then starts
        // a player on the local engine URL built from the stream id and launches the engine.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName engine = new ComponentName("org.acestream.media", "org.acestream.engine.MainActivity");
        packages.addActivityIfNotPresent(engine);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(engine, launcher);

        assertEquals("http://127.0.0.1:6878/ace/getstream?id=stream7", byName("ace", 0).getStringExtra("link"));
        assertEquals(engine, Host.nextStarted(10000).getComponent());

        // With the stub engine answering, GetLink calls its service API and launches no engine
        // activity.
        backend.backend.startAceEngine();
        byName("ace", 0);
        assertTrue(Host.runUntil(() -> !backend.requests("/webui/api/service").isEmpty(), 10000));
        assertNull(Host.nextStarted(500));
    }

    @Test
    public void failedStepTriesTheNextEntryAndGetLinkFinishesPastTheLast() throws Exception {
        // An fpt1 id with no reply fails the step, so GetLink tries entry 1 and reports ulink 1.
        channel("c", "http://localhost/fpt1.php?id=missing|get=0", "http://localhost/1.m3u8|A1|hdv=0");
        Intent player = byName("c", 0);
        assertEquals("http://localhost/1.m3u8", player.getStringExtra("link"));
        assertEquals(1, player.getIntExtra("ulink", -1));

        // A connection error fails the step the same way.
        channel("c", "http://127.0.0.1:1/fpt2.php?id=g|get=0", "http://localhost/1.m3u8|A1|hdv=0");
        assertEquals("http://localhost/1.m3u8", byName("c", 0).getStringExtra("link"));

        // Past the last entry, GetLink finishes without starting anything.
        channel("c", "http://localhost/fpt1.php?id=missing|get=0");
        Activity getLink = open(new Intent().putExtra("uName", "c"));
        assertTrue(Host.runUntil(getLink::isFinishing, 10000));
        assertNull(Host.nextStarted(0));
    }

    @Test
    public void channelListThatFailsOrHoldsNoEntryFinishesGetLink() throws Exception {
        // A body that isn't JSON, an empty list and an unreachable server all end GetLink with no
        // player.
        backend.file("channel/gone.php", "no such channel");
        Activity byName = open(new Intent().putExtra("uName", "gone"));
        assertTrue(Host.runUntil(byName::isFinishing, 10000));

        backend.file("channel/empty.php", "[]");
        Activity group = open(new Intent().setData(Uri.parse("http://localhost/group/" + GROUP_TOKEN))
                .putExtra(GetLink.CHANNEL_EXTRA, "empty"));
        assertTrue(Host.runUntil(group::isFinishing, 10000));

        backend.backend.stop();
        Activity down = open(new Intent().setData(Uri.parse("http://localhost/group/" + GROUP_TOKEN))
                .putExtra(GetLink.CHANNEL_EXTRA, "VTV3"));
        assertTrue(Host.runUntil(down::isFinishing, 10000));
        assertNull(Host.nextStarted(0));
    }

    @Test
    public void parsersSplitOnBarsAndFillTheirFields() {
        // The parsers run on a bare instance and fill its fields as a side effect.
        GetLink getLink = new GetLink();
        // Empty fields are skipped, so u||a|r gives link u, agent a and referer r.
        assertTrue(getLink.isRefLink("u||a|r|ref=0"));
        assertEquals("u", getLink.parsedLink);
        assertEquals("a", getLink.parsedAgent);
        assertEquals("r", getLink.parsedReferer);
        // Without the ref flag the answer is false, yet the fields are still overwritten.
        assertFalse(getLink.isRefLink("u2|a2|r2"));
        assertEquals("r2", getLink.parsedReferer);

        getLink.userAgent = "default";
        // A failed hdv match leaves userAgent alone; a match clears it to null.
        assertFalse(getLink.isHdvLink("u|tv8=0"));
        assertEquals("default", getLink.userAgent);
        assertTrue(getLink.isHdvLink("u|113|hdv=0"));
        assertNull(getLink.userAgent);

        // The flag need not be the last field.
        assertTrue(getLink.isSoftLink("u|soft=0|extra"));
        // null input answers false instead of throwing.
        assertFalse(getLink.isGetLink(null));
        assertFalse(getLink.isTvnetLink("u|get=0"));
        assertTrue(getLink.isTvnetLink("u|vtc=0"));
    }

    @Test
    public void sslContextIsInitialisedTls() throws Exception {
        SSLContext context = new GetLink().createSslContext();
        assertEquals("TLS", context.getProtocol());
        // getSocketFactory throws on an uninitialised context, so this call alone checks that init
        // ran.
        context.getSocketFactory();
    }
}
