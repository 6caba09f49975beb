/*
 * Builds a remote-control screen whose buttons send key codes to the helper's active device.
 * onCreate fills a map from each button's view id to a page number and key code, and keeps the
 * active device. onCreateView gives every direct child of rootButtons one shared click listener. A
 * click looks up the clicked id on a new thread and passes its key and page to the device's native
 * send call.
 */
package com.velnemex.fransat.util.zapping.free;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class FreeRemoteFragment extends Fragment {
  private static final String TAG = "FreeRemoteFragment";
  /**
   * Keyed by button view id. It is filled once in onCreate and afterwards only read, by the click
   * threads.
   */
  private Map<Integer, KeyCodePair> mKeyCodesMap;
  private FreeboxZappingDevice mDevice;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mKeyCodesMap = new HashMap<>();
    mKeyCodesMap.put(R.id.buttonRemoteAV, new KeyCodePair(3, 0x63));
    mKeyCodesMap.put(R.id.buttonRemotePower, new KeyCodePair(3, 0x30));

    // Digits 0 to 9 use page 2 with the same codes, in the same order, as sKeypadValues in
    // FreeboxZappingDevice, so typed digits and zapToChannel send identical keys.
    mKeyCodesMap.put(R.id.buttonRemote0, new KeyCodePair(2, 0x62));
    mKeyCodesMap.put(R.id.buttonRemote1, new KeyCodePair(2, 0x59));
    mKeyCodesMap.put(R.id.buttonRemote2, new KeyCodePair(2, 0x5A));
    mKeyCodesMap.put(R.id.buttonRemote3, new KeyCodePair(2, 0x5B));
    mKeyCodesMap.put(R.id.buttonRemote4, new KeyCodePair(2, 0x5C));
    mKeyCodesMap.put(R.id.buttonRemote5, new KeyCodePair(2, 0x5D));
    mKeyCodesMap.put(R.id.buttonRemote6, new KeyCodePair(2, 0x5E));
    mKeyCodesMap.put(R.id.buttonRemote7, new KeyCodePair(2, 0x5F));
    mKeyCodesMap.put(R.id.buttonRemote8, new KeyCodePair(2, 0x60));
    mKeyCodesMap.put(R.id.buttonRemote9, new KeyCodePair(2, 0x61));
    mKeyCodesMap.put(R.id.buttonRemoteUp, new KeyCodePair(2, 0x52));
    mKeyCodesMap.put(R.id.buttonRemoteDown, new KeyCodePair(2, 0x51));
    mKeyCodesMap.put(R.id.buttonRemoteLeft, new KeyCodePair(2, 0x50));
    mKeyCodesMap.put(R.id.buttonRemoteRight, new KeyCodePair(2, 0x4F));
    mKeyCodesMap.put(R.id.buttonRemoteOK, new KeyCodePair(2, 0x28));
    mKeyCodesMap.put(R.id.buttonRemoteMenu, new KeyCodePair(4, 0x08));
    mKeyCodesMap.put(R.id.buttonRemoteSearch, new KeyCodePair(3, 0x221));
    mKeyCodesMap.put(R.id.buttonRemoteBack, new KeyCodePair(3, 0x204));
    mKeyCodesMap.put(R.id.buttonRemoteInfo, new KeyCodePair(3, 0x209));
    mKeyCodesMap.put(R.id.buttonRemoteVolUp, new KeyCodePair(3, 0xE9));
    mKeyCodesMap.put(R.id.buttonRemoteVolDown, new KeyCodePair(3, 0xEA));
    mKeyCodesMap.put(R.id.buttonRemoteProgUp, new KeyCodePair(3, 0x9C));
    mKeyCodesMap.put(R.id.buttonRemoteProgDown, new KeyCodePair(3, 0x9D));
    mKeyCodesMap.put(R.id.buttonRemoteMute, new KeyCodePair(3, 0xE2));
    mKeyCodesMap.put(R.id.buttonRemoteREC, new KeyCodePair(3, 0xB2));
    mKeyCodesMap.put(R.id.buttonRemoteFree, new KeyCodePair(3, 0x18F));
    mKeyCodesMap.put(R.id.buttonRemoteRW, new KeyCodePair(3, 0xB4));
    mKeyCodesMap.put(R.id.buttonRemotePlay, new KeyCodePair(3, 0xCD));
    mKeyCodesMap.put(R.id.buttonRemoteFW, new KeyCodePair(3, 0xB3));

    // The cast requires the active device to be a FreeboxZappingDevice; any other type throws
    // ClassCastException. The device is read once here, so a later change of active device is not
    // seen by this fragment.
    mDevice = (FreeboxZappingDevice) ZappingHelper.getInstance().getActiveDevice();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View ret = inflater.inflate(R.layout.fragment_remote_free, container, false);
    // Every direct child of rootButtons must be a Button because each one is cast. Buttons nested
    // deeper in the layout get no listener.
    ViewGroup rootButtons = (ViewGroup) ret.findViewById(R.id.rootButtons);
    for (int i = 0; i < rootButtons.getChildCount(); i++) {
      Button b = (Button) rootButtons.getChildAt(i);
      b.setOnClickListener(mOnRemoteButtonClickListener);
    }
    return ret;
  }

  View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      final int id = v.getId();
      // A new thread per click keeps the native send off the main thread. The view id is copied to
      // a final local first so that the thread can use it.
      new Thread() {
        @Override
        public void run() {
          KeyCodePair p = mKeyCodesMap.get(id);
          // A button whose id has no map entry does nothing when clicked.
          if (p != null) {
              // The arguments go in the native method's order, key code first and page second.
              mDevice.nativeSendRemoteCode(p.key, p.pageNo);
          }
        }
      }.start();
    }
  };

  /**
   * Holds the page number and key code for one button. Both are set only by the constructor.
   */
  private static class KeyCodePair {
    KeyCodePair(int page, int key) {
      this.pageNo = page;
      this.key = key;
    }

    int pageNo;
    int key;
  }
}
