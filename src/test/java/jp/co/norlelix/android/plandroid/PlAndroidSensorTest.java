/*
 * Unit tests of the input collector on its own, with no activity. Events go in through handleKey,
 * handleMotion and handleAnalogKey. updateInput then latches them into the public fields the tests
 * read: held, pressed and released bit masks for keys and touches, per-slot touch ids and
 * positions, and stick values.
 */
package jp.co.norlelix.android.plandroid;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlAndroidSensorTest {
    private final PlAndroidSensor sensor = new PlAndroidSensor();

    /**
     * Builds a touchscreen event from x,y pairs, one pointer per pair with ids 0, 1 and so on;
     * (10, 20, 50, 60) gives two pointers.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, pointers, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void backReleasesItselfAfterThreeFramesAndAltBackIsButtonB() {
        // Back appears as bit 20 in the pressed mask on the first update and has left the held
        // mask by the third update. It is reported released on the fourth, with no key-up event
        // ever sent.
        sensor.handleKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sensor.updateInput();
        assertEquals(1 << 20, sensor.key_on_b);
        sensor.updateInput();
        sensor.updateInput();
        assertEquals(0, sensor.key_now_b);
        sensor.updateInput();
        assertEquals(1 << 20, sensor.key_off_b);

        // Back with Alt sets bit 25 in the held mask at once, before any update.
        sensor.handleKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON));
        assertEquals(1 << 25, sensor.key_now_b);
    }

    @Test
    public void secondFingerLiftsAloneAndLastFingerClearsAll() {
        sensor.handleMotion(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The pointer index 1 is shifted into the action's index bits, so the second finger goes
        // down.
        sensor.handleMotion(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 50, 60));
        sensor.updateInput();
        assertEquals(2, sensor.touch_count);
        assertEquals(50, sensor.touch_start_x[1]);

        // Only pointer 1 lifts: the count drops from 2 to 1, released bit 1 is set, and its last x
        // of 55 is kept as its move position.
        sensor.handleMotion(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 12, 20, 55, 60));
        sensor.updateInput();
        assertEquals(1, sensor.touch_count);
        assertEquals(1 << 1, sensor.touch_off_b);
        assertEquals(55, sensor.touch_move_x[1]);

        // The last finger's ACTION_UP clears the held mask, and slot 0's id becomes -1.
        sensor.handleMotion(touch(MotionEvent.ACTION_UP, 12, 20));
        sensor.updateInput();
        assertEquals(0, sensor.touch_now_b);
        assertEquals(-1, sensor.touch_id[0]);
    }

    @Test
    public void sticksScaleAndIgnoreTheDeadZone() {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.05f);
        coords.setAxisValue(MotionEvent.AXIS_Y, 1f);
        coords.setAxisValue(MotionEvent.AXIS_Z, 0.5f);
        // An x of 0.05 falls inside the dead zone and gives 0. A full y of 1.0 scales to -1024,
        // with its sign flipped. A z of 0.5 becomes 512 as the second stick's x.
        sensor.handleAnalogKey(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(0, sensor.analog_stick_x[0]);
        assertEquals(-1024, sensor.analog_stick_y[0]);
        assertEquals(512, sensor.analog_stick_x[1]);
    }
}
