/*
 * Renders the overlay into bitmaps the size of the preview rectangle, first with only the top and
 * left edges detected and then with all four. It then marks up a plain blue card image with a
 * number and per-digit offsets. draw, green and count turn each result into printable facts by
 * sampling pixels. green tests one point, and count tallies the pixels of one exact color in a
 * rectangle. The sample points come from the same guide rectangle given to the overlay, so
 * changing the guide means changing them too.
 */
package io.card.payment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import io.card.payment.i18n.LocalizedStrings;
import io.card.payment.i18n.StringKey;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example (README): the scan screen's OverlayView for a CardIOActivity (built, not started: the
 * camera is not needed). Draws guide, edges and instructions into target/overlay.png, marks up a
 * card number on target/card.png and prints what was drawn. The card.io classes are Java 7 class
 * files without stack map frames, which Java 17 refuses; instrumenting their package makes
 * Robolectric rewrite them with frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "io.card.payment")
public class OverlayExample {

    @Test
    public void drawOverlay() throws Exception {
        OverlayView overlay = new OverlayView(Robolectric.buildActivity(CardIOActivity.class).get(), null, true);
        Rect card = new Rect(0, 0, 480, 320);
        // The guide is inset 40 px at the sides and 35 px at the top and bottom of the 480 by 320
        // preview.
        Rect guide = new Rect(40, 35, 440, 285);
        overlay.setCameraPreviewRect(card);
        overlay.setGuideAndRotation(guide, 0);
        overlay.setGuideColor(Color.GREEN);

        DetectionInfo info = new DetectionInfo();
        info.topEdge = true;
        info.leftEdge = true;
        overlay.setDetectionInfo(info);
        Bitmap screen = draw(overlay, card);
        System.out.println("instructions: " + LocalizedStrings.getString(StringKey.SCAN_GUIDE).replace("\n", " / "));
        // Each sample sits 2 px outside the middle of one guide side; for example, the top sample
        // is at (240, 33).
        System.out.println("edges shown: top " + green(screen, guide.centerX(), guide.top - 2)
                + ", bottom " + green(screen, guide.centerX(), guide.bottom + 2)
                + ", left " + green(screen, guide.left - 2, guide.centerY())
                + ", right " + green(screen, guide.right + 2, guide.centerY()));
        System.out.println("white text pixels in the guide: " + count(screen, guide, Color.WHITE));
        save(screen, "target/overlay.png");

        DetectionInfo all = new DetectionInfo();
        all.topEdge = all.bottomEdge = all.leftEdge = all.rightEdge = true;
        overlay.setDetectionInfo(all);
        Bitmap full = draw(overlay, card);
        System.out.printf("all four edges: frame pixel %08x, white text pixels %d%n",
                full.getPixel(guide.centerX(), 10), count(full, guide, Color.WHITE));

        Bitmap cardImage = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
        cardImage.eraseColor(Color.BLUE);
        overlay.setBitmap(cardImage);
        CreditCard number = new CreditCard();
        number.cardNumber = "4111111111111111";
        number.xoff = new int[16];
        // Digits sit 23 px apart, with 6 px more after each group of four: d=0 gives 30, d=3 gives
        // 99, d=4 gives 30+92+6=128, d=15 gives 393, all within the 428 px image.
        for (int d = 0; d < 16; d++) number.xoff[d] = 30 + d * 23 + d / 4 * 6;
        number.yoff = 180;
        overlay.setDetectedCard(number);
        overlay.markupCard();
        Bitmap marked = overlay.getCardImage();
        System.out.printf("card %s: corner pixel %08x, white digit pixels %d%n", number.getFormattedCardNumber(),
                marked.getPixel(0, 0), count(marked, new Rect(0, 140, 428, 180), Color.WHITE));
        save(marked, "target/card.png");
    }

    static Bitmap draw(OverlayView overlay, Rect card) {
        // ARGB_8888 keeps exact colors, so the equality tests in green and count can match.
        Bitmap bitmap = Bitmap.createBitmap(card.width(), card.height(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean green(Bitmap bitmap, int x, int y) {
        return bitmap.getPixel(x, y) == Color.GREEN;
    }

    static int count(Bitmap bitmap, Rect area, int color) {
        int n = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) n += bitmap.getPixel(x, y) == color ? 1 : 0;
        }
        return n;
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        // The stream is closed even if compress throws, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + path);
    }
}
