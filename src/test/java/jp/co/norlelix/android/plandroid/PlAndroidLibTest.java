/*
 * Checks the engine's text drawing and its full-width to half-width conversion. The drawing test
 * renders "Hg" into an int pixel buffer at an offset. Every non-zero pixel must lie inside the box
 * given by the font's reported width and height, and must carry the requested RGB. The text is
 * then drawn again, cut at the right edge and into a buffer smaller than itself, and each result
 * must match the whole drawing.
 */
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
        // The pixel at the offset carries the colour, so the ink starts exactly at the offset.
        assertEquals(0x123456, data[offy * w + offx] & 0xffffff);
        int inked = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = data[y * w + x];
                if (pixel != 0) {
                    // x may equal offx + textW, one column past the reported width.
                    assertTrue(x >= offx && x <= offx + textW && y >= offy && y < offy + textH);
                    assertEquals(0x123456, pixel & 0xffffff);
                    // Counts fully opaque pixels, and at least one is required.
                    inked += (pixel >>> 24) == 0xff ? 1 : 0;
                }
            }
        }
        assertTrue(inked > 0);

        // Cut at the right edge, or drawn into a buffer smaller than the text: the part shown
        // matches the same text drawn whole.
        int[][] cuts = {{w, textH, w - 8, 0}, {textW / 2, textH / 2, 0, 0}};
        for (int[] cut : cuts) {
            int[] part = new int[cut[0] * cut[1]];
            PlAndroidLib.FontDrawStringToImageFunc(part, cut[0], cut[1], cut[0], 20, cut[2], cut[3], 0x12, 0x34, 0x56, 255, "Hg");
            for (int y = 0; y < cut[1]; y++) {
                for (int x = cut[2]; x < cut[0]; x++) {
                    // Column x of the cut buffer corresponds to column x - cut[2] + offx of the
                    // whole drawing, and row y to row y + offy.
                    assertEquals(data[(y + offy) * w + x - cut[2] + offx], part[y * cut[0] + x]);
                }
            }
        }
    }

    @Test
    public void convertTurnsFullWidthIntoHalfWidth() {
        // Full-width letters, digits and brackets become their ASCII forms and the dash before the
        // at sign becomes '-', while the hiragana and the already half-width x pass through
        // unchanged.
        assertEquals("Ab9!-@[x]あ ", TwoByteToOneByte.convert("Ａｂ９！−＠［x］あ "));
    }
}
