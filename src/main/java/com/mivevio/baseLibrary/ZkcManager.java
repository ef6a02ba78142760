/*
 * Binds to a remote service through the IZKCService AIDL interface and reports each event to a
 * caller-supplied Handler as a MessageType.BaiscMessage code. onCreate must run first, because it
 * stores the Context and Handler that binding, the connection callbacks and the polling thread all
 * use. The connection callback puts the service proxy in a static field. After beginLinkToPrinter,
 * a background thread polls that proxy for a firmware version and sends DETECT_PRINTER_SUCCESS
 * with the version, or PRINTER_LINK_TIMEOUT after 30 seconds. onDestroy stops the thread and
 * unbinds.
 */
package com.mivevio.baseLibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.smartdevice.aidl.IZKCService;

public class ZkcManager {
    /**
     * Set each time getInstance creates the instance. It is cleared after the first
     * setModuleFlag(8) call in onServiceConnected succeeds, so that call runs once per instance.
     */
    private static boolean first = false;
    private static ZkcManager instance = null;

    private Context mContext = null;
    private Handler mHandler = null;

    public static ZkcManager getInstance() {
        if (instance == null) {
            instance = new ZkcManager();
            first = true;
        }

        return instance;
    }

    /**
     * Static, so every caller shares one proxy. It is null until the service connects and again
     * after it disconnects, and the polling thread checks it on each pass.
     */
    public static IZKCService mIzkcService = null;

    //***************************************************************//
    /****************************Detect print server******************************/
    //***************************************************************//
    private boolean runFlag = true;
    /**
     * True from beginLinkToPrinter until success, timeout or onDestroy. While it is false, the
     * thread only sleeps.
     */
    private boolean detectFlag = false;
    /**
     * In milliseconds, compared with differences of SystemClock.elapsedRealtime.
     */
    private float PRINTER_LINK_TIMEOUT_MAX = 30000;//最大timeout时间
    // Moment the current link attempt began
    private volatile long linkStartTime = 0;

    class DetectPrinterThread extends  Thread{
        @Override
        public void run() {
            super.run();

            while (runFlag && !isInterrupted()) {

                // Read again on each pass, so a new attempt started by beginLinkToPrinter is timed
                // from its own start.
                long start_time = linkStartTime;
                long end_time = 0;
                float time_lapse = 0;
                String printerSoftVersion = "";

                if(detectFlag){
                    try {
                        if(mIzkcService != null ){
                            printerSoftVersion = mIzkcService.getFirmwareVersion1();

                            // An empty version means no answer yet. setModuleFlag(0) is sent and
                            // polling goes on at the next pass.
                            if(TextUtils.isEmpty(printerSoftVersion)) {
                                mIzkcService.setModuleFlag(0);
                            } else {
                                Message msg = new Message();
                                msg.what = MessageType.BaiscMessage.DETECT_PRINTER_SUCCESS;
                                msg.obj = printerSoftVersion;
                                mHandler.sendMessage(msg);

                                // Clearing the flag stops polling, so success is reported once per
                                // attempt.
                                detectFlag = false;
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Still no version (no answer, no service or a failed call): the limit is checked.
                    end_time = SystemClock.elapsedRealtime();
                    time_lapse = end_time - start_time;

                    // Example: an attempt that began at 1000 ms and is checked at 31001 ms gives
                    // 30001 > 30000, so one timeout message is sent and polling stops.
                    if(detectFlag && time_lapse > PRINTER_LINK_TIMEOUT_MAX){//open print 30sec time out
                        detectFlag = false;
                        mHandler.sendEmptyMessage(MessageType.BaiscMessage.PRINTER_LINK_TIMEOUT);
                    }
                }

                // The 1 ms pause runs on every pass, idle or polling, so an active attempt calls
                // the service about once per millisecond.
                SystemClock.sleep(1);
            }
        }
    }

    DetectPrinterThread mDetectPrinterThread;

    /**
     * A call made during a running attempt is ignored. Otherwise the clock restarts and the
     * existing thread is reused, and a new thread is started only when none exists, which is the
     * first call or the first call after onDestroy.
     */
    public void beginLinkToPrinter() {
        if(detectFlag)
            return;

        linkStartTime = SystemClock.elapsedRealtime();
        detectFlag = true;
        if(mDetectPrinterThread == null) {
            runFlag = true;
            mDetectPrinterThread = new DetectPrinterThread();
            mDetectPrinterThread.start();

        }
    }

    //***************************************************************//
    /******************************Bind service**********************************/
    //***************************************************************//
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the proxy cleared, the thread skips its service calls until a reconnect, but
            // the timeout clock keeps running.
            mIzkcService = null;
            mHandler.sendEmptyMessage(MessageType.BaiscMessage.SEVICE_BIND_FAIL);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIzkcService = IZKCService.Stub.asInterface(service);
            if(mIzkcService != null) {
                    if(first){
                        try {
                            mIzkcService.setModuleFlag(8);//Only the first time of binding aidl, set configuration once
                            first = false;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }

                Message msg = new Message();
                msg.what = MessageType.BaiscMessage.SEVICE_BIND_SUCCESS;
                // The Handler receives the proxy itself as obj.
                msg.obj = mIzkcService;
                mHandler.sendMessage(msg);
            }
        }
    };

    private void bindService() {
        Intent intent = new Intent("com.mivevio.aidl.all");
        intent.setPackage("com.smartdevice.aidl");
        // BIND_AUTO_CREATE has the system create the service if it is not running. The result
        // arrives later through mServiceConn.
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void unbindService(){
        if(mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    //***********************************************************************//
    /********************************All related with lifecycle***********************************/
    //***********************************************************************//
    public void onCreate(Context baseContext, Handler baseHandler){
        // These must be set before any other method runs, because binding, the callbacks and the
        // thread all use them.
        mContext = baseContext;
        mHandler = baseHandler;

        bindService();
    }

    public void onDestroy(){
        // The loop is stopped through both runFlag and interrupt. Dropping the reference lets the
        // next beginLinkToPrinter start a fresh thread.
        if(mDetectPrinterThread != null) {
            runFlag = false;
            detectFlag = false;
            mDetectPrinterThread.interrupt();
            mDetectPrinterThread = null;
        }

        // unbindService throws IllegalArgumentException if the connection is not registered. Any
        // exception here ends the whole process.
        try {
            unbindService();
        } catch (Exception e){
            System.exit(0);/*Kill this process*/
        }
    }
}
