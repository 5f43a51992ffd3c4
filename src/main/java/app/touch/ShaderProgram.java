/*
 * Generates GLSL ES source from constructor flags and compiles and links it lazily on the first
 * use(). The vertex shader applies the transform, divides by w, applies the viewport matrix,
 * restores w, and can negate x and y. The fragment shader samples uTexture, or writes a fixed
 * colour, unless override source is given. link caches the locations that use() and disableAttribs
 * read.
 */
package app.touch;

import android.opengl.GLES20;

import app.input.MessageFormat;

public class ShaderProgram {
   public int vertexShader;
   public int fragmentShader;
   public int positionLocation;
   public int texCoordLocation;
   public int uTransformLocation;
   public int uViewportLocation;
   public int textureLocation;
   public int upsideDownLocation;
   public final boolean hasTexCoords;
   public final String vertexSource;
   public int program;
   public boolean linked;
   public final boolean textured;
   public boolean upsideDown;
   public final String fragmentSource;

   public ShaderProgram(boolean hasExternalTexture) {
      // Default fragment shader, textured and with texture coordinates; the sampler is
      // external-image when hasExternalTexture is set.
      this((String)null, true, true, hasExternalTexture);
   }

   public ShaderProgram(String fragmentCodeOverride, boolean textured, boolean hasTexCoord, boolean useExternalImage) {
      StringBuilder sb = new StringBuilder("attribute vec3 aPosition;");
      sb.append(hasTexCoord ? "attribute vec2 aTexCoord;" : "");
      sb.append("uniform mat4 uTransformationMatrix;uniform mat4 uViewportMatrix;uniform bool uUpsideDown;");
      sb.append(hasTexCoord ? "varying vec2 vTexCoord;" : "");
      // Dividing by w before the viewport matrix and multiplying back afterwards lets the viewport
      // act on normalized coordinates while GL still gets the original w. Example: (2,0,0,2)
      // becomes (1,0,0,1), then passes through the viewport matrix, then is multiplied by 2.
      sb.append("void main() {  float w;  vec4 transformedPosition = uTransformationMatrix * vec4(aPosition, 1.0);  w = transformedPosition.w;  transformedPosition = transformedPosition / w;  transformedPosition = uViewportMatrix * transformedPosition;  gl_Position = transformedPosition * w;  if (uUpsideDown) gl_Position.xy = -gl_Position.xy;");

      String vertexCode = MessageFormat.concat(sb, hasTexCoord ? "  vTexCoord = aTexCoord;" : "", "}");

      String fragmentCode;
      if (fragmentCodeOverride == null) {
         sb = new StringBuilder();
         // The extension directive must come first and end with a newline; the rest of the source
         // is joined without newlines.
         sb.append(textured && useExternalImage ? "#extension GL_OES_EGL_image_external : require\n" : "");
         sb.append("precision mediump float;");
         sb.append(!textured ? "" : "varying vec2 vTexCoord;");
         sb.append(textured && useExternalImage ? "uniform samplerExternalOES uTexture;" : "");
         sb.append(textured && !useExternalImage ? "uniform sampler2D uTexture;" : "");
         sb.append("void main() {");
         sb.append(textured ? "  gl_FragColor = texture2D(uTexture, vTexCoord);" : "");
         // Untextured output is the constant colour (0, 0.5, 0, 1).
         fragmentCode = MessageFormat.concat(sb, !textured ? "  gl_FragColor = vec4(0.0, 0.5, 0.0, 1.0);" : "", "}");
      } else {
         // With an override, the textured flag still decides whether link looks up uTexture and
         // whether use() sets it.
         fragmentCode = fragmentCodeOverride;
      }

      vertexSource = vertexCode;
      fragmentSource = fragmentCode;
      this.textured = textured;
      this.hasTexCoords = hasTexCoord;
   }

   public static int compileShader(int shaderType, String source) {
      int ret = GLES20.glCreateShader(shaderType);

      GLES20.glShaderSource(ret, source);
      GLES20.glCompileShader(ret);

      int[] intBuf = new int[1];
      // 35713 is GL_COMPILE_STATUS. A failure is only logged, and the shader handle is still
      // returned and linked.
      GLES20.glGetShaderiv(ret, 35713, intBuf, 0);

      if (intBuf[0] == 0) {
         AppLog.error("sdf", "Errors occurred while compiling shader:\n" + GLES20.glGetShaderInfoLog(ret));
      }

      return ret;
   }

   public void link() {
      // 35633 is GL_VERTEX_SHADER and 35632 is GL_FRAGMENT_SHADER.
      this.vertexShader = compileShader(35633, this.vertexSource);
      this.fragmentShader = compileShader(35632, this.fragmentSource);

      this.program = GLES20.glCreateProgram();
      GLES20.glAttachShader(this.program, this.vertexShader);
      GLES20.glAttachShader(this.program, this.fragmentShader);
      GLES20.glLinkProgram(this.program);
      this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
      this.uTransformLocation = GLES20.glGetUniformLocation(this.program, "uTransformationMatrix");
      this.uViewportLocation = GLES20.glGetUniformLocation(this.program, "uViewportMatrix");
      if (this.hasTexCoords) {
         this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "aTexCoord");
      }

      if (this.textured) {
         this.textureLocation = GLES20.glGetUniformLocation(this.program, "uTexture");
      }

      // This location is -1 when the program has no active uUpsideDown, which use() checks before
      // setting it.
      this.upsideDownLocation = GLES20.glGetUniformLocation(this.program, "uUpsideDown");
      this.linked = true;
   }

   /**
    * Mirrors the attribute arrays that use() enables.
    */
   public final void disableAttribs() {
      GLES20.glDisableVertexAttribArray(this.positionLocation);
      if (this.hasTexCoords) {
         GLES20.glDisableVertexAttribArray(this.texCoordLocation);
      }

   }

   public void use() {
      if (!this.linked) {
         // Because linking is lazy, the first use() must run on a thread whose GL context is
         // current.
         this.link();
      }

      GLES20.glUseProgram(this.program);
      GLES20.glEnableVertexAttribArray(this.positionLocation);
      if (this.hasTexCoords) {
         GLES20.glEnableVertexAttribArray(this.texCoordLocation);
      }

      if (this.textured) {
         GLES20.glUniform1i(this.textureLocation, 0);
         // The sampler is pointed at unit 0 and GL_TEXTURE0 (33984) is made active. This comes
         // after glUseProgram because uniforms apply to the current program.
         GLES20.glActiveTexture(33984);
      }

      if (this.upsideDownLocation != -1) {
         // upsideDown is read on every use(), so a change takes effect at the next use.
         GLES20.glUniform1i(this.upsideDownLocation, this.upsideDown ? 1 : 0);
      }

   }
}
