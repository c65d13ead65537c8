/*
 * Base image type. Its static factories check arguments where needed and hand creation, decoding,
 * cropping and pixel import to DeviceLoader.device. Plain instances are immutable with zero width
 * and height; subclasses such as BitmapImage override the size getters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.ea.android.eadroid.core.DeviceLoader;

public class Image {
    public Image() {
    }

    public static Image createImage(int width, int height) {
        // Zero or negative sizes are rejected before the device is asked.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        return DeviceLoader.device.createImage(width, height);
    }

    public static Image decodeImage(InputStream stream) throws IOException {
        return DeviceLoader.device.decodeImage(stream);
    }

    public static Image cropImage(Image source, int x, int y, int width, int height, int rotation) {
        return DeviceLoader.device.cropImage(source, x, y, width, height, rotation);
    }

    public static Image decodeBytes(byte[] data, int length) {
        return DeviceLoader.device.decodeBytes(data, length);
    }

    public static Image createImageFromPixels(int[] pixels, int stride, int height) {
        return DeviceLoader.device.createImageFromPixels(pixels, stride, height);
    }

    public Graphics getGraphics() {
        // Every base instance refuses to provide drawing, which matches isMutable returning false.
        throw new IllegalStateException("Image is immutable");
    }

    public boolean isMutable() {
        return false;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }
}
