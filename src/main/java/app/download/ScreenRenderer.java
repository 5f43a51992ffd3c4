/*
 * Draws one frame of a VR scene. Mode listeners hear about every frame first. When a root node
 * exists, children are resized on size changes and each RenderableWindow is rendered. In dev
 * builds a shader screensaver replaces the normal pass after long idle; otherwise each child draws
 * its front, and its back in VR mode. The scene object is the lock for all child-list work.
 */
package app.download;

import android.opengl.GLES20;

import app.projection.PerspectiveProjection;
import app.touch.FrameRenderer;
import app.touch.GlUtils;
import app.touch.QuadMesh;
import app.window.Component;
import app.window.RenderableWindow;
import ui.support.MultiRoleDelegate;

import java.util.List;

public final class ScreenRenderer implements FrameRenderer {

    public final Object host;
    public final Object pool;
    public final Object owner;

    public int lastHeight;
    public boolean finishOnFrame;

    public int lastWidth;

    public void renderFrame() {
        // Listeners are notified before the rootNode check, so they run even on frames where
        // nothing is drawn.
        for (int i = 0; i < ((VrScene) this.owner).modeListeners.size(); ++i) {
            ((DeployListener) ((VrScene) this.owner).modeListeners.get(i)).onDrawFrame();
        }
        if (((VrScene) this.owner).rootNode == null) {
            return;
        }
        if (this.finishOnFrame) {
            GLES20.glFinish();
        }
        List<Component> components = ((VrScene) this.owner).rootNode.getChildren();
        int width = ((VrScene) this.owner).getEyeWidth();
        int height = ((VrScene) this.owner).screenHeight;
        // Children are resized only on a change. For example, going from 1280x720 to 1280x800
        // resizes every child once, then later frames skip this step.
        if (width != this.lastWidth || height != this.lastHeight) {
            synchronized (((VrScene) this.owner)) {
                int size = components.size();
                for (int index = 0; index < size; ++index) {
                    Component component = components.get(index);
                    component.resize(width, height);
                }
                PerspectiveProjection.clampOnResize = false;
            }
            this.lastWidth = width;
            this.lastHeight = height;
        }
        synchronized (((VrScene) this.owner)) {
            int childCount = components.size();
            for (int ci = 0; ci < childCount; ++ci) {
                Component childAt = components.get(ci);
                if (childAt instanceof RenderableWindow) {
                    RenderableWindow window = (RenderableWindow) childAt;
                    ((MultiRoleDelegate) this.pool).releaseAll();
                    window.render();
                    window.filter((androidx.fragment.app.MultiRoleHolder) this.host);
                }
            }
        }
        boolean renderedOverlay = false;
        if (VrScene.isDevBuild) {
            VrScene vs = (VrScene) this.owner;
            // The shader and a delayed task are created only on the first dev-build frame; the
            // task is posted ten seconds out.
            if (vs.overlayShader == null) {
                vs.overlayShader = new LoadingShader(vs.activity, "screenSaverShader3.txt", true);
                Object timerTask = new androidx.lifecycle.MultiRoleTask(this, 12);
                vs.screensaverTask = (Runnable) timerTask;
                VrScene.dispatcher.postDelayed((androidx.lifecycle.MultiRoleTask) timerTask, "requestRender() to maybe trigger screensaver", 10000L);
            }
            // Screensaver after five minutes without interaction
            if (System.currentTimeMillis() - vs.inputController.idleSince >= 300000L) {
                vs.requestRender();
                // The mesh is rebuilt only when scrollOffset differs from the one it was built
                // for.
                if (vs.screensaverMesh == null || vs.screensaverOffset != vs.scrollOffset) {
                    float st = vs.scrollOffset;
                    vs.screensaverOffset = st;
                    vs.screensaverMesh = new QuadMesh(1.0f - st, 1.0f, 1.0f, 0);
                }
                // Seconds wrapped to 1000 keep the float uniform small: 1,234,567.25 s becomes
                // 567.25.
                float t = (float) ((System.nanoTime() / 1000000000.0D) % 1000.0D);
                boolean layer = true;
                // Starts with the left layer. After it is drawn, layer flips to false, so VR mode
                // loops once more for the right layer and other modes stop after one pass.
                do {
                    vs.prepareViewport(layer, false);
                    LoadingShader s = vs.overlayShader;
                    s.use();
                    GLES20.glUniform1f(s.timeLocation, t);
                    GLES20.glUniform2f(s.resolutionLocation, width, height);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    GlUtils.drawQuad(vs.screensaverMesh, vs.uiRoot, layer
                            ? vs.leftLayer : vs.rightLayer, vs.overlayShader, false);
                    layer = !layer;
                } while (vs.isVrMode && !layer);
                vs.overlayShader.disableAttribs();
                renderedOverlay = true;
            }
        }
        if (!renderedOverlay) {
            synchronized (((VrScene) this.owner)) {
                int childCount = components.size();
                boolean layer = true;
                // Only the first child draws with layer true; every later child gets false.
                for (int ci = 0; ci < childCount; ++ci) {
                    Component childAt = components.get(ci);
                    ((VrScene) this.owner).prepareViewport(true, layer);
                    childAt.drawFront(((VrScene) this.owner).leftDrawList);
                    if (((VrScene) this.owner).isVrMode) {
                        ((VrScene) this.owner).prepareViewport(false, layer);
                        childAt.drawBack(((VrScene) this.owner).leftDrawList);
                    }
                    layer = false;
                }
            }
            ((VrScene) this.owner).leftDrawList.disableAttribs();
        }
        // Calls checkGlError repeatedly until it returns false.
        do {
        } while (GlUtils.checkGlError());
    }

    public ScreenRenderer(VrScene vs) {
        this.owner = vs;
        this.finishOnFrame = false;
        // The pool is shared: the host wraps it, and renderFrame releases it before each window.
        this.pool = new MultiRoleDelegate(16, 0);
        this.host = new androidx.fragment.app.MultiRoleHolder((MultiRoleDelegate) this.pool);
    }

}
