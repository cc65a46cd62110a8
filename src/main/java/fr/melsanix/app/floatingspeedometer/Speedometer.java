/*
 * Renders the current speed in one of five visual themes into a view supplied by the caller.
 * setVisualTheme records the theme and the view and switches between the text layout used by the
 * digital theme and the image layout used by the others. dispSpeed then dispatches on the theme,
 * and each image theme paints a 512-pixel square bitmap that the ImageView scales to the user's
 * size. One bitmap and five Paint objects are shared by every drawing method, so each method
 * resets the Paint settings it relies on, and each new drawing overwrites the previous one. Size,
 * opacity and background colour come from the application's preferences.
 */
package fr.melsanix.app.floatingspeedometer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Speedometer {
    /**
     * Theme codes matched by dispSpeed. THM_UNSPECIFYED is the initial value, matches no case and
     * only produces an error log.
     */
    public static final int THM_UNSPECIFYED = 0;
    public static final int THM_EURO = 1; // Euro style
    public static final int THM_ANALOGIC = 2; // Analogic style
    public static final int THM_US = 3; // US style
    public static final int THM_DIGITAL = 4; // Digital style
    public static final int THM_CONTROL = 5; // Speed Control plate
    /**
     * Shared drawing surface reused by every theme. It is created on first use and cleared before
     * each drawing, so any ImageView given it shows whatever was drawn last.
     */
    Bitmap bitmap = null;
    int canvasSize = 512;
    private Bitmap analogBitmap;
    private final Paint redPaint;
    private final Paint whitePaint;
    private final Paint blackPaint;
    private final Paint greenPaint;
    private final Paint yellowPaint;
    private SpeedometerApplication application;
    private int theme = THM_UNSPECIFYED;
    private int size = 200;
    private View speedView;
    private int bgColor;
    private int alpha;

    public Speedometer(SpeedometerApplication app)
    {
        application = app;

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setAntiAlias(true);

        redPaint.setTypeface(Typeface.createFromAsset(application.getAssets(), "fonts/digital-7_mono.ttf"));

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);

        whitePaint.setTypeface(Typeface.createFromAsset(application.getAssets(), "fonts/digital-7_mono.ttf"));

        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setAntiAlias(true);

        yellowPaint = new Paint();
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setAntiAlias(true);

        blackPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        size = application.getSize();
        alpha = getAlpha();
        bgColor = application.getPref("BGCOLOR", 0xc4dddddd);
    }

    public int getSize()
    {
        if (size == -1)
            size = application.getSize();

        return size;
    }

    public void setSize(int newSize) {
        // Sizes at or below 100 are raised to 100, the same as the stored default. For example, 60
        // is persisted as 100.
        if (newSize <= 100)
            newSize = 100;

        application.setSize(newSize);
        size = newSize;
    }

    /**
     * Must be called before setBackgroundColor or setSpeedClickListener, because both read the
     * speedView stored here.
     */
    public void setVisualTheme(int theme, View speedView)
    {
        this.theme = theme;
        this.speedView = speedView;

        View light = speedView.findViewById(R.id.speed_light_on);
        View bmp = speedView.findViewById(R.id.speed_bitmap_on);

        // The digital theme shows the text layout and hides the bitmap layout. Every other code,
        // including unknown ones, does the reverse.
        if (theme == THM_DIGITAL) {
            light.setVisibility(View.VISIBLE);
            bmp.setVisibility(View.GONE);
        } else {
            light.setVisibility(View.GONE);
            bmp.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The four image themes differ only in which generator fills the bitmap. Each sets the
     * ImageView to size×size, so the 512-pixel plate is scaled to the preferred size.
     */
    private void dispSpeedEuro(int speed, View view)
    {
        ImageView iv_bitmap_off = view.findViewById(R.id.iv_bmp);
        Log.e("SPEEDOMETER", "Size : "+size+"x"+size);
        iv_bitmap_off.setImageBitmap(getEuroBitmapSpeed(speed));
        iv_bitmap_off.getLayoutParams().width = size;
        iv_bitmap_off.getLayoutParams().height = size;
        iv_bitmap_off.requestLayout();
    }

    private void dispSpeedAnalogic(int speed, View view)
    {
        ImageView iv_bitmap_off = view.findViewById(R.id.iv_bmp);
        Log.e("SPEEDOMETER", "Size : "+size+"x"+size);
        iv_bitmap_off.setImageBitmap(getAnalogBitmapSpeed(speed));
        iv_bitmap_off.getLayoutParams().width = size;
        iv_bitmap_off.getLayoutParams().height = size;
        iv_bitmap_off.requestLayout();
    }

    private void dispSpeedUs(int speed, View view)
    {
        ImageView iv_bitmap_off = view.findViewById(R.id.iv_bmp);
        Log.e("SPEEDOMETER", "Size : "+size+"x"+size);
        iv_bitmap_off.setImageBitmap(getUsBitmapSpeed(speed));
        iv_bitmap_off.getLayoutParams().width = size;
        iv_bitmap_off.getLayoutParams().height = size;
        iv_bitmap_off.requestLayout();
    }

    private void dispSpeedControl(int speed, View view)
    {
        ImageView iv_bitmap_off = view.findViewById(R.id.iv_bmp);
        Log.e("SPEEDOMETER", "Size : "+size+"x"+size);
        iv_bitmap_off.setImageBitmap(getControlBitmapSpeed(speed));
        iv_bitmap_off.getLayoutParams().width = size;
        iv_bitmap_off.getLayoutParams().height = size;
        iv_bitmap_off.requestLayout();
    }




    private Bitmap getEuroBitmapSpeed(int speed)
    {
        int delta;

        if (bitmap == null)
            bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.TRANSPARENT);

        // With canvasSize 512, delta2 is 51 and mid is 256. The white disc has radius 205, and the
        // 51-wide red ring is centred on that same radius, so its inner half overlaps the disc
        // edge.
        int delta2 = canvasSize / 10;
        int mid = canvasSize / 2;

        Canvas canvas = new Canvas(bitmap);

        whitePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mid, mid, (canvasSize / 2) - delta2, whitePaint);

        // The control theme leaves a dash effect on the shared redPaint; clearing it here keeps
        // this ring solid.
        redPaint.setPathEffect(null);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(delta2);
        canvas.drawCircle(canvasSize/2, canvasSize/2, (canvasSize/2)-(delta2), redPaint);

        Typeface callFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        blackPaint.setTypeface(callFont);
        blackPaint.setTextAlign(Paint.Align.CENTER);
        blackPaint.setTextSize(mid * 3 / 4);

        Rect bounds = new Rect();
        // This is the height of one digit at text size 192 (256*3/4). Moving the baseline down by
        // half of it centres the digits vertically on the disc.
        blackPaint.getTextBounds("0", 0, 1, bounds);
        delta = bounds.height();

        // A speed of -1 means no reading and is drawn as dashes, as in the other themes.
        if (speed == -1)
            canvas.drawText("--", mid, mid + (delta / 2), blackPaint);
        else
            canvas.drawText("" + speed, mid, mid + (delta / 2), blackPaint);

        return bitmap;
    }

    private Bitmap getUsBitmapSpeed(int speed)
    {
        int delta;

        if (bitmap == null)
            bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.TRANSPARENT);

        // delta2 is 17 here, giving a thin border. The plate spans x 51 to 460 over the full
        // height, is filled white, then outlined in black with radius-15 corners.
        int delta2 = canvasSize / 30;
        int mid = canvasSize / 2;

        Canvas canvas = new Canvas(bitmap);

        whitePaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(canvasSize/10, 0, 9*canvasSize/10, canvasSize), 15, 15, whitePaint);

        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeWidth(delta2);
        canvas.drawRoundRect(new RectF(canvasSize/10, 0, 9*canvasSize/10, canvasSize), 15, 15, blackPaint);

        Typeface callFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        blackPaint.setTypeface(callFont);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setTextAlign(Paint.Align.CENTER);
        blackPaint.setTextSize(mid * 3 / 4);

        Rect bounds = new Rect();
        blackPaint.getTextBounds("0", 0, 1, bounds);
        delta = bounds.height();

        if (speed == -1)
            canvas.drawText("--", mid, canvasSize - (delta / 2), blackPaint);
        else
            canvas.drawText("" + speed, mid, canvasSize - (delta / 2), blackPaint);


        // The title lines use a smaller 102-pixel font but are placed using delta, the digit
        // height measured at the larger size. So SPEED and LIMIT have their baselines at 0.8 and
        // 1.6 of that height from the top.
        blackPaint.setTextSize(canvasSize * 2/10);
        callFont = Typeface.create("sans-serif", Typeface.BOLD);
        blackPaint.setTypeface(callFont);

        canvas.drawText("SPEED", mid, delta*4/5, blackPaint);
        canvas.drawText("LIMIT", mid, delta*8/5, blackPaint);

        return bitmap;
    }

    private Bitmap getControlBitmapSpeed(int speed)
    {
        int delta;

        if (bitmap == null)
            bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.TRANSPARENT);

        // delta2 is 51, so the dash pattern alternates 102 pixels of red and 102 of gap along a
        // 51-wide border. The black rectangle, inset by 25, then covers the inner half of that
        // stroke, leaving a dashed frame around a black panel.
        int delta2 = canvasSize / 10;
        int mid = canvasSize / 2;

        Canvas canvas = new Canvas(bitmap);

        whitePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(0, 0, canvasSize, canvasSize), whitePaint);

        redPaint.setPathEffect(new DashPathEffect(new float[]{2*delta2, 2*delta2}, 0 ));
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(delta2);
        canvas.drawRect(new RectF(0, 0, canvasSize, canvasSize), redPaint);

        blackPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(delta2/2, delta2/2, canvasSize-(delta2/2), canvasSize-(delta2/2)), blackPaint);

        Typeface callFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        blackPaint.setTypeface(callFont);
        blackPaint.setStyle(Paint.Style.FILL);

        yellowPaint.setTextAlign(Paint.Align.CENTER);
        yellowPaint.setTextSize(canvasSize * 25/100);
        callFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        yellowPaint.setTypeface(callFont);

        // Yellow title at text size 128 (25% of 512), with its baseline at 153, which is three
        // times delta2.
        canvas.drawText("SPEED", mid, delta2*3, yellowPaint);

        greenPaint.setTypeface(Typeface.createFromAsset(application.getAssets(), "fonts/speed.ttf"));
        greenPaint.setTextSize(delta2);
        greenPaint.setTextAlign(Paint.Align.RIGHT);

        Rect bounds = new Rect();
        greenPaint.getTextBounds("0", 0, 1, bounds);
        delta = bounds.height();

        // The speed is right-aligned to x 437 with its baseline at y 437 (512 minus 3*25), in
        // 51-pixel green text near the bottom-right corner.
        if (speed == -1)
            canvas.drawText("--", canvasSize - 3*(delta2/2), canvasSize - 3*(delta2/2), greenPaint);
        else
            canvas.drawText("" + speed, canvasSize - 3*(delta2/2), canvasSize - 3*(delta2/2), greenPaint);


        return bitmap;
    }

    private Bitmap getAnalogBitmapSpeed(int speed)
    {
        int delta;

        if (this.bitmap == null)
            this.bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);

        this.bitmap.eraseColor(Color.TRANSPARENT);

        // Load base image
        if (analogBitmap == null)
            analogBitmap = BitmapFactory.decodeResource(application.getResources(), R.drawable.speedometer_without_needle);

        int delta2 = canvasSize / 10;
        int mid = canvasSize / 2;

        Canvas canvas = new Canvas(bitmap);

        // Draw base image
        canvas.drawBitmap(analogBitmap,
                null,
                new Rect(0, 0, canvasSize, canvasSize),
                redPaint);

        // Load rotated part
        Bitmap needleBitmap = BitmapFactory.decodeResource(application.getResources(), R.drawable.speedometer_needle);
        Matrix matrix = new Matrix();
        int bmWidth = needleBitmap.getWidth();
        int bmHeight = needleBitmap.getHeight();

        float scale = canvasSize;

        // The needle image is rotated by speed degrees about its own centre, then scaled to fill
        // the 512-pixel canvas. Because rotation comes first, that centre lands on the canvas
        // centre at 256,256. Positive angles turn clockwise on screen, so a speed of 90 gives a
        // quarter turn.
        matrix.postRotate(speed, bmWidth / 2, bmHeight / 2); // rotate
        float scaleW = scale / bmWidth;
        float scaleH = scale / bmHeight;

        matrix.postScale(scaleW, scaleH); // scale

        canvas.drawBitmap(needleBitmap,
                matrix,
                redPaint);

        // Load custom fonts
        whitePaint.setTypeface(Typeface.createFromAsset(application.getAssets(), "fonts/digit.ttf"));

        whitePaint.setTextAlign(Paint.Align.RIGHT);
        whitePaint.setTextSize(canvasSize / 15);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.LTGRAY);
        // A faint light-grey 888 is drawn at alpha 35, at the same right-aligned anchor as the
        // speed. The paint is then restored to opaque white for the real digits, which matters
        // because whitePaint also fills the Euro and US backgrounds.
        whitePaint.setAlpha(35);

        Rect bounds = new Rect();
        whitePaint.getTextBounds("0", 0, 1, bounds);
        delta = bounds.height();

        canvas.drawText("888", mid + (delta * 5 / 6), mid + (delta / 2), whitePaint);

        whitePaint.setColor(Color.WHITE);
        whitePaint.setAlpha(0xff);

        if (speed == -1)
            canvas.drawText("---", mid + (delta * 5 / 6), mid + (delta / 2), whitePaint);
        else
            canvas.drawText("" + speed, mid + (delta * 5 / 6), mid + (delta / 2), whitePaint);

        // Both source bitmaps are recycled after drawing. Setting analogBitmap to null makes the
        // next call decode the base image again rather than use a recycled bitmap.
        needleBitmap.recycle();
        analogBitmap.recycle();
        analogBitmap = null;

        return bitmap;
    }

    /**
     * TextView.setTextSize takes scaled pixels, so size 200 gives 20+28 = 48. The size/4 padding
     * on the left and top moves the text right and down.
     */
    private void dispSpeedLight(int speed, View view, String unit) {
        TextView speedLight = view.findViewById(R.id.tv_current_speed_light);

        speedLight.setTypeface(Typeface.createFromAsset(application.getAssets(), "fonts/digital-7_mono.ttf"));

        View bgLayout = view.findViewById(R.id.rl_light);
        bgLayout.setBackgroundColor(bgColor);

        speedLight.setTextSize(20 + (size / 7));

        if (speed < 0)
            speedLight.setText("--"+unit);
        else
            speedLight.setText(String.valueOf(speed)+unit);


        speedLight.setPadding(size / 4, size / 4, 0, 0);

        speedLight.requestLayout();

        // A Euro plate reading 130 is drawn at half the display size for the maximum-speed image.
        // It uses the shared bitmap, so this drawing lasts only until the next generator call.
        ImageView iv_bitmap_max = view.findViewById(R.id.iv_max);
        iv_bitmap_max.setImageBitmap(getEuroBitmapSpeed(130));
        iv_bitmap_max.getLayoutParams().width = size / 2;
        iv_bitmap_max.getLayoutParams().height = size/2;
        iv_bitmap_max.requestLayout();
    }

    /**
     * unit is used only by the digital theme. After the theme draws, the stored opacity is applied
     * to the bitmap ImageView whenever the view holds one, so a changed alpha takes effect on the
     * next call.
     */
    public void dispSpeed(int speed, View view, String unit)
    {
        ImageView iv_bitmap_off;

        switch (theme) {
            case THM_EURO:
                dispSpeedEuro(speed, view);
                break;

            case THM_ANALOGIC:
                dispSpeedAnalogic(speed, view);
                break;

            case THM_US:
                dispSpeedUs(speed, view);
                break;

            case THM_DIGITAL:
                dispSpeedLight(speed, view, unit);
                break;

            case THM_CONTROL:
                dispSpeedControl(speed, view);
                break;

            default:
                Log.e("STOPWATCH", "Error, wrong theme "+theme);
        }

        iv_bitmap_off = view != null ? view.findViewById(R.id.iv_bmp) : null;

        if (iv_bitmap_off != null)
            iv_bitmap_off.setAlpha(alpha);
    }

    /**
     * Also updates the field, so later dispSpeedLight calls repaint with this colour. The colour
     * is not saved to preferences here.
     */
    public void setBackgroundColor(int color)
    {
        bgColor = color;
        View bgLayout = speedView.findViewById(R.id.rl_light);
        bgLayout.setBackgroundColor(bgColor);
    }

    /**
     * Reads the stored opacity, 255 if none was saved, and refreshes the field as a side effect.
     */
    public int getAlpha() {
        alpha = application.getPref("ALPHA", 255);
        return alpha;
    }

    /**
     * Values below 50 are raised to 50, so 20 is saved as 50. The new value reaches the view only
     * on the next dispSpeed.
     */
    public void setAlpha(int alpha) {
        if (alpha < 50)
            alpha = 50;

        this.alpha = alpha;
        application.savePref("ALPHA", this.alpha);
    }

    /**
     * A click on the maximum-speed image asks the service to switch to the US theme. This needs
     * speedView, which setVisualTheme sets.
     */
    public void setSpeedClickListener(SpeedometerService speedometerService) {

        ImageView iv_bitmap_max = speedView.findViewById(R.id.iv_max);
        iv_bitmap_max.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TEST", "Clic on speed max");
                speedometerService.setView(THM_US);

            }
        });
    }
}
