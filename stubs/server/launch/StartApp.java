package launch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.solvovex.rsmc.MainActivity;
import com.solvovex.rsmc.R;
import com.solvovex.sixxcx.Util.PubInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * The program's start here: Robolectric stands in for the phone. Starts the stand-in server,
 * points PubInfo's addresses at it, launches MainActivity as the launcher would, and prints what
 * the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            PubInfo.URL = server.url();
            PubInfo.ESB_ADDRESS = server.url();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
            System.out.println("==== " + activity.getTitle() + " ====");
            System.out.println("stand-in server:  " + server.url());
            System.out.println("WebView loaded:   " + webView.getLastLoadedUrl());
            System.out.println("page bridge:      androidInt -> " + webView.getJavascriptInterface("androidInt"));
            System.out.println("background:       " + (activity.findViewById(R.id.webView).getBackground() != null ? "bg_yk" : "none"));
        } finally {
            server.stop();
        }
    }
}
