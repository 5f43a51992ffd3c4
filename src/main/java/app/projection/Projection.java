/*
 * Contract shared by OrthoProjection and PerspectiveProjection: target and view sizes, eye,
 * overlay and default matrices, a frustum, a hit test, and conversion between Coordinates types.
 */
package app.projection;

import androidx.fragment.app.MultiRoleHolder;

import app.touch.QuadMesh;

public interface Projection {

  int getTargetWidth();

  int getTargetHeight();

  void setTargetSize(int width, int height);

  void setSize(int width, int height);

  boolean contains(Coordinates coords);

  MultiRoleHolder getLeftMatrix();

  MultiRoleHolder getRightMatrix();

  MultiRoleHolder getOverlayMatrix();

  MultiRoleHolder getDefaultMatrix();

  int getWidth();

  int getHeight();

  QuadMesh getFrustum();

  void convert(Coordinates coords, Coordinates to);

}
