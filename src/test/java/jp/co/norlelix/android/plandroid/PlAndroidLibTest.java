package jp.co.norlelix.android.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlAndroidLibTest {
    @Test
    public void drawnTextFillsOnlyItsAreaAtTheOffsetInTheColour() {
        int w = 64, h = 40, offx = 5, offy = 3;
        int[] data = new int[w * h];
        PlAndroidLib.FontDrawStringToImageFunc(data, w, h, w, 20, offx, offy, 0x12, 0x34, 0x56, 255, "Hg");
        int textW = PlAndroidLib.FontWidthFunc(0, 20, "Hg");
        int textH = PlAndroidLib.FontHeightFunc(0, 20, "Hg");
        assertTrue(textW > 0 && textW < PlAndroidLib.FontWidthFunc(0, 20, "HgHg"));
        assertEquals(0x123456, data[offy * w + offx] & 0xffffff);
        int inked = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = data[y * w + x];
                if (pixel != 0) {
                    assertTrue(x >= offx && x <= offx + textW && y >= offy && y < offy + textH);
                    assertEquals(0x123456, pixel & 0xffffff);
                    inked += (pixel >>> 24) == 0xff ? 1 : 0;
                }
            }
        }
        assertTrue(inked > 0);
    }

    @Test
    public void convertTurnsFullWidthIntoHalfWidth() {
        assertEquals("Ab9!-@[x]あ ", TwoByteToOneByte.convert("Ａｂ９！−＠［x］あ "));
    }
}
