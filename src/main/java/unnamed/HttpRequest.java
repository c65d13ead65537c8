package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

/**
 * HTTP exchange handled on a ConnectionWorker thread; a blocking caller waits on lock for
 * result[0] for up to 20 seconds.
 */
public final class HttpRequest {
    private static final byte[] configRequest =
            "<config><client type=\"J2ME\" version=\"-1\" platform=\"JE2.0-CMCC-GENERAL\"/><servers version=\"-1\"/><service-no version=\"-1\"/><parameters version=\"-1\"/><hints version=\"-1\"/><client-config version=\"-1\"/><http-applications version=\"-1\"/></config>".getBytes();
    private static String serverAddress = "10.0.0.172:80";

	private int requestId;
	private ResponseCallback callback;
	private int networkType = 1;
	private int lastStatus = -1;
	private Object[] result = new Object[1];
	private final Object lock = new Object();
	private Vector headers;
	private String requestUrl;
	private boolean blocking;
	private boolean silent;
	// 0: raw bytes, 1: UTF-8 text, 2: command response
	private final int mode;
	public String name;
	private String userAgent;

	private static Timer timer = new Timer();

    /**
     * Clears the shared timer; getTimer() returns null afterwards.
     */
    static Timer clearTimer() {
        timer = null;
        return null;
    }

