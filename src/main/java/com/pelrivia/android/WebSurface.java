/*
 * Wraps a Surface for drawing: GetCanvas locks all of it, and each canvas must go back through
 * UnlockAndPostCanvas before the next lock.
 */
package com.pelrivia.android;

import android.graphics.Canvas;
import android.view.Surface;

public class WebSurface {
    private final Surface surface;

    public WebSurface(Surface surface) {
        this.surface = surface;
    }

    public Canvas GetCanvas() {
        return surface.lockCanvas(null);
    }

    public void UnlockAndPostCanvas(Canvas canvas) {
        surface.unlockCanvasAndPost(canvas);
    }
}
