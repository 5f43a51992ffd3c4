/*
 * Holds child components and passes drawing and rendering down to them in list order, doing
 * nothing while the container is not shown. Drawing calls host.prepareViewport after each child
 * that reports it drew. Rendering clears touchTracker before each RenderableWindow child, then
 * lets that child filter against overlay.
 */
package app.window;

import android.graphics.Rect;

import androidx.fragment.app.MultiRoleHolder;

import app.download.VrScene;
import app.touch.ShaderProgram;
import ui.support.MultiRoleDelegate;

import java.util.List;

public class ContainerComponent extends BaseWindowGroup implements Component, RenderableWindow {

    public final MultiRoleDelegate touchTracker = new MultiRoleDelegate(16, 0);
    public final MultiRoleHolder overlay = new MultiRoleHolder(touchTracker);

    public ContainerComponent(VrScene host) {
        super(host);
    }

    public boolean drawBack(ShaderProgram shader) {
        return drawChildren(shader, false);
    }

    /**
     * Null entries are skipped. The front flag picks drawFront or drawBack for the children and is
     * also passed on to prepareViewport. The method returns false whatever the children did.
     */
    public final boolean drawChildren(ShaderProgram shader, boolean front) {
        if (!isShown()) {
            return false;
        } else {
            List<Component> out = this.children;
            int size = out.size();

            VrScene host = this.host;
            if (front) {
                for (int i = 0; i < size; i++) {
                    Component component = out.get(i);
                    if (component != null && component.drawFront(shader)) {
                        host.prepareViewport(true, false);
                    }
                }
            } else {
                for (int i = 0; i < size; i++) {
                    Component component = out.get(i);
                    if (component != null && component.drawBack(shader)) {
                        host.prepareViewport(false, false);
                    }
                }
            }

            return false;
        }
    }

    public boolean drawFront(ShaderProgram shader) {
        return drawChildren(shader, true);
    }

    public final boolean filter(MultiRoleHolder matrix) {
        return false;
    }

    public boolean render() {
       if (!isShown()) {
            return false;
        } else {
            List<Component> out = children;
            int size = out.size();

            for (int i = 0; i < size; i++) {
                Component component = out.get(i);
                if (component instanceof RenderableWindow) {
                    RenderableWindow renderable = (RenderableWindow) component;
                    // overlay is built on touchTracker, so releasing the tracker here means each
                    // child's filter call starts from an empty tracker rather than what the
                    // previous child left behind.
                    touchTracker.releaseAll();
                    renderable.render();
                    renderable.filter(overlay);
                }
            }

            return false;
        }
    }

    public final Rect getBounds() {
        return null;
    }
}
