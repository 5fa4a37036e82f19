/* Stand-in for the User Messaging Platform SDK, which no package registry here serves: only the members this app calls. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
