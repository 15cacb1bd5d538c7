/*
 * Stand-in for CameraX's old bokeh extender, which the served camera-extensions no longer has.
 * No vendor bokeh extension is reachable through it: it reports the extension unavailable for
 * every camera, and enabling it anyway is refused, leaving the builder as it was.
 */
package androidx.camera.extensions;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;

public class BokehImageCaptureExtender {

    private BokehImageCaptureExtender() {
    }

    public static BokehImageCaptureExtender create(ImageCapture.Builder builder) {
        return new BokehImageCaptureExtender();
    }

    public boolean isExtensionAvailable(CameraSelector cameraSelector) {
        return false;
    }

    public void enableExtension(CameraSelector cameraSelector) {
        throw new IllegalStateException("bokeh extension is not available");
    }
}
