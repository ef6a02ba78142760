package com.mivevio.baseLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.smartdevice.aidl.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: plays the app, with the stand-in printer from stubs/ answering the
 * version given in -Dprinter.version (none: a printer that doesn't answer).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private boolean done = false;

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric hands this binder to a bindService call only when its intent has this action
        // and package.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivevio.aidl.all").setPackage("com.smartdevice.aidl"),
                new ComponentName("com.smartdevice.aidl", "Printer"),
                new StandInPrinter(System.getProperty("printer.version", "")));

        ZkcManager.getInstance().onCreate(application, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message " + msg.what + ": " + msg.obj);
                // Linking waits for this message, so the service is already connected when polling
                // starts.
                if (msg.what == MessageType.BaiscMessage.SEVICE_BIND_SUCCESS) {
                    ZkcManager.getInstance().beginLinkToPrinter();
                }
                done |= msg.what == MessageType.BaiscMessage.DETECT_PRINTER_SUCCESS
                        || msg.what == MessageType.BaiscMessage.PRINTER_LINK_TIMEOUT;
            }
        });
        // The handler runs only inside idle(), on this same thread, so done needs no volatile;
        // there is no time limit, so the loop spins until one of the two end messages arrives.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ZkcManager.getInstance().onDestroy();
    }
}
