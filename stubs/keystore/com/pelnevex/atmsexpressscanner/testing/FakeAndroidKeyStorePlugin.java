package com.pelnevex.atmsexpressscanner.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Part of the test-only stand-in for the device's AndroidKeyStore (see FakeAndroidKeyStore).
 * Robolectric calls onSetupApplicationState() at the start of every test's environment set-up,
 * before the Application is created, so the keystore is in place for Application.onCreate.
 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public final class FakeAndroidKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
  @Override public void onSetupApplicationState() {
    FakeAndroidKeyStore.install();
  }
}
