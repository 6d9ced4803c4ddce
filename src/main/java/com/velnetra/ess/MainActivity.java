package com.velnetra.ess;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.getcapacitor.BridgeActivity;

/**
 * The app: Capacitor's bridge showing the ESS portal's web app (capacitor.config.json), with the
 * EssWidget plug-in registered.
 */
public class MainActivity extends BridgeActivity {
    private static final String SYSTEM_BARS_LOG_TAG = "ESS_SYSTEM_BARS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EssWidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * A widget tap on a running app arrives here. BridgeActivity does not keep it as the
     * activity's intent, which consumePendingAction reads, so it is kept here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Dark content under the bars ("modal", "overlay", "sidebar", "loader-dark") gets dark bars
     * with light icons; every other mode gets light bars with dark icons.
     */
    public void setSystemBarsMode(String mode, String reason) {
        boolean dark =
            "modal".equals(mode) || "overlay".equals(mode) || "sidebar".equals(mode) || "loader-dark".equals(mode);
        int color = dark ? Color.rgb(17, 24, 39) : Color.WHITE;
        int lightIconFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

        Window window = getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility() & ~lightIconFlags;
        decorView.setSystemUiVisibility(dark ? flags : flags | lightIconFlags);
        Log.d(SYSTEM_BARS_LOG_TAG, "activity mode=" + mode + " reason=" + reason);
    }
}
