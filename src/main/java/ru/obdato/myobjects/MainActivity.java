/*
 * Capacitor bridge activity that registers RealtorNativePlugin before super.onCreate runs.
 */
package ru.obdato.myobjects;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RealtorNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
