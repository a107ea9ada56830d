package ru.pririvo.app;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** What a new app process would have, for tests that launch MainActivity one after another. */
final class FreshProcess {
  private FreshProcess() {}

  static void reset() throws Exception {
    // FileProvider keeps the folders it first read for the life of the process, while Robolectric
    // gives every test new ones: it must read them again.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    synchronized (cache.get(null)) {
      ((Map<?, ?>) cache.get(null)).clear();
    }
    // The launch report goes to a closed port here, not to the report server.
    BootReporter.endpoint = "http://127.0.0.1:9/";
  }
}
