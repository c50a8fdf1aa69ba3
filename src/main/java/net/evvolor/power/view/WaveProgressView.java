/*
 * Draws a circular progress gauge: a translucent disc, a wave-topped fill whose height is the
 * progress share of the diameter, a border stroke, a thin inner ring, a percent label and a tip
 * label. Colors, text size and tip text come from styled attributes at construction. onMeasure
 * fixes a square size, sets center and may shrink radius, and onDraw and buildWavePath rely on
 * both. Each draw rebuilds the wave path and, while animating is set, posts a delayed message
 * whose handler shifts the wave phase and invalidates, so draws and ticks drive each other in a
 * loop.
 */
package net.evvolor.power.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.evvolor.power.R;

public class WaveProgressView extends View {
    /**
     * Starts at 100dp; onMeasure may lower it so the circle plus its border fits the measured
     * square, and nothing raises it again.
     */
    private int radius = dipToPx(100);
    private int strokeWidth = dipToPx(10);

    private Paint borderPaint;
    private Paint backgroundPaint;
    private Paint wavePaint;
    private Paint ringPaint;
    private Paint percentPaint;
    private Paint tipPaint;
    private int ringWidth;

    /**
     * Percent of the circle's diameter that the wave fills, used as given, so 30 fills the lower
     * 30% of the height.
     */
    private int progress = 30;
    /**
     * Set only by onMeasure; because the view is square, it serves as both the x and y center.
     */
    private int center;
    private Rect percentBounds = new Rect();
    private Rect tipBounds = new Rect();
    private Path wavePath = new Path();

    // advances the wave phase and redraws on every tick
    private final Handler waveHandler = new Handler() {

        @Override
        public void handleMessage( Message msg ) {
            super.handleMessage( msg );

            // Each tick moves the phase 3 units and wraps it to 0 once it passes 10000, so the
            // float stays small.
            waveOffset = waveOffset + 3;
            if ( waveOffset > 10000 ) {
                waveOffset = 0;
            }
            invalidate();
        }
    };

    private float waveOffset = 0f;
    private double amplitude = 5;
    private String tipInfoText;
    private boolean animating = true;

    public WaveProgressView(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }

