/*
 * Renders an OverlayView with Robolectric's native graphics so its drawing can be checked pixel by
 * pixel. The one test sets the preview rect and guide first. It then changes the detected edges,
 * the instruction text and the detected card in turn, redrawing through OverlayExample after each
 * change.
 */
package io.card.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The scan overlay: edges where DetectionInfo sees them, instructions, dimmed frame, card number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "io.card.payment")
public class OverlayTest {

    @Test
    public void drawsDetectedEdgesInstructionsAndCardNumber() {
        OverlayView overlay = new OverlayView(Robolectric.buildActivity(CardIOActivity.class).get(), null, false);
        Rect card = new Rect(0, 0, 480, 320);
        Rect guide = new Rect(40, 35, 440, 285);
        // The guide sits at 40,35 to 440,285 inside the 480x320 preview, so two pixels beyond any
        // guide edge is still inside the preview. The guide's centre is (240,160).
        overlay.setCameraPreviewRect(card);
        overlay.setGuideAndRotation(guide, 0);
        overlay.setGuideColor(Color.GREEN);
        DetectionInfo two = new DetectionInfo();
        two.topEdge = true;
        two.leftEdge = true;
        overlay.setDetectionInfo(two);
        Bitmap screen = OverlayExample.draw(overlay, card);
        assertEquals(Color.GREEN, screen.getPixel(guide.centerX(), guide.top - 2));
        assertEquals(Color.GREEN, screen.getPixel(guide.left - 2, guide.centerY()));
        // The bottom and right edges were not detected, so nothing is drawn there. While fewer
        // than four edges are found, the area outside the guide stays fully transparent.
        assertEquals(0, screen.getPixel(guide.centerX(), guide.bottom + 2));
        assertEquals(0, screen.getPixel(guide.right + 2, guide.centerY()));
        // Over 100 white pixels inside the guide stand for the instruction text, and clearing it
        // with null must leave none.
        assertTrue(OverlayExample.count(screen, guide, Color.WHITE) > 100);
        overlay.setScanInstructions(null);
        assertEquals(0, OverlayExample.count(OverlayExample.draw(overlay, card), guide, Color.WHITE));

        overlay.setScanInstructions("Hold still");
        DetectionInfo four = new DetectionInfo();
        four.topEdge = four.bottomEdge = four.leftEdge = four.rightEdge = true;
        overlay.setDetectionInfo(four);
        Bitmap locked = OverlayExample.draw(overlay, card);
        assertEquals(Color.GREEN, locked.getPixel(guide.right + 2, guide.centerY()));
        // With all four edges found, the area above the guide is dimmed with black at alpha 0xBB.
        // The next check shows the instructions are hidden even though they were set again.
        assertEquals(0xBB000000, locked.getPixel(guide.centerX(), 10));
        assertEquals(0, OverlayExample.count(locked, guide, Color.WHITE));

        Bitmap image = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        overlay.setBitmap(image);
        CreditCard number = new CreditCard();
        number.cardNumber = "4111";
        number.xoff = new int[] {30, 53, 76, 99};
        number.yoff = 180;
        overlay.setDetectedCard(number);
        // The source is a 428x270 blue image. The test expects its corner to come out transparent
        // and white digits only near their offsets (x 30 to 99, above yoff 180), with no white
        // from x 140 onward.
        overlay.markupCard();
        Bitmap marked = overlay.getCardImage();
        assertEquals(0, marked.getPixel(0, 0));
        assertNotEquals(0, OverlayExample.count(marked, new Rect(20, 140, 130, 180), Color.WHITE));
        assertEquals(0, OverlayExample.count(marked, new Rect(140, 140, 428, 180), Color.WHITE));
    }
}
