package com.dalvelor.giar.lite.futurable;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part and no more: starts MainActivity under Robolectric and makes the calls listed
 * in the file named on the command line, one a line (method name and arguments, tab-separated;
 * "wait" and milliseconds lets the NPC threads work). Unity's stand-in prints the messages that
 * come back; dialogs and toasts are printed here.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCalls {

    public static void main(String[] args) {
        System.setProperty("unity.calls", args[0]);
        boolean ok = JUnitCore.runClasses(UnityCalls.class).wasSuccessful();
        // The NPC threads never end by themselves.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Like a device without a speech recognizer: an intent that nothing handles fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AlertDialog shownDialog = null;
        String shownToast = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.split("\t", -1);
            if (call[0].equals("wait")) {
                Thread.sleep(Long.parseLong(call[1]));
                continue;
            }
            System.out.println("Unity calls " + call[0]);
            for (Method method : MainActivity.class.getMethods()) {
                if (method.getName().equals(call[0]) && method.getParameterCount() == call.length - 1) {
                    Object[] values = new Object[call.length - 1];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        values[i] = type == int.class ? (Object) Integer.valueOf(call[i + 1])
                                : type == boolean.class ? (Object) Boolean.valueOf(call[i + 1]) : call[i + 1];
                    }
                    method.invoke(activity, values);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shownDialog) {
                shownDialog = dialog;
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(shownToast)) {
                shownToast = toast;
                System.out.println("Toast: " + toast);
            }
        }
    }
}
