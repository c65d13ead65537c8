/*
 * Forwards each click to the listener of the ButtonAdder's owner, passing the adder's label as the
 * message.
 */
package unnamed;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
    private ButtonAdder owner;

    ButtonClickListener(ButtonAdder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.owner.getListener().onMessage(owner.label);
    }
}
