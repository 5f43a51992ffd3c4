/*
 * Supplies the view pose as a latitude/longitude pair. Normally it uses the projection's yaw and
 * pitch velocities. When adding the event queue's offsets would pass the maximum yaw or pitch, it
 * gives a pose centred on the active cursor's window instead. getEventSink needs an instance built
 * by the LicenseManager constructor; scheduleFullScreen runs and posts the fields set by the
 * Runnable constructor.
 */
package app.download;

import app.input.InputSupplier;
import app.input.KeyboardInputController;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.window.ReleaseTask;
import app.window.RenderWindow;
import app.window.TouchGroup;
import app.window.CursorComponent;

public final class ViewPoseProvider implements InputSupplier {
  public final Object inputState;
  public boolean needsReset;
  public final Object owner;
  public final Object outputPose;

  public ViewPoseProvider(Runnable runnable)
  {
    inputState = new ReleaseTask(this, 0);
  owner = new ReleaseTask(this, 1);
    outputPose = runnable;
  }


    public ViewPoseProvider(LicenseManager owner, KeyboardInputController inputController) {
        this.owner = owner;
    this.inputState = inputController;
        this.needsReset = true;
        this.outputPose = new LatLong();
    }




  @Override
  public final LatLong getEventSink()
  {
    float maxYaw = PerspectiveProjection.getMaxYaw();
    float maxPitch = PerspectiveProjection.getMaxPitch(maxYaw);
    if (needsReset)
    {
      LatLong pose = (LatLong)outputPose;
      TouchGroup eventQueue = ((LicenseManager)owner).eventQueue;
      pose.longitude = -eventQueue.offsetX;
      pose.latitude = -(maxPitch * 0.38f + eventQueue.offsetY);
      needsReset = false;
    }
    PerspectiveProjection projection = ((KeyboardInputController)inputState).application.projection;
    TouchGroup eventQueue = ((LicenseManager)owner).eventQueue;
    // For example, with maxYaw 90, velocityYaw 80 and offsetX 20, the sum is 100, which exceeds
    // the limit, so the pose is recentred.
    if (!(Math.abs(projection.velocityYaw + eventQueue.offsetX) > maxYaw)
        && !(Math.abs(projection.velocityPitch + eventQueue.offsetY) > maxPitch)) {
      LatLong pose = (LatLong)outputPose;
      pose.longitude = projection.velocityYaw;
      pose.latitude = projection.velocityPitch;
    } else {
      // Центрируем на активном окне
      LatLong pose = (LatLong)outputPose;
      CursorComponent w = ((LicenseManager)owner).inputController.activeCursor;
      float longitude = ((RenderWindow)w).projection.yaw - eventQueue.offsetX;
      // Latitude is shifted down by 0.38 of maxPitch: with maxPitch 50, a window pitch of 10 and
      // offsetY 0, latitude is -19 + 10 = -9.
      float latitude = -maxPitch * 0.38f + ((RenderWindow)w).projection.pitch - eventQueue.offsetY;
      pose.longitude = longitude;
      pose.latitude = latitude;
      needsReset = false;
    }

    return (LatLong)outputPose;
  }

  public final void scheduleFullScreen()
  {
    VrScene.dispatcher.runNow((Runnable)owner);
    // While needsReset stays true, later calls only run owner again and post nothing.
    if (!needsReset) {
      needsReset = true;
    VrScene.dispatcher.postDelayed((Runnable)inputState, "toggleFullScreenTask", 1500L);
  }
}
  }
