package ai.lordatec.app.recorder

/** Whether the Capacitor WebView is currently visible. */
object WebViewVisibility {
  /**
   * Volatile so writes on one thread are seen by readers on others.
   */
  @Volatile var visible: Boolean = true
}
