/*
 * Renders the floating layout with Speedometer directly, outside the service, and checks real
 * pixels under the NATIVE graphics mode. draw sets a theme, renders a speed and returns the bitmap
 * in iv_bmp, so pixel probes read what each plate style painted. The other tests check that size,
 * opacity and background colour are stored in or read from the app's preferences, and that the
 * lower bounds on size and opacity hold.
 */
package fr.melsanix.app.floatingspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The floating layout drawn by Speedometer, with real pixels and the asset fonts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedometerTest {
    /**
     * Expected ARGB pixel values of the analogue needle and dial.
     */
    private static final int NEEDLE = 0xffff9800;
    private static final int DIAL = 0xff1a237e;
    private final SpeedometerApplication app = (SpeedometerApplication) RuntimeEnvironment.getApplication();
    private final View view = LayoutInflater.from(app).inflate(R.layout.floating_speedometer, null);
    private final ImageView bitmapView = view.findViewById(R.id.iv_bmp);

    private Bitmap draw(Speedometer speedometer, int theme, int speed) {
        speedometer.setVisualTheme(theme, view);
        speedometer.dispSpeed(speed, view, "km/h");
        // The cast assumes the theme put a BitmapDrawable in iv_bmp; the text style leaves it
        // empty.
        return ((BitmapDrawable) bitmapView.getDrawable()).getBitmap();
    }

    private int background() {
        return ((ColorDrawable) view.findViewById(R.id.rl_light).getBackground()).getColor();
    }

    @Test
    public void eachStyleDrawsItsOwnPlate() {
        Speedometer speedometer = new Speedometer(app);
        speedometer.setVisualTheme(Speedometer.THM_UNSPECIFYED, view);
        speedometer.dispSpeed(50, view, "km/h");
        assertNull(bitmapView.getDrawable());
        // Theme 0 is rejected with a log line, and nothing is drawn.
        assertTrue(ShadowLog.getLogsForTag("STOPWATCH").get(0).msg.contains("wrong theme 0"));

        // One fixed pixel is probed for each style: the colour that style paints there at speed
        // 50.
        assertEquals(Color.RED, draw(speedometer, Speedometer.THM_EURO, 50).getPixel(256, 51));
        assertEquals(Color.BLACK, draw(speedometer, Speedometer.THM_US, 50).getPixel(256, 4));
        assertEquals(Color.RED, draw(speedometer, Speedometer.THM_CONTROL, 50).getPixel(5, 5));
        // At 0 the needle crosses (256,100). At 90 that pixel shows the dial and the needle
        // reaches (400,256) instead.
        assertEquals(NEEDLE, draw(speedometer, Speedometer.THM_ANALOGIC, 0).getPixel(256, 100));
        Bitmap turned = draw(speedometer, Speedometer.THM_ANALOGIC, 90);
        assertEquals(DIAL, turned.getPixel(256, 100));
        assertEquals(NEEDLE, turned.getPixel(400, 256));

        speedometer.setVisualTheme(Speedometer.THM_DIGITAL, view);
        speedometer.dispSpeed(-1, view, "km/h");
        // The digital style shows the text container and hides the bitmap one, and -1 reads as
        // "--".
        assertEquals(View.VISIBLE, view.findViewById(R.id.speed_light_on).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.speed_bitmap_on).getVisibility());
        assertEquals("--km/h", ((TextView) view.findViewById(R.id.tv_current_speed_light)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.iv_max)).getDrawable());
    }

    @Test
    public void sizeIsStoredAtLeast100AndLaysOutTheBitmaps() {
        Speedometer speedometer = new Speedometer(app);
        // The default size is 100, and a size of 80 is raised to that minimum when stored.
        assertEquals(100, speedometer.getSize());
        speedometer.setSize(80);
        assertEquals(100, app.getSize());
        speedometer.setSize(300);
        assertEquals(300, app.getPref("SIZE", 0));

        // Bitmap styles lay out iv_bmp at size by size, here 300 by 300. The digital max plate is
        // half that, 150.
        draw(speedometer, Speedometer.THM_EURO, 50);
        assertEquals(300, bitmapView.getLayoutParams().width);
        assertEquals(300, bitmapView.getLayoutParams().height);
        speedometer.setVisualTheme(Speedometer.THM_DIGITAL, view);
        speedometer.dispSpeed(50, view, "km/h");
        assertEquals(150, view.findViewById(R.id.iv_max).getLayoutParams().width);
    }

    @Test
    public void opacityIsStoredAtLeast50AndAppliedAfterEachRender() {
        Speedometer speedometer = new Speedometer(app);
        // Alpha starts at 255. A value of 20 is raised to the minimum 50, saved under ALPHA, and
        // applied to the image after the render.
        assertEquals(255, speedometer.getAlpha());
        speedometer.setAlpha(20);
        assertEquals(50, app.getPref("ALPHA", 0));

        draw(speedometer, Speedometer.THM_US, 50);
        assertEquals(50, bitmapView.getImageAlpha());
    }

    @Test
    public void backgroundColourComesFromPreferencesAndIsNotSaved() {
        Speedometer speedometer = new Speedometer(app);
        speedometer.setVisualTheme(Speedometer.THM_DIGITAL, view);
        speedometer.dispSpeed(50, view, "km/h");
        // With nothing saved, the layout gets 0xc4dddddd. setBackgroundColor repaints at once but
        // leaves BGCOLOR unset, so it still reads 0.
        assertEquals(0xc4dddddd, background());
        speedometer.setBackgroundColor(Color.BLUE);
        assertEquals(Color.BLUE, background());
        assertEquals(0, app.getPref("BGCOLOR", 0));

        // A BGCOLOR saved in preferences is picked up by a Speedometer created afterwards.
        app.savePref("BGCOLOR", Color.YELLOW);
        speedometer = new Speedometer(app);
        speedometer.setVisualTheme(Speedometer.THM_DIGITAL, view);
        speedometer.dispSpeed(50, view, "km/h");
        assertEquals(Color.YELLOW, background());
    }
}
