/*
 * Form item made of a black, vertical LinearLayout that holds a title TextView. The constructor
 * posts an InputFieldCreator, carrying the activity, initial text and row count, to the platform
 * handler. input is not assigned in this constructor, so it stays null until set elsewhere. For
 * that reason getView registers the input only when it exists, while getText and setText rely on
 * it being set.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

public final class EditItem extends Node {
    LinearLayout container;
    private int columns;
    private int rows;
    private TextView titleView;
    EditText input;

    public EditItem(String label, String initialText, int colCount, int rowCount) {
        super(label);
        columns = colCount;
        rows = rowCount;
        Activity activity = AppManager.getInstance().getPlatformServices().getActivity();
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.BLACK);
        titleView = new TextView(activity);
        // setName has to run after titleView exists, because the override writes the label into
        // it.
        setName(label);
        container.addView(titleView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PlatformServices services = AppManager.getInstance().getPlatformServices();
        // The creator is queued on the handler instead of running inline.
        services.getHandler().post(new InputFieldCreator(this, activity, initialText, rowCount));
        container.setOnKeyListener(new KeyIgnoreListener(this));
    }

    @Override
    public final View getView() {
        // Each call registers the input with the platform services again when it exists, and
        // always invalidates the container.
        if (input != null) {
            AppManager.getInstance().getPlatformServices().addInput(input);
            input.postInvalidate();
        }
        container.postInvalidate();
        return container;
    }

    @Override
    public final void setName(String name) {
        super.setName(name);
        titleView.setText(name);
    }

    public final String getText() {
        // Dereferences input directly, so it must be set before this call or setText is used.
        return input.getText().toString();
    }

    public final void setText(String text) {
        input.setText(text);
    }
}
