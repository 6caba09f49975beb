/*
 * Discovers devices by browsing mDNS with JmDNS for the _hid._udp.local. service type, and keeps
 * the inherited device list in step with what it finds. activate starts a search and deactivate
 * stops it; a device's connect and disconnect also stop and restart it. startSearch waits, takes a
 * Wi-Fi multicast lock, creates a JmDNS instance and registers a listener, all on a background
 * thread. The listener asks for added services to be resolved, appends resolved ones as new
 * devices and drops removed ones. stopSearch undoes this on its own thread, using the same jmdns,
 * listener and lock fields.
 */
package com.velnemex.fransat.util.zapping.free;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class FreeboxZappingHelper extends ZappingHelper {
  private static final String TAG = "FreeboxZappingHelper";

  public FreeboxZappingHelper(Context context) {
    super(context);
  }

  @Override
  public void activate() {
    super.activate();
    Log.d(TAG, "activate()");
    startSearch();
  }

  @Override
  public void deactivate() {
    super.deactivate();
    Log.d(TAG, "deactivate()");
    stopSearch();
  }

  private ServiceInfo serviceInfo;
  private JmDNS jmdns = null;
  private ServiceListener listener = null;
  private WifiManager.MulticastLock lock;

  void startSearch() {
    new Thread() {
      @Override
      public void run() {
        try {
          // There are two one-second pauses, one before the lock is taken and one before JmDNS is
          // created. A search therefore begins about two seconds after the call.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // ignored
        }
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        // Android filters out multicast packets unless a multicast lock is held. With reference
        // counting on, each acquire needs its own release.
        lock = wifi.createMulticastLock("telestarwifilock");
        lock.setReferenceCounted(true);
        lock.acquire();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // ignored
        }
        try {
          jmdns = JmDNS.create();
          // jmdns and listener are assigned on this background thread; stopSearch skips them if
          // called before this has run.
          jmdns.addServiceListener("_hid._udp.local.", listener = new ServiceListener() {

            @Override
            public void serviceResolved(ServiceEvent ev) {
              Log.d(TAG, "Service resolved: " + ev.getInfo().getQualifiedName() + " port:" + ev.getInfo().getPort());
              String s[] = ev.getInfo().getHostAddresses();
              if (ev.getInfo().getHostAddresses() != null) {
                for (int i = 0; i < s.length; i++) {
                  Log.d(TAG, "                : " + i + " -> " + s[i]);
                }
              }

              // The list is copied, changed and set again through setDevices rather than edited in
              // place. A service that resolves twice is added twice, since there is no duplicate
              // check.
              List<ZappingDevice> devices = new ArrayList<>(getDevices());
              devices.add(new FreeboxZappingDevice(FreeboxZappingHelper.this, ev));
              setDevices(devices);
            }

            @Override
            public void serviceRemoved(ServiceEvent ev) {
              Log.d(TAG, "Service removed: " + ev.getName());
              List<ZappingDevice> devices = new ArrayList<>(getDevices());
              // List.remove uses FreeboxZappingDevice.equals, which compares ServiceEvents, to
              // find the entry added for this service.
              devices.remove(new FreeboxZappingDevice(FreeboxZappingHelper.this, ev));
              setDevices(devices);

            }

            @Override
            public void serviceAdded(ServiceEvent event) {
              Log.d(TAG, "Service added: " + event.getName());
              // Asks for the service to be resolved with a 1 ms timeout. The resolved data arrives
              // later through serviceResolved.
              jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
            }
          });
        } catch (Throwable t) {
          // Any failure, including one from JmDNS.create, is only logged, and the search does not
          // start.
          Log.e(TAG, "Error", t);
          t.printStackTrace();
        }
      }
    }.start();
  }

  void stopSearch() {
    new Thread() {
      @Override
      public void run() {
        // Runs on its own thread, so stopping is not finished when this method returns. A search
        // started less than two seconds ago has no JmDNS yet.
        if (jmdns != null) {
          jmdns.removeServiceListener("_hid._udp.local.", listener);
          try {
            // Closing releases its sockets and threads; the next activate creates another.
            jmdns.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          jmdns = null;
        }
        try {
          // The lock is released even when no JmDNS exists. If no search has set lock yet, the
          // resulting exception is caught here together with any other failure.
          lock.release();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }.start();
  }

  @Override
  public boolean allowsLiveRecording() {
    return true;
  }
}
