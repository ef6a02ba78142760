// Stand-in for the device's printer service: a printer that answers the version it was given
// (empty: a printer that doesn't answer) and keeps the module flag last set.
package com.smartdevice.aidl;

public class StandInPrinter extends IZKCService.Stub {
    private final String version;
    public volatile int moduleFlag = -1;

    public StandInPrinter(String version) {
        this.version = version;
    }

    @Override
    public String getFirmwareVersion1() {
        return version;
    }

    @Override
    public void setModuleFlag(int flag) {
        moduleFlag = flag;
    }
}
