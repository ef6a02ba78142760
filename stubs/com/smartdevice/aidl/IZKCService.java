// Stand-in for the device's printer service: only the members that ZkcManager calls.
package com.smartdevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IZKCService extends IInterface {
    String getFirmwareVersion1() throws RemoteException;

    void setModuleFlag(int flag) throws RemoteException;

    abstract class Stub extends Binder implements IZKCService {
        // Hands back the service behind the binder, as a local bound service gives it.
        public static IZKCService asInterface(IBinder binder) {
            // Other binders give null here; generated AIDL wraps them in a proxy.
            return binder instanceof IZKCService ? (IZKCService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
