package com.solvilio.mxkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mxconnect.service.MXConnectService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the start: what a device and its system do around the app.
 */
public final class Host {

    public static final ComponentName COMPANION_SERVICE =
            new ComponentName("com.solvilio.mxconnect", MXConnectService.class.getName());

    /**
     * The MX Connect app installed in the given version, its stand-in service ready for binding.
     */
    public static MXConnectService installCompanion(int versionCode) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION_SERVICE.getPackageName();
        info.versionCode = versionCode;
        shadowOf(application.getPackageManager()).installPackage(info);
        MXConnectService service = Robolectric.buildService(MXConnectService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(COMPANION_SERVICE, service.onBind(new Intent()));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, while background threads work.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A reader device of the app's, connected to the installed companion.
     */
    public static ReaderDevice connectedDevice() {
        ReaderDevice device = ReaderDevice.getMXDevice(RuntimeEnvironment.getApplication());
        device.connect(null);
        idleUntil(() -> device.getConnectionState() == ConnectionState.Connected);
        return device;
    }

    /**
     * A multi-line text field of an app, focused in a focused window.
     */
    public static EditText focusedField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        activity.setContentView(field);
        field.requestFocus();
        ReflectionHelpers.callInstanceMethod(field.getViewRootImpl(), "windowFocusChanged", ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    /**
     * Starts the keyboard on the field as the system does when the field takes focus.
     */
    public static MXKeyboardService startKeyboard(EditText field) {
        MXKeyboardService keyboard = Robolectric.buildService(MXKeyboardService.class).create().get();
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(editorInfo);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, keyboard, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, editorInfo),
                ClassParameter.from(boolean.class, false));
        keyboard.setInputView(keyboard.onCreateInputView());
        keyboard.onStartInputView(editorInfo, false);
        return keyboard;
    }
}
