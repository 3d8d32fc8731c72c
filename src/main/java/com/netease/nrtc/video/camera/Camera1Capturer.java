/*
 * Captures video frames through the Android Camera1 API and hands them to the observer, either as
 * OES texture frames from the SurfaceTextureHelper's SurfaceTexture or as NV21 byte arrays in
 * reused preview buffers. Every camera operation runs on the helper's handler thread, posted by
 * postOnCameraThread, which refuses work unless the running flag is set. The expected order is
 * initialize, startCapture (open, then configure and start the preview), then stopCapture, which
 * posts the teardown and waits up to three seconds before releasing the camera from the calling
 * thread. An eviction error sets a flag that the lifecycle listener turns into a restart when the
 * app returns to the foreground.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoSize;
import com.netease.nrtc.monitor.LifecycleMonitor;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.CameraChooser;
import com.netease.nrtc.video.capture.CaptureFormat;
import com.netease.nrtc.video.capture.VideoCapturerBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

/**
 * 基于Camera1 API的视频采集实现
 */
@SuppressWarnings("deprecation")
public final class Camera1Capturer extends VideoCapturerBase {
    /**
     * 打开摄像头重试的最大次数
     */
    private static final int OPEN_CAMERA_RETRY_COUNT = 0;
    /**
     * 切换摄像头进行中的标识
     */
    private volatile boolean switchPending;
    /**
     * 摄像头采集的格式
     */
    private CaptureFormat captureFormat;
    /**
     * 打开的摄像头id
     */
    private int cameraId;
    /**
     * 预览回调使用的缓冲集合
     */
    private Set<byte[]> callbackBuffers = new HashSet<>();
    /**
     * capturer是否正在运行
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * 切换摄像头的同步锁
     */
    private final Object switchLock = new Object();
    /**
     * 打开摄像头的同步锁
     */
    private final Object cameraLock = new Object();
    /**
     * 用于上报采集的帧率
     */
    private FrameRateMeter frameRateMeter;
    /**
     * 用于管理聚焦区域
     */
    private FocusAreaManager focusAreaManager;
    /**
     * 当前摄像头变焦值
     */
    int currentZoom = 0;
    /**
     * 当前摄像头最大变焦值
     */
    int maxZoom = 0;
    /**
     * 当前摄像头是否支持闪光灯
     */
    private boolean torchSupported = false;
    /**
     * 底层摄像头实例
     */
    Camera camera; // Only non-null while capturing.
    /**
     * 是否初始化完成
     */
    private volatile boolean initialized = false;
    /**
     * 摄像头被抢占出错的标志
     */
    private AtomicBoolean cameraErrored = new AtomicBoolean(false);
    /**
     * 用于底层通知摄像头出错的回调
     */
    private final Camera.ErrorCallback errorCallback = new CameraErrorHandler(this);
    /**
     * 摄像头打开信息，由系统分配
     */
    private Camera.CameraInfo cameraInfo;
    /**
     * 请求的采集宽度
     */
    int requestWidth;
    /**
     * 请求的采集高度
     */
    int requestHeight;
    /**
     * 请求的采集帧率
     */
    int requestFps;
    /**
     * 判断是否触发起始帧
     */
    private boolean firstFrameReported;
    /**
     * 底层摄像头打开尝试次数
     */
    int openRetryCount;
    /**
     * 生命周期监听器
     */
    private LifecycleMonitor.LifecycleListener lifecycleListener = new LifecycleMonitor.LifecycleListener() {

        // Only a return to the foreground acts. getAndSet clears the eviction flag in the same
        // step, so one eviction queues at most one restart task, and postOnCameraThread drops that
        // task when the capturer is no longer running.
        @Override
        public final void onForegroundChanged(boolean foreground) {
            if (!foreground) {
                return;
            }

            if (cameraErrored.getAndSet(false)) {
                postOnCameraThread(0, new RestartCaptureTask(Camera1Capturer.this));
            }
        }

    };

    /**
     * 修改采集参数
     *
     * @param width  宽
     * @param height 高
     * @param fps    帧率
     */
    @Override
    public final void changeCaptureFormat(final int width, final int height, final int fps) {
        // The new format is applied on the camera thread; a failure is only logged and is not
        // reported to any listener. When the chosen size and fps range equal the current format,
        // startPreviewOnCameraThread returns without touching the preview.
        postOnCameraThread(0, () -> {
            try {
                startPreviewOnCameraThread(width, height, fps);
            } catch (Exception e) {
                Trace.error("Camera1Capturer", "changeCaptureFormat failed " + e.getMessage());
            }
        });
    }

