/*
 * Draws a six-sector prize wheel on a SurfaceView from a separate thread. surfaceCreated sets up
 * the paints, bounds and icons and starts a loop that calls drawFrame about every 50ms until
 * surfaceDestroyed clears running. Each frame draws the coloured sectors with their labels along
 * the arc and their icons, then advances startAngle by speed. speed is written by a decelerating
 * animator on the UI thread and read by the drawing thread. Once speed equals 3 and the animator
 * has stopped, alignToTarget runs each frame until the sector at the top is targetIndex, then sets
 * speed to 0 and calls the listener on the UI thread.
 */
package net.evvolor.power.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.evvolor.power.R;
import net.evvolor.power.util.AnimatorFactory;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.DensityUtil;

public class LuckyPanView extends SurfaceView implements SurfaceHolder.Callback,Runnable{

    /**
     * Must match the lengths of labels, colors and iconResIds, since all three are indexed from 0
     * to count - 1.
     */
    private int count = 6;
    private Paint arcPaint;
    private RectF wheelBounds = new RectF();

    private int targetIndex;
    private OnFinishListener listener;

    /**
     * volatile because the drawing thread advances it while other threads may read it.
     */
    private volatile float startAngle = 0; //转盘起始角度

    private String[]     labels  = {"高档单反", "线下座谈", "爱拍德","免费试用","苹果手机","恭喜发财"};
    private float        textSize    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
    private Paint        textPaint;// 绘制文字画笔

    private int diameter;
    private volatile boolean running;
    private Thread thread;
    private Canvas canvas;
    private int paddingStart;
    private Paint backgroundPaint;
    private int center;

    private Bitmap[] icons;

    private int[] colors = {0xFFFFC300, 0xFFF17E01, 0xFFFFC300, 0xFFF17E01, 0xFFFFC300, 0xFFF17E01};

    private int[] iconResIds = {
        R.drawable.icon_dblens,R.drawable.icon_offline,R.drawable.icon_canon,
            R.drawable.icon_free,R.drawable.icon_iphone,R.drawable.icon_redpocket
    };

    private SurfaceHolder holder;
    private volatile double speed;

