package tk.brinetia.aiosearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single screen that sends the search box text to one of several sites in an embedded WebView. All
 * the buttons except the mic share this one listener and are told apart by view id in onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;
    private EditText searchBox;
    private LinearLayout btnScreenshot;
    private LinearLayout container;
    private LinearLayout toolBar;
    private SharedPreferences setting;
    private SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Declare variables
        Button btnNaver = findViewById(R.id.btn_naver);
        Button btnDaum = findViewById(R.id.btn_daum);
        Button btnGoogle = findViewById(R.id.btn_google);
        Button btnYoutube = findViewById(R.id.btn_youtube);
        Button btnNamuwiki = findViewById(R.id.btn_namuwiki);
        Button btnDanawa = findViewById(R.id.btn_danawa);
        Button btnNaver_endic = findViewById(R.id.btn_naver_endic);
        Button btnNaver_krdic = findViewById(R.id.btn_naver_krdic);
        Button btnNaver_jpdic = findViewById(R.id.btn_naver_jpdic);
        ImageButton btnMic = findViewById(R.id.btn_mic);
        LinearLayout btnBackward = findViewById(R.id.btn_backward);
        LinearLayout btnForward = findViewById(R.id.btn_forward);
        LinearLayout btnShare = findViewById(R.id.btn_share);
        LinearLayout btnBrowser = findViewById(R.id.btn_browser);
        btnScreenshot = findViewById(R.id.btn_screenshot);
        toolBar = findViewById(R.id.toolbar);
        searchBox = findViewById(R.id.searchBox);
        container = findViewById(R.id.activity_main);
        mWebView = findViewById(R.id.webview_content);

        // Make and set webView
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("http://www.search-home.example/aiosearch/");
        // Delete old screenshot
        File scr = new File(getExternalCacheDir(), "screenshot.jpg");
        scr.delete();

        // Set click listeners to buttons
        btnNaver.setOnClickListener(this);
        btnDaum.setOnClickListener(this);
        btnGoogle.setOnClickListener(this);
        btnYoutube.setOnClickListener(this);
        btnNamuwiki.setOnClickListener(this);
        btnDanawa.setOnClickListener(this);
        btnNaver_endic.setOnClickListener(this);
        btnNaver_krdic.setOnClickListener(this);
        btnNaver_jpdic.setOnClickListener(this);
        btnBackward.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnBrowser.setOnClickListener(this);

        btnScreenshot.setOnClickListener(this);
        // A size of zero means no activity handles speech recognition. Launching the intent anyway
        // would throw ActivityNotFoundException, so a toast is shown instead.
        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(new
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

                if(activities.size() == 0){
                    Toast.makeText(MainActivity.this, "음성인식 어플리케이션이 설치되어 있지 않아 음성인식 기능을 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent rsi = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // Request code 0 is the value onActivityResult checks for.
                    startActivityForResult(rsi, 0);
                }
            }
        });
        // The listener uses editor, which is only assigned further down. This works because a long
        // click can only arrive after onCreate has returned.
        btnMic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(toolBar.getVisibility() ==View.GONE){
                    editor.putBoolean("isToolbarEnabled", true);
                    editor.commit();
                    Toast.makeText(MainActivity.this, "메뉴바 보이기", Toast.LENGTH_SHORT).show();
                    toolBar.setVisibility(View.VISIBLE);
                }else {
                    editor.putBoolean("isToolbarEnabled", false);
                    editor.commit();
                    Toast.makeText(MainActivity.this, "메뉴바 숨기기", Toast.LENGTH_SHORT).show();
                    toolBar.setVisibility(View.GONE);
                }
                return true;
            }
        });
        // The default of true means the toolbar is shown until the user
        // hides it with a long press on the mic.
        setting = getSharedPreferences("setting",MODE_PRIVATE);
        editor = setting.edit();
        boolean isTBEnabled = setting.getBoolean("isToolbarEnabled", true);
        if(!isTBEnabled) {
            toolBar.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Text shared into the app from elsewhere only fills the search box. The user still has to
        // pick a site.
        if(Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)){
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            searchBox.setText(text);
        }

    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mWebView.onResume();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Override 'onKeyDown' method to add 'back button' function on webView.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. When there is none left, super ends up in
        // onBackPressed, which clears the page state and the screenshot.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Override 'onBackPressed' method to clear the webView and delete the screenshot cache file on exit.
     */
    @Override
    public void onBackPressed() {
        mWebView.clearHistory();
        mWebView.clearCache(true);
        File scr = new File(getExternalCacheDir(), "screenshot.jpg");
        scr.delete();
        finish();
    }

    /**
     * Override 'onClick' method to control button click event.
     * @param v The receive view
     */
    @Override
    public void onClick(View v) {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the result page isn't covered. Moving focus to the WebView on the
        // next line takes it off the search box.
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        mWebView.requestFocus();

        // Get searching data
        String s = searchBox.getText().toString();

        // Escape characters that have a meaning in URLs
        s = s.replaceAll("%","%25");
        // The "%" replacement above must stay first. Otherwise the "%" added here would be escaped
        // again, for example "#" turning into "%2523". Only these six characters are replaced, so
        // "a&b?" becomes "a%26b%3F".
        s = s.replaceAll("#","%23");
        s = s.replaceAll("&","%26");
        // "?" and "+" are regex metacharacters, so they have to be escaped in the replaceAll pattern.
        s = s.replaceAll("\\?","%3F");
        // A plain "+" would be read as a space, and "/" would change the path of a site that takes
        // the term as a path segment.
        s = s.replaceAll("\\+","%2B");
        s = s.replaceAll("/","%2F");
        // Main switch to recognize what button is pushed.
        switch (v.getId()){
            case R.id.btn_naver:    // Do naver search
                mWebView.loadUrl("https://m.search.naver.com/search.naver?query="+ s +"&where=m&sm=mtp_hty");
                break;
            case R.id.btn_daum:     // Do daum search
                mWebView.loadUrl("https://m.search.daum.net/search?w=tot&q="+ s);
                break;
            case R.id.btn_google:   // Do google search
                mWebView.loadUrl("https://www.google.co.kr/search?q="+ s);
                break;
            case R.id.btn_youtube:  // Do m.youtube search
                mWebView.loadUrl("https://m.youtube.com/results?q="+ s);
                break;
            case R.id.btn_namuwiki: // Do namuwiki search
                // This site takes the term as a path segment rather than a query parameter.
                mWebView.loadUrl("https://namu.wiki/search/" + s);
                break;
            case R.id.btn_danawa:   // Do danawa search
                mWebView.loadUrl("http://search.danawa.com/mobile/dsearch.php?keyword="+ s);
                break;
            case R.id.btn_naver_endic:  // Do naver english dictionary search
                mWebView.loadUrl("http://m.endic.naver.com/search.nhn?searchOption=all&query="+ s);
                break;
            case R.id.btn_naver_krdic:  // Do naver korean dictionary search
                mWebView.loadUrl("http://m.krdic.naver.com/search.nhn?range=all&q="+ s);
                break;
            case R.id.btn_naver_jpdic:  // Do naver japanese dictionary search
                mWebView.loadUrl("http://m.jpdic.naver.com/search.nhn?range=all&q="+ s);
                break;
            case R.id.btn_screenshot:   // Make ScreenShot
                try{
                    // Get data from layout
                    container.setDrawingCacheEnabled(true);
                    Bitmap bitmap = container.getDrawingCache();

                    // Make screenshot path & name. ( AppCacheDir/screenshot.jpg )
                    File screenshot = new File(getExternalCacheDir(), "screenshot.jpg");
                    // The same file name is also deleted at startup and on back, so each capture
                    // overwrites the previous one.
                    screenshot.deleteOnExit();

                    // Make screenshot.jpg from bitmap
                    try {
                        FileOutputStream out = new FileOutputStream(screenshot);
                        // 100 is the top of the 0–100 JPEG quality range.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        // Without the file there is nothing to share; the catch below tells the user.
                        throw e;
                    }
                    container.setDrawingCacheEnabled(false);
                    // Make content:// uri from the real file path
                    Uri imageUri = FileProvider.getUriForFile(this, "tk.brinetia.aiosearch.provider", screenshot);

                    // Set up share intent: action, stream, type, chooser title
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent, "스크린샷 공유하기"));

                } catch (IOException e) {
                    container.setDrawingCacheEnabled(false);
                    Toast.makeText(this, "스크린샷을 저장하지 못했습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_backward: // webBack
                mWebView.goBack();
                break;
            case R.id.btn_forward:  // webForward
                mWebView.goForward();
                break;
            case R.id.btn_share:    // Share this url
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares the address of the page currently loaded in the WebView.
                shareIntent.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "링크 공유하기"));
                break;
            case R.id.btn_browser:  // Open this url on a web browser
                Toast.makeText(this, "현재 페이지 웹 브라우저로 열기", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl())));
                break;
            default:
                break;
        }
    }

    /**
     * Called when the speech recognizer returns its result.
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the speech request with RESULT_OK are used. The first entry in the
        // list is the recognizer's best match.
        if(requestCode == 0 && resultCode == RESULT_OK && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)){
            ArrayList<String> resultList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if(resultList.size() >0){
                searchBox.setText(resultList.get(0));
            }
        }
    }
}
