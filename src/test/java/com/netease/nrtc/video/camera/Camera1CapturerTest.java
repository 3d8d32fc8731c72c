/*
 * Tests Camera1Capturer on Robolectric's shadow cameras, with every capturer and error callback
 * recorded as a text event on one queue. Each test registers a back camera and a
 * SurfaceTextureHelper whose handler serves as the camera thread. Frames are pushed by invoking
 * the shadow preview callback on that thread, and camera parameters are read there too. Tests
 * cover the start, frame, zoom, flash, metering, format-change, switch and stop sequence, calls
 * that are refused, and a restart after the camera is evicted.
 */
package com.netease.nrtc.video.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;

import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.VideoCapturerBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Camera capture with Camera1Capturer on Robolectric's shadow cameras. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@SuppressWarnings("deprecation")
public class Camera1CapturerTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * A fresh capturer per test instance; tearDown stops it.
     */
    private final Camera1Capturer capturer = new Camera1Capturer();
    private SurfaceTextureHelper helper;

    /**
     * Registers camera info for the given id and facing, then sets zoom, flash and metering
     * capabilities through the shadow camera's parameters; the later zoom, flash and metering
     * asserts rely on these values.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("max-num-metering-areas", "1");
        camera.release();
    }

    @Before
    public void setUp() {
        EngineConstants.appContext = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The helper's handler is the thread the capturer uses for camera calls, so test helpers
        // post to it rather than touching the camera directly.
        helper = SurfaceTextureHelper.create("camera");
        capturer.setObserver(new IVideoCapturer.VideoCapturerObserver() {
            public void onCapturerStarted(boolean success) {
                events.add("started " + success);
            }

            public void onCapturerStopped() {
                events.add("stopped");
            }

            public void onByteBufferFrameCaptured(byte[] data, int size, int width, int height, int rotation, int fps,
                                                  int format, long timestampMs, boolean frontFacing) {
                // Only the dimensions, byte size and facing are recorded; the pixel data is not
                // checked.
                events.add("frame " + width + "x" + height + " " + size + " " + frontFacing);
            }

            public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                               int rotation, int fps, long timestampMs, boolean frontFacing) {
            }
        });
    }

    /**
     * initialize must come before startCapture, which otherwise throws IllegalStateException.
     */
    private void initialize() {
        capturer.initialize(RuntimeEnvironment.getApplication(), false, helper, new VideoCapturerBase.CapturerEventListener() {
            public void onCameraOpening(String cameraId) {
            }

            public void onFirstFrameAvailable() {
                events.add("first frame");
            }

            public void onCaptureFrameRate(int fps) {
            }

            public void onCameraError(String error) {
                events.add("error " + error);
            }

            public void onCameraClosed() {
                events.add("closed");
            }
        }, new VideoCapturerBase.CapturerErrorListener() {
            public void onCameraSwitchDone(boolean frontFacing) {
                events.add("switched front " + frontFacing);
            }

            public void onCameraSwitchError(String error) {
                events.add("switch error " + error);
            }
        });
    }

    @After
    public void tearDown() {
        capturer.stopCapture();
        helper.dispose();
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Feeds the most recently added callback buffer back through the preview callback on the
     * camera thread, imitating one captured frame.
     */
    private void deliverFrame() throws InterruptedException {
        helper.handler.post(() -> {
            ShadowCamera camera = shadowOf(capturer.camera);
            List<byte[]> buffers = camera.getAddedCallbackBuffers();
            camera.invokePreviewCallback(buffers.get(buffers.size() - 1));
        });
    }

    /**
     * Reads the parameters on the camera thread and waits up to 5 s for them; returns null on
     * timeout.
     */
    private Camera.Parameters parametersOnCameraThread() throws InterruptedException {
        BlockingQueue<Camera.Parameters> result = new LinkedBlockingQueue<>();
        helper.handler.post(() -> result.add(capturer.camera.getParameters()));
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void capturesSwitchesZoomsAndStops() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        initialize();
        capturer.startCapture(640, 480, 15);
        assertEquals("started true", next());
        deliverFrame();
        // The first delivered frame raises the first-frame event before the frame itself is
        // reported.
        assertEquals("first frame", next());
        // 460800 bytes = 640 × 480 × 3 / 2, a 12-bit-per-pixel preview frame from the back camera.
        assertEquals("frame 640x480 460800 false", next());

        capturer.setZoom(50);
        // setFlash returns 0 while a camera is open; torch is among the flash modes offered.
        assertEquals(0, capturer.setFlash(true));
        capturer.setMeteringAreas(100, 100);
        Camera.Parameters parameters = parametersOnCameraThread();
        // The request of 50 is clamped to the max-zoom of 10 set in addCamera.
        assertEquals(10, capturer.getCurrentZoom());
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(1, parameters.getMeteringAreas().size());

        capturer.changeCaptureFormat(320, 240, 15);
        deliverFrame();
        // After the format change, a 320 × 240 frame is 320 × 240 × 3 / 2 = 115200 bytes.
        assertEquals("frame 320x240 115200 false", next());

        // Switching closes the back camera, starts the front one (id 1) and reports that the
        // switch ended on a front camera.
        capturer.switchCamera();
        assertEquals("closed", next());
        assertEquals("started true", next());
        assertEquals("switched front true", next());

        capturer.stopCapture();
        assertEquals("closed", next());
        assertEquals("stopped", next());
        // After stop, max zoom reads 0 and setFlash returns 2, the same code as when no camera was
        // ever opened.
        assertEquals(0, capturer.getMaxZoom());
        assertEquals(2, capturer.setFlash(true));
    }

    @Test
    public void refusedCallsAreReported() throws Exception {
        try {
            capturer.startCapture(640, 480, 15);
            throw new AssertionError("started without initialize");
        } catch (IllegalStateException expected) {
            assertEquals("startCapture called in uninitialized state", expected.getMessage());
        }
        initialize();
        assertEquals(2, capturer.setFlash(true));
        capturer.switchCamera();
        // With only one camera registered, switching reports an error instead of closing anything.
        assertEquals("switch error No camera to switch to.", next());
    }

    @Test
    public void anEvictedCameraRestartsWhenTheAppComesBack() throws Exception {
        initialize();
        // onStart is called before capture, which this test needs for the later foreground
        // restart.
        capturer.onStart();
        capturer.startCapture(640, 480, 15);
        assertEquals("started true", next());
        capturer.onCameraError(Camera.CAMERA_ERROR_EVICTED);
        // CAMERA_ERROR_EVICTED has the value 2, which appears in the error text.
        assertEquals("error Camera error: 2", next());
        // Bringing an activity up is expected to make the capturer close and stop the evicted
        // camera, then start capture again.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("closed", next());
        assertEquals("stopped", next());
        assertEquals("started true", next());
        capturer.onStop();
    }
}
