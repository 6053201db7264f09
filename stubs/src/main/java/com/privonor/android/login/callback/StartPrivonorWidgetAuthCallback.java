// Stand-in for the outside Privonor login module, written from its callers in this project (not the real code).
package com.privonor.android.login.callback;

public interface StartPrivonorWidgetAuthCallback {
    void onAuthStarted();

    void onError(Throwable throwable, String errorMessage);
}
