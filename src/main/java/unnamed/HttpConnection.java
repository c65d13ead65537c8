/*
 * Sends each packet as its own POST request and reads the reply from that same request.
 * handleConnectFailure builds the request with up to four tries. transmit writes the packet, arms
 * a 20 s timeout, waits for the response and decodes it. onClose releases the streams and the
 * request and cancels the timeout. run repeats this every 200 ms while running, closes everything
 * after each pass and gives up after repeated failures.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class HttpConnection extends NetClient {

    private Vector headers;
    private HttpContentConnection request = null;

    HttpConnection() {
    }

    void hasPending() {
        takeNext();
    }
    private static Timer timer = new Timer();
    // the 20 s timeout of the request in flight; cancelled when its reply comes
    private TimerTask timeoutTask;
    private static String serverAddress = "10.0.0.172:80";

    /**
     * Does nothing when no timeout is armed, so it can be called on every reply and every close.
     */
    private void takeNext() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    @Override
    protected final Packet transmit(Packet packet) {
        super.transmit(packet);
        // Without a built request nothing can be sent, so the failure is thrown as an unchecked
        // throwable instead of being reported through the listener.
        if (!handleConnectFailure()) {
            throw rethrowUnchecked(new Throwable("无法建立与服务器连接"));
        }
        try {
            this.output = this.request.openOutputStream();
            this.writeMessage(packet);
        } catch (Exception exception) {
            this.listener.onError(exception, "sendException", this.name + "发送数据异常,请尝试重新连接");
            return null;
        }
        int code;
        try {
            if (timer != null) {
                // The timeout is armed before getResponseCode, which waits for the server's reply,
                // and it is cancelled right after that call returns.
                timer.schedule(timeoutTask = new RequestTimeoutTask(this), 20000L);
            }
            this.request.getResponseCode();
            takeNext();
            this.input = this.request.openInputStream();
            code = this.input.readInt();
        } catch (Exception exception) {
            // A read failure is reported only while the client is running, so a shutdown raises no
            // disconnect message.
            if (this.running) {
                this.listener.onError(exception, "disconnect", this.name + "服务器连接已断开,请稍候再试");
            }
            return null;
        }
        // Any other leading code yields null without reading further or reporting an error.
        if (code == 1051311605) {
            try {
                int length = this.input.readInt();
                DataInputStream stream;
                // With a protocol version set, exactly length bytes are read in chunks of at most
                // 4096 and xor-decoded before parsing; version -1 parses straight from the network
                // stream. A read that returns 0 or less before all bytes arrive raises
                // EOFException, and a negative length raises IOException.
                if (this.protocolVersion != -1) {
                    if (length < 0) {
                        throw new IOException();
                    }
                    byte[] chunk = new byte[Math.min(length, 4096)];
                    ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                    int total = 0;
                    while (total != length) {
                        int x = this.input.read(chunk, 0, Math.min(chunk.length, length - total));
                        if (x > 0) {
                            received.write(chunk, 0, x);
                            total += x;
                            Thread.yield();
                        } else {
                            throw new EOFException();
                        }
                    }
                    byte[] data = received.toByteArray();
                    data = NetClient.xorCrypt(data, NetClient.XOR_KEY, this.protocolVersion);
                    stream = new DataInputStream(new ByteArrayInputStream(data));
                } else {
                    stream = this.input;
                }
                Packet response = new Packet(stream);
                dispatch(response);
                return response;
            } catch (Exception exception) {
                this.listener.onError(exception, "receiveException", this.name + "接收数据异常,请尝试重新连接");
            }
        }
        return null;
    }

    @Override
    public final boolean handleConnectFailure() {
        int retryCount = 4;
        while (--retryCount >= 0) {
            try {
                switch (this.type) {
                    case 0:
                        this.request = (HttpContentConnection) ResourceLoader.loadResource("http://" + address);
                        this.request.setMethod("POST");
                        this.request.setHeader("Connection", "close");
                        break;
                    case 1:
                        String[] fields = HttpRequest.parseUrl(address);
                        this.request = (HttpContentConnection) ResourceLoader.loadResource("http://" + serverAddress + fields[2]);
                        this.request.setHeader("X-Online-Host", fields[0] + fields[1]);
                        this.request.setMethod("POST");
                        this.request.setHeader("Connection", "close");
                        break;
                }

                if (this.headers != null) {
                    int x = this.headers.size();
                    for (int index = 0; index < x; index++) {
                        String[] pair = (String[]) this.headers.elementAt(index);
                        this.request.setHeader(pair[0], pair[1]);
                    }
                }
                return true;
            } catch (SecurityException exception) {
                onClose();
                this.listener.onError(exception, "noSecurity", this.name + "无此网络连接权限<br/>请重新进入游戏后选择允许网络连接");
                return false;
            } catch (Exception exception) {
                onClose();
                this.listener.onError(exception, "reConnect", this.name + "无法连接服务器，正在尝试重新连接");
            }
        }
        return super.handleConnectFailure();
    }

    @Override
    protected final void onClose() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.request != null) {
                this.request.close();
                this.request = null;
            }
            takeNext();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // Each delivered packet resets the count to 4, and each Exception lowers it by one, so
        // after the fifth failure in a row the next pass reports reConnectout and ends the loop.
        // Any Throwable that is not an Exception ends the loop at once. The finally block closes
        // the connection after every pass, whether it succeeded or not.
        int retryCount = 4;
        while (this.running) {
            try {
                if (retryCount < 0) {
                    this.listener.onError(null, "reConnectout", this.name + "多次尝试连接仍失败，请检查网络或尝试更换连接方式");
                    break;
                }
                try {
                    Packet packet = sendNext();
                    if (packet != null) {
                        retryCount = 4;
                        deliver(packet);
                        retryCount = 4;
                    }
                } catch (Exception exception) {
                    retryCount--;
                    Console.logError(this.name + "发送失败，正在重新连接", exception);
                } catch (Throwable throwable) {
                    Console.logError(this.name + "发送严重异常", throwable);
                    break;
                }
                Thread.sleep(200L);
            } catch (Exception exception) {
                Console.logError("CHttp.run", exception);
            } finally {
                onClose();
            }
        }
        this.close();
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. This call never
        // returns; callers put throw in front of it only so their method needs no return after it.
        throw (T) thrown;
    }
}
