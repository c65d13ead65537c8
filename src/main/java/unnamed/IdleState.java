/*
 * Pausing view: each update pauses the app, and render resumes it once if inactive and drops any
 * stored handler.
 */
package unnamed;

/**
 * 空闲状态
 */
final class IdleState extends BaseView {
    // 命令回调接收器
    private Controller callback;

    /**
     * Marks the app inactive so the first render calls onResume.
     */
    public IdleState(AppBase app) {
        super(app);
        app.active = false;
    }

    /**
     * 更新状态 - 暂停
     */
    @Override
    public final void update() {
        target.onPause();
    }

    /**
     * 设置命令回调
     * 
     * @param receiver 接收器
     */
    @Override
    public final void setHandler(Controller receiver) {
        this.callback = receiver;
    }

    /**
     * 渲染 - 恢复响应
     */
    @Override
    public final void render() {
        if (!target.active) {
            target.active = true;
            target.onResume();
        }
        if (callback != null) {
            callback = null;
        }
    }
}
