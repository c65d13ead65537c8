/*
 * Device abstraction that covers resource loading; image creation, decoding and cropping, whose
 * signatures match Image's static factories; lifecycle and settings calls; key and pointer event
 * intake; key code mapping and naming; screen size and capability queries; and showing or hiding
 * the display. Implementations supply all behavior, and the interface sets no call order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public interface Platform {
    Connection load(String url) throws IOException;

    Image createImage(int width, int height);

    Image decodeImage(InputStream stream) throws IOException;

    Image cropImage(Image source, int x, int y, int width, int height, int rotation);

    Image decodeBytes(byte[] data, int length);

    Image createImageFromPixels(int[] pixels, int stride, int height);

    void reset();

    void setDepth(int x);

    void loadDevice(Displayable current);

    void handleCommand(Command cmd);

    void applySettings(Properties props);

    int mapKeyCode(int androidKeyCode);

    void flush();

    void pointerPressed(int x, int y);

    int getGameAction(int keyCode);

    ViewHost getScreen();

    void pointerReleased(int x, int y);

    int getHeight();

    String getKeyName(int keyCode);

    void pointerDragged(int x, int y);

    int getWidth();

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    boolean hasPointerEvents();

    void keyRepeated(int keyCode);

    boolean hasRepeatEvents();

    Graphics getView();

    Displayable getCurrentWidget();

    void show();

    void hide();
}
