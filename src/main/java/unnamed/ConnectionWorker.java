/*
 * Runs one HTTP exchange for an HttpRequest on its own thread, retrying on failure and reporting
 * outcomes through the request's callback. Each pass of run builds a connection, either direct or
 * through the configured server with an X-Online-Host header. It then sets headers, writes the
 * body, arms a 20 s timeout on the shared timer and reads a 200 reply into memory. A reply that
 * looks like an auto-forwarding card page can rewrite the request URL and trigger another pass.
 * The connection, streams and timeout task are fields so that closeStreams and the timeout task
 * can release them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimerTask;

/**
 * 连接工作器 - 在新线程中处理HTTP请求
 */
final class ConnectionWorker implements Runnable {
    // 关联的请求
    private final HttpRequest request;
    
    // 连接ID
    private final int connectionId;
    
    // 请求方法标志
    private final boolean useGet;
    
    // 请求体数据
    private final byte[] body;
    
    // HTTP连接
    private HttpContentConnection connection;
    
    // 输出流
    private DataOutputStream output;
    
    // 输入流
    private DataInputStream input;

    // the 20 s timeout of the request in flight; cancelled when its reply comes
    private TimerTask timeoutTask;

    /**
     * Only stores its arguments; nothing is opened until run executes, and the null stream and
     * connection fields make closeStreams skip them.
     */
    ConnectionWorker(HttpRequest request, int connId, boolean isGet, byte[] data) {
        this.request = request;
        this.connectionId = connId;
        this.useGet = isGet;
        this.body = data;
        this.connection = null;
        this.output = null;
        this.input = null;
    }

    @Override
    public void run() {
        // The counter drops before each pass, so passes run with 3, 2, 1 and 0, four attempts in
        // all; the fifth pass sees -1, reports reConnectout and stops. Forwarding pages and
        // 301/302 replies use up attempts too.
        int retryCount = 4;
        
        while (true) {
            retryCount--;
            
            try {
                if (retryCount < 0) {
                    // 多次尝试失败
                    HttpRequest.getCallback(request).onError(connectionId, null, "reConnectout",
                            new StringBuffer().append(request.name).append("多次尝试连接失败，请尝试更换连接方式").toString());
                    return;
                }
                
                // 根据网络类型创建连接
                switch (HttpRequest.getNetworkType(request)) {
                    case 0:
                        // 直接连接
                        connection = (HttpContentConnection) ResourceLoader.loadSecondary(
                                new StringBuffer().append("http://")
                                        .append(HttpRequest.getRequestUrl(request)).toString());
                        connection.setHeader("Connection", "close");
                        connection.setMethod(useGet ? "GET" : "POST");
                        break;
                    case 1:
                        // 代理连接
                        String[] urlParts = HttpRequest.parseUrl(HttpRequest.getRequestUrl(request));
                        // Proxy mode sends to the server address plus the third part of the parsed
                        // URL, and carries the first two parts, joined, in X-Online-Host.
                        connection = (HttpContentConnection) ResourceLoader.loadSecondary(
                                new StringBuffer().append("http://")
                                        .append(HttpRequest.getServerAddress())
                                        .append(urlParts[2]).toString());
                        connection.setHeader("X-Online-Host",
                                new StringBuffer().append(urlParts[0])
                                        .append(urlParts[1]).toString());
                        connection.setHeader("Connection", "close");
                        connection.setMethod(useGet ? "GET" : "POST");
                        break;
                }
                
                // 设置请求头
                if (HttpRequest.getUserAgent(request) != null) {
                    connection.setHeader("User-Agent", HttpRequest.getUserAgent(request));
                }
                
                // 添加自定义请求头
                if (HttpRequest.getHeaders(request) != null) {
                    // Each element of the headers vector is a two-item array of name and value.
                    int headerCount = HttpRequest.getHeaders(request).size();
                    int i = 0;
                    while (i < headerCount) {
                        String[] header = (String[]) HttpRequest.getHeaders(request).elementAt(i);
                        connection.setHeader(header[0], header[1]);
                        i++;
                    }
                }
                
                if (body != null) {
                    connection.setHeader("Content-Length", String.valueOf(body.length));
                }
            } catch (SecurityException ex) {
                closeStreams();
                HttpRequest.getCallback(request).onError(connectionId, ex, "noSecurity",
                        new StringBuffer().append(request.name).append("无此网络连接权限<br/>请重新进入游戏后选择允许网络连接").toString());
                return;
            } catch (Exception ex) {
                // Any other setup failure releases the connection and starts the next pass.
                closeStreams();
                HttpRequest.getCallback(request).onError(connectionId, ex, "reConnect",
                        new StringBuffer().append(request.name).append("无法连接服务器，正在尝试重新连接").toString());
                continue;
            }
            
            // 发送请求体
            try {
                if (body != null) {
                    output = connection.openOutputStream();
                    output.write(body);
                }
            } catch (Exception ex) {
                // A send failure is reported and another pass begins, which assigns a new
                // connection.
                HttpRequest.getCallback(request).onError(connectionId, ex, "sendException",
                        new StringBuffer().append(request.name).append("发送数据异常,请尝试重新连接").toString());
                continue;
            }
            
            // 接收响应
            try {
                if (HttpRequest.getTimer() != null) {
                    // The timeout is armed only when a shared timer exists; ConnectionTimeoutTask
                    // fires after 20000 ms unless the response code arrives first and cancels it.
                    HttpRequest.getTimer().schedule(timeoutTask = new ConnectionTimeoutTask(this), 20000L);
                }
                
                int responseCode = connection.getResponseCode();
                cancelTimeoutTask();
                
                if (responseCode == 200) {
                    input = connection.openInputStream();
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads 1024-byte chunks until read returns 0 or -1, or until the buffered
                    // size reaches the expected length from getLastStatus when that is not -1. For
                    // an expected 1500, the first chunk gives 1024 and the second pushes the size
                    // past 1500, so reading stops.
                    int bytesRead = input.read(buffer);
                    
                    while (bytesRead > 0) {
                        baos.write(buffer, 0, bytesRead);
                        // 检查是否达到预期长度
                        if (HttpRequest.getLastStatus(request) != -1 && 
                                baos.size() >= HttpRequest.getLastStatus(request)) {
                            break;
                        }
                        bytesRead = input.read(buffer);
                    }
                    
                    input.close();
                    baos.close();
                    byte[] responseData = baos.toByteArray();
                    
                    // 检查是否需要重定向
                    if (handleRedirect(responseData)) {
                        closeStreams();
                        continue;
                    }
                    // The finally block still closes the streams before run returns.
                    HttpRequest.deliver(request, responseData);
                    return;
                }
                // Codes other than 200, 301 and 302 end the worker without a callback; 301 and 302
                // release the connection and loop for another pass.
                if (responseCode != 301 && responseCode != 302) {
                    return;
                }
                // 重定向
                closeStreams();
            } catch (Exception ex) {
                // Receive failures, including exceptions thrown by handleRedirect, are reported
                // and the loop goes on to the next pass.
                HttpRequest.getCallback(request).onError(connectionId, ex, "receiveException",
                        new StringBuffer().append(request.name).append("接收数据异常,请尝试重新连接").toString());
            } finally {
                // Runs on every exit from the receive block, including the return after deliver
                // and the continue after a forward.
                closeStreams();
            }
        }
    }

