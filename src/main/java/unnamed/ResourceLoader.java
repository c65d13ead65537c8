/*
 * Static entry points that each pass a resource name directly to DeviceLoader.device.load,
 * returning its Connection and propagating IOException.
 */
package unnamed;

import com.ea.android.eadroid.core.DeviceLoader;

import java.io.IOException;

public final class ResourceLoader {
  public static Connection loadPrimary(String url) throws IOException {
    return loadResource(url);
  }

  public static Connection loadSecondary(String url) throws IOException {
    return loadResource(url);
  }

  public static Connection loadResource(String resourceName) throws IOException {
    return DeviceLoader.device.load(resourceName);
  }
}
