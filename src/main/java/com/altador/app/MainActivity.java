/*
 * Hosts the site in one full-screen WebView and surrounds it with native pieces: a bottom toolbar
 * that hides on scroll, splash and retry overlays, pull-to-refresh, downloads, printing, sharing
 * and file upload with camera capture. onCreate wires every listener and then picks the first page
 * from a deep link, then a notification extra, then the plain start page, always loaded through
 * _startUrl with a t= tag naming the entry point. Facebook and Google OAuth pages are caught in
 * shouldOverrideUrlLoading and replaced by native sign-in, whose token is appended to the page's
 * redirect_uri and loaded back into the WebView. The page reports to the app through the
 * AppCallbackHandler bridge, whose messages are replayed on the main thread by
 * AppCallbackExecutor, which reaches this activity through the static instance and _webView
 * fields.
 */
package com.altador.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    /**
     * Used as the log tag only for the photo and video file-creation failures in the file chooser.
     */
    static final String TAG = "MainActivity";
    /**
     * Set in onCreate, so it refers to the most recently created activity; AppCallbackExecutor
     * calls RenderToolbarCount and ToolbarLayout through it.
     */
    static MainActivity instance;

    /**
     * Every programmatic load appends "&t=<entry tag>" and, when there is a target, "&url=" plus
     * the Uri.encode'd path, so the server sees both where the app was opened from and where to
     * go. Example: a notification extra jobpositionid=42 at startup loads _startUrl +
     * "&t=S2&url=%2Fjobs%2F42".
     */
    String _startUrl = "https://www.talentsite.example/appstart.aspx?m=android&r=2";
    String _homeUrl = "https://www.talentsite.example/?m=android";
    String _jobseekerHomeUrl = "https://www.talentsite.example/account/jobseeker/";
    String _subDomain = "www.";

    /**
     * Assigned in onCreate after setContentView; onNewIntent, onBackPressed, the bridge classes
     * and the scroll and download listeners all rely on it having been set.
     */
    public static WebView _webView;

    CallbackManager _facebookCallbackManager = null;
    LoginManager _facebookLoginManager = null;
    /**
     * Kept only while a Facebook login needs the SDK's UI; the onSuccess callback reads it to
     * build the page URL that receives the access token.
     */
    String _facebookLoginRedirectUrl;

    SignInClient _oneTapClient;
    BeginSignInRequest _signUpRequest;

    /**
     * Set by GoogleLogin just before the one-tap UI starts and read in onActivityResult when the
     * ID token comes back.
     */
    String _reqOneTapRedirectUrl;
    /**
     * Request code given to startIntentSenderForResult so onActivityResult can tell the one-tap
     * result apart from the file chooser's file_req_code of 1.
     */
    static final int REQ_ONE_TAP = 999;

    /**
     * Set by ShowErrorRetry and cleared only by the retry button; while it is true HideErrorRetry
     * leaves the overlays up, so a later onPageFinished does not hide the retry screen after a
     * failure.
     */
    boolean _loadError = false;
    /**
     * True between onPageStarted and onPageFinished; the retry button ignores taps during that
     * time so repeated taps do not start overlapping reloads.
     */
    boolean _isLoading = false;

    /**
     * Runs when the already-running activity receives a new intent. setIntent makes later
     * getIntent calls return it; a deep link is tried first and a notification extra second,
     * tagged A1 and A2 instead of onCreate's S1 and S2, and when neither matches the current page
     * stays as it is.
     */
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        if (LoadUrlFromDeepLink(intent, "A1") == false)
            LoadUrlFromNotification(intent, "A2");
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first; only when there is no earlier page does the
        // default handling finish the activity.
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Guards the notifications dialog so it appears at most once per activity instance instead of
     * on every resume.
     */
    boolean _toastAboutNotificationsShown = false;
    /**
     * Refreshed on every resume and read by onPageFinished, which passes the registration token to
     * the page only when notifications are enabled and an empty string otherwise.
     */
    boolean _notificationsEnabled = false;

    @Override
    public void onResume() {
        super.onResume();

        try {

            // If notifications are disabled, then let the user know!
            _notificationsEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

            Log.e("onResume", "Notifications are " + (_notificationsEnabled ? "ENABLED" : "NOT ENABLED") + ". Token: " + AltaDorFirebaseIIDService._registrationToken);

            if (!_notificationsEnabled && !_toastAboutNotificationsShown) {

                Log.e("onResume", "Showing toast about notifications!");

                _toastAboutNotificationsShown = true;

                // The dialog has no buttons; it is closed by the one-shot Timer below after 5000
                // ms, and the task cancels its own Timer so the timer's thread ends after that
                // single run.
                final android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this).setMessage(getString(R.string.notificationsisdisabled)).create();
                alert.show();

                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        alert.dismiss();
                        t.cancel();
                    }
                }, 5000);

            }
        } catch (Exception e) { }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The androidx splash screen has to be installed before super.onCreate so the splash theme
        // is in place when the window is first drawn.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized here so the LoginManager and AccessToken calls in
        // FBLogin find it ready.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set before the WebView exists, so AppCallbackExecutor can always reach this activity
        // once a page starts calling back.
        instance = this;

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        final View content = findViewById(android.R.id.content);
        // Toolbar spacing needs measured widths, so the first global layout pass removes this
        // listener and lays out the toolbar once in its collapsed form; later layouts come from
        // APPPAGELOAD replies.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ToolbarLayout(false);
            }
        });

        // Pull to reload
        final SwipeRefreshLayout swipe = findViewById(R.id.swiperefresh);
        // Over-scroll is forced on so the pull gesture can start at the top of the WebView; the
        // spinner it shows is stopped by HideErrorRetry when the reloaded page finishes.
        swipe.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                _webView.reload();
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sharing goes through the page: its GetFavData() result is sent back as a
                // "FAVDATA;" message, and AppCallbackExecutor turns that into the Android share
                // chooser.
                _webView.loadUrl("javascript:AppCallbackHandler.AppCallback('FAVDATA;' + GetFavData()); void(0);");
            }
        });

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _webView.loadUrl(_homeUrl.replace("www.", _subDomain));
            }
        });

        // The job-seeker home button and its unread badge both open the same page, so a tap on the
        // badge counts as a tap on the button.
        findViewById(R.id.jshomebutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _webView.loadUrl(_jobseekerHomeUrl.replace("www.", _subDomain));
            }
        });

        findViewById(R.id.jshomebadge).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _webView.loadUrl(_jobseekerHomeUrl.replace("www.", _subDomain));
            }
        });

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps during a load are ignored; clearing _loadError before reloading lets
                // onPageFinished's HideErrorRetry fade the overlays, and a new failure sets it
                // again through ShowErrorRetry.
                if (_isLoading)
                    return;
                _loadError = false;
                _webView.reload();
            }
        });

        _oneTapClient = Identity.getSignInClient(this);

        // The request asks for a Google ID token issued for the server client id held in
        // resources, and setFilterByAuthorizedAccounts(false) lets one-tap offer any account on
        // the device, not only ones that signed in before.
        _signUpRequest = BeginSignInRequest.builder().setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(true).setServerClientId(getString(R.string.google_website_clientid)).setFilterByAuthorizedAccounts(false).build()).build();

        _webView = findViewById(R.id.webView);

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Two script objects are exposed: AppCallbackHandler carries the string messages handled
        // by AppCallbackExecutor, and NativeAndroid offers copyToClipboard.
        _webView.addJavascriptInterface(new AppCallbackHandler(this), "AppCallbackHandler");

        _webView.addJavascriptInterface(new WebAppInterface(), "NativeAndroid");

        // Runs once scrolling has paused for 500 ms. It compares the last two scroll offsets and
        // animates the toolbar's bottom margin over 300 ms to -50 dp (pushed off the bottom) when
        // scrolling down, or to 0 (fully shown) otherwise. With a density of 2.0 the hidden margin
        // is -100 px.
        _scrollEnd = new Runnable() {
            public void run() {

                Log.w("Scroller", "scrollEnd()");

                Toolbar toolbar = findViewById(R.id.toolbar);

                final float scale = _webView.getResources().getDisplayMetrics().density;

                RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();

                // Equal offsets count as not scrolling down, so a stop with no movement shows the
                // toolbar.
                boolean scrollingDown = (_contentOffsetLast < _contentOffset);

                if (scrollingDown) {

                    // snap down
                    if (vp.bottomMargin != -50 * scale) {

                        Log.w("Scroller", "Scrolling Down; Animating last offset!");

                        // A running animator is cancelled first so two animators never write the
                        // margin at the same time.
                        if (_toolbarAnimator != null) {
                            _toolbarAnimator.cancel();
                            _toolbarAnimator = null;
                        }
                        _toolbarAnimator = ValueAnimator.ofInt(vp.bottomMargin, (int)(-50 * scale));
                        _toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                int value = (int) animator.getAnimatedValue();
                                final Toolbar toolbar = findViewById(R.id.toolbar);
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)toolbar.getLayoutParams(); // (height==WRAP_CONTENT needs RelativeLayout.LayoutParams)
                                lp.setMargins(0, 0, 0, value);
                                toolbar.setLayoutParams(lp);
                            }
                        });
                        _toolbarAnimator.setDuration(300);
                        // Starting an animation opens a 1000 ms window in which onScrollChanged
                        // ignores events, so scroll changes during and just after the 300 ms
                        // margin animation do not trigger another snap.
                        _scrollDetectionPauseStart = new Date();
                        _toolbarAnimator.start();

                    }

                } else if (!scrollingDown) {

                    // snap up
                    if (vp.bottomMargin != 0) {

                        Log.w("Scroller", "Scrolling Up; Animating last offset!");

                        if (_toolbarAnimator != null) {
                            _toolbarAnimator.cancel();
                            _toolbarAnimator = null;
                        }
                        _toolbarAnimator = ValueAnimator.ofInt(vp.bottomMargin, 0);
                        _toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                int value = (int) animator.getAnimatedValue();
                                final Toolbar toolbar = findViewById(R.id.toolbar);
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)toolbar.getLayoutParams(); // (height==WRAP_CONTENT needs RelativeLayout.LayoutParams)
                                lp.setMargins(0, 0, 0, value);
                                toolbar.setLayoutParams(lp);
                            }
                        });
                        _toolbarAnimator.setDuration(300);
                        _scrollDetectionPauseStart = new Date();
                        _toolbarAnimator.start();

                    }

                }

            }
        };

        // Debounces scrolling: each event removes the pending _scrollEnd and posts it again 500 ms
        // later, so it runs only after half a second without scroll events. The offsets shift so
        // _contentOffsetLast holds the previous reading and _contentOffset the current scrollY.
        _webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (_webView!=null) {

                    _handler.removeCallbacks(_scrollEnd);

                    long elapsedMillis = (new Date().getTime() - _scrollDetectionPauseStart.getTime());

                    // Inside the pause window the method returns before reposting and before
                    // recording offsets, so those events leave no trace in the direction check.
                    if (elapsedMillis < _scrollDetectionPauseLength) {
                        Log.w("Scroller", "scrollViewDidScroll: ScrollDetection is Paused!");
                        return;
                    }

                    _handler.postDelayed(_scrollEnd, 500);

                    _contentOffsetLast = _contentOffset;
                    _contentOffset = _webView.getScrollY();

                }
            }
        });

        _webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {

            // Only PDF and download actions, any URL containing ".pdf", and cancellation links
            // without "&post=1" are passed to DownloadManager; every other download the page
            // starts is ignored.
            if (url.contains("action=pdf2") || url.contains("action=download2") || url.contains(".pdf") || (url.contains("cancellationid=") && url.contains("&post=1")==false)) {

                file_permission();

                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setMimeType(mimeType);
                    // The WebView's cookies for the URL and its user agent are copied onto the
                    // request so the download is made with the same session as the page.
                    req.addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
                    req.addRequestHeader("User-Agent", userAgent);
                    req.setDescription("TalentSite");
                    req.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    req.allowScanningByMediaScanner();
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Title and destination use the same name guessed from the URL,
                    // Content-Disposition and MIME type; the file goes to the public Downloads
                    // folder and a notification stays after completion.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    downloadManager.enqueue(req);
                    Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any failure while building or enqueuing the request is reported as a toast
                    // that includes the exception text.
                    Toast.makeText(getApplicationContext(), getString(R.string.err_download) + e.toString(), Toast.LENGTH_LONG).show();
                }

            }

        });

        _webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,String url)
            {

                // The Facebook OAuth dialog is never loaded; only its redirect_uri query value is
                // handed to FBLogin, and returning true stops the WebView from opening the URL.
                if (url.startsWith("https://www.facebook.com/") && url.contains("dialog/oauth?")) {

                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                    FBLogin(sanitizer.getValue("redirect_uri"));

                    // Do not call the url!
                    return true;

                }

                else if (url.startsWith("https://accounts.google.com/") && url.contains("/oauth2/")) {

                    // Google OAuth pages get the same treatment: redirect_uri goes to GoogleLogin,
                    // which runs native one-tap sign-in instead.
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                    GoogleLogin(sanitizer.getValue("redirect_uri"));

                    // Do not call the url!
                    return true;

                }

                else if (url.contains("/account/manage/signout"))
                {

                    // On the sign-out page the native Facebook and Google sessions are ended too,
                    // but the method still returns false so the page loads and the site signs out
                    // as well.
                    if (_facebookLoginManager != null) _facebookLoginManager.logOut();
                    if (_oneTapClient != null) _oneTapClient.signOut();

                }

                return false;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                _isLoading = true;

            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Any exception in the steps below is swallowed, so a failing step skips the
                // remaining ones for this page without stopping the app.
                try {

                    _isLoading = false;

                    // Each finished page stops the refresh spinner and, when no error is pending,
                    // fades the splash and retry overlays.
                    HideErrorRetry();

                    Log.e("onPageFinished", "Finished Loading Url " + url);

                    // Only these four host prefixes change _subDomain; pages on any other host
                    // keep the previous value.
                    if (url.contains("//sv."))
                        _subDomain = "sv.";

                    if (url.contains("//en."))
                        _subDomain = "en.";

                    if (url.contains("//de."))
                        _subDomain = "de.";

                    if (url.contains("//no."))
                        _subDomain = "no.";

                    // Writes the session cookies to persistent storage after every page so they
                    // survive the app's process being stopped.
                    android.webkit.CookieManager.getInstance().flush();

                    // Print!
                    if (url.contains("&action=print2")) {
                        PrintManager printManager = (PrintManager) MainActivity.this.getSystemService(Context.PRINT_SERVICE);
                        String jobName = getString(R.string.app_name) + " Document";
                        PrintDocumentAdapter printAdapter = _webView.createPrintDocumentAdapter(jobName);
                        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                    }

                    // Share wrapper width converted from pixels to dp for the page, e.g. 540 px at
                    // density 3.0 gives 180.
                    int sharewidth = (int) (findViewById(R.id.jssharewrapper).getWidth() / getResources().getDisplayMetrics().density);
                    View toolbar = findViewById(R.id.toolbar);
                    // The toolbar starts hidden and fades in the first time any page finishes.
                    if (toolbar.getVisibility() != View.VISIBLE) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein));
                    }

                    // For site pages other than the app-start page, AppPageLoad receives the
                    // platform, the token (empty when notifications are off), the share width and
                    // a fixed 2, and its return value comes back as "APPPAGELOAD;". The second
                    // call sends the whole page source as "HTMLSOURCE;" so AppCallbackExecutor can
                    // decide whether to install its AJAX hook.
                    if (view.getUrl().contains("talentsite.example") && !view.getUrl().contains("appstart")) {
                        Log.e("onPageFinished", "Url is at TalentSite. Asking for status!");
                        view.loadUrl("javascript:AppCallbackHandler.AppCallback('APPPAGELOAD;' + AppPageLoad('Android','" + (_notificationsEnabled ? AltaDorFirebaseIIDService._registrationToken : "") + "'," + sharewidth + ",2));void(0);");
                        view.loadUrl("javascript:AppCallbackHandler.AppCallback('HTMLSOURCE;' + document.documentElement.outerHTML); void(0);");
                    }
                } catch (Exception e)
                {
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle Error
                ShowErrorRetry();
            }

            // The request-based overload is also called for failed subresources, not only the main
            // page, so a single failed resource raises the retry overlay.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                ShowErrorRetry();
            }

        });

        _webView.setWebChromeClient(new WebChromeClient() {

            // One-shot receiver for alert text: when set through OneCallback, the next alert is
            // delivered to it and confirmed without a dialog, and the field is cleared.
            ValueCallback<String> _wc;

            public void OneCallback(ValueCallback<String> mwc) {_wc = mwc;}

            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {

                if (_wc!=null) {
                    _wc.onReceiveValue(message);
                    _wc=null;
                    result.confirm();
                    return true;
                }

                // Alerts of a single character or containing ";" are confirmed silently; returning
                // false for any other alert lets the WebView show its default dialog.
                if (message.length()==1 || message.indexOf(";")>-1) {
                    result.confirm();
                    return true;
                }

                return false;
            };

            public boolean onConsoleMessage(ConsoleMessage cm) {

                // Page console output goes to logcat, and returning true keeps the WebView from
                // logging it again.
                Log.e("WebView", cm.message());
                return true;
            }

            // Answers an upload field. The callback is kept in file_path for onActivityResult, old
            // capture targets are reset, and a chooser is built around a generic GET_CONTENT
            // picker for file_type with camera photo and video intents added as extra choices. The
            // result is resolved by checking which capture file received content.
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                file_path = filePathCallback;

                _videoFileUrl = null;
                _photoFileUrl = null;
                _videoFilePath = "";
                _photoFilePath = "";

                Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File createdPhotoFile = null;
                if (photoCaptureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        createdPhotoFile = create_image();
                        // The authority is the package name plus ".fileprovider", so a
                        // FileProvider must be declared under that authority for getUriForFile to
                        // map the app-specific file.
                        _photoFileUrl = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", createdPhotoFile);
                        _photoFilePath = createdPhotoFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.e(TAG, "Image file creation failed", e);
                    }
                    if (createdPhotoFile != null) {
                        photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _photoFileUrl);
                    } else {
                        // When the file cannot be created, the photo intent is dropped so the
                        // camera never writes to an unknown location; the video intent below
                        // follows the same rule.
                        photoCaptureIntent = null;
                    }
                }

                Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                File createdVideoFile = null;
                if (videoCaptureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        createdVideoFile = create_video();
                        _videoFileUrl = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", createdVideoFile);
                        _videoFilePath = createdVideoFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.e(TAG, "Video file creation failed", e);
                    }
                    if (createdVideoFile != null) {
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _videoFileUrl);
                    } else {
                        videoCaptureIntent = null;
                    }
                }

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(file_type);

                Intent[] intentArray = {photoCaptureIntent, videoCaptureIntent};

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Upload");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Uses file_req_code, which onActivityResult checks before passing the result to
                // file_path.
                startActivityForResult(chooserIntent, file_req_code);

                return true;
            }

        });

        // Replaces the default user agent for every page; the download listener receives the same
        // string and forwards it to DownloadManager.
        _webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted, including third-party ones for this WebView, so login and OAuth
        // cookies set during page loads are kept.
        cookieManager.setAcceptThirdPartyCookies(_webView, true);

        // If App launched from link
        Intent intent = getIntent();
        // Startup order: a deep link (S1), then a notification extra (S2), and only when neither
        // applies the start page tagged S0.
        if (LoadUrlFromDeepLink(intent, "S1") == false)
            if (LoadUrlFromNotification(intent, "S2") == false)
                _webView.loadUrl(_startUrl + "&t=S0");

    }

    static final int file_req_code = 1;
    /**
     * Absolute paths of the photo and video files created for the current chooser; empty when no
     * file was created, which onActivityResult treats as no capture.
     */
    String _videoFilePath = "";
    String _photoFilePath = "";
    Uri _photoFileUrl = null;
    Uri _videoFileUrl = null;

    /**
     * Not assigned anywhere in this class.
     */
    ValueCallback<Uri> file_data;       // data/header received after file selection
    /**
     * The pending upload callback; it must be answered exactly once, with null on cancel, and is
     * then cleared.
     */
    ValueCallback<Uri[]> file_path;
    static String file_type = "*/*";

    /**
     * Returns true only when storage read, storage write and camera are all granted; otherwise it
     * asks for all three under request code 1 and returns false at once, since the grant arrives
     * asynchronously.
     */
    public boolean file_permission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED  || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only builds the File object in the app-specific Pictures folder, named
     * image_yyyyMMddHHmmss.jpg; the camera app creates the content, so two captures in the same
     * second get the same name.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageNameToSave = "image_" + timeStamp + ".jpg";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir.getPath() + File.separator +imageNameToSave);
    }

    /**
     * Same as create_image but named video_yyyyMMddHHmmss.mp4, also in the app-specific Pictures
     * folder.
     */
    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String filename = "video_" + timeStamp + ".mp4";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir.getPath() + File.separator +filename);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The Facebook callback manager, once it exists, sees every result before the one-tap and
        // file chooser handling below.
        if (_facebookCallbackManager != null) {
            _facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
            super.onActivityResult(requestCode, resultCode, intent);
        } else super.onActivityResult(requestCode, resultCode, intent);

        // Google One Tap result
        if (requestCode == REQ_ONE_TAP) {
            try {
                Log.e("LoginActivity", "Google Login (e): Trying to resolve token");
                // Reads the credential from the returned intent; a cancelled or failed sign-in
                // throws and is only logged, leaving the page as it was.
                SignInCredential credential = _oneTapClient.getSignInCredentialFromIntent(intent);
                String idToken = credential.getGoogleIdToken();
                if (idToken != null) {
                    // Got an ID token from Google. Use it to authenticate with your backend.
                    Log.e("LoginActivity", "Google Login (f): Got ID token.");
                    // The ID token is joined with "&" when the redirect already has a query and
                    // "?" otherwise, e.g. ".../login?x=1" becomes
                    // ".../login?x=1&id_token=<token>".
                    _webView.loadUrl(_reqOneTapRedirectUrl + (_reqOneTapRedirectUrl.indexOf("?") > -1 ? "&" : "?") + "id_token=" + idToken);
                }
            } catch (Exception e) {
                Log.e("LoginActivity", "Google Login (c): " + e.getLocalizedMessage());
            }
            // Returning here keeps a one-tap result from ever reaching the file upload code below.
            return;
        }

        // With no upload pending there is no callback to answer, so results of other requests stop
        // here.
        if (file_path == null) {
            return;
        }
        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == file_req_code) {
                // If the file selection was canceled, still unblock the process and allow opening a new file upload request.
                file_path.onReceiveValue(null);
                file_path = null;
                return;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == file_req_code) {
                try {
                    // Try the captured photo first, then the video
                    if (_photoFilePath != "" && (new File(_photoFilePath)).length() > 0) {
                        results = new Uri[]{ _photoFileUrl };
                    } else if (_videoFilePath != "" && (new File(_videoFilePath)).length() > 0) {
                        results = new Uri[]{ _videoFileUrl };
                        // Then try getting FILE
                    } else {
                        results = new Uri[]{Uri.parse(intent.getDataString())};
                    }
                } catch (Exception e) {
                    // A failure on the picked-file path, such as a result intent with no data,
                    // leaves results null.
                    results = null;
                }
            }
        }
        // Answering and then clearing file_path lets the page open another chooser later.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Loading URLs from different starting points in the app
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean LoadUrlFromNotification(Intent intent, String id) {

        // jobpositionid is checked before messageid, and only the first present extra is used;
        // e.g. messageid 7 loads the start page with url set to the encoded
        // "/account/messagelist.aspx?messageid=7". Returns false when neither extra is present so
        // the caller can fall back.
        Bundle extras = intent.getExtras();

        String jobpositionid;
        if (extras != null && (jobpositionid = extras.getString("jobpositionid")) != null) {
            _webView.loadUrl(_startUrl + "&t=" + id + "&url=" + Uri.encode("/jobs/" + jobpositionid));
            return true;
        }

        String messageid;
        if (extras != null && (messageid = extras.getString("messageid")) != null) {
            _webView.loadUrl(_startUrl + "&t=" + id + "&url=" + Uri.encode("/account/messagelist.aspx?messageid=" + messageid));
            return true;
        }

        return false;
    }

    /**
     * Returns null for a null intent; otherwise the intent's own toString followed by its extras
     * rendered by bundleToString.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }

        return intent.toString() + " " + bundleToString(intent.getExtras());
    }

    /**
     * Builds "Bundle[key=value, ...]" from the keys in keySet order. Arrays are expanded with
     * Arrays.toString, since their own toString shows only type and hash, and nested bundles are
     * rendered recursively, e.g. "Bundle[a=1, b=[x, y], c=Bundle[d=2]]"; a null bundle gives
     * "Bundle[null]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");

        if (bundle == null) {
            out.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }

                out.append(key).append('=');

                Object value = bundle.get(key);

                if (value instanceof int[]) {
                    out.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    out.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    out.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    out.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    out.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    out.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Bundle) {
                    out.append(bundleToString((Bundle) value));
                } else {
                    out.append(value);
                }

                first = false;
            }
        }

        out.append("]");
        return out.toString();
    }

    /**
     * Accepts the intent's data URL, with the app's custom scheme prefix stripped so a URL wrapped
     * in that scheme is reduced to the plain https URL. Only an https URL on the site's domain is
     * loaded, encoded as the url parameter of the start page; anything else returns false.
     */
    protected boolean LoadUrlFromDeepLink(Intent intent, String id) {

        // Location
        String url = intent == null ? null : intent.getDataString();

        if (url != null) {

            Log.e("LoadUrlFromDeepLink", "Url (a): " + url);

            if (url.startsWith("talentsite://")) {
                url = url.substring("talentsite://".length()); // custom scheme here!
            }

            Log.e("LoadUrlFromDeepLink", "Url (b): " + url);

            // The pattern allows exactly one subdomain label of letters, digits and hyphens before
            // the site's domain, so hosts with two labels or a different domain do not match.
            if (url.matches("^(https://[a-zA-Z0-9-]+\\.talentsite\\.example/).*$")) {

                Log.e("LoadUrlFromDeepLink", "Url (c): " + url);

                _webView.loadUrl(_startUrl + "&t=" + id + "&url=" + Uri.encode(url));

                return true;
            }
        }

        return false;
    }

    /**
     * Native Facebook login for a page-supplied redirect. Redirects outside the site's domain are
     * ignored; the callback manager and its callbacks are set up on the first call. A current
     * access token is appended straight to the redirect without UI; otherwise the redirect is
     * stored and the SDK login asks for email and public_profile.
     */
    protected void FBLogin(String redirect) {

        if (redirect.matches("^(https://[a-zA-Z0-9-]+\\.talentsite\\.example/).*$") == false)
            return;

        // Registration happens only once; a non-null manager also switches on result forwarding in
        // onActivityResult.
        if (_facebookCallbackManager == null) {

            try {
                _facebookCallbackManager = CallbackManager.Factory.create();
                _facebookLoginManager = LoginManager.getInstance();

                _facebookLoginManager.registerCallback(_facebookCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Log.v("LoginActivity login", loginResult.toString());

                        // Uses the redirect stored before the login UI was shown, not the local
                        // one from the first call, joining the token with "&" or "?" as in the
                        // one-tap case.
                        String redirect = _facebookLoginRedirectUrl + (_facebookLoginRedirectUrl.indexOf("?") > -1 ? "&" : "?") + "access_token=" + loginResult.getAccessToken().getToken();

                        _webView.loadUrl(redirect);

                    }

                    @Override
                    public void onCancel() {

                        Log.e("LoginActivity", "facebook login canceled");
                        // A cancelled or failed login also clears the SDK's session, so the next
                        // attempt starts without a stale token.
                        _facebookLoginManager.logOut();

                    }

                    @Override
                    public void onError(FacebookException exception) {

                        Log.e("LoginActivity", "facebook login failed error");
                        _facebookLoginManager.logOut();

                    }
                });

            } catch (Exception e) {
            }

        }

        if (AccessToken.getCurrentAccessToken() != null) {

            String redirectWithToken = redirect + (redirect.indexOf("?") > -1 ? "&" : "?") + "access_token=" + AccessToken.getCurrentAccessToken().getToken();

            _webView.loadUrl(redirectWithToken);

        } else {

            _facebookLoginRedirectUrl = redirect;

            _facebookLoginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        }

    }

    /**
     * Native Google sign-in for a page-supplied redirect. Redirects outside the site's domain are
     * ignored; the redirect is stored, beginSignIn runs asynchronously, and on success its pending
     * intent is started under REQ_ONE_TAP for onActivityResult to finish. A failure is only logged
     * and the page stays where it was.
     */
    protected void GoogleLogin(String redirect) {

        if (redirect.matches("^(https://[a-zA-Z0-9-]+\\.talentsite\\.example/).*$") == false)
            return;

        _reqOneTapRedirectUrl = redirect;

        _oneTapClient.beginSignIn(_signUpRequest).addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
            @Override
            public void onSuccess(BeginSignInResult result) {
                try {
                    Log.e("LoginActivity", "Google Login (d): Starting Intent...");
                    startIntentSenderForResult(result.getPendingIntent().getIntentSender(), REQ_ONE_TAP, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.e("LoginActivity", "Google Login (a): Couldn't start One Tap UI: " + e.getLocalizedMessage());
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("LoginActivity", "Google Login (b): " + e.getLocalizedMessage());
            }
        });

    }

    /**
     * Marks the error so HideErrorRetry keeps the overlay up, then shows the retry image and the
     * frame holding the retry button.
     */
    protected void ShowErrorRetry() {
        _loadError = true;

        ImageView retryView = findViewById(R.id.retryview);
        FrameLayout fl = findViewById(R.id.retryframe);
        retryView.setVisibility(View.VISIBLE);
        fl.setVisibility(View.VISIBLE);
    }

    /**
     * Always stops the pull-to-refresh spinner; when no error is pending, it fades out whichever
     * of the splash, retry image and retry frame is visible. The three share one Animation whose
     * end listener sets all three to INVISIBLE.
     */
    protected void HideErrorRetry() {

        final SwipeRefreshLayout swipe = findViewById(R.id.swiperefresh);
        swipe.setRefreshing(false);

        if (_loadError) return;

        Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeoutsplash);

        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                findViewById(R.id.splashview).setVisibility(View.INVISIBLE);
                findViewById(R.id.retryview).setVisibility(View.INVISIBLE);
                findViewById(R.id.retryframe).setVisibility(View.INVISIBLE);
            }
        });

        ImageView splashview = findViewById(R.id.splashview);
        if (splashview.getVisibility() == View.VISIBLE) {
            splashview.startAnimation(fadeout);
        }

        ImageView retryView = findViewById(R.id.retryview);
        if (retryView.getVisibility() == View.VISIBLE) {
            retryView.startAnimation(fadeout);
        }

        FrameLayout fl = findViewById(R.id.retryframe);
        if (fl.getVisibility() == View.VISIBLE) {
            fl.startAnimation(fadeout);
        }
    }

    // Callbacks from the web page, run on the main thread
    
    class AppCallbackExecutor implements Runnable {

        /**
         * Message text as sent by the page, prefix included; run() chooses the action by its
         * prefix.
         */
        String msg;

        AppCallbackExecutor(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {

            if (this.msg.startsWith("JOBLOADED;")) {
                Log.w("AppCallbackHandler", "AppCallback Handling " + msg + ". Job was loaded with AJAX. Asking server for a new jobs unread count.");
                // A job loaded by AJAX may change the unread count, so the server is asked for it
                // again; the reply returns through the AJAX hook as "OK;JOBSUNREAD;<n>".
                _webView.loadUrl("javascript: $.ajax({ url: '/ajax.aspx?action=priv-jobsunread' }); void(0);");
            } else if (this.msg.startsWith("OK;JOBSUNREAD;")) {
                Log.w("AppCallbackHandler", "AppCallback Handling " + msg + ". Server returned with the count " + msg.substring(14));
                // 14 is the length of the "OK;JOBSUNREAD;" prefix, so "OK;JOBSUNREAD;150" gives
                // 150, capped at 99 for the badge. The rest must be a plain integer or parseInt
                // throws.
                _jobsUnreadCount = Integer.parseInt(msg.substring(14));
                if (_jobsUnreadCount > 99) _jobsUnreadCount = 99;
                MainActivity.instance.RenderToolbarCount();
            } else if (this.msg.startsWith("APPPAGELOAD;")) {
                Log.w("AppCallbackHandler", "AppCallback Handling " + msg);
                // The AppPageLoad reply chooses between reloading the start page with the whole
                // reply encoded into the t parameter, and laying out the toolbar, extended when
                // the reply contains "1".
                if (msg.contains("2")) {
                    Log.w("AppCallbackHandler", "Session seem to have ended - reloading page!");
                    _webView.loadUrl(_startUrl + "&t=AL" + Uri.encode(this.msg));
                } else {
                    MainActivity.instance.ToolbarLayout(msg.contains("1"));
                }
            } else if (this.msg.startsWith("FAVDATA;")) {
                Log.w("AppCallbackHandler", "AppCallback Handling " + msg);
                // After the 8-character "FAVDATA;" prefix the text is split on ";" and needs at
                // least three parts; part 0 becomes the subject and part 1 the text with
                // "?m=android" removed, e.g. "FAVDATA;Title;Link?m=android;x" shares "Link" under
                // "Title".
                String[] parts = this.msg.substring(8).split(";");
                if (parts.length >= 3) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, parts[0]);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, parts[1].replace("?m=android", ""));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, MainActivity.this.getResources().getText(R.string.popup_share)));
                }
            } else if (this.msg.startsWith("HTMLSOURCE;")) {
                Log.w("AppCallbackHandler", "AppCallback Handling " + msg);
                // The hook is installed only on pages whose source defines FileReqCheck; it makes
                // every successful jQuery AJAX reply report job ad loads as "JOBLOADED;" and pass
                // count replies on as they are, and an immediate count request fills the badge
                // right away.
                if (this.msg.contains("function FileReqCheck(")) {
                    // JavaScript hook that reports AJAX-loaded jobs and unread counts back to the app
                    _webView.loadUrl("javascript:$.ajaxSetup({ complete: function(jqXHR,textStatus) { if (textStatus != 'success') return; var rt = (jqXHR.responseText || ''); if (rt.indexOf('<div class=\"jobad\" data-sp-jobpositionid=') > -1) AppCallbackHandler.AppCallback('JOBLOADED;'); if (rt.indexOf('OK;JOBSUNREAD;') > -1) AppCallbackHandler.AppCallback(rt); } }); $.ajax({ url: '/ajax.aspx?action=priv-jobsunread' });void(0);");

                }
            } else {
                Log.w("AppCallbackHandler", "AppCallback Called With " + msg + " (UNHANDLED)");
            }
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so AppCallback only posts the
     * message to the main looper, where AppCallbackExecutor can safely touch views and the
     * WebView.
     */
    class AppCallbackHandler {
        private final Context context;
        Handler mainHandler;
        public AppCallbackHandler(Context context) {
            this.context = context;
            mainHandler = new Handler(this.context.getMainLooper());
        }
        @JavascriptInterface
        public void AppCallback(String msg) {
            mainHandler.post(new AppCallbackExecutor(msg));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Add Notification Bubbles (Jobs)
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    static int _jobsUnreadCount = 0;

    /**
     * The count is shown only when above zero; INVISIBLE rather than GONE keeps the badge's space
     * in the toolbar layout.
     */
    public void RenderToolbarCount() {
        TextView tv = findViewById(R.id.jshomebadge);
        if (_jobsUnreadCount > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText("" + _jobsUnreadCount);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Javascript Interfaces
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class WebAppInterface {

        /** Copy text from the web page to the clipboard */
        @JavascriptInterface
        public void copyToClipboard(String data) {

            // Exposed to pages as NativeAndroid.copyToClipboard; the text is placed on the
            // clipboard as plain text with the fixed label "demo".
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("demo", data);
            clipboard.setPrimaryClip(clip);

        }
    }

    /**
     * The single active toolbar margin animation, kept so _scrollEnd can cancel it before starting
     * another.
     */
    ValueAnimator _toolbarAnimator = null;

    /**
     * Created with the activity on the main thread, so _scrollEnd runs there and can change layout
     * parameters.
     */
    Handler _handler = new Handler();
    Runnable _scrollEnd = null;
    /**
     * Scroll positions of the two latest accepted scroll events; _scrollEnd compares them to find
     * the direction.
     */
    int _contentOffsetLast = 0;
    int _contentOffset = 0;
    /**
     * Starts at field creation, so scroll events in the first 1000 ms after the activity is
     * created are ignored as well.
     */
    Date _scrollDetectionPauseStart = new Date();
    int _scrollDetectionPauseLength = 1000;

    /**
     * Shows or hides the start wrapper and its spacer, then spreads the remaining toolbar width
     * evenly between the buttons. Example: toolbar 1080 px, buttons 200 px, extended gives 3
     * buttons and (1080 - 600) / 4 = 120 px per gap; collapsed gives 2 buttons and (1080 - 400) /
     * 3 = 226 px after integer division.
     */
    protected void ToolbarLayout(Boolean extended) {

        findViewById(R.id.jsstartwrapperouter).setVisibility(extended ? View.VISIBLE : View.GONE);
        findViewById(R.id.jshomespace).setVisibility(extended ? View.VISIBLE : View.GONE);

        // Render the badge when the start wrapper is shown
        if (  findViewById(R.id.jsstartwrapperouter).getVisibility() == View.VISIBLE ) {
            // The badge is refreshed whenever the start wrapper is shown, so it reflects the
            // latest _jobsUnreadCount.
            RenderToolbarCount();
        }

        int toolbarWidth = findViewById(R.id.toolbar).getWidth();

        int buttonCount = 2 + (extended ? 1 : 0);
        int buttonWidth = findViewById(R.id.jshomebutton).getWidth();

        if (buttonWidth != 0) {// Width is 0 before the button has been laid out
            int buttonSpace = ((toolbarWidth - buttonWidth * buttonCount) / (buttonCount + 1));
            // The same gap is applied to all four spacer views, including the start spacer that is
            // GONE in the collapsed layout.
            Util.SetViewWidth(buttonSpace, findViewById(R.id.startspace), findViewById(R.id.sharespace), findViewById(R.id.homespace), findViewById(R.id.jshomespace));
        }

    }
}
