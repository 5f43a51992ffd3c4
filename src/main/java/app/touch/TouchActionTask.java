package app.touch;

import app.input.RemoteActions;

/**
 * Kind 0 clicks the primary button, 1 the secondary one, and any other kind presses the primary
 * button and records it in buttonDown[0]. With tap-to-click on, each kind first long-presses at
 * the stored point.
 */
public final class TouchActionTask extends MoveTask {
    public final int kind;
    public final TouchpadListener listener;

    public TouchActionTask(TouchpadListener listener, String name, int kind) {
        super(listener, name);
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void execute() {
        // The long press is sent before the button changes in every branch.
        switch (this.kind) {
            case 0 -> {
                if (listener.tapToClickEnabled) {
                    listener.inputSender.longPressAt(this.x, this.y);
                }
                RemoteActions actions = listener.inputSender;
                actions.pressButton(true);
                actions.releaseButton(true);
            }
            case 1 -> {
                if (listener.tapToClickEnabled) {
                    listener.inputSender.longPressAt(this.x, this.y);
                }
                RemoteActions actions = listener.inputSender;
                actions.pressButton(false);
                actions.releaseButton(false);
            }
            default -> {
                if (listener.tapToClickEnabled) {
                    listener.inputSender.longPressAt(this.x, this.y);
                }
                RemoteActions actions = listener.inputSender;
                actions.pressButton(true);
                listener.buttonDown[0] = true;
            }
        }
    }
}
