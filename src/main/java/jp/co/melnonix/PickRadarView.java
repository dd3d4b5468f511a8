/*
 * Draws a search radar on a SurfaceView. The radar image is scaled to the largest centered square,
 * the self marker sits in the middle, and a target marker is optionally placed by bearing and
 * normalized distance. drawRadar (bearing from two absolute angles) and drawRssi (distance from
 * signal strength) update the shared fields and redraw, but only between startRadar and stopRadar.
 * The public methods and draw are synchronized on the instance. Surface creation or resize
 * repaints the last state.
 */
package jp.co.melnonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 探索レーダーを SurfaceView に描画する.
 * 中央に自分、レーダー上に目標を、目標の方向(端末の向きに対する相対角度)と距離で描く.
 * 探索ライブラリのスレッドから呼ばれるため、描画は同期して行う.
 */
public class PickRadarView {
    /**
     * Top of the RSSI scale: drawRssi maps 255 to the center and 0 to the radar edge.
     */
    private static final int RSSI_MAX = 255;

    private final SurfaceHolder mHolder;
    private final Bitmap mRadar;
    private final Bitmap mMe;
    private final Bitmap mTarget;

    private boolean mRunning = false;
    private boolean mTargetVisible = false;
    private float mBearing = 0f; // 端末の向きから見た目標の方向(degree, 時計回り)
    private float mDistance = 0f; // 目標までの距離 0=中央～1=レーダーの縁

    public PickRadarView(Context context, SurfaceView surfaceView, int radarRes, int meRes, int targetRes) {
        mRadar = BitmapFactory.decodeResource(context.getResources(), radarRes);
        mMe = BitmapFactory.decodeResource(context.getResources(), meRes);
        mTarget = BitmapFactory.decodeResource(context.getResources(), targetRes);
        mHolder = surfaceView.getHolder();
        // Repaints when the surface appears or changes size, because draw paints nothing while no
        // canvas is available.
        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                draw();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                draw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public synchronized void startRadar() {
        mRunning = true;
        // A new start hides any target left over from the previous run.
        mTargetVisible = false;
        draw();
    }

    public synchronized void stopRadar() {
        // Leaves the last frame on screen; drawRadar and drawRssi are ignored until startRadar
        // runs again.
        mRunning = false;
    }

    /**
     * Unlike the draw methods, this works whether or not the radar is running.
     */
    public synchronized void clearRadar() {
        mTargetVisible = false;
        draw();
    }

    /**
     * 目標を描画する
     * @param absoluteAngle 目標の方向(絶対角度 degree)
     * @param power 目標までの距離(出力パワーの割合 1=遠い～0=近い)
     * @param angle 端末の向き(絶対角度 degree)
     */
    public synchronized void drawRadar(float absoluteAngle, float power, float angle) {
        if (!mRunning) {
            return;
        }
        // Relative bearing, clockwise from the device heading. For example, a target at 30 with
        // the device facing 350 gives -320, which sin/cos treat the same as 40.
        mBearing = absoluteAngle - angle;
        mDistance = power;
        mTargetVisible = true;
        draw();
    }

    /**
     * 発見後、RSSI(電波の強さ)で目標までの距離を描画する
     * @param rssi RSSI 0～255, -1 は読めなかった(目標を消す)
     */
    public synchronized void drawRssi(int rssi) {
        if (!mRunning) {
            return;
        }
        // Any negative value hides the target; the distance is still computed. For example, 255
        // gives 0 (center), 0 gives 1 (edge) and 128 gives about 0.498.
        mTargetVisible = (rssi > -1);
        mDistance = (float) (RSSI_MAX - rssi) / RSSI_MAX;
        draw();
    }

    private synchronized void draw() {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas == null) {
            return; // Surface 未作成
        }
        try {
            canvas.drawColor(Color.WHITE);
            // For a 1080x1920 surface the square is 1080 wide, centered at (540, 960).
            int size = Math.min(canvas.getWidth(), canvas.getHeight());
            float cx = canvas.getWidth() / 2f;
            float cy = canvas.getHeight() / 2f;
            Rect dst = new Rect((int) (cx - size / 2f), (int) (cy - size / 2f), (int) (cx + size / 2f), (int) (cy + size / 2f));
            canvas.drawBitmap(mRadar, null, dst, null);
            canvas.drawBitmap(mMe, cx - mMe.getWidth() / 2f, cy - mMe.getHeight() / 2f, null);
            if (mTargetVisible) {
                double rad = Math.toRadians(mBearing);
                // The usable radius is reduced by the marker's larger side, so distance 1 keeps
                // the marker inside the square. For example, size 1080, a 60 px marker and
                // distance 0.5 give r = 255.
                float r = mDistance * (size - Math.max(mTarget.getWidth(), mTarget.getHeight())) / 2f;
                // Bearing 0 points straight up (y decreases) and 90 points right, which matches
                // clockwise degrees.
                float x = cx + (float) (r * Math.sin(rad));
                float y = cy - (float) (r * Math.cos(rad));
                canvas.drawBitmap(mTarget, x - mTarget.getWidth() / 2f, y - mTarget.getHeight() / 2f, null);
            }
        } finally {
            // Placed in finally so the locked canvas is posted even if drawing throws.
            mHolder.unlockCanvasAndPost(canvas);
        }
    }
}
