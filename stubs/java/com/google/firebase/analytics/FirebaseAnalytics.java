// Stand-in for Firebase Analytics, which no public registry serves: it records nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object is returned on every call, unlike Firebase, whose getInstance always hands
        // back one shared instance.
        return new FirebaseAnalytics();
    }
}
