/*
 * Plain stand-in for Google Play services' app indexing Action (not served here): only the
 * members MainActivity calls. See README, "Stand-ins".
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        // Arguments ignored; Play services' Action keeps them.
        return new Action();
    }
}
