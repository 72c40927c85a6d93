/*
 * Hosts a GL surface whose render thread drives native code. Each frame it runs work queued by
 * other threads, calls the native render, and may capture the frame to a bitmap for a waiting
 * callback. Touch events arrive on the UI thread and become queued runnables. They reach native
 * code on the GL thread, with at most one down or up delivered per frame. The screenshot callback
 * is guarded by the view's monitor and the queue by its own lock. setDalsavelActivity must be
 * called before the GL thread first resizes or draws.
 */
package com.dalsavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DalsavelView extends GLSurfaceView {
    private String TAG = "DalsavelView";
    private OnScreenshotCallback onScreenshotCallback = null;

    private class DalsavelRenderer implements GLSurfaceView.Renderer {
        /**
         * Reads back whatever the last render left in the framebuffer; the RGB_565 bitmap it
         * returns keeps no alpha.
         */
        private Bitmap takeScreenshot(GL10 gl) {
            Rect surfaceFrame = getHolder().getSurfaceFrame();
            int width = surfaceFrame.width();
            int height = surfaceFrame.height();

            // Prefer the fixed surface size when one has been set
            if(innerWidth != 0 && innerHeight != 0) {
                height = innerHeight;
                width = innerWidth;
            }

            // glReadPixels writes four bytes per pixel, so a 720x1280 frame needs 3,686,400 bytes;
            // reading them back as ints in native order gives one int per pixel.
            int[] pixels = new int[width * height];
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width*height*4);
            pixelBuffer.order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
                    GL10.GL_UNSIGNED_BYTE, pixelBuffer);
            pixelBuffer.asIntBuffer().get(pixels);

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
            // Starting at the last row with a negative stride flips the image vertically, since GL
            // rows run bottom-up.
            bitmap.setPixels(pixels, width * (height - 1), -width, 0, 0, width, height);
            int pixelCount = width * height;
            short[] pixels565 = new short[pixelCount];
            ShortBuffer buffer565 = ShortBuffer.wrap(pixels565);
            bitmap.copyPixelsToBuffer(buffer565);
            // Making created bitmap (from OpenGL points) compatible with
            // Android bitmap
            for (int i = 0; i < pixelCount; ++i) {
                short v = pixels565[i];
                // Trades the low and high 5-bit fields so red and blue change places, while the
                // 6-bit middle field stays; for example 0xF800 becomes 0x001F.
                pixels565[i] = (short) (((v&0x1f) << 11) | (v&0x07e0) | ((v&0xf800) >> 11));
            }
            // copyPixelsToBuffer moved the buffer's position to its end, so copying back without
            // rewinding would find no pixels left to read.
            buffer565.rewind();
            bitmap.copyPixelsFromBuffer(buffer565);
            return bitmap;
        }

		public long time = 0;
		public long prevTime = 0;
		
	    public short  framerate = 0;
	    public long   fpsTime   = 0;
		public long   frameTime = 0;
        public float  avgFPS    = 0;

        public void onDrawFrame(GL10 gl) {
        	time=SystemClock.uptimeMillis();
            prevTime = time;

            // framerate counts frames since frameTime; once a second has passed, the count is
            // added to avgFPS and restarted.
            if (time >= frameTime + 1000) {
                frameTime = time;
                avgFPS += framerate;
                framerate = 0;
            }
        	
            // fpsTime marks three-second windows, and at each mark avgFPS ends up cleared to zero.
            if (time >= fpsTime + 1000 * 3) {
                fpsTime = time;
                avgFPS /= 3;
                avgFPS = 0;
            }
            framerate++;


            // Cleared before the queue runs so the first down or up this frame is delivered; any
            // later one re-queues itself for the next frame.
            lockTouch = false;
            // The queue is drained into a list first, so runnables that queue new work add it for
            // the next frame instead of looping here.
            for(Runnable r : flushTodos()) {
                r.run();
            }

        	gl.glLoadIdentity();
            dalsavelActivity.native_gl_render();

            // One-shot: the capture runs on the GL thread after this frame's native render, and
            // the callback taken for it is dropped; one programmed meanwhile waits for the next.
            OnScreenshotCallback callback;
            // Same monitor as the synchronized programScreenshot, so reading and clearing the
            // callback happen as one step against a new one being set.
            synchronized(DalsavelView.this) {
                callback = onScreenshotCallback;
                onScreenshotCallback = null;
            }
            if(callback != null) {
                Bitmap bitmap = takeScreenshot(gl);
                callback.onScreenshot(bitmap);
            }
        	
            frame++;
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            dalsavelActivity.native_gl_resize(width, height);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }

    private DalsavelActivity dalsavelActivity;
    // lockTouch to prevent processing two touch events
    // in a single frame
    private boolean lockTouch;

    /**
     * Runs on the UI thread but only queues; the runnable executes on the GL thread inside
     * onDrawFrame. If a down or up was already delivered this frame, it calls updateTouch again to
     * push itself to the next frame.
     */
    private void updateTouch(final int id, final int action, final float ax, final float ay) {
        addTodo(new Runnable() {
    		@Override
    		public void run() {
                if(lockTouch) {
                    DalsavelView.this.updateTouch(id, action, ax, ay);
                    return;
                }

                // touchScale maps view coordinates to native units and the cast truncates: x 100.7
                // with scale 0.5 gives 50.
                float scale = DalsavelView.this.dalsavelActivity.touchScale;
                DalsavelView.this.dalsavelActivity.native_update_touch(action, (int)(ax*scale), (int)(ay*scale), id);
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_UP)
                    lockTouch = true;
    		}
    	});
    }
    
	private static class TouchEvent {
		public int id;
		public int action;
		public float x;
		public float y;
		public int minFrame;
		
		TouchEvent(int id, int action, float x, float y, int minFrame) {
			this.id = id;
			this.action = action;
			this.x = x;
			this.y = y;
			this.minFrame = minFrame;
		}
	}
	
	/**
	 * Filled from the UI thread by addTodo and drained on the GL thread by flushTodos; every
	 * access holds its lock.
	 */
	private Queue<Runnable> todos = new LinkedList<Runnable>();
	
	public void addTodo(Runnable r) {
		synchronized(todos) {
			todos.add(r);
		}
	}
	
	/**
	 * The raw EMPTY_LIST needs the unchecked suppression; returning it spares an allocation on
	 * frames with nothing queued.
	 */
	@SuppressWarnings("unchecked")
	public List<Runnable> flushTodos() {
		synchronized(todos) {
			if(todos.isEmpty())
				return Collections.EMPTY_LIST;
			
			List<Runnable> rs = new ArrayList<Runnable>();
			while(!todos.isEmpty())
				rs.add(todos.poll());
			
			return rs;
		}
	}

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int idx = event.getActionIndex();
        // For down and up actions the pointer at the action index is the one that changed.
        int id = event.getPointerId(idx);

        if(action == MotionEvent.ACTION_MOVE) {
            // A move event carries every pointer, so each is reported with its own id.
            for(int i = 0; i < event.getPointerCount(); i++)
                updateTouch(event.getPointerId(i),
                        action, event.getX(i), event.getY(i));
        }
        else {
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP become ACTION_DOWN and ACTION_UP, so an
            // extra finger looks like a primary one.
            if(action == MotionEvent.ACTION_POINTER_DOWN) action = MotionEvent.ACTION_DOWN;
            if(action == MotionEvent.ACTION_POINTER_UP) action = MotionEvent.ACTION_UP;
            updateTouch(id, action, event.getX(idx), event.getY(idx));
        }
        // Returning true claims the gesture, so its later moves and ups keep arriving here.
        return true;
    }

    public interface OnScreenshotCallback {
        public void onScreenshot(final Bitmap bitmap);
    };

    public DalsavelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setRenderer(new DalsavelRenderer());

        requestFocus();
        setFocusableInTouchMode(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps the GL context across pause on API 11 and later so it can survive onPause.
            setPreserveEGLContextOnPause(true);
        }

        todos = new LinkedList<>();
        onScreenshotCallback = null;
        frame = 0;
        lockTouch = false;
    }

    /**
     * A second call before the next frame replaces the first callback, which is then never called.
     */
    public synchronized void programScreenshot(OnScreenshotCallback callback) {
        this.onScreenshotCallback = callback;
    }

    /**
     * Both sizes are kept for takeScreenshot, which uses them only when both are nonzero.
     */
    public void setFixedSize(int w, int h) {
        getHolder().setFixedSize(w, h);
        innerWidth = w;
        innerHeight = h;
    }

    public void setDalsavelActivity(DalsavelActivity dalsavelActivity) {
        this.dalsavelActivity = dalsavelActivity;
    }

    private int frame;
    private int innerWidth;
    private int innerHeight;
}
