/*
 * Sends packets over one persistent socket connection. handleConnectFailure opens the socket, its
 * streams and two helper threads with up to four tries. transmit only writes and flushes. onClose
 * stops both threads before it closes the streams and the socket. run does nothing but connect.
 */
package unnamed;

public final class SocketConnection extends NetClient {

    private SocketSender reader;
    private SocketReceiver writer;
    private SocketStreamConnection socket = null;

    SocketConnection() {
    }
    
    @Override
    protected final Packet transmit(final Packet packet) {
        // A write failure closes the connection and is reported, but the same packet is still
        // returned.
        super.transmit(packet);
        try {
            this.writeMessage(packet);
            this.output.flush();
        } catch (Exception exception) {
            close();
            this.listener.onError(exception, "sendException", this.name + "发送数据异常,请尝试重新连接");
        }
        return packet;
    }

    @Override
    public final boolean handleConnectFailure() {
        int retryCount = 4;
        // Runs at most four tries. A SecurityException gives up at once with false; other failures
        // close whatever was opened, report and retry, and the superclass decides after the last
        // try.
        while (--retryCount >= 0) {
            try {
                socket = (SocketStreamConnection) ResourceLoader.loadPrimary("socket://" + address);
                socket.setSocketOption((byte) 2, 0);
                socket.setSocketOption((byte) 0, 10);
                socket.setSocketOption((byte) 1, 5);
                this.output = socket.openOutputStream();
                this.input = socket.openInputStream();
                // the session key goes out before the sender thread can write a packet
                if (this.pendingData != null) {
                    this.output.write(this.pendingData);
                }
                this.writer = new SocketReceiver(this);
                this.reader = new SocketSender(this);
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
            if (reader != null) {
                reader.stop();
                reader = null;
            }
            if (writer != null) {
                writer.stop();
                writer = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void run() {
        handleConnectFailure();
    }
}
