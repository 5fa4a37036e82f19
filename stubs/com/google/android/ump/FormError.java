/* Stand-in for the User Messaging Platform SDK, which no package registry here serves: only the members this app calls. */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