    public WaveProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        initFromAttributes( context, attrs );
    }

    private void buildWavePath( int progress ) {
        wavePath.reset();

        float x1, h;
        float arcStartAngle, arcSweepAngle;
        // From 50% upward the surface is above the center, so the angle a above the horizontal is
        // asin((h - r) / r). With r = 100 and progress 75: h = 150, a = 30, x1 ≈ 86.6, and the arc
        // starts at -30 and sweeps 240 degrees around the bottom. At progress 25: h = 50, a =
        // acos(0.5) = 60, x1 ≈ 86.6, and the arc runs from 30 for 120 degrees.
        if ( progress >= 50 ) {
            h = radius * 2 * ( 1.0f * progress / 100 );
            float a = (float) ( Math.asin( ( h - radius ) * 1.0f / radius ) * 180 / Math.PI );
            x1 = (float) ( radius * Math.cos( Math.PI * a / 180 ) );
            arcSweepAngle = 180 + a * 2;
            arcStartAngle = -a;
        } else {
            h = radius * 2 * ( 1.0f * progress / 100 );
            float a = (float) ( Math.acos( ( radius - h ) * 1.0f / radius ) * 180 / Math.PI );
            x1 = (float) ( radius * Math.sin( Math.PI * a / 180 ) );
            arcSweepAngle = a * 2;
            arcStartAngle = 90 - a;
        }
        // x1 is half the chord where the surface meets the circle, so the wave spans from center -
        // x1 to center + x1.
        int startX = (int) ( center - x1 );

        //draw waves
        for ( int x = 0; x < ( x1 * 2 ); x++ ) {
            // The baseline 2r - h is the surface's distance from the circle's top, and
            // center - radius shifts it into view coordinates, where the centred circle's box starts.
            float y = (float) ( amplitude * Math.sin( ( x * 1.5f + waveOffset ) / radius * Math.PI ) )
                    + ( radius * 2 - h ) + center - radius;
            // Later points use one-pixel quadTo segments with the control point on the sample
            // itself. With r = 100 the sine repeats every 2r / 1.5 ≈ 133 px and rises 5 px.
            if ( x == 0 ) {
                wavePath.moveTo( startX + x, y );
            } else {
                wavePath.quadTo( startX + x, y, startX + x + 1, y );
            }
        }

        RectF arcRect = new RectF( center - radius, center - radius, center + radius, center + radius );
        // arcTo joins the wave's right end to the arc start with a line, follows the circle round
        // the bottom, and close joins the left end back to the first wave point.
        wavePath.arcTo( arcRect, arcStartAngle, arcSweepAngle );
        wavePath.close();
    }

    private int dipToPx( int dp ) {
        return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics() );
    }

    private void initFromAttributes( Context context, AttributeSet attrs ) {
        // Defaults below apply when an attribute is absent.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.L1 );
        int waveColor = a.getColor( R.styleable.L1_wpv_waveColor, 0xff45a348 );
        int backgroundColor = a.getColor( R.styleable.L1_wpv_backgroundColor, 0x9045a348 );
        int borderColor = a.getColor( R.styleable.L1_wpv_borderColor, 0xff4caf50 );
        int progerssTextColor = a.getColor( R.styleable.L1_wpv_progressText, Color.WHITE );
        int progerssTextSize = a.getDimensionPixelOffset( R.styleable.L1_wpv_progressTextSize, spToPx( 40 ) );
        tipInfoText = a.getString( R.styleable.L1_wpv_tipText );
        a.recycle();

        // Falls back to a string resource when the tip attribute is missing or empty.
        if ( TextUtils.isEmpty( tipInfoText ) ) {
            tipInfoText = context.getString( R.string.tip_info_text );
        }

        // border
        ringWidth = dipToPx( 1 );
        borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        borderPaint.setDither( true );
        borderPaint.setColor( borderColor );
        borderPaint.setStyle( Paint.Style.STROKE );
        borderPaint.setStrokeWidth( strokeWidth );
        // ring
        ringPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        ringPaint.setDither( true );
        ringPaint.setColor( 0xf0ffffff );
        ringPaint.setStyle( Paint.Style.STROKE );
        ringPaint.setStrokeWidth( ringWidth );

        backgroundPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        backgroundPaint.setDither( true );
        backgroundPaint.setColor( backgroundColor );
        backgroundPaint.setStyle( Paint.Style.FILL );

        percentPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        percentPaint.setDither( true );
        percentPaint.setColor( progerssTextColor );
        percentPaint.setTextSize( progerssTextSize );

        tipPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        tipPaint.setDither( true );
        tipPaint.setColor( progerssTextColor );
        tipPaint.setTextSize( spToPx( 15 ) );
        // Tip bounds are cached here and in setTipInfoText, because onDraw centers the tip with
        // them.
        tipPaint.getTextBounds( tipInfoText, 0, tipInfoText.length(), tipBounds );

        wavePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        wavePaint.setDither( true );
        wavePaint.setColor( waveColor );
        wavePaint.setStyle( Paint.Style.FILL );
    }

    private int spToPx( int sp ) {
        return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics() );
    }

    /**
     * Layers are painted in order, so the border is drawn at radius + strokeWidth / 2 with its
     * inner edge on the disc, over the wave, and the text goes on top.
     */
    @Override
    protected void onDraw( Canvas canvas ) {
        // background
        canvas.drawCircle( center, center, radius, backgroundPaint );

        // wave
        buildWavePath( progress );
        canvas.drawPath( wavePath, wavePaint );

        // border
        canvas.drawCircle( center, center, radius + strokeWidth / 2, borderPaint );

        // ring
        canvas.drawCircle( center, center, radius + dipToPx( 2 ) - ringWidth, ringPaint );

        // percent text
        String text = progress + "%";
        // Measured on every draw because the label changes with progress; the baseline at (height
        // + textHeight) / 2 centers it vertically.
        percentPaint.getTextBounds( text, 0, text.length(), percentBounds );
        canvas.drawText( text, ( getWidth() - percentBounds.width() ) / 2,
                ( getHeight() + percentBounds.height() ) / 2, percentPaint );

        // tip
        canvas.drawText( tipInfoText, ( getWidth() - tipBounds.width() ) / 2,
                ( getHeight() / 3 + percentBounds.height() ) / 2, tipPaint );

        // animation
        if ( animating ) {
            // Posting again 10 ms after each draw keeps the tick/redraw loop running.
            waveHandler.sendEmptyMessageDelayed( 10, 10 );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        if ( widthMode != MeasureSpec.EXACTLY ) {
            // Non-exact modes fall back to the diameter plus two border widths, 220dp with the
            // defaults.
            widthSize = radius * 2 + strokeWidth * 2;
        }
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        if ( heightMode != MeasureSpec.EXACTLY ) {
            heightSize = radius * 2 + strokeWidth * 2;
        }

        int size = Math.min( widthSize, heightSize );
        setMeasuredDimension( size, size );
        center = size / 2;
        // If half the side cannot hold radius plus border, the radius shrinks: a 200 px square
        // with a 30 px border gives center 100 and radius 70.
        if ( center <= radius + strokeWidth ) {
            radius = center - strokeWidth;
        }
    }

    public void setProgress( int progress ) {
        this.progress = progress;
        invalidate();
    }

    public void setTipInfoText( String tipInfoText ) {
        this.tipInfoText = tipInfoText;
        // Re-measured so onDraw centers the new text correctly.
        tipPaint.getTextBounds( tipInfoText, 0, tipInfoText.length(), tipBounds );
        invalidate();
    }

    public void setWaveColor( int waveColor ) {
        // No invalidate here; the color shows on the next draw, which the animation loop supplies
        // while animating.
        wavePaint.setColor( waveColor );
    }
}
