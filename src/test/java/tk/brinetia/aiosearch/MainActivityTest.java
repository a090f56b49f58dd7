/*
 * Robolectric tests that drive MainActivity through its views and check the pages it loads, the
 * intents it starts and the files it writes. Each test builds a fresh activity through start or
 * launch, then clicks buttons or sends keys and inspects the WebView shadow, the started-activity
 * queue or the external cache. The helpers find the WebView and search box, and unwrap chooser
 * intents. Two things outlive a single activity: the screenshot file in the external cache, and
 * the toolbar's visibility, which carries over to the next launch.
 */
package tk.brinetia.aiosearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address that every launch loads first. Share and browser must pass it on when nothing else
     * has loaded.
     */
    private static final String HOME = "http://www.search-home.example/aiosearch/";

    /**
     * Shared Robolectric application; its package manager registers a fake recognizer and its
     * content resolver reads back the shared screenshot.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup drives create, start and resume, so the views and the first page load exist before a
     * test touches them.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The package's launcher intent starts the activity as the home screen would, with no shared
     * text.
     */
    private MainActivity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webview_content);
    }

    private static EditText box(Activity a) {
        return a.findViewById(R.id.searchBox);
    }

    /**
     * Takes the next started activity, asserts it is a chooser and returns the intent wrapped in
     * EXTRA_INTENT.
     */
    private static Intent chosen(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void startLoadsHomeAndDeletesOldScreenshot() throws Exception {
        // A one-byte leftover where the screenshot lives, so the test can see that startup removes
        // it.
        File old = new File(app.getExternalCacheDir(), "screenshot.jpg");
        Files.write(old.toPath(), new byte[] {1});
        MainActivity a = launch();
        assertEquals(HOME, shadowOf(web(a)).getLastLoadedUrl());
        assertFalse(old.exists());
    }

    @Test
    public void eachSiteButtonLoadsItsSiteWithEscapedText() {
        MainActivity a = launch();
        // Each reserved character must be percent-encoded or it would split the query: & gives
        // %26, ? gives %3F, # gives %23 and % gives %25.
        box(a).setText("a&b?#%");
        String q = "a%26b%3F%23%25";
        // ids and urls are parallel arrays, so entry i of one must match entry i of the other.
        int[] ids = {R.id.btn_naver, R.id.btn_daum, R.id.btn_google, R.id.btn_youtube, R.id.btn_namuwiki,
                R.id.btn_danawa, R.id.btn_naver_endic, R.id.btn_naver_krdic, R.id.btn_naver_jpdic};
        String[] urls = {
                "https://m.search.naver.com/search.naver?query=" + q + "&where=m&sm=mtp_hty",
                "https://m.search.daum.net/search?w=tot&q=" + q,
                "https://www.google.co.kr/search?q=" + q,
                "https://m.youtube.com/results?q=" + q,
                "https://namu.wiki/search/" + q,
                "http://search.danawa.com/mobile/dsearch.php?keyword=" + q,
                "http://m.endic.naver.com/search.nhn?searchOption=all&query=" + q,
                "http://m.krdic.naver.com/search.nhn?range=all&q=" + q,
                "http://m.jpdic.naver.com/search.nhn?range=all&q=" + q};
        // All clicks go to one activity, so each check reads only the address loaded by that
        // click.
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(urls[i], shadowOf(web(a)).getLastLoadedUrl());
        }
    }

    /**
     * With no activity able to handle speech recognition, the mic button must show a toast and
     * start nothing.
     */
    @Test
    public void micWithoutRecognizerOnlyToasts() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_mic).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void micStartsRecognizerAndPutsFirstMatchInBox() {
        // Registering a ResolveInfo for the recognize-speech intent makes the package manager
        // report a recognizer, so the mic starts it for a result.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(speech, recognizer);
        MainActivity a = launch();
        a.findViewById(R.id.btn_mic).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals(0, started.requestCode);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("first", "second")));
        // A cancelled result carries the same data yet must leave the box empty; only RESULT_OK
        // copies entry 0 of EXTRA_RESULTS.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, data);
        assertEquals("", box(a).getText().toString());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals("first", box(a).getText().toString());
    }

    @Test
    public void longPressOnMicTogglesToolbarAndNewStartKeepsIt() {
        MainActivity a = launch();
        // Long press hides the toolbar. The new launch that follows shows the same state, so the
        // choice is stored beyond the instance.
        a.findViewById(R.id.btn_mic).performLongClick();
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
        MainActivity b = launch();
        assertEquals(View.GONE, b.findViewById(R.id.toolbar).getVisibility());
        b.findViewById(R.id.btn_mic).performLongClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.toolbar).getVisibility());
        // The re-shown state must also be stored, so a further launch stays visible.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void backAndForwardWalkHistoryAndLastBackFinishes() throws Exception {
        MainActivity a = launch();
        String next = "https://www.google.co.kr/search?q=x";
        // Robolectric's WebView keeps a history only of the pages that it is told have loaded.
        shadowOf(web(a)).pushEntryToHistory(HOME);
        // History is now the home page then next, with next current, so back has one step to take.
        shadowOf(web(a)).pushEntryToHistory(next);
        a.findViewById(R.id.btn_backward).performClick();
        assertEquals(HOME, web(a).getUrl());
        a.findViewById(R.id.btn_forward).performClick();
        assertEquals(next, web(a).getUrl());

        // A leftover screenshot, to check that finishing on the last back deletes it.
        File scr = new File(a.getExternalCacheDir(), "screenshot.jpg");
        Files.write(scr.toPath(), new byte[] {1});
        // History can still go back, so the first back steps to the home page instead of
        // finishing.
        pressBack(a);
        assertEquals(HOME, web(a).getUrl());
        assertFalse(a.isFinishing());
        // At the first entry nothing is left to go back to, so back finishes the activity.
        pressBack(a);
        assertTrue(a.isFinishing());
        assertFalse(scr.exists());
    }

    /**
     * Sends down then up as a real press would, so the activity sees a whole key press whichever
     * half it acts on.
     */
    private static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shareSendsCurrentAddress() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_share).performClick();
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(HOME, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browserViewsCurrentAddress() {
        MainActivity a = launch();
        a.findViewById(R.id.btn_browser).performClick();
        // Browser starts its view intent directly, without a chooser.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(HOME), view.getData());
    }

    @Test
    public void sharedPlainTextFillsBoxAndOtherTypesDoNot() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared");
        // The manifest must register the activity for plain-text sends, with it as the first
        // match.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // An explicit component makes start build this activity rather than resolve the intent.
        send.setComponent(new android.content.ComponentName(app, MainActivity.class));
        assertEquals("shared", box(start(send)).getText().toString());
        // The same intent typed as an image still carries EXTRA_TEXT, yet the box must stay empty.
        assertEquals("", box(start(send.setType("image/png"))).getText().toString());
    }

    /**
     * Native graphics draws real pixels, so the compressed output is a real JPEG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsSharedThroughFileProvider() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.btn_screenshot).performClick();
        byte[] jpeg = Files.readAllBytes(new File(a.getExternalCacheDir(), "screenshot.jpg").toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI with this authority shows the file is handed out through the app's
        // provider, not as a file path.
        assertEquals("tk.brinetia.aiosearch.provider", uri.getAuthority());
        // Reading through the content resolver must return the same bytes, so the URI maps to the
        // cached file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
    }
}