    /**
     * Each animated value is copied into speed; the drawing thread picks it up on its next frame.
     */
    Animator spinAnimator = AnimatorFactory.createDecelerateAnimator(getContext(), new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            speed = (float) animation.getAnimatedValue();
        }
    });

    public LuckyPanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(0xfff44336);
    }

    private void drawFrame() {
        try {
            canvas = holder.lockCanvas();
            if(canvas != null){
                drawBackground();
                float currentStartAngel = startAngle;
                // Integer division: 360 / 6 = 60 degrees per sector.
                float sweepAngle        = 360 / count;
                for (int i = 0; i < count; i++) {
                    arcPaint.setColor(colors[i]);
                    canvas.drawArc(wheelBounds, currentStartAngel, sweepAngle, true, arcPaint);
                    drawLabel(currentStartAngel,sweepAngle,labels[i]);
                    drawIcon(currentStartAngel,i);
                    currentStartAngel += sweepAngle;
                }

                // The wheel turns by speed degrees per frame, about 20 frames a second given the
                // pacing in run.
                startAngle += speed;
                if(speed <= 0.0){
                    speed =0.0;
                }

                // The exact comparison means alignment is tested only while speed is precisely 3
                // and the animator has stopped; the wheel keeps turning at that speed until the
                // test passes.
                if(speed == (float)3 && !spinAnimator.isRunning()){
                    alignToTarget(startAngle);
                }
            }
        }catch (Exception e){
            // A failed frame is only printed; the finally block still returns the canvas so the
            // surface is not left locked.
            e.printStackTrace();
        }finally {
            try {
                if(canvas != null){
                    holder.unlockCanvasAndPost(canvas);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void drawBackground() {
        canvas.drawColor(Color.WHITE);
        // The red disc is centred in the view with a radius of (width - left padding) / 2 minus
        // 9dp, framing the wheel.
        canvas.drawCircle(
            getMeasuredWidth() / 2,getMeasuredHeight() / 2,(
                getMeasuredWidth() - paddingStart) / 2- DensityUtil.dpToPx(getContext(),9),backgroundPaint
        );
    }

    private void drawIcon(float currentStartAngel, int i) {
        int      imgWidth = diameter / 8;
        // Adding 30 reaches the middle of a 60° sector, so this offset assumes count is 6.
        float    angle    = (float) ((currentStartAngel + 30) * (Math.PI / 180));
        // Icons sit at a quarter of the diameter from the centre. With a diameter of 400, that is
        // 100px out, and each icon is 50px wide.
        int      x        = (int) (center + diameter / 2 / 2 * Math.cos(angle));
        int      y        = (int) (center + diameter / 2 / 2 * Math.sin(angle));
        Rect     rect     = new Rect(x - imgWidth / 2, y - imgWidth / 2, x + imgWidth / 2, y + imgWidth / 2);
        canvas.drawBitmap(icons[i], null, rect, null);
    }

    private void drawLabel(float currentStartAngel, float sweepAngle, String label) {
        Path arcPath = new Path();
        arcPath.addArc(wheelBounds, currentStartAngel, sweepAngle);
        float textWidth = textPaint.measureText(label);
        textPaint.setAntiAlias(
            true);
        // The arc length of one sector is π·diameter/count; half of it minus half the text width
        // centres the label. With a diameter of 600 and text 80px wide, that is about 157 - 40 =
        // 117.
        float hOffset = (float) (diameter * Math.PI / count / 2 - textWidth / 2);// 水平偏移
        // Integer division gives diameter / 12, which pushes the text inward from the rim.
        float vOffset = diameter / 2 / 6;// 垂直偏移
        canvas.drawTextOnPath(label,arcPath,hOffset,vOffset,textPaint);
    }

    public void alignToTarget(float angle){
        // Equals (270 - angle) mod 360, the wheel-relative angle under 12 o'clock, which is 270°
        // on the canvas. With startAngle 100 it is 170, which falls in the range 120–180 of sector
        // 2.
        float finalAngle = (360 - (angle + 90) % 360);
        // A random margin in degrees keeps the stop away from the sector edges, so the finish
        // position varies within the sector.
        int jitter = CommonUtils.randomIntWithinRange(3,15);
        int sectionAngle = 360 / count;
        for(int i=0;i<count;i++){
            float startAngle=i * sectionAngle;
            float endAngle = startAngle + sectionAngle;
            if(i==targetIndex
                && finalAngle > (startAngle + jitter)
                && finalAngle < (endAngle - jitter)){
                // Setting speed to 0 halts the wheel on the next frame. The listener runs on the
                // UI thread and must be set, or this post throws.
                speed = 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish();
                    }
                });
                return;
            }
        }
    }

    public boolean isSpinning() {
        return speed != 0;
    }

    public void startSpin(OnFinishListener listener,int targetIndex){
        this.targetIndex = targetIndex;
        this.listener = listener;
        // Cancelling before starting restarts the deceleration from the beginning even when a spin
        // is already in progress.
        spinAnimator.cancel();
        spinAnimator.start();
        spinAnimator.addListener(animatorListener);
    }

    Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int min = Math.min(measuredWidth, measuredHeight);
        // The wheel diameter is the smaller side minus the horizontal padding; the view is then
        // forced to be square.
        diameter =min - getPaddingLeft() - getPaddingRight();
        paddingStart = getPaddingLeft();
        center = min / 2;
        setMeasuredDimension(min,min);
    }

    @Override
    public void run() {
        //不断绘制
        while (running){
            // Frames are paced to about 50ms: if a frame takes 12ms, the thread sleeps for the
            // remaining 38ms.
            long start = System.currentTimeMillis();
            drawFrame();
            long end = System.currentTimeMillis();
            if (end-start<50){
                try {
                    Thread.sleep(50-(end-start));
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void setLuckyListener(OnFinishListener listener){
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);
        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        // The left padding is used on both axes, so the square of side diameter starts at the same
        // inset horizontally and vertically.
        wheelBounds = new RectF(getPaddingLeft(), getPaddingLeft(), diameter+ getPaddingLeft(), diameter + getPaddingLeft());

        icons = new Bitmap[count];
        for (int i =0;i<count;i++){
            // Icons are decoded again each time the surface is created, in the same order as
            // labels and colors.
            icons[i] = BitmapFactory.decodeResource(getResources(),iconResIds[i]);
        }

        running = true;
        thread = new Thread(this);
        // A new drawing thread is started on each surface creation; surfaceDestroyed has already
        // waited for the previous one to exit.
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop stops after its current frame finishes; the thread is joined, so a quick
        // re-creation cannot find it still running.
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public interface OnFinishListener{
        void onFinish();
    }
}
