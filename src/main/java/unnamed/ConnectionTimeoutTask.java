package unnamed;

import java.util.TimerTask;

/**
 * 连接超时任务
 */
final class ConnectionTimeoutTask extends TimerTask {
    private final ConnectionWorker owner;

    ConnectionTimeoutTask(ConnectionWorker worker) {
        this.owner = worker;
    }

    @Override
    public void run() {
        // Reports a timeout through the request callback, then drops the pending timeout task.
        HttpRequest.getCallback(ConnectionWorker.getOwner(owner)).onError(
                ConnectionWorker.getId(owner),
                null,
                "timeout",
                new StringBuffer().append(ConnectionWorker.getOwner(owner).name)
                        .append("联网超时，因为选择了不匹配的连接方式").toString());
        ConnectionWorker.cancelTimer(owner);
    }
}
