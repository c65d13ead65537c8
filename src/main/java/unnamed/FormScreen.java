/*
 * Android-backed form screen that inflates R.layout.form. Item views go into the LinearLayout
 * inside the ScrollView at child 0, and child 1 is a LinearLayout button bar. Items are kept in a
 * list in the order they are added, and their list index is returned. Commands inserted through
 * insertChild are also queued as buttons by posting a ButtonAdder to the platform handler.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.clol.R;

import java.util.ArrayList;
import java.util.List;

public class FormScreen extends FormBase {
    private RelativeLayout rootLayout;
    private List items;
    LinearLayout buttonBar;
    private LinearLayout scrollContent;

    private FormScreen(String name) {
        super(name);
        setDepth(2);
        Activity activity = AppManager.getInstance().getPlatformServices().getActivity();
        // These casts depend on the inflated layout having this child order and these view types;
        // any other layout fails with ClassCastException.
        rootLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.form, null);
        scrollContent = (LinearLayout) ((ScrollView) rootLayout.getChildAt(0)).getChildAt(0);
        buttonBar = (LinearLayout) rootLayout.getChildAt(1);
        items = new ArrayList();
    }

    public FormScreen(String name, byte unused) {
        this(name);
    }

    public final int addItem(Node item) {
        // The item's view is added at full width and the item's parent is set to this form. The
        // returned index is the item's position, so the first item gets 0.
        if (items.add(item)) {
            scrollContent.addView(item.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setParent(this);
            return items.size() - 1;
        }
        throw new IllegalStateException();
    }

    public final int addLabel(String labelText) {
        if (labelText == null) {
            throw new NullPointerException();
        }
        // The label text becomes the content of a LabeledButtonItem whose title is empty.
        LabeledButtonItem btnItem = new LabeledButtonItem("", labelText, (byte) 0);
        return addItem(btnItem);
    }

    @Override
    public final void insertChild(Command cmd) {
        super.insertChild(cmd);
        PlatformServices services = AppManager.getInstance().getPlatformServices();
        // Button creation is queued on the handler instead of being done inline.
        services.getHandler().post(new ButtonAdder(this, services, cmd));
    }

    @Override
    public final View getView() {
        return rootLayout;
    }

    public final Node getFirstItem() {
        // Throws IndexOutOfBoundsException when no item has been added.
        return (Node) items.get(0);
    }
}
