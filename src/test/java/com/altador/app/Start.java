package com.altador.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

// The start: does the Android host's part under Robolectric and launches the app as its users do,
// with -Durl=LINK, -Djobpositionid=ID or -Dmessageid=ID, then prints the URL that the WebView was asked to load.
@RunWith(RobolectricTestRunner.class)
public class Start {

    // Creates the content providers that the manifest declares, as Android does before an app runs, then launches MainActivity
    @SuppressWarnings("unchecked")
    static MainActivity launch(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new process: FileProvider holds no folders of an earlier test's app
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("url") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
        }
        for (String extra : new String[] { "jobpositionid", "messageid" }) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        launch(intent);
        System.out.println(shadowOf(MainActivity._webView).getLastLoadedUrl());
    }
}
