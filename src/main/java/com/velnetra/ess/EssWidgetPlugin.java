/*
 * Bridges the web app and the home-screen widgets through a Capacitor plugin named EssWidget. The
 * web layer pushes attendance state or a session clear, which is saved through EssWidgetStore and
 * rendered at once; refreshWidgets instead starts a background fetch. consumePendingAction hands
 * the web layer, one time only, the action that a widget tap launched the activity with.
 * setSystemBarsMode checks the requested bar style and forwards it to MainActivity on the UI
 * thread.
 */
package com.velnetra.ess;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EssWidget")
public class EssWidgetPlugin extends Plugin {
  private static final String SYSTEM_BARS_LOG_TAG = "ESS_SYSTEM_BARS";

  @PluginMethod
  public void updateAttendanceState(PluginCall call) {
    // Each missing field falls back to the signed-out defaults, so a call with no arguments shows
    // the sign-in state.
    EssWidgetStore.write(
      getContext(),
      call.getString("status", "no_session"),
      call.getString("title", "Sign in"),
      call.getString("subtitle", "Open ESS to continue"),
      call.getString("action", "login"),
      call.getString("clockIn", "--"),
      call.getString("clockOut", "--"),
      call.getString("totalHours", "--"),
      call.getString("shiftTime", "--")
    );
    EssWidgetProvider.renderAllWidgets(getContext());
    call.resolve();
  }

  @PluginMethod
  public void updateAnnouncementState(PluginCall call) {
    call.resolve();
  }

  @PluginMethod
  public void clearSession(PluginCall call) {
    EssWidgetStore.clearSession(getContext());
    EssWidgetProvider.renderAllWidgets(getContext());
    call.resolve();
  }

  @PluginMethod
  public void refreshWidgets(PluginCall call) {
    EssWidgetRefresher.refreshAsync(getContext());
    call.resolve();
  }

  @PluginMethod
  public void consumePendingAction(PluginCall call) {
    Intent intent = getActivity().getIntent();
    String action = getActionFromIntent(intent);

    // Removing the extra and the data, then setting the intent back, makes the action one-shot. A
    // later call on the same activity finds neither and returns null instead of repeating the
    // widget action.
    if (intent != null) {
      intent.removeExtra(EssWidgetStore.EXTRA_WIDGET_ACTION);
      intent.setData(null);
      getActivity().setIntent(intent);
    }

    JSObject result = new JSObject();
    result.put("action", action);
    call.resolve(result);
  }

  @PluginMethod
  public void setSystemBarsMode(PluginCall call) {
    String mode = call.getString("mode", "default");
    String reason = call.getString("reason", "unknown");

    // Any name outside the seven known modes becomes default; for example, "fullscreen" is logged
    // and applied as default.
    if (!"default".equals(mode)
        && !"modal".equals(mode)
        && !"overlay".equals(mode)
        && !"sidebar".equals(mode)
        && !"loader-light".equals(mode)
        && !"loader-dark".equals(mode)
        && !"keyboard".equals(mode)) {
      mode = "default";
    }

    Log.d(SYSTEM_BARS_LOG_TAG, "plugin mode=" + mode + " reason=" + reason);

    // The mode is applied only when the host activity is MainActivity; in every other case the
    // call still resolves.
    if (getActivity() instanceof MainActivity) {
      // An effectively final copy for the lambda, since mode may be reassigned above.
      String nextMode = mode;
      getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).setSystemBarsMode(nextMode, reason));
    }
    call.resolve();
  }

  /**
   * Prefers a non-blank widget action extra, then the "action" query parameter of the intent's
   * data URI. Returns null when neither is present or the intent itself is null.
   */
  private String getActionFromIntent(Intent intent) {
    if (intent == null) {
      return null;
    }

    String extraAction = intent.getStringExtra(EssWidgetStore.EXTRA_WIDGET_ACTION);
    if (extraAction != null && !extraAction.trim().isEmpty()) {
      return extraAction;
    }

    Uri data = intent.getData();
    return data != null ? data.getQueryParameter("action") : null;
  }
}
