package ru.pririvo.app;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the folders it first read for the life of the process, while Robolectric
 * gives every test new ones: tests that share files make it read them again.
 */
final class FileProviderRoots {
  private FileProviderRoots() {}

  static void forget() throws Exception {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    synchronized (cache.get(null)) {
      ((Map<?, ?>) cache.get(null)).clear();
    }
  }
}
