/*
 * Starts a Capacitor bridge activity after adding nine plugin classes to its registry; everything
 * except onCreate is inherited from BridgeActivity.
 */
package ai.lordatec.app;

import ai.lordatec.app.attribution.NativeAttributionPlugin;
import ai.lordatec.app.billing.NativeBillingPlugin;
import ai.lordatec.app.haptics.NativeHapticsPlugin;
import ai.lordatec.app.media.NativeMediaPlugin;
import ai.lordatec.app.otp.NativeOtpPlugin;
import ai.lordatec.app.push.NativePushPlugin;
import ai.lordatec.app.recorder.NativeRecorderPlugin;
import ai.lordatec.app.share.NativeSharePlugin;
import ai.lordatec.app.upload.NativeUploadPlugin;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Lordatec host Activity.
 *
 * Registers the native plugins BEFORE super.onCreate() so the
 * bridge picks them up at startup.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Each call passes only the class, not an instance, so the bridge creates the plugin itself.
    registerPlugin(NativeRecorderPlugin.class);
    registerPlugin(NativeUploadPlugin.class);
    registerPlugin(NativeMediaPlugin.class);
    registerPlugin(NativeOtpPlugin.class);
    registerPlugin(NativePushPlugin.class);
    registerPlugin(NativeSharePlugin.class);
    registerPlugin(NativeAttributionPlugin.class);
    registerPlugin(NativeHapticsPlugin.class);
    registerPlugin(NativeBillingPlugin.class);
    // This call must stay last: a plugin registered after it would be left out of the bridge.
    super.onCreate(savedInstanceState);
  }
}
