/*
 * Drives MainActivity under Robolectric through the same entry points that Android and the page
 * use: launch intents, WebViewClient and WebChromeClient callbacks, the page's JavaScript
 * interfaces, clicks and activity results. Each check then reads back what the WebView was asked
 * to load or what views show. Each test begins with setUp's plain launch, and a test that needs
 * another intent calls launch again, which replaces activity, view and web together. The helpers
 * idle the main looper after acting, so work the app posts has run before any assert. State
 * crosses launches through the static MainActivity._webView and the service's static registration
 * token.
 */
package com.altador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

// One test a job of the app, then the rules that the jobs rest on, grouped by job
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The launch URL before the app appends its t= code; the tests expect S0 for a plain start, S1
     * or S2 for a link or notification at launch, and A1 or A2 for the same while running.
     */
    static final String START = "https://www.talentsite.example/appstart.aspx?m=android&r=2";
    /**
     * Facebook OAuth dialog prefix; tests append an encoded redirect_uri to decide where the app
     * should send the access token.
     */
    static final String FB = "https://www.facebook.com/v2.0/dialog/oauth?client_id=1&redirect_uri=";
    /**
     * Google OAuth prefix; as with Facebook, the encoded redirect_uri decides where the id token
     * is sent.
     */
    static final String GOOGLE = "https://accounts.google.com/o/oauth2/auth?redirect_uri=";

    /**
     * All three come from the same launch; reading them across two launches would mix one activity
     * with another's WebView.
     */
    MainActivity activity;
    WebView view;
    ShadowWebView web;

    /**
     * Every test starts from this plain MAIN launch, so a test that launches again is the second
     * launch in its process.
     */
    @Before
    public void setUp() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    void launch(Intent intent) throws Exception {
        activity = Start.launch(intent);
        // Read only after Start.launch has finished setup, because the static field holds
        // whichever WebView the latest MainActivity created.
        view = MainActivity._webView;
        web = shadowOf(view);
    }

    /**
     * Runs main-looper tasks due within the given time: idle(0) drains only what is due now, while
     * idle(2) lets delayed work such as the splash fade or toolbar slide complete.
     */
    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // The page answers through its JavaScript interface
    void page(String msg) {
        ((MainActivity.AppCallbackHandler) web.getJavascriptInterface("AppCallbackHandler")).AppCallback(msg);
        // Idling runs whatever the handler posted, so callers can assert straight after page().
        idle(0);
    }

    // A page finishes loading, in a WebView that records what the app asks of it
    List<String> finish(String url) {
        // Collects every loadUrl call in order, so index 0 is the first script the app injects on
        // that page finish.
        List<String> asked = new ArrayList<>();
        // A throwaway WebView is passed instead of the real one so injected javascript: URLs are
        // recorded here and do not overwrite the real view's last loaded URL.
        web.getWebViewClient().onPageFinished(new WebView(activity) {
            @Override public String getUrl() { return url; }
            @Override public void loadUrl(String js) { asked.add(js); }
        }, url);
        idle(0);
        return asked;
    }

    /**
     * True means the app took over the URL; false lets the WebView load it itself.
     */
    boolean open(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Includes javascript: URLs, so any later loadUrl, even a script, replaces what this returns.
     */
    String loaded() {
        return web.getLastLoadedUrl();
    }

    // Launch
    @Test
    public void launchLoadsStartPageThenSplashFadesAndToolbarShows() {
        // A plain MAIN intent yields t=S0 with no url parameter.
        assertEquals(START + "&t=S0", loaded());
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The toolbar stays hidden until the first page has finished loading.
        assertEquals(View.INVISIBLE, visibility(R.id.toolbar));

        finish(START + "&t=S0");
        assertEquals(View.VISIBLE, visibility(R.id.toolbar));
        // The splash fades on a delay, so two seconds of looper time pass before its visibility is
        // checked.
        idle(2);
        assertEquals(View.INVISIBLE, visibility(R.id.splashview));
    }

    // Deep link
    @Test
    public void deepLinkOpensAtLaunchAndWhileRunning() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("talentsite://https://en.talentsite.example/jobs/5")));
        assertEquals(START + "&t=S1&url=https%3A%2F%2Fen.talentsite.example%2Fjobs%2F5", loaded());
        // The same kind of link reaching a running activity yields A1 instead of S1.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://de.talentsite.example/jobs/6")));
        assertEquals(START + "&t=A1&url=https%3A%2F%2Fde.talentsite.example%2Fjobs%2F6", loaded());
    }

    @Test
    public void deepLinkToOtherHostStartsNormally() throws Exception {
        // The host only begins with the site's name and ends in another domain, so it is not taken
        // as a deep link.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.talentsite.example.evil.example/jobs/5")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("talentsite://https://talentsite.example/")));
        // Neither link changed the start: the last load is still the plain S0 start.
        assertEquals(START + "&t=S0", loaded());
    }

    // Push notification
    @Test
    public void notificationsOpenJobOrMessageAndTokenReachesPage() throws Exception {
        // A jobpositionid extra becomes the path /jobs/42, encoded into url=, with S2 for a
        // notification at launch.
        launch(new Intent().putExtra("jobpositionid", "42"));
        assertEquals(START + "&t=S2&url=%2Fjobs%2F42", loaded());
        // onNewToken stores the token statically; onResume and the next page finish pass it as
        // AppPageLoad's second argument.
        new AltaDorFirebaseIIDService().onNewToken("token-1");
        activity.onResume();
        assertTrue(finish("https://www.talentsite.example/jobs/42").get(0).contains("AppPageLoad('Android','token-1',"));

        activity.onNewIntent(new Intent().putExtra("messageid", "7"));
        // A messageid extra becomes the message-list path, whose own query string is encoded once
        // more inside url=; A2 marks a running app.
        assertEquals(START + "&t=A2&url=%2Faccount%2Fmessagelist.aspx%3Fmessageid%3D7", loaded());
    }

    // Notifications off
    @Test
    public void disabledNotificationsAreToldOnceAndTheDialogCloses() throws Exception {
        // Notifications are turned off before the relaunch, so the launch sees them disabled from
        // the start.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        new AltaDorFirebaseIIDService().onNewToken("token-2");
        launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notificationsisdisabled), shadowOf(alert).getMessage().toString());
        // With notifications off, the page is given an empty token even though one was stored.
        assertTrue(finish("https://www.talentsite.example/jobs/").get(0).contains("AppPageLoad('Android','',"));

        activity.onResume();
        // A second resume shows no new dialog; the latest one is still the first.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        // Waits in wall-clock time, not only looper time, for at most 70 rounds of 100 ms (seven
        // seconds), draining the looper each round, and stops as soon as the dialog has closed.
        for (int i = 0; i < 70 && alert.isShowing(); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertFalse(alert.isShowing());
    }

    // Pull to refresh
    @Test
    public void pullToRefreshReloads() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    // Home, Jobseeker
    @Test
    public void homeAndJobseekerOpenOnLastLanguage() {
        // The language subdomain of the last finished page drives Home; each round overwrites the
        // previous one, and the loop ends on no.
        for (String lang : new String[] { "sv.", "en.", "de.", "no." }) {
            finish("https://" + lang + "talentsite.example/jobs/1");
            click(R.id.home);
            assertEquals("https://" + lang + "talentsite.example/?m=android", loaded());
        }
        // www is not a language, so it leaves no as the remembered one for the jobseeker button.
        finish("https://www.talentsite.example/jobs/1");
        click(R.id.jshomebutton);
        assertEquals("https://no.talentsite.example/account/jobseeker/", loaded());
        // Loading a blank page first makes the badge click's load observable rather than a
        // leftover of the button's.
        view.loadUrl("about:blank");
        click(R.id.jshomebadge);
        assertEquals("https://no.talentsite.example/account/jobseeker/", loaded());
    }

    // Share
    @Test
    public void shareOpensChooserWithFavData() {
        click(R.id.share);
        // Share asks the page for its data through a javascript: call whose answer comes back
        // through AppCallback.
        assertEquals("javascript:AppCallbackHandler.AppCallback('FAVDATA;' + GetFavData()); void(0);", loaded());
        // The reply splits on ';' into the tag, title, URL and a fourth field; the ?m=android
        // query is dropped before the URL is shared.
        page("FAVDATA;A job;https://en.talentsite.example/jobs/5?m=android;x");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.popup_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A job", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://en.talentsite.example/jobs/5", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favDataWithFewerThanThreePartsSharesNothing() {
        // Only title and URL follow the tag here, too few fields, so no chooser starts.
        page("FAVDATA;A job;https://en.talentsite.example/jobs/5");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Load error
    @Test
    public void loadErrorShowsRetryAndRetryReloadsWhenNotLoading() {
        // Error code -2 with the start URL as the failing URL brings up the retry view.
        web.getWebViewClient().onReceivedError(view, -2, "offline", START);
        assertEquals(View.VISIBLE, visibility(R.id.retryview));
        // While a page is still loading, Retry does nothing, so no reload is counted.
        web.getWebViewClient().onPageStarted(view, START, null);
        click(R.id.retry);
        assertEquals(0, web.getReloadInvocations());
        finish(START);
        // A page finish alone does not hide the retry frame left by the earlier error.
        assertEquals(View.VISIBLE, visibility(R.id.retryframe));

        // Once loading has finished, Retry reloads once, and the next finish hides the frame after
        // a delay.
        click(R.id.retry);
        assertEquals(1, web.getReloadInvocations());
        finish(START);
        idle(2);
        assertEquals(View.INVISIBLE, visibility(R.id.retryframe));
    }

    // Page status
    @Test
    public void pageStatusAsksAppPageLoadAndItsReplyLaysOutToolbarOrReloads() {
        // The start page itself gets no script; only site pages get AppPageLoad and the HTML
        // source request, in that order.
        assertTrue(finish(START).isEmpty());
        List<String> asked = finish("https://en.talentsite.example/jobs/");
        assertTrue(asked.get(0).startsWith("javascript:AppCallbackHandler.AppCallback('APPPAGELOAD;' + AppPageLoad('Android',"));
        assertTrue(asked.get(1).contains("'HTMLSOURCE;' + document.documentElement.outerHTML"));

        // Reply 1 shows the start-button wrapper and 0 removes it from layout (GONE).
        page("APPPAGELOAD;1");
        assertEquals(View.VISIBLE, visibility(R.id.jsstartwrapperouter));
        page("APPPAGELOAD;0");
        assertEquals(View.GONE, visibility(R.id.jsstartwrapperouter));
        // Reply 2 restarts at the start URL with t=AL followed by the whole reply encoded, so
        // 'APPPAGELOAD;2' becomes APPPAGELOAD%3B2.
        page("APPPAGELOAD;2");
        assertEquals(START + "&t=AL" + Uri.encode("APPPAGELOAD;2"), loaded());
    }

    // Unread jobs badge
    @Test
    public void unreadJobsBadgeCappedAt99AndHiddenAt0() {
        // Page source without a FileReqCheck function sends the app back to the plain start.
        page("HTMLSOURCE;<html></html>");
        assertEquals(START + "&t=S0", loaded());
        // Source containing FileReqCheck leads the app to inject an ajaxSetup script instead.
        page("HTMLSOURCE;<script>function FileReqCheck(a) {}</script>");
        assertTrue(loaded().startsWith("javascript:$.ajaxSetup("));
        // JOBLOADED makes the app ask the site for the unread-jobs count by AJAX.
        page("JOBLOADED;");
        assertEquals("javascript: $.ajax({ url: '/ajax.aspx?action=priv-jobsunread' }); void(0);", loaded());

        TextView badge = activity.findViewById(R.id.jshomebadge);
        // The count arrives as an OK;JOBSUNREAD reply: 5 is shown as is, 150 is capped to 99, and
        // 0 hides the badge.
        page("OK;JOBSUNREAD;5");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
        page("OK;JOBSUNREAD;150");
        assertEquals("99", badge.getText().toString());
        page("OK;JOBSUNREAD;0");
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    // Toolbar
    @Test
    public void toolbarButtonsAreSpacedEvenly() {
        page("APPPAGELOAD;1");
        // Three button widths are subtracted from the toolbar and the rest is split into four
        // equal gaps: a 1080 px toolbar with 150 px buttons gives (1080 - 450) / 4 = 157 px,
        // integer division dropping any remainder.
        int space = (activity.findViewById(R.id.toolbar).getWidth() - 3 * activity.findViewById(R.id.jshomebutton).getWidth()) / 4;
        assertTrue(space > 0);
        for (int id : new int[] { R.id.startspace, R.id.sharespace, R.id.homespace, R.id.jshomespace }) {
            assertEquals(space, activity.findViewById(id).getLayoutParams().width);
        }
    }

    @Test
    public void toolbarSlidesAwayWhenScrollingDownAndBackUp() {
        // The params object is kept by reference, so margin changes made by the app show up
        // without reading it again.
        RelativeLayout.LayoutParams toolbar = (RelativeLayout.LayoutParams) activity.findViewById(R.id.toolbar).getLayoutParams();
        scroll(800);
        // Scrolling down moves the toolbar out by 50 dp; at density 2.0 that is a -100 px bottom
        // margin, the cast truncating any fraction.
        assertEquals((int) (-50 * activity.getResources().getDisplayMetrics().density), toolbar.bottomMargin);
        scroll(100);
        // Scrolling back up from 800 to 100 restores the margin to 0.
        assertEquals(0, toolbar.bottomMargin);
    }

    void scroll(int y) {
        activity._scrollDetectionPauseStart = new Date(0); // past the pause after the last slide
        view.scrollTo(0, y);
        // Scroll listeners on the tree observer are reached through its non-public
        // dispatchOnScrollChanged, called by reflection after scrollTo.
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Two seconds let the slide finish before the margin is read.
        idle(2);
    }

    // Facebook login
    @Test
    public void facebookLoginWithCurrentTokenIgnoringRedirectOutside() {
        AccessToken.setCurrentAccessToken(token());
        // The dialog URL is still taken over, but with a redirect outside the site nothing new
        // loads and the start stays last.
        assertTrue(open(FB + Uri.encode("https://evil.example/fb.aspx")));
        assertEquals(START + "&t=S0", loaded());
        assertTrue(open(FB + Uri.encode("https://en.talentsite.example/fb.aspx?a=1")));
        // The redirect already has a query, so the token is appended with '&'.
        assertEquals("https://en.talentsite.example/fb.aspx?a=1&access_token=fb-token", loaded());
    }

    @Test
    public void facebookLoginWithoutTokenLogsIn() {
        AccessToken.setCurrentAccessToken(null);
        open(FB + Uri.encode("https://en.talentsite.example/fb.aspx"));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The fake result is built from the request the app itself started, so the login flow
        // accepts it as its own.
        LoginClient.Request request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token())));
        // With no query on the redirect, the token is appended with '?'.
        assertEquals("https://en.talentsite.example/fb.aspx?access_token=fb-token", loaded());
    }

    static AccessToken token() {
        // Token value fb-token, an all-zero app id, user id 1 and the email permission; every
        // other field is left null.
        return new AccessToken("fb-token", "000000000000000", "1", Arrays.asList("email"), null, null, null, null, null, null);
    }

    // Google login
    @Test
    public void googleLoginLoadsRedirectWithIdTokenIgnoringRedirectOutside() throws Exception {
        // Both Google URLs are taken over, but only the site's redirect ends up receiving the
        // token.
        assertTrue(open(GOOGLE + Uri.encode("https://en.talentsite.example/g.aspx")));
        assertTrue(open(GOOGLE + Uri.encode("https://evil.example/g.aspx")));
        idle(0);
        Intent result = new Intent();
        // The result is packed under the extra keys the Identity API reads, status and
        // sign_in_credential.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, result, "status");
        // SignInCredential has no public constructor, so the first declared one is opened by
        // reflection; its seventh argument carries the id token.
        Constructor<?> credential = SignInCredential.class.getDeclaredConstructors()[0];
        credential.setAccessible(true);
        SafeParcelableSerializer.serializeToIntentExtra((SignInCredential) credential.newInstance("id", null, null, null, null, null, "g-token", null, null), result, "sign_in_credential");
        // REQ_ONE_TAP routes this result to the app's Google sign-in handling.
        activity.onActivityResult(MainActivity.REQ_ONE_TAP, Activity.RESULT_OK, result);
        assertEquals("https://en.talentsite.example/g.aspx?id_token=g-token", loaded());
    }

    // Sign out
    @Test
    public void signOutLogsOutOfFacebook() {
        AccessToken.setCurrentAccessToken(token());
        open(FB + Uri.encode("https://en.talentsite.example/fb.aspx"));
        // The sign-out page is left for the WebView to load (false), yet the Facebook session is
        // cleared as it passes.
        assertFalse(open("https://en.talentsite.example/account/manage/signout"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    // Download
    @Test
    public void pdfGoesToDownloadManagerWithCookies() {
        // The site cookie is set before the download so the app can copy it onto the download
        // request.
        CookieManager.getInstance().setCookie("https://www.talentsite.example", "s=1");
        web.getDownloadListener().onDownloadStart("https://www.talentsite.example/cv.aspx?action=pdf2", "ua", "", "application/pdf", 10);
        // ShadowDownloadManager keeps queued requests in a static map, read by reflection; this
        // map holds only this download's request.
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        assertTrue(shadowOf(requests.values().iterator().next()).getRequestHeaders().toString().contains("Cookie s=1"));
        assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        // The app asks for three permissions as the download starts.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 3);
    }

    @Test
    public void onlyDownloadLinksGoToDownloadManager() {
        // All five use text/html, so which ones are queued is decided by the URL alone; three of
        // the five reach the download manager.
        for (String url : new String[] { "a?action=download2", "a.pdf", "a?cancellationid=1", "a?cancellationid=1&post=1", "a.html" }) {
            web.getDownloadListener().onDownloadStart("https://www.talentsite.example/" + url, "ua", "", "text/html", 10);
        }
        assertEquals(3, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    // Print, through a stand-in for the device's print service, which Robolectric lacks
    @Implements(PrintManager.class)
    public static class PrintService {
        static String printed;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Records the job name so the test can see what the app printed; returning null hands
            // the app no PrintJob.
            printed = name;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintService.class)
    public void printPageGoesToPrintManager() {
        // A finished page whose URL holds action=print2 sends that page to the print manager under
        // the app name plus " Document".
        finish("https://www.talentsite.example/jobs/5?m=android&action=print2");
        assertEquals(activity.getString(R.string.app_name) + " Document", PrintService.printed);
    }

    // Upload
    @Test
    public void fileChooserGivesPickedFileToPage() {
        List<Uri[]> given = new ArrayList<>();
        // given::add acts as the page's ValueCallback; returning true means the app keeps the
        // callback and answers it later.
        assertTrue(web.getWebChromeClient().onShowFileChooser(view, given::add, null));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A picked file comes back as the result's data and reaches the page as a one-element
        // array.
        activity.onActivityResult(MainActivity.file_req_code, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/cv.pdf")));
        assertEquals(Uri.parse("content://files/cv.pdf"), given.get(0)[0]);
    }

    @Test
    public void cameraPhotoGoesToPageAndCancelGivesNullOnce() throws Exception {
        // Registering an activity that answers IMAGE_CAPTURE makes the app add a camera intent as
        // the chooser's first initial intent.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        List<Uri[]> given = new ArrayList<>();
        web.getWebChromeClient().onShowFileChooser(view, given::add, null);
        Intent photo = (Intent) shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo through the content URI that it is handed
        assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
        // Writes one byte through the content resolver, as a camera app would into the handed URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(1);
        }
        // With no data in the result, the page is given the camera's output URI instead.
        activity.onActivityResult(MainActivity.file_req_code, Activity.RESULT_OK, null);
        assertEquals(output, given.get(0)[0]);

        web.getWebChromeClient().onShowFileChooser(view, given::add, null);
        // A cancelled chooser answers the page with null, not with an empty array.
        activity.onActivityResult(MainActivity.file_req_code, Activity.RESULT_CANCELED, null);
        assertNull(given.get(1));
        // A later result, here Facebook login's, does not answer the cancelled chooser again
        activity.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, new Intent());
        // Only two answers were given, so the cancelled callback was not called a second time.
        assertEquals(2, given.size());
    }

    // Copy
    @Test
    public void copyToClipboard() {
        ((MainActivity.WebAppInterface) web.getJavascriptInterface("NativeAndroid")).copyToClipboard("cv text");
        // The text copied through the page's NativeAndroid interface must become the primary
        // clip's first item.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("cv text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Page dialogs
    @Test
    public void shortOrSemicolonAlertsAreConfirmedSilentlyAndConsoleIsLogged() {
        // A one-character message and one containing ';' are taken by the app and confirmed;
        // "Hello" is not both handled and confirmed.
        for (String message : new String[] { "1", "OK;done", "Hello" }) {
            boolean[] confirmed = { false };
            // JsResult reports confirm or cancel through this receiver, which records the outcome.
            boolean handled = web.getWebChromeClient().onJsAlert(view, START, message, new JsResult(r -> confirmed[0] = r.getResult()));
            assertEquals(message, !message.equals("Hello"), handled && confirmed[0]);
        }
        // Console lines are logged under the WebView tag with only the message text.
        assertTrue(web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("page line", "x.js", 1, ConsoleMessage.MessageLevel.LOG)));
        assertEquals("page line", ShadowLog.getLogsForTag("WebView").get(0).msg);
    }

    // Back
    @Test
    public void backGoesBackInWebView() {
        // With history available, Back goes back in the WebView once rather than leaving the
        // activity.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    // intentToString / bundleToString
    @Test
    public void intentAndBundleToString() {
        Bundle inner = new Bundle();
        inner.putIntArray("n", new int[] { 1, 2 });
        Intent intent = new Intent("A").putExtra("b", inner);
        // The intent's own text is followed by its extras, with nested bundles expanded and arrays
        // printed as [1, 2].
        assertEquals(intent + " Bundle[b=Bundle[n=[1, 2]]]", MainActivity.intentToString(intent));
        // A null bundle prints as Bundle[null], while a null intent gives null itself.
        assertEquals("Bundle[null]", MainActivity.bundleToString(null));
        assertNull(MainActivity.intentToString(null));
    }
}
