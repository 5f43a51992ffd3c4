package app.projection;

import androidx.fragment.app.i_2;

import app.touch.QuadMesh;

public interface Projection {

  int getTargetWidth();

  int getTargetHeight();

  void setTargetSize(int width, int height);

  void setSize(int width, int height);

  boolean contains(Coordinates coords);

  i_2 getLeftMatrix();

  i_2 getRightMatrix();

  i_2 getOverlayMatrix();

  i_2 getDefaultMatrix();

  int getWidth();

  int getHeight();

  QuadMesh getFrustum();

  /**
   * Implementations throw RuntimeException for coordinate types they don't support.
   */
  void convert(Coordinates coords, Coordinates to);

}
