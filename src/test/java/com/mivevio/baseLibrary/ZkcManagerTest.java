/*
 * Checks ZkcManager's binding, linking, timeout and teardown under Robolectric, with
 * StandInPrinter registered as the bound service. Each test first resets the singleton, then
 * bind() registers a printer and calls onCreate, and awaitMessage() pumps the main looper until
 * the handler has collected a message of the wanted type. The handler keeps a copy of every
 * message with its due time, so tests can check order, timing and counts afterwards; each test
 * ends with onDestroy.
 */
package com.mivevio.baseLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.smartdevice.aidl.StandInPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZkcManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles msg once this returns, so a copy is kept; obtain does not copy
            // the due time, which is saved in the data bundle for the timeout test.
            Message copy = Message.obtain(msg);
            copy.getData().putLong("when", msg.getWhen());
            messages.add(copy);
        }
    };
    private ZkcManager zkc;

    @Before
    public void newInstance() throws Exception {
        // The singleton outlives a test: each one starts from a new instance, as a new process would.
        Field instance = ZkcManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; the next getInstance() builds a fresh
        // instance.
        instance.set(null, null);
        zkc = ZkcManager.getInstance();
    }

    private StandInPrinter bind(String version) {
        StandInPrinter printer = new StandInPrinter(version);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivevio.aidl.all").setPackage("com.smartdevice.aidl"),
                new ComponentName("com.smartdevice.aidl", "Printer"), printer);
        // Clearing first makes index 0 the first message of this bind, which the first test reads
        // as the service.
        messages.clear();
        zkc.onCreate(application, handler);
        // Returning only after the bind success lets callers link at once.
        awaitMessage(MessageType.BaiscMessage.SEVICE_BIND_SUCCESS);
        return printer;
    }

    private Message awaitMessage(int what) {
        // Ten seconds of wall time, not looper time; messages from before the call count too, so
        // tests clear the list when a type may repeat.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : messages) {
                if (msg.what == what) {
                    return msg;
                }
            }
        }
        throw new AssertionError("no message " + what + " in " + messages);
    }

    @Test
    public void bindPostsServiceAndSetsModuleFlagOnFirstConnectionOnly() {
        StandInPrinter printer = bind("V1");
        assertSame(printer, messages.get(0).obj);
        assertEquals(8, printer.moduleFlag);

        ServiceConnection connection = shadowOf(application).getBoundServiceConnections().get(0);
        // Drops the service as the system would; ZkcManager must clear its reference and post a
        // bind failure.
        connection.onServiceDisconnected(null);
        assertNull(ZkcManager.mIzkcService);
        awaitMessage(MessageType.BaiscMessage.SEVICE_BIND_FAIL);

        StandInPrinter again = new StandInPrinter("V1");
        connection.onServiceConnected(null, again);
        assertSame(again, ZkcManager.mIzkcService);
        assertEquals(-1, again.moduleFlag);
        zkc.onDestroy();
    }

    @Test
    public void linkPostsPrinterVersion() {
        bind("V2.07");
        zkc.beginLinkToPrinter();
        assertEquals("V2.07", awaitMessage(MessageType.BaiscMessage.DETECT_PRINTER_SUCCESS).obj);
        zkc.onDestroy();
    }

    @Test
    public void linkWithoutAnswerOrServiceTimesOutOnceAfterLimit() throws Exception {
        StandInPrinter printer = bind("");
        // The timeout's due time must lie at least 30000 ms after this, so the link waits at least
        // that long on the Robolectric clock.
        long start = SystemClock.elapsedRealtime();
        zkc.beginLinkToPrinter();
        Message timeout = awaitMessage(MessageType.BaiscMessage.PRINTER_LINK_TIMEOUT);
        assertTrue(timeout.getData().getLong("when") - start >= 30000);
        // The bind set 8 here, so linking or its timeout sets the flag back to 0.
        assertEquals(0, printer.moduleFlag);
        // Gives a repeated timeout time to be posted; the count below shows there is exactly one.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.stream().filter(msg -> msg.what == timeout.what).count());

        // With the service gone the link times out as well.
        shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // Clearing drops the first timeout, so the wait below needs a new one.
        messages.clear();
        zkc.beginLinkToPrinter();
        awaitMessage(MessageType.BaiscMessage.PRINTER_LINK_TIMEOUT);
        zkc.onDestroy();
    }

    @Test
    public void destroyUnbindsAndStopsPollingThenLinksAgain() throws Exception {
        bind("");
        zkc.beginLinkToPrinter();
        // Kept before onDestroy so the test can join the polling thread itself.
        Thread polling = zkc.mDetectPrinterThread;
        zkc.onDestroy();
        polling.join(5000);
        assertFalse(polling.isAlive());
        // onDestroy unbinds the one connection bind() made.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());

        // The same instance binds and links again after onDestroy.
        bind("V9");
        zkc.beginLinkToPrinter();
        assertEquals("V9", awaitMessage(MessageType.BaiscMessage.DETECT_PRINTER_SUCCESS).obj);
        zkc.onDestroy();
    }
}
