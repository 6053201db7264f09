// Stand-in for the outside ad SDK, written from its callers in this project (not the real code).
package com.mbridge.msdk.widget.dialog;

/**
 * Answers of a confirmation dialog.
 */
public interface ConfirmDialogListener {
    void onConfirm();

    void onCancel();

    void onDismiss();
}
