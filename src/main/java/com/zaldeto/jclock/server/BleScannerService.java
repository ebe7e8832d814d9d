/*
 * Runs a Bluetooth LE scan for the service's lifetime: onCreate builds a scanner with this service
 * as listener and starts it, each reported batch becomes a broadcast, and onDestroy stops the
 * scan.
 */
package com.zaldeto.jclock.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zaldeto.api.ble.ZALDETODevice;
import com.zaldeto.api.ble.ZALDETOFilter;
import com.zaldeto.api.ble.ZALDETOListener;
import com.zaldeto.api.ble.ZALDETOScanner;

import java.util.List;

public class BleScannerService extends Service implements ZALDETOListener{

    private ZALDETOScanner scanner;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        scanner = new ZALDETOScanner(this,new ZALDETOFilter(null),1000L);
        scanner.startScan();
        super.onCreate();
    }

    @Override
    public void onDeviceFind(List<ZALDETODevice> devices) {
        Intent intent = new Intent();
        // The intent carries no extras, so the device list passed in is not forwarded to
        // receivers.
        intent.setAction("com.jclock.ble.scanner");
        sendBroadcast(intent);
    }

    public class ServiceBinder extends Binder{
        /**
         * Lets a binding client reach this running instance directly.
         */
        public BleScannerService getService(){return BleScannerService.this;}
    }
    @Override
    public void onDestroy() {
        if(scanner!=null)
            scanner.stopScan();
        super.onDestroy();
    }
}
