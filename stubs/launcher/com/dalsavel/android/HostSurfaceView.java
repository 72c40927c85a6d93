/*
 * The host's part: on a device a GLSurfaceView's holder reports the surface's frame, while
 * Robolectric's holder reports none. This shadow (robolectric.properties) gives the view's size.
 */
package com.dalsavel.android;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class HostSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
