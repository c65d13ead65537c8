/*
 * Form item that shows an optional title above a clickable value text, inside a vertical
 * LinearLayout. Clicks on the value view go to a ClickHandler, and clicks on the container go to
 * an OwnerClickListener; both are given this item. getView returns that container, which
 * FormScreen.addItem places in its scrolling content.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

public final class LabeledButtonItem extends Node {
    private final Activity activity;
    private LinearLayout container;
    private Button button;
    private TextView valueView;
    private TextView titleView;
    private int index;
    private Command message;

    private LabeledButtonItem(String title, String content) {
        super(title);
        activity = AppManager.getInstance().getPlatformServices().getActivity();
        message = new Command("", 8, 0);
        container = new LinearLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        valueView = new TextView(activity);
        button = new Button(activity);
        titleView = new TextView(activity);

        // A null title leaves the title view out. The empty string that FormScreen.addLabel passes
        // still adds the title view, with empty text.
        if (title != null) {
            titleView.setText(title);
            titleView.setTextSize(20);
            container.addView(titleView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A null content leaves the value view empty, but the value view is always added.
        if (content != null) {
            valueView.setText(content);
        }

        valueView.setOnClickListener(new ClickHandler(this));
        container.addView(valueView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.postInvalidate();
        container.setOnClickListener(new OwnerClickListener(this));
        // The index starts at zero for each new item.
        index = 0;
    }

    public LabeledButtonItem(String title, String content, byte unused) {
        this(title, content);
    }

    @Override
    public final View getView() {
        return container;
    }
}
