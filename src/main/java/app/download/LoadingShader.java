/*
 * A shader program whose source is read from an asset, and whose link step also looks up the time
 * and resolution uniforms.
 */
package app.download;

import android.content.Context;
import android.opengl.GLES20;

import app.cache.AppSupport;
import app.touch.ShaderProgram;

public final class LoadingShader extends ShaderProgram {
  @Override
  public final void link() {
  super.link();
  // Locations can only be read after super.link() has built the program; a uniform that is missing
  // or not active gives -1.
  timeLocation = GLES20.glGetUniformLocation(program, "time");
  resolutionLocation = GLES20.glGetUniformLocation(program, "resolution");
  }

  public LoadingShader(Context context, String assetName, boolean flipY) {
  super(AppSupport.readAssetAsString(context, assetName), false, flipY, false);
  }

  public int resolutionLocation;
  public int timeLocation;
}
