package com.altador.app;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

// Firebase's push-message service: keeps the device's registration token, which MainActivity hands to the page
public class AltaDorFirebaseIIDService extends FirebaseMessagingService {

    static String _registrationToken = "";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.e("AltaDorFirebaseIIDService", "New token: " + token);
        _registrationToken = token;
    }
}