    /**
     * 设置摄像头的变焦值
     *
     * @param zoom 0~{@link #getMaxZoom()}
     */
    @Override
    public final void setZoom(int zoom) {
        Trace.info("Camera1Capturer", "setZoom -> " + zoom);
        // A value equal to the cached zoom posts nothing. Otherwise the change is queued as a
        // task, and a failed post (capturer not running or handler quitting) is only logged.
        if (zoom == currentZoom) {
            return;
        }
        boolean ok = postOnCameraThread(0, new SetZoomTask(this, zoom)); // 更新缩放值
        if (!ok) {
            Trace.warn("Camera1Capturer", "setZoom failed: camera may not running");
        }
    }

    /**
     * 返回当前设定的缩放值
     *
     * @return 当前的缩放值
     */
    @Override
    public final int getCurrentZoom() {
        return this.currentZoom;
    }

    /**
     * 返回当前摄像头支持的缩放范围
     *
     * @return 最大的缩放值
     */
    @Override
    public final int getMaxZoom() {
        return this.maxZoom;
    }

    /**
     * 设置闪光灯
     *
     * @param enable 是否使能闪光灯
     * @return 0 成功；1 摄像头未在运行；2 当前设备不支持闪光灯
     */
    @Override
    public final int setFlash(boolean enable) {
        // torchSupported is refreshed each time a preview is configured and cleared by resetState,
        // so before the first preview and after any stop this returns 2 without posting anything.
        if (!torchSupported) {
            Trace.warn("Camera1Capturer", "not supported torch flash");
            return 2;
        }

        boolean ok = postOnCameraThread(0, new SetFlashTask(this, enable));
        if (!ok) {
            Trace.warn("Camera1Capturer", "setFlash failed: camera may not running");
            return 1;
        } else {
            Trace.info("Camera1Capturer", "setFlash -> " + enable);
            return 0;
        }
    }

    /**
     * 切换摄像头
     *
     * @return 切换摄像头操作结果
     */
    @Override
    public final int switchCamera() {
        Trace.info("Camera1Capturer", "switchCamera");
        // 摄像头少于2个
        if (Camera.getNumberOfCameras() < 2) {
            if (errorListener != null) {
                errorListener.onCameraSwitchError("No camera to switch to.");
            }
            // 检测到无摄像头切换
            return 0;
        }
        // 已有切换在进行时忽略本次请求
        synchronized (switchLock) {
            // switchPending, guarded by switchLock, lets only one switch be queued at a time; it
            // is set before posting and cleared inside the posted task once the switch has run.
            if (switchPending) {
                Trace.error("Camera1Capturer", "Ignoring camera switch request.");
                if (errorListener != null) {
                    errorListener.onCameraSwitchError("Pending camera switch already in progress.");
                }
                return 0;
            }
            switchPending = true;
        }
        // 前后摄像头的切换相当于重新采集
        boolean ok = postOnCameraThread(0, () -> {
            assertOnCameraThread();
            // 摄像头已经停止
            if (!running.get()) {
                Trace.error("Camera1Capturer", "switchCameraOnCameraThread: Camera is stopped");
            } else {
                Trace.info("Camera1Capturer", "switchCameraOnCameraThread");
                // false keeps the running flag set and the queued tasks intact;
                // startCaptureOnCameraThread would return at once if running were cleared.
                stopCaptureOnCameraThread(false);
                synchronized (cameraLock) {
                    // cameraId advances cyclically under the same lock used around Camera.open:
                    // with two cameras 0 becomes 1 and 1 becomes 0; with three cameras 2 becomes
                    // 0.
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                }
                startCaptureOnCameraThread(requestWidth, requestHeight, requestFps);
                Trace.info("Camera1Capturer", "switchCameraOnCameraThread done");
            }
            synchronized (switchLock) {
                switchPending = false;
            }
            if (errorListener != null) {
                // Facing is read from cameraInfo, which startCaptureOnCameraThread refreshes only
                // after a successful open.
                errorListener.onCameraSwitchDone(Camera1Helper.isFrontFacing(cameraInfo));
            }
        });
        if (!ok && errorListener != null) {
            errorListener.onCameraSwitchError("Camera is stopped.");
        }
        return 0;
    }