    /**
     * 处理重定向
     */
    private boolean handleRedirect(byte[] data) {
        String content;
        try {
            content = new String(data, "UTF-8");
        } catch (Exception ex) {
            return false;
        }
        // Only bodies containing ontimer or onenterforward count as forwarding pages.
        if (content.indexOf("ontimer") == -1 && content.indexOf("onenterforward") == -1) {
            return false;
        }
        
        int startIdx = content.indexOf("<card ");
        int endIdx = content.indexOf("</card>");
        String cardContent;
        
        if (endIdx != -1) {
            // The 7 covers the closing tag's length, so the card text includes it; without a
            // closing tag the text ends at the first > after the card start. With no card start,
            // startIdx is -1 and substring throws, which run reports as receiveException.
            cardContent = content.substring(startIdx, endIdx + 7);
        } else {
            int closeBracket = content.indexOf('>', startIdx);
            cardContent = content.substring(startIdx, closeBracket + 1);
        }
        
        int urlStart = cardContent.indexOf("\"http://");
        String redirectUrl = cardContent.substring(urlStart + 8,
                cardContent.indexOf('\"', urlStart + 8));
        
        // A target containing 10.0.0. still counts as a forward, but the request URL is left
        // unchanged.
        if (redirectUrl.indexOf("10.0.0.") != -1) {
            return true;
        }
        
        HttpRequest.setRequestUrl(request, redirectUrl);
        return true;
    }

    /**
     * 关闭所有流
     */
    private void closeStreams() {
        // Each resource is nulled after closing, so repeated calls do nothing; an exception from
        // one close skips the rest and is only printed.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            cancelTimeoutTask();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 取消超时任务
     */
    private void cancelTimeoutTask() {
        // Cancels only the pending timeout task; the shared Timer stays for later requests.
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    // 访问器方法
    static int getId(ConnectionWorker worker) {
        // These static accessors let ConnectionTimeoutTask reach the request, the id and the
        // timeout task.
        return worker.connectionId;
    }

    static HttpRequest getOwner(ConnectionWorker worker) {
        return worker.request;
    }

    static void cancelTimer(ConnectionWorker worker) {
        worker.cancelTimeoutTask();
    }
}
