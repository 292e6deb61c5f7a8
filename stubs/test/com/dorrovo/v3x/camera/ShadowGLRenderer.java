// Stand-in for the GL renderer, for tests only: a Robolectric shadow of GLES20 that answers an
// extension list holding OES_EGL_image_external, where Robolectric's own answers null. Texture
// names still come from Robolectric's ShadowGLES20.
package com.dorrovo.v3x.camera;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLRenderer extends ShadowGLES20
{
    @Implementation
    protected static String glGetString(int name)
    {
        return name == GLES20.GL_EXTENSIONS ? "GL_OES_EGL_image_external GL_OES_texture_npot" : null;
    }
}
