package com.zennolor.toughpad.android.api.appbtn;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;

/**
 * The AppButtonManager provides access to the Toughpad buttons
 * that are exposed in the API, and defines the intent actions
 * and extras used for button events and button handler selection.
 */
public final class AppButtonManager {
    /**
     * Intent action for application button events.
     */
    public static final String ACTION_APPBUTTON =
            "com.zennolor.toughpad.android.api.appbutton.intent.APPBUTTON";

    /**
     * Intent action to get the current button handler.
     */
    public static final String ACTION_GET_CURRENT_BUTTONHANDLER =
            "com.zennolor.mobile.intent.button.api.ACTION_GET_CURRENT_BUTTONHANDLER";

    /**
     * Intent action to select the button handling application.
     * The target is given by EXTRA_SELECT_APP_PKG and
     * EXTRA_SELECT_APP_CLASS.
     */
    public static final String ACTION_SET_SELECT_APP =
            "com.zennolor.toughpad.android.api.appbutton.intent.SET_SELECT_APP";

    /**
     * Intent action to select the button handler application.
     */
    public static final String ACTION_SELECT_BUTTONHANDLER =
            "com.zennolor.mobile.intent.button.api.ACTION_SELECT_BUTTONHANDLER";

    /**
     * Extra keys for ACTION_SET_SELECT_APP. They are plain names that the receiving side reads, so
     * their values must not change.
     */
    public static final String EXTRA_SELECT_APP_PKG =
            "pkg_name";

    public static final String EXTRA_SELECT_APP_CLASS =
            "class_name";

    /**
     * The application button was pressed
     */
    public static final int EXTRA_APPBUTTON_STATE_DOWN = 0;
    /**
     * The application button was released
     */
    public static final int EXTRA_APPBUTTON_STATE_UP = 1;
    /**
     * Extra containing state of button (EXTRA_APPBUTTON_STATE_DOWN or EXTRA_APPBUTTON_STATE_UP)
     */
    public static final String EXTRA_APPBUTTON_STATE = "state";

    /**
     * Extra containing button id
     */
    public static final String EXTRA_APPBUTTON_BUTTON = "button";

    /** Configurable "A1" button. */
    public static final int BUTTON_A1 = 1;
    /** Configurable "A2" button. */
    public static final int BUTTON_A2 = 2;
    /** Configurable "A3" button. */
    public static final int BUTTON_A3 = 3;
    /** User button. */
    public static final int BUTTON_USER = 4;
    /** Side button. */
    public static final int BUTTON_SIDE = 5;
    /** Camera button. */
    public static final int BUTTON_CAMERA = 6;
    /** Volume up button. */
    public static final int BUTTON_VOLUME_UP = 7;
    /** Volume down button. */
    public static final int BUTTON_VOLUME_DOWN = 8;


    private AppButtonManager() {
        // Nothing to do
    }

    /**
     * Checks if a button is available
     */
    public static boolean isButtonAvailable(int button) {
        // Needs a connected ToughpadApi. getToughpadApi throws a RuntimeException while binding or
        // before initialize, and binder failures are rethrown unchecked. Callers therefore see no
        // checked exception.
        try {
            return ToughpadApi.getToughpadApi().getAppButtonManager().isButtonAvailable(
                    button);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Queries the service whether button control is held.
     */
    public static boolean hasButtonControl() {
        // Has the same preconditions and failure behaviour as isButtonAvailable.
        try {
            return ToughpadApi.getToughpadApi().getAppButtonManager().hasButtonControl();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
