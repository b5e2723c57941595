/*
 * Receives Checker's results: each key/value pair and the update dialog's button.
 */
package com.brirovan.magnifying.glass.autoupdate;

public interface AutoUpdateListener {

    enum DialogButton { YES, NO }

    void OnDialogClick(DialogButton clickedButton);

    void OnAttributeSet(String key, String value);
}
