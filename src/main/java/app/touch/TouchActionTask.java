package app.touch;

import app.input.RemoteActions;

/**
 * Kind 0 presses both buttons, 1 releases both, and any other kind presses left and records it in
 * buttonDown[0]. With tap-to-click on, each kind first long-presses at the stored point.
 */
public final class TouchActionTask extends MoveTask {
    public final int delayMs;
    public final TouchpadListener logEvent3;

    public TouchActionTask(TouchpadListener listener, String name, int kind) {
        super(listener, name);
        this.delayMs = kind;
        this.logEvent3 = listener;
    }

    @Override
    public final void execute() {
        int kind = this.delayMs;
        TouchpadListener listener = this.logEvent3;
        // The long press is sent before the button changes in every branch.
        switch (kind) {
            case 0 -> {
                if (listener.tapToClickEnabled) {
                    listener.inputSender.longPressAt(this.x, this.y);
                }
                RemoteActions actions = listener.inputSender;
                actions.setLeftButton(true);
                actions.setRightButton(true);
            }
            case 1 -> {
                if (listener.tapToClickEnabled) {
                    listener.inputSender.longPressAt(this.x, this.y);
                }
                RemoteActions actions = listener.inputSender;
                actions.setLeftButton(false);
                actions.setRightButton(false);
            }
            default -> {
                if (listener.tapToClickEnabled) {
                    listener.inputSender.longPressAt(this.x, this.y);
                }
                RemoteActions actions = listener.inputSender;
                actions.setLeftButton(true);
                listener.buttonDown[0] = true;
            }
        }
    }
}
