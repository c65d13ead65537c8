/*
 * Timer task that, when fired, reports a timeout error naming the connection's address to its
 * listener, then calls hasPending on the connection.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 请求超时任务
 */
final class RequestTimeoutTask extends TimerTask {
    private final HttpConnection owner;

    RequestTimeoutTask(HttpConnection conn) {
        this.owner = conn;
    }

    @Override
    public void run() {
        owner.listener.onError(
                null,
                "timeout",
                new StringBuffer().append(owner.address)
                        .append("联网超时，因为选择了不匹配的连接方式").toString());
        owner.hasPending();
    }
}
