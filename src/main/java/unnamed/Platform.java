package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Device services: resources, image creation, drawing state and display control. Image's static
 * factories call through this.
 */
public interface Platform {
    IoAction openResource(String path) throws IOException;

    Image createImage(int width, int height);

    Image decodeImage(InputStream stream) throws IOException;

    Image cropImage(Image source, int x, int y, int width, int height, int rotation);

    Image decodeBytes(byte[] data, int offset);

    /**
     * Builds an image from ARGB pixel values using the stride and height.
     */
    Image createImageFromPixels(int[] pixels, int stride, int height);

    void reset();

    void setColor(int rgb);

    void setRoot(Widget root);

    void postMessage(Command cmd);

    void applySettings(Properties props);

    int measureText(int charCode);

    void flush();

    void setOffset(int x, int y);

    int getCharWidth(int charCode);

    ViewHost getCanvas();

    void setClip(int x, int y);

    int getDepth();

    String getString(int key);

    void setCursor(int x, int y);

    int getCount();

    void setFlags(int flags);

    void setAlpha(int alpha);

    boolean isEnabled();

    void setStyle(int style);

    boolean isActive();

    Graphics getCurrent();

    Widget getFocus();

    void show();

    void hide();
}
