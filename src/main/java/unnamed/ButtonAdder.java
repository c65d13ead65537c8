/*
 * Runs one step that adds a command button to a form's button bar: the button shows the command's
 * text, shares the row at weight 1, and sends clicks to a listener built from this adder.
 */
package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;

// 在表单屏幕的按钮栏中创建命令按钮
final class ButtonAdder implements Runnable {
    final Command label;
    final FormScreen owner;
    private PlatformServices context;

    ButtonAdder(final FormScreen owner, final PlatformServices context, final Command label) {
        this.owner = owner;
        this.context = context;
        this.label = label;
    }

    @Override
    public final void run() {
        // 创建原生按钮并绑定点击监听器后加入表单按钮容器
        final Button button = new Button(this.context.getActivity());
        button.setText(this.label.getText());
        // The -1 and -2 are the platform's MATCH_PARENT width and WRAP_CONTENT height.
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
        button.setOnClickListener(new ButtonClickListener(this));
        this.owner.buttonBar.addView(button);
    }
}