    /**
     * 设置测光区域
     *
     * @param x 水平屏幕坐标
     * @param y 垂直屏幕坐标
     */
    @Override
    public final void setMeteringAreas(final float x, final float y) {
        // The not-initialized case is only logged; execution continues into the steps below.
        if (!initialized || camera == null) {
            Trace.warn("Camera1Capturer", "setMeteringAreas failed because camera not initialized");
        }
        // The manager is created lazily and bound to the current camera;
        // startCaptureOnCameraThread rebinds it on later opens, and stopping releases it and sets
        // the field to null.
        if (focusAreaManager == null) {
            focusAreaManager = new FocusAreaManager(applicationContext);
            focusAreaManager.camera = camera;
        }

        FocusAreaManager manager = focusAreaManager;
        // Metering is applied only when the manager has both a camera and a focus callback;
        // otherwise the call has no effect.
        if (manager.camera != null && manager.focusCallback != null) {
            try {
                Rect meteringRect;
                if (manager.context == null) {
                    meteringRect = null;
                } else {
                    // areaSize is measured in the camera's [-1000, 1000] area units, not in screen
                    // pixels.
                    int areaSize = 200;
                    int areaX = 0;
                    int rotation = manager.context == null ? Surface.ROTATION_0
                            : ((WindowManager) manager.context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                    WindowManager windowManager =
                            (WindowManager) manager.context.getSystemService(Context.WINDOW_SERVICE);
                    int screenWidth = windowManager.getDefaultDisplay().getWidth();
                    int screenHeight = windowManager.getDefaultDisplay().getHeight();
                    // focusRect is a 200-pixel square centred on the touch point in screen pixels,
                    // e.g. a touch at (500, 800) gives (400, 700, 600, 900).
                    manager.focusRect = new Rect(Math.round(x - 100.0F), Math.round(y - 100.0F),
                            Math.round(x + 100.0F), Math.round(100.0F + y));
                    // 将屏幕坐标映射到摄像头的[-1000, 1000]坐标系
                    int areaY;
                    // Worked example for ROTATION_0 on a 1080x1920 screen: x = 540 gives areaX =
                    // 540 / 1080 * 2000 - 1000 = 0, and y = 480 gives areaY = 480 / 1920 * 2000 -
                    // 1000 = -500. ROTATION_90 negates both results, and ROTATION_270 negates only
                    // the x mapping.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            areaX = (int) (x / screenWidth * 2000.0F - 1000.0F);
                            areaY = (int) (y / screenHeight * 2000.0F - 1000.0F);
                            break;
                        case Surface.ROTATION_90:
                            areaX = (int) (-x / screenWidth * 2000.0F + 1000.0F);
                            areaY = (int) (-y / screenHeight * 2000.0F + 1000.0F);
                            break;
                        case Surface.ROTATION_270:
                            areaX = (int) (-x / screenWidth * 2000.0F + 1000.0F);
                            areaY = (int) (y / screenHeight * 2000.0F - 1000.0F);
                            break;
                        default:
                            areaY = 0;
                            break;
                    }
                    // The rectangle's left comes from areaY and its top from areaX. Continuing the
                    // example, left = clamp(-600) and top = clamp(-100); right and bottom add 200
                    // and are limited to [-1000, 1000] by the checks below.
                    int left = FocusAreaManager.clamp(areaY - areaSize / 2);
                    int top = FocusAreaManager.clamp(areaX - areaSize / 2);
                    float right = left + areaSize;
                    if (right > 1000.0F) {
                        right = 1000.0F;
                    } else if (right < -1000.0F) {
                        right = -1000.0F;
                    }
                    float bottom = areaSize + top;
                    if (bottom > 1000.0F) {
                        bottom = 1000.0F;
                    } else if (bottom < -1000.0F) {
                        bottom = -1000.0F;
                    }
                    // Every coordinate is already a whole number, so converting through RectF and
                    // rounding back leaves the values unchanged.
                    RectF areaRect = new RectF(left, top, right, bottom);
                    meteringRect = new Rect(Math.round(areaRect.left), Math.round(areaRect.top),
                            Math.round(areaRect.right), Math.round(areaRect.bottom));
                }
                Camera.Parameters parameters = manager.camera.getParameters();
                // The single area carries weight 1000 and is set only when the device reports at
                // least one metering area; otherwise the unchanged parameters are written back.
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(meteringRect, 1000));
                    parameters.setMeteringAreas(meteringAreas);
                }
                // A failure of setParameters is logged on its own; the outer catch covers
                // getParameters and the coordinate work above.
                try {
                    manager.camera.setParameters(parameters);
                } catch (Exception e) {
                    Trace.error(manager.tag, "focusArea failed: " + e.getMessage());
                }
            } catch (Exception e) {
                Trace.warn(manager.tag, "Camera AreaFocus failed:" + e.getMessage());
            }
        }
    }

    /**
     * 开始采集视频，启动预览
     *
     * @param width  宽
     * @param height 高
     * @param fps    帧率
     */
    @Override
    public final void startCapture(final int width, final int height, final int fps) {
        // The log line reads cameraId before the initialization check, so it may show the default
        // id when initialize has not run.
        Trace.info("Camera1Capturer", "startCapture requested: " +
                (isFrontCamera(String.valueOf(cameraId)) ? "front " : "back ")
                + width + "x" + height + "@" + fps);
        // initialize must have run first; a call before it, or after onStop, throws instead of
        // returning.
        if (!initialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }

        // getAndSet makes a second start while running a logged no-op. The flag is set before
        // posting because postOnCameraThread refuses every task while running is false.
        if (running.getAndSet(true)) {
            Trace.error("Camera1Capturer", "Camera has already been started.");
            return;
        }
        boolean ok = postOnCameraThread(0, () -> {
            // The retry counter is reset for each start request, so earlier failures do not
            // consume the limit.
            openRetryCount = 0;
            startCaptureOnCameraThread(width, height, fps);
        });
        // If the open task cannot be posted, the observer gets a failed start, the event listener
        // gets an error, and running is rolled back so a later startCapture can try again.
        if (!ok) {
            notifyCaptureStarted(false);
            if (eventListener != null) {
                eventListener.onCameraError("Could not post task to camera thread.");
            }
            running.set(false);
        }
    }

    /**
     * 在camera线程启动采集
     *
     * @param width  宽
     * @param height 高
     * @param fps    帧率
     */
    final void startCaptureOnCameraThread(final int width, final int height, final int fps) {
        // Requires the camera thread, the running flag set and no open camera; a second open
        // attempt only logs and returns.
        assertOnCameraThread();
        if (!running.get()) {
            Trace.error("Camera1Capturer", "startCaptureOnCameraThread: Camera is stopped");
            return;
        }

        if (camera != null) {
            Trace.error("Camera1Capturer", "startCaptureOnCameraThread: Camera has already been started.");
            return;
        }
        // Reset on every open so onFirstFrameAvailable fires once per opened camera, including
        // after a switch.
        firstFrameReported = false;
        try {
            synchronized (cameraLock) {
                Trace.info("Camera1Capturer", "Opening camera " + cameraId);
                if (eventListener != null) {
                    eventListener.onCameraOpening(String.valueOf(cameraId));
                }
                // Camera.open throws a RuntimeException when the device cannot be opened;
                // cameraLock keeps the id read consistent with the increment in switchCamera.
                camera = Camera.open(cameraId);
                if (focusAreaManager != null) {
                    focusAreaManager.camera = camera;
                }
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
            }
        } catch (RuntimeException e) {
            // With the limit at 0, the first failure makes openRetryCount 1, which exceeds the
            // limit and goes straight to the failure path; a larger limit would re-post the open
            // after 500 ms.
            openRetryCount++;
            if (openRetryCount <= OPEN_CAMERA_RETRY_COUNT) {
                Trace.error("Camera1Capturer", "Camera.open failed, retrying " + e.getMessage());
                postOnCameraThread(500, () -> startCaptureOnCameraThread(width, height, fps));
                return;
            }
            Trace.error("Camera1Capturer", "startCapture failed " + e.getMessage());
            // Passing true clears the running flag and removes queued tasks, so the capturer must
            // be started again by a new startCapture.
            stopCaptureOnCameraThread(true);
            notifyCaptureStarted(false);
            if (eventListener != null) {
                eventListener.onCameraError("Camera can not be started.");
            }
            return;
        }

        try {
            // Both capture modes preview into the helper's SurfaceTexture, and camera errors are
            // routed through the CameraErrorHandler built around this instance.
            camera.setPreviewTexture(surfaceTextureHelper.surfaceTexture);
            camera.setErrorCallback(errorCallback);
            startPreviewOnCameraThread(width, height, fps);
            notifyCaptureStarted(true);
        } catch (IOException | RuntimeException e) {
            Trace.error("Camera1Capturer", "startCapture failed " + e.getMessage());
            stopCaptureOnCameraThread(true);
            notifyCaptureStarted(false);
            if (eventListener != null) {
                eventListener.onCameraError("Camera can not be started.");
            }
        }
    }

    /**
     * 重新启动采集。当采集格式变更时，需要重新进行预览
     */
    private void startPreviewOnCameraThread(int width, int height, int fps) {
        // Runs for a fresh open and for changeCaptureFormat; both require the running flag and an
        // open camera.
        assertOnCameraThread();
        if (!running.get() || camera == null) {
            Trace.error("Camera1Capturer", "startPreviewOnCameraThread: Camera is stopped");
            return;
        }

        // getParametersSafe returns null instead of throwing, so a failure here leaves the current
        // preview as it is.
        Camera.Parameters parameters = getParametersSafe(camera);
        if (parameters == null) {
            Trace.error("Camera1Capturer", "startPreviewOnCameraThread: getParametersSafe failed");
            return;
        }

        Trace.info("Camera1Capturer", "startPreviewOnCameraThread requested: " + width + "x" + height + "@" + fps);

        // 检查是否支持变焦
        if (parameters.isZoomSupported()) {
            maxZoom = parameters.getMaxZoom();
        }
        // 检查是否支持闪光灯手电筒模式
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            torchSupported = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            torchSupported = false;
        }

        // The requested values are stored before the no-change check, so switchCamera reopens with
        // the most recent request even when the format did not change.
        requestWidth = width;
        requestHeight = height;
        requestFps = fps;

        List<CaptureFormat.CaptureFormatFpsRange> supportedFpsRanges =
                Camera1Helper.convertFramerates(parameters.getSupportedPreviewFpsRange());
        Trace.info("Camera1Capturer", "Supported fps ranges: " + supportedFpsRanges);
        List<CaptureFormat.CaptureFormatFpsRange> matchingFpsRanges = new ArrayList<>();
        // fps is in frames per second while ranges are in thousandths: fps 15 keeps only ranges
        // whose max is at least 15000. If no range qualifies, the full list is used.
        for (int i = 0; i < supportedFpsRanges.size(); i++) {
            if (supportedFpsRanges.get(i).max >= fps * 1000) {
                matchingFpsRanges.add(supportedFpsRanges.get(i));
            }
        }
        supportedFpsRanges = matchingFpsRanges.isEmpty() ? supportedFpsRanges : matchingFpsRanges;

        Trace.info("Camera1Capturer", "Available fps ranges: " + supportedFpsRanges);

        CaptureFormat.CaptureFormatFpsRange fpsRange = CameraChooser.chooseClosestFpsRange(supportedFpsRanges, fps);
        Trace.info("Camera1Capturer", "choose fps ranges: " + fpsRange);

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        VideoSize videoSize =
                CameraChooser.chooseClosestSize(
                        Camera1Helper.convertSizes(supportedPreviewSizes), width, height);
        Trace.debug("Camera1Capturer", "supported preview sizes: " + sizesToString(supportedPreviewSizes));
        Trace.info("Camera1Capturer", "request preview size (" + width + "x" + height + "), choose (" + videoSize + ")");

        // captureFormat is null after any stop, so a fresh open never takes this early return; an
        // equal format leaves the running preview and its parameters untouched.
        CaptureFormat newCaptureFormat =
                new CaptureFormat(videoSize.width, videoSize.height, fpsRange);
        if (newCaptureFormat.equals(captureFormat)) {
            return;
        }

        // The flash, white balance, focus, antibanding and stabilization settings below are
        // applied only when the format actually changes.
        flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            Trace.info("Camera1Capturer", "set flash mode off");
        }
        // 设置camera白平衡模式为自动
        List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();
        if (whiteBalanceModes != null && whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            Trace.info("Camera1Capturer", "set white balance auto");
        }

        // 设置camera的对焦模式
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Trace.info("Camera1Capturer", "set focus mode continuous-video");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Trace.info("Camera1Capturer", "set focus mode auto");
            }
        }

        // 设置camera防闪烁模式为自动
        List<String> antibandingModes = parameters.getSupportedAntibanding();
        if (antibandingModes != null && antibandingModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            Trace.info("Camera1Capturer", "set anti banding auto");
        }

        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
            Trace.info("Camera1Capturer", "set video stabilization true");
        }

        // A range with a non-positive max is not applied, leaving the device's current preview fps
        // range in place.
        if (newCaptureFormat.framerate.max > 0) {
            parameters.setPreviewFpsRange(
                    newCaptureFormat.framerate.min, newCaptureFormat.framerate.max);
        }
        parameters.setPreviewSize(videoSize.width, videoSize.height);
        // NV21 is requested only in byte-buffer mode, where frameSize and the callback buffers
        // depend on that layout.
        if (!capturingToTexture) {
            parameters.setPreviewFormat(ImageFormat.NV21);
        }

        // The picture size is chosen from the same requested width and height as the preview size.
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        VideoSize pictureSize =
                CameraChooser.chooseClosestSize(Camera1Helper.convertSizes(supportedPictureSizes), width, height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        Trace.info("Camera1Capturer", "supported picture sizes: " + sizesToString(supportedPictureSizes));
        Trace.info("Camera1Capturer", "request picture size (" + width + "x" + height + "), choose (" + pictureSize + ")");

        // A non-null captureFormat means a preview from an earlier call is still running; it is
        // stopped and its frame consumer detached before the new parameters and callbacks are
        // installed.
        if (captureFormat != null) {
            camera.stopPreview();
            if (capturingToTexture) {
                surfaceTextureHelper.stopListening();
            } else {
                camera.setPreviewCallbackWithBuffer(null);
            }
        }

        Trace.info("Camera1Capturer", "Start capturing: " + newCaptureFormat);
        // captureFormat is assigned before setParameters; if setParameters throws during a fresh
        // open, the caller's catch stops the capture and reports the failure.
        captureFormat = newCaptureFormat;
        camera.setParameters(parameters);

        if (!capturingToTexture) {
            // Three buffers of the format's frame size are queued. callbackBuffers tracks the
            // arrays by identity, since byte arrays use identity equality, and it is cleared first
            // so arrays sized for an earlier format are no longer recognized.
            int frameSize = captureFormat.frameSize();
            callbackBuffers.clear();
            for (int i = 0; i < 3; ++i) {
                ByteBuffer buffer = ByteBuffer.allocate(frameSize);
                camera.addCallbackBuffer(buffer.array());
                callbackBuffers.add(buffer.array());
            }
        }
        // Orientation is not applied here; each frame instead carries cameraInfo.orientation for
        // the observer.
        camera.setDisplayOrientation(0);

        if (capturingToTexture) {
            surfaceTextureHelper.startListening(
                    (oesTextureId, transformMatrix) -> {
                        assertOnCameraThread();
                        if (!running.get()) {
                            Trace.error(
                                    "Camera1Capturer", "Texture frame captured but camera is no longer running.");
                            surfaceTextureHelper.returnTextureFrame();
                            return;
                        }
                        if (eventListener != null && !firstFrameReported) {
                            eventListener.onFirstFrameAvailable();
                            firstFrameReported = true;
                        }
                        // Frame callbacks run on the camera thread, which stays inside this method
                        // until frameRateMeter is assigned below, so the meter exists by the first
                        // frame.
                        frameRateMeter.onFrame();
                        IVideoCapturer.VideoCapturerObserver observer = getObserver();
                        if (observer != null) {
                            observer.onTextureFrameCaptured(
                                    captureFormat.width,
                                    captureFormat.height,
                                    oesTextureId,
                                    transformMatrix,
                                    cameraInfo.orientation,
                                    captureFormat.framerate.max / 1000,
                                    SystemClock.elapsedRealtime(),
                                    Camera1Helper.isFrontFacing(cameraInfo));
                        }
                    });
        } else {
            camera.setPreviewCallbackWithBuffer(
                    (data, callbackCamera) -> {
                        assertOnCameraThread();
                        if (!running.get()) {
                            Trace.error("Camera1Capturer", "onPreviewFrame: Camera is stopped");
                            return;
                        }
                        // A callback whose camera differs from the field throws rather than
                        // delivering a frame from an unexpected device.
                        if (camera != callbackCamera) {
                            throw new RuntimeException("Unexpected camera in callback!");
                        }
                        // Arrays not in the current set, such as leftovers from an earlier format,
                        // are dropped and not queued again.
                        if (!callbackBuffers.contains(data)) {
                            Trace.error("Camera1Capturer", "onPreviewFrame: drop: " + data.length + "!=" + captureFormat.frameSize());
                            return;
                        }

                        if (eventListener != null && !firstFrameReported) {
                            eventListener.onFirstFrameAvailable();
                            firstFrameReported = true;
                        }

                        frameRateMeter.onFrame();

                        IVideoCapturer.VideoCapturerObserver observer = getObserver();
                        if (observer != null) {
                            observer.onByteBufferFrameCaptured(
                                    data,
                                    captureFormat.frameSize(),
                                    captureFormat.width,
                                    captureFormat.height,
                                    cameraInfo.orientation,
                                    captureFormat.framerate.max / 1000,
                                    13,
                                    SystemClock.elapsedRealtime(),
                                    Camera1Helper.isFrontFacing(cameraInfo));
                        }
                        // The array returns to the camera's queue once the observer call returns,
                        // so its contents can be overwritten by a later frame.
                        callbackCamera.addCallbackBuffer(data);
                    });
        }
        camera.startPreview();
        // Each preview start gets a new meter bound to the current event listener; the previous
        // one is stopped first.
        if (frameRateMeter != null) {
            frameRateMeter.stop();
        }
        frameRateMeter = new FrameRateMeter(eventListener);
        Trace.info("Camera1Capturer", "Start capturing done");
    }

    /**
     * 停止采集
     */
    @Override
    @SneakyThrows
    public final void stopCapture() {
        // Blocks the caller for up to 3000 ms while the camera thread runs the teardown, which
        // itself includes a 400 ms sleep.
        Trace.info("Camera1Capturer", "stopCapture");
        final CountDownLatch barrier = new CountDownLatch(1);
        boolean ok = postOnCameraThread(0, () -> {
            stopCaptureOnCameraThread(true /* stopHandler */);
            barrier.countDown();
        });
        // The post fails when the capturer is not running, so a repeated stop returns without
        // waiting and without notifying the observer.
        if (!ok) {
            Trace.error("Camera1Capturer", "Calling stopCapture() for already stopped camera.");
            return;
        }
        // On timeout the helper is disposed and the camera is released from the calling thread,
        // repeating the cleanup that the stuck camera-thread task would have done.
        if (!barrier.await(3000L, TimeUnit.MILLISECONDS)) {
            Trace.error("Camera1Capturer", "Camera stop timeout");
            surfaceTextureHelper.dispose();
            if (eventListener != null) {
                eventListener.onCameraError("Camera stop timeout");
            }
            Trace.warn("Camera1Capturer", "Camera stop timeout so force release camera");
            // 强制关闭camera
            Trace.info("Camera1Capturer", "force Release camera start.");
            if (camera != null) {
                try {
                    callbackBuffers.clear();
                    Trace.info("Camera1Capturer", "force Release camera call Camera.release");
                    camera.release();
                    camera = null;
                } catch (Exception e) {
                    Trace.error("Camera1Capturer", "forceRelease camera failed " + e.getMessage());
                }
            }
            captureFormat = null;
            resetState();
            if (focusAreaManager != null) {
                focusAreaManager.release();
                focusAreaManager = null;
            }
            if (frameRateMeter != null) {
                frameRateMeter.stop();
                frameRateMeter = null;
            }
            if (eventListener != null) {
                eventListener.onCameraClosed();
            }
            Trace.info("Camera1Capturer", "force Release camera done");
        }
        // The observer is told the capturer stopped both after a normal stop and after the forced
        // release.
        IVideoCapturer.VideoCapturerObserver observer = getObserver();
        if (observer != null) {
            observer.onCapturerStopped();
        }
        Trace.info("Camera1Capturer", "stopCapture done");
    }

    /**
     * 停止camera的方法
     *
     * @param stopHandler 是否停止运行并清除camera线程上待执行的任务
     */
    private void stopCaptureOnCameraThread(boolean stopHandler) {
        // With stopHandler true the running flag is cleared and every task posted with this
        // instance as token is removed, including delayed open retries and restart tasks.
        assertOnCameraThread();
        Trace.info("Camera1Capturer", "stopCaptureOnCameraThread");
        if (stopHandler) {
            running.set(false);
            surfaceTextureHelper.handler.removeCallbacksAndMessages(this);
        }
        // stopListening runs in both capture modes, whether or not a texture listener was
        // registered.
        surfaceTextureHelper.stopListening();
        Trace.info("Camera1Capturer", "Stop preview.");
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                callbackBuffers.clear();
            } catch (Exception e) {
                Trace.error("Camera1Capturer", "stopPreview failed " + e.getMessage());
            }
        }
        // Clearing captureFormat makes the next preview configuration skip the no-change shortcut
        // and skip stopping a preview that no longer runs.
        captureFormat = null;
        // 重置状态数值
        resetState();
        Trace.info("Camera1Capturer", "Release camera.");
        if (focusAreaManager != null) {
            focusAreaManager.release();
            focusAreaManager = null;
        }
        // 释放camera前等待400ms
        Trace.info("Camera1Capturer", "sleep 400");
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Trace.info("Camera1Capturer", "sleep 400 done");
        if (camera != null) {
            try {
                // The preview texture is detached before release; a failure here is logged and
                // release still happens.
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
                Trace.error("Camera1Capturer", "setPreviewTexture failed " + e.getMessage());
            }
            camera.release();
            camera = null;
        }
        Trace.info("Camera1Capturer", "mCamera released.");
        if (frameRateMeter != null) {
            frameRateMeter.stop();
            frameRateMeter = null;
        }
        // onCameraClosed is sent even when no camera was open.
        if (eventListener != null) {
            eventListener.onCameraClosed();
        }
        Trace.info("Camera1Capturer", "stopCaptureOnCameraThread done");
    }

    /**
     * 初始化camera
     *
     * @param applicationContext    上下文
     * @param captureToTexture      为true且摄像头不少于2个时打开id为1的摄像头
     * @param surfaceTextureHelper  用于纹理采集的helper类
     * @param eventListener         摄像头的状态监听器
     * @param errorListener         切换摄像头的结果监听器
     */
    @Override
    public final void initialize(final Context applicationContext, final boolean captureToTexture,
                                 final SurfaceTextureHelper surfaceTextureHelper,
                                 final CapturerEventListener eventListener,
                                 final CapturerErrorListener errorListener) {
        // Repeated calls are ignored until onStop clears the flag.
        if (initialized) {
            Trace.warn("Camera1Capturer", "duplicate initialize");
            return;
        }
        Trace.info("Camera1Capturer", "initialize");
        if (Camera.getNumberOfCameras() == 0) {
            throw new RuntimeException("No cameras available");
        }
        // The default camera is id 0; id 1 is chosen only for texture capture when at least two
        // cameras exist.
        cameraId = 0;

        if (captureToTexture && CameraChooser.getCameraCount() >= 2) {
            cameraId = 1;
        }
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.eventListener = eventListener;
        this.errorListener = errorListener;
        Trace.info("Camera1Capturer", "Camera1Capturer isCapturingToTexture : " + capturingToTexture);
        // The null-context check comes after the listeners are stored, so a failed call leaves
        // initialized false and can be repeated with a valid context.
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext not set.");
        }
        this.applicationContext = applicationContext;
        initialized = true;
    }

    @Override
    public final void onStart() {
        // Removing before adding keeps a single registration of the listener across repeated
        // onStart calls; the list is changed while holding the monitor's lock.
        super.onStart();
        Trace.info("Camera1Capturer", "onStart");
        LifecycleMonitor monitor = LifecycleMonitor.getInstance();
        LifecycleMonitor.LifecycleListener listener = lifecycleListener;
        if (listener != null) {
            synchronized (monitor) {
                monitor.listeners.remove(listener);
                monitor.listeners.add(listener);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Clearing running makes postOnCameraThread refuse further tasks, and clearing initialized
        // makes startCapture throw until initialize runs again.
        running.compareAndSet(true, false);
        initialized = false;
        Trace.info("Camera1Capturer", "onStop");
        LifecycleMonitor monitor = LifecycleMonitor.getInstance();
        LifecycleMonitor.LifecycleListener listener = lifecycleListener;
        if (listener != null) {
            synchronized (monitor) {
                monitor.listeners.remove(listener);
            }
        }
    }

    /**
     * 将操作在camera线程执行
     *
     * @param delay    延迟的毫秒数
     * @param runnable 操作
     * @return 执行结果
     */
    private boolean postOnCameraThread(int delay, Runnable runnable) {
        // Tasks run only while running is set. They are posted at an absolute uptime with this
        // instance as token, so a 500 ms delay means now plus 500, and stopCaptureOnCameraThread
        // can remove them together.
        if (running.get()) {
            SurfaceTextureHelper helper = this.surfaceTextureHelper;
            long uptime = SystemClock.uptimeMillis() + delay;
            boolean posted;
            if (helper.quitting) {
                Trace.error("SurfaceTextureHelper", "postAtTime -> " + runnable + ", ignored.");
                posted = false;
            } else {
                posted = helper.handler.postAtTime(runnable, this, uptime);
            }
            if (posted) {
                return true;
            }
        }
        return false;
    }

    /**
     * 断言是否是camera线程
     */
    private void assertOnCameraThread() {
        // Without a handler the thread check is skipped with a log entry instead of throwing.
        if (this.surfaceTextureHelper.handler == null) {
            Trace.error("SurfaceTextureHelper", "Camera is not initialized - can't check thread.");
            return;
        }
        if (Thread.currentThread() != this.surfaceTextureHelper.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * 底层摄像头发生错误的回调方法
     *
     * @param error 错误码
     */
    final void onCameraError(int error) {
        // Only an eviction sets cameraErrored, which leads to a restart on the next return to the
        // foreground; a server death or any other code is only reported.
        String errorMsg;
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            errorMsg = "Camera server died!";
        } else if (error == Camera.CAMERA_ERROR_EVICTED) {
            cameraErrored.set(true);
            errorMsg = "Camera error: " + error;
        } else {
            errorMsg = "Camera error: " + error;
        }

        Trace.error("Camera1Capturer", errorMsg);
        if (eventListener != null) {
            eventListener.onCameraError(errorMsg);
        }
    }

    /**
     * 重置关于缩放和闪光灯的状态
     */
    private void resetState() {
        // After a reset the zoom getters return 0 and setFlash returns 2 until the next preview
        // configuration.
        currentZoom = 0;
        maxZoom = 0;
        torchSupported = false;
    }

    /**
     * 触发摄像头状态变更回调
     */
    private void notifyCaptureStarted(boolean success) {
        IVideoCapturer.VideoCapturerObserver observer = getObserver();
        if (observer != null) {
            observer.onCapturerStarted(success);
        }
    }

    /**
     * 将摄像头尺寸列表转为字符串
     *
     * @param previewSizes 摄像头支持的尺寸列表
     * @return 尺寸列表的字符串
     */
    private static String sizesToString(List<Camera.Size> previewSizes) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Formats as, for example, "[640x480, 1280x720]"; an empty list gives "[]".
        for (int i = 0, len = previewSizes.size(); i < len; i++) {
            Camera.Size size = previewSizes.get(i);
            builder.append(size.width).append("x").append(size.height);
            if (i != previewSizes.size() - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * 安全的获取camera的参数
     *
     * @param camera Camera
     * @return the parameters.
     */
    static Camera.Parameters getParametersSafe(Camera camera) {
        // A null camera or any exception from getParameters yields null, which callers treat as a
        // failure.
        if (camera != null) {
            try {
                return camera.getParameters();
            } catch (Exception e) {
                Trace.error("Camera1Capturer", "getParametersSafe failed, " + e.getMessage());
            }
        }
        return null;
    }

}