    public HttpRequest(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    static ResponseCallback getCallback(HttpRequest request) {
        return request.callback;
    }

    static String getServerAddress() {
        return serverAddress;
    }

    static String setRequestUrl(HttpRequest request, String requestUrl) {
        request.requestUrl = requestUrl;
        return requestUrl;
    }

    static int getNetworkType(HttpRequest request) {
        return request.networkType;
    }

    static Timer getTimer() {
        return timer;
    }

    static String getRequestUrl(HttpRequest request) {
        return request.requestUrl;
    }

    static String getUserAgent(HttpRequest request) {
        return request.userAgent;
    }

    static Vector getHeaders(HttpRequest request) {
        return request.headers;
    }

    static int getLastStatus(HttpRequest request) {
        return request.lastStatus;
    }

    /**
     * Passes a received body on according to the request's mode, either to
     * the callback or to a waiting caller.
     */
    static void deliver(HttpRequest request, byte[] data)
            throws UnsupportedEncodingException {
        // A non-blocking request hands its result to the callback. A blocking one stores it in
        // result[0] and wakes the waiting caller. Mode 2 goes through handleResponse either way.
        if (!request.blocking) {
            switch (request.mode) {
                case 0:
                    request.callback.onBytes(request.requestId, data);
                    break;
                case 1:
                    request.callback.onText(request.requestId, new String(data, "UTF-8"));
                    break;
                case 2:
                    request.handleResponse(new String(data, "UTF-8"));
                    break;
                default:
                    break;
            }
        } else {
            switch (request.mode) {
                case 0:
                    request.result[0] = data;
                    request.notifyWaiters();
                    break;
                case 1:
                    request.result[0] = new String(data, "UTF-8");
                    request.notifyWaiters();
                    break;
                case 2:
                    request.handleResponse(new String(data, "UTF-8"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * notify wakes only one waiter; each request has its own lock.
     */
    private void notifyWaiters() {
        synchronized (lock) {
            lock.notify();
        }
    }

	private void addHeader(String name, String value) {
		if (this.headers == null) {
			this.headers = new Vector();
		}
		this.headers.addElement(new String[] { name, value });
	}

    public static final String fetchMobileNumber(int networkType,
                                                 ResponseCallback param) {
        String mobileNo = null;
        GameContext.getCanvas();

        // Returns null without sending anything on an emulator.
        if (DeviceInputHandler.detectEmulator() != null) {
            return null;
        }
        try {
            HttpRequest request = new HttpRequest("mob-no", 1);
            request.networkType = networkType;
            request.callback = param;
            request.userAgent = "IIC2.0/J2ME 2.0.0";
            request.addHeader("Accept", "*/*");
            request.addHeader("Content-Type", "text/xml");
            // Blocking call; if it times out, resp is null and indexOf throws. The catch logs this
            // and null is returned.
            // The app property MobileNoUrl, when set, replaces the lookup's fixed address (as MainMIDlet's servers).
            String url = AppBase.getProperty("MobileNoUrl");
            String resp = (String) request.sendRequest(-99, url != null ? url : "nav.fetion.com.cn/nav/getsystemconfig.aspx", configRequest, true, false);
            String str = "mobile-no=\"";
            int number = resp.indexOf(str);
            if (number != -1) {
                number += str.length();
                // Takes the text between mobile-no=" and the next quote.
                mobileNo = resp.substring(number, resp.indexOf("\"", number));
            }
        } catch (Exception e) {
            Console.logError("mob-no", e);
        }
        return mobileNo;
    }

    /**
     * Splits a URL without scheme into host, port (with its leading ':') and
     * path.
     */
	public static String[] parseUrl(String url) {
		String[] result = new String[] { "", "", "" };
		int slashIdx = url.indexOf("/");
		if (slashIdx != -1) {
			result[2] = url.substring(slashIdx); // includes leading '/'
			result[0] = url.substring(0, slashIdx);
		} else {
			result[0] = url;
		}

		int colonIdx = result[0].indexOf(":");
		if (colonIdx != -1) {
			result[1] = result[0].substring(colonIdx);
			result[0] = result[0].substring(0, colonIdx);
			// there were parameters
			colonIdx = result[1].indexOf(";");
			if (colonIdx != -1)
				result[1] = result[1].substring(0, colonIdx);
		}
		return result;
	}

	public final void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

    /**
     * Configures the request.
     *
     * @param requestId
     *            the caller-correlated identifier
     * @param requestUrl
     *            the requestUrl to request
     */
	public final void configure(int requestId, String requestUrl,
			boolean blocking, boolean silent) {
		this.requestId = requestId;
        if (requestUrl != null) {
            this.requestUrl = requestUrl.startsWith("http://") ? requestUrl
                    .substring(7) : requestUrl;
        }
        this.blocking = blocking;
        this.silent = silent;
    }

    public final void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Follows the command carried in a response: "visit" and "visitb" fetch
     * further URLs, "over" and "parse" hand the command to a waiting caller.
     *
     * @param response
     *            received from the server
     */
    public final void handleResponse(String response) {
        CommandString cmd = new CommandString(response);

        if ("visit".equals(cmd.cmd)) {
            String url = cmd.getParam("vurl");
            if (url == null) {
                url = cmd.getParam("url");
            }

            HttpRequest request = new HttpRequest(this.name, 0);
            request.callback = this.callback;
            // When this request is non-blocking, the fetch is non-blocking too and hands its bytes
            // to the callback itself once they arrive.
            byte[] bytes = (byte[]) request.sendRequest(this.requestId, url,
                    null, this.blocking, this.silent);

            if (this.blocking) {
                result[0] = bytes;
                notifyWaiters();
            }
        } else if ("visits".equals(cmd.cmd)) {
            // "visits" is not followed
        } else if ("visitb".equals(cmd.cmd)) {
            String url = cmd.getParam("vurl");
            HttpRequest request1 = new HttpRequest(this.name, 0);
            request1.callback = this.callback;
            // The first fetch always blocks, because its bytes become the body of the second
            // request.
            byte[] bytes = (byte[]) request1.sendRequest(this.requestId, url,
                    null, true, this.silent);

            String url2 = cmd.getParam("burl");
            HttpRequest request2 = new HttpRequest(this.name, 2);
            request2.callback = this.callback;
            CommandString response2 = (CommandString) request2.sendRequest(
                    this.requestId, url2, bytes, this.blocking,
                    bytes == null ? this.silent : false);

            this.result[0] = response2;
            notifyWaiters();
        } else if ("over".equals(cmd.cmd)
                || ("parse".equals(cmd.cmd) && this.blocking)) {
            this.result[0] = cmd;
            notifyWaiters();
        }
    }

    /**
     * @see {@link HttpRequest#sendRequest(int, String, byte[], boolean, boolean)}
     */
	public final Object request(int requestId, String requestUrl) {
		// Non-blocking and silent, so this usually returns whatever result[0] held before the
		// call.
		return sendRequest(requestId, requestUrl, null, false, true);
	}

    private Object sendRequest(int requestId, String requestUrl, byte[] bytes,
                               boolean blocking, boolean silent) {
        this.configure(requestId, requestUrl, blocking, silent);
        new Thread(new ConnectionWorker(this, requestId, silent, bytes))
                .start();
        if (blocking) {
            synchronized (this.lock) {
                try {
                    // Returns after 20 seconds even if no response arrived. A notify sent before
                    // this wait starts is lost.
                    this.lock.wait(20 * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
        return this.result[0];
    }
}
