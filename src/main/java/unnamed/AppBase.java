/*
 * Abstract application base. Its static helpers give access to platform properties, URL handling
 * and restart through AppManager. Each instance holds a dispatcher that starts as an IdleState
 * bound to that instance, and subclasses supply onPause and onResume.
 */
package unnamed;

import com.ea.android.eadroid.core.AppManager;

public abstract class AppBase {

	/**
	 * 取得平台属性值
	 * 
	 * @param key
	 *            属性名
	 * @return 属性值
	 */
	public static String getProperty(String key) {
		return AppManager.getInstance().getPlatformProperty(key);
	}

	/**
	 * 判断运行环境是否支持某种功能
	 * 
	 * @param key
	 *            功能标识
	 * @return 是否支持此种功能。
	 */
	public static boolean hasFeature(String key) throws NetworkException {
		// The result is AppManager.handleUrl's answer for the key, and any NetworkException it
		// throws passes on to the caller.
		return AppManager.getInstance().handleUrl(key);
	}

	/**
	 * 关闭并重新启动客户端
	 */
	public static void flushAll() {
		// The app is destroyed first, then the activity is reset.
		AppManager.getInstance().destroyApp();
		AppManager.getInstance().resetActivity();
	}

	boolean active;

	private BaseView dispatcher = new IdleState(this);

	/**
	 * 默认的构造函数
	 */
	protected AppBase() {
	}

	protected abstract void onPause();

	protected abstract void onResume();

	/**
	 * 取得当前的调度对象
	 * 
	 * @return 调度对象
	 */
	public final BaseView getDispatcher() {
		return this.dispatcher;
	}
}
