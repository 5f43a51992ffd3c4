/*
 * Scheduled task that sets the input controller's touch mode to the opposite of tapToClickEnabled,
 * then cancels any pending primary press.
 */
package app.touch;

import app.input.InputController;
import app.input.RemoteActions;

public final class TouchModeToggleTask extends ScheduledTask {
    public final TouchpadListener listener;

    public TouchModeToggleTask(TouchpadListener listener) {
        super(listener, "requestTouchModeToggleTask");
        this.listener = listener;
    }

    @Override
    public final void execute() {
        RemoteActions actions = listener.inputSender;
        boolean touchMode = !listener.tapToClickEnabled;
        InputController controller = actions.owner;
        controller.setTouchMode(touchMode);
        // cancel does nothing when the press task is not scheduled.
        listener.primaryDownTask.cancel();
    }
}
