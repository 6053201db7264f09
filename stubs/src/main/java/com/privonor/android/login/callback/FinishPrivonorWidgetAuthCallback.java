// Stand-in for the outside Privonor login module, written from its callers in this project (not the real code).
package com.privonor.android.login.callback;

public interface FinishPrivonorWidgetAuthCallback {
    void onAuthSuccess();

    void onAuthCancelled();

    void onAuthError(Throwable throwable, String errorMessage);
}
