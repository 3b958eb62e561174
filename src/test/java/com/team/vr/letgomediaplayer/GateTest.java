/*
 * Exercises the launcher screen's gate. Network, proxy and VPN checks run before any request; then
 * two access checks against the stub backend decide between opening MainActivity and showing the
 * IP dialog. Each test starts Screen through the launch intent, then watches started intents,
 * dialogs and the backend's request log. Scenarios steer the branch by changing
 * backend.properties, the shadow connectivity manager, a system property, or a Screen subclass.
 */
package com.team.vr.letgomediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class GateTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private static Screen launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starts the launcher activity as the device would; the cast fails if the launcher is not
        // Screen.
        return (Screen) Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog body through the framework's message view id.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void grantedAccessOpensMainActivity() throws Exception {
        Screen screen = launch();

        assertEquals(MainActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
        // A granted gate starts MainActivity and finishes Screen.
        assertTrue(Host.runUntil(screen::isFinishing, 1000));
        List<StubBackend.Request> checks = backend.backend.requests();
        // Exactly two requests to one path: a first check with no user agent, then a verify
        // request carrying vmt, the configured referer and an agent hashed from the key together
        // with the month.
        assertEquals(2, checks.size());
        assertNull(checks.get(0).userAgent);
        StubBackend.Request verify = checks.get(1);
        assertEquals(checks.get(0).path, verify.path);
        assertEquals(HashUtil.currentYearMonth(), verify.params.get("vmt"));
        // pa is absent while backend.properties has no packages line.
        assertFalse(verify.params.containsKey("pa"));
        assertEquals("http://localhost/", verify.referer);
        assertEquals(HashUtil.md5PrefixWithMonth("PLACEHOLDER-SECRET-KEY".toCharArray(), 21),
                verify.userAgent);
    }

    @Test
    public void packageAllowListSendsThePackageName() throws Exception {
        // With a packages line, the verify request carries the app's package name as pa.
        backend.file("backend.properties", "allowed=127.0.0.1\nreferer=http://localhost/\n"
                + "packages=com.team.vr.letgomediaplayer\n");
        launch();

        assertEquals(MainActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
        assertEquals("com.team.vr.letgomediaplayer", backend.backend.requests().get(1).params.get("pa"));
    }

    @Test
    public void refusedAddressShowsTheIpDialogWhoseBackButtonFinishes() throws Exception {
        // An empty allowed value refuses the client address.
        backend.file("backend.properties", "allowed=\nreferer=http://localhost/\n");
        Screen screen = launch();

        AlertDialog dialog = Host.dialog(10000);
        assertTrue(message(dialog).contains("xác thực IP"));
        // Both checks still run before the dialog shows.
        assertEquals(2, backend.backend.requests().size());
        // The positive button finishes Screen and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(screen::isFinishing, 1000));
        assertNull(Host.nextStarted(0));
    }

    @Test
    public void failedChecksShowTheIpDialog() throws Exception {
        // With the server down every request fails, and a failed request also leads to the IP
        // dialog.
        backend.backend.stop();
        Screen screen = launch();
        assertTrue(message(Host.dialog(10000)).contains("xác thực IP"));

        // Each check is called directly. The previous dialog is dismissed and the shadow's
        // latest-dialog record reset first, so Host.dialog sees only the dialog this check shows.
        for (Runnable check : new Runnable[] {screen::verifyAccess, screen::verifyAccessWithPackage}) {
            Host.dialog(0).dismiss();
            ShadowAlertDialog.reset();
            check.run();
            assertTrue(message(Host.dialog(10000)).contains("xác thực IP"));
        }
    }

    @Test
    public void noNetworkShowsItsDialogWhoseCheckButtonOpensWifiSettings() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the dialog shows before any request, and its negative button opens
        // Wi-Fi settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Screen screen = launch();

        AlertDialog dialog = Host.dialog(0);
        assertTrue(message(dialog).contains("không thể kết nối mạng"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Host.nextStarted(0).getAction());
        assertTrue(Host.runUntil(screen::isFinishing, 1000));
        assertTrue(backend.backend.requests().isEmpty());
    }

    @Test
    public void proxyShowsItsDialog() throws Exception {
        // Setting http.proxyHost alone trips the proxy check; it is cleared in finally because
        // system properties outlive the test.
        System.setProperty("http.proxyHost", "proxy.invalid");
        try {
            Screen screen = launch();
            AlertDialog dialog = Host.dialog(0);
            assertTrue(message(dialog).contains("Proxy"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.runUntil(screen::isFinishing, 1000));
        } finally {
            System.clearProperty("http.proxyHost");
        }
        // No request went out while the proxy dialog was up.
        assertTrue(backend.backend.requests().isEmpty());
    }

    /** A tun0 or ppp0 interface can't be made here, so the detection answers yes. */
    public static class VpnScreen extends Screen {
        /**
         * Only this subclass answers yes; Screen's own detection runs everywhere else.
         */
        @Override
        public boolean isVpnActive(Context context) {
            return true;
        }
    }

    @Test
    public void vpnShowsItsDialog() {
        // Built directly because the launch intent names Screen, not this subclass.
        Robolectric.buildActivity(VpnScreen.class).setup();

        assertTrue(message(Host.dialog(0)).contains("VPN"));
        // The VPN dialog also comes before any request.
        assertTrue(backend.backend.requests().isEmpty());
    }

    @Test
    public void countryCheckCachesItsAnswerAndRunsTheAccessCheckOnYes() throws Exception {
        Screen screen = launch();
        Host.nextStarted(10000);
        // Clearing the cached flag makes fetchCountryStatus ask the backend again.
        screen.setCountryCached(false);

        // A yes answer caches the result and runs the access check, which opens MainActivity once
        // more.
        screen.fetchCountryStatus();
        assertEquals(MainActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
        assertTrue(screen.isCountryCached());

        // This rewrite drops the allowed address, so the next answer is no and the cached flag
        // clears.
        backend.file("backend.properties", "allowed=\n");
        screen.fetchCountryStatus();
        assertTrue(Host.runUntil(() -> !screen.isCountryCached(), 10000));
    }
}
