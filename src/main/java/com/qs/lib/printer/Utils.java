/*
 * Static Android helpers: fetching the application context by reflection, finding an attached USB
 * device by name, and showing short toasts through one shared instance.
 */
package com.qs.lib.printer;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Utils {
    /**
     * Made on the first toast and reused, keeping the context it was first made with.
     */
    private static Toast toast;

    // Fetches the application instance through the hidden AppGlobals API.
    public static ContextWrapper getContext() {
        try {
            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
            Method method = appGlobals.getDeclaredMethod("getInitialApplication");
            return (ContextWrapper) method.invoke(appGlobals);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure yields null, so callers must check the result.
            return null;
        }
    }

    public static UsbDevice getUsbDeviceFromName(Context context, String usbDeviceName) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbList = usbManager.getDeviceList();
        // An unknown name yields null.
        return usbList.get(usbDeviceName);
    }

    public static void toast(Context context, String text) {
        if (context == null) return;
        // Reusing one toast replaces the shown text rather than queuing a toast per call.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }
}
