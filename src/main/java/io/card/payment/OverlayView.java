/*
 * The scanner activity first passes the camera preview rect. setGuideAndRotation then builds the
 * icon rects, the gradient and the frame path from the preview and guide rects. setDetectionInfo
 * updates which card edges are highlighted and redraws when they change, and onDraw paints
 * everything from these fields. After a capture, setBitmap, setDetectedCard and markupCard prepare
 * the card image, which getCardImage hands back. Touches go back to the activity as a torch toggle
 * or an autofocus request.
 */
package io.card.payment;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import io.card.payment.i18n.LocalizedStrings;

import java.lang.ref.WeakReference;

/**
 * Overlay drawn over the card scanner. It draws guide corners and edge bars around guideRect, a
 * dimmed frame, instruction text and two icons, and it forwards touches to the activity.
 */
class OverlayView extends View {
    private static final String logTag = "OverlayView";
    /**
     * Indexed by rotation / 90, so the gradient direction turns with the device: 0 gives
     * TOP_BOTTOM and 90 gives LEFT_RIGHT.
     */
    private static final Orientation[] GRADIENT_ORIENTATIONS = { Orientation.TOP_BOTTOM, Orientation.LEFT_RIGHT,
            Orientation.BOTTOM_TOP, Orientation.RIGHT_LEFT };

    /**
     * When false, the torch icon is neither drawn nor hit-tested by touches.
     */
    private final boolean hasLeftIcon;
    /**
     * Held weakly so this view does not keep the activity alive. get() may return null, and
     * onTouchEvent absorbs the resulting NullPointerException.
     */
    private final WeakReference<CardIOActivity> activityRef;
    /**
     * Drawn centred on leftIconRect; setTorchOn switches its on state.
     */
    private final Torch leftIcon;
    /**
     * Drawn centred on rightIconRect unless paused is true.
     */
    private final Logo rightIcon;
    /**
     * Shared by the edge bars and the instruction text, so onDraw resets its style and colour each
     * frame before drawing bars.
     */
    private final Paint edgePaint;
    private final Paint outlinePaint;
    /**
     * Starts at 0, a fully transparent colour, so the bars are invisible until setGuideColor is
     * called.
     */
    private int borderColor;
    private Rect guideRect;
    /**
     * Degrees, expected to be 0, 90, 180 or 270; it picks the gradient, the icon offsets and the
     * text angle.
     */
    private int rotation;
    private Rect leftIconRect;
    private Rect rightIconRect;
    /**
     * Set by setHideCardIOLogo; true skips drawing the right icon.
     */
    private boolean paused;
    private DetectionInfo detectionInfo;

    private int detectionState;

    /**
     * Replaced in the constructor; every size in this view is multiplied by it.
     */
    private float scale = 1.0f;
    /**
     * May hold several lines separated by "\n"; onDraw splits them.
     */
    private String instructions;
    /**
     * Built once per setGuideAndRotation call from cardRect and guideRect, and filled only when
     * all four edges are visible.
     */
    private Path clipPath;

    private GradientDrawable gradientDrawable;

    /**
     * The outer edge of the dimmed frame and the anchor for both icons.
     */
    private Rect cardRect;
    /**
     * Multiplies rotation when text and icons are rotated, so the 90 and 270 cases turn the other
     * way.
     */
    private int orientationSign;
    /**
     * Supplies flipped, cardNumber, xoff and yoff to markupCard.
     */
    private CreditCard creditCard;
    /**
     * Owned by this view: setBitmap recycles the old one when it is replaced.
     */
    private Bitmap cardBitmap;

    /**
     * Returns the held bitmap itself; it becomes unusable once setBitmap replaces and recycles it.
     */
    public Bitmap getBitmap() {
        return cardBitmap;
    }

    public OverlayView(final CardIOActivity activity, AttributeSet attrs, boolean hasLeftIcon) {
        super(activity, attrs);

        this.hasLeftIcon = hasLeftIcon;
        this.activityRef = new WeakReference<>(activity);
        this.orientationSign = 1;

        // Sizes are laid out for density 1.5, where scale is 1. At density 3.0 scale is 2, and the
        // left icon becomes 140 by 100.
        scale = getResources().getDisplayMetrics().density / 1.5f;

        // The 70 by 50 size matches leftIconRect in setGuideAndRotation, so the drawn torch fills
        // its touch area.
        leftIcon = new Torch(scale * 70f, scale * 50f);
        rightIcon = new Logo(activity);

        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        outlinePaint.clearShadowLayer();
        outlinePaint.setStyle(Paint.Style.FILL);
        // Black at alpha 0xBB, about 73% opaque.
        outlinePaint.setColor(0xBB000000);

        // A localized default that setScanInstructions can override.
        instructions = LocalizedStrings.getString(io.card.payment.i18n.StringKey.SCAN_GUIDE);
    }

    private Rect buildEdgeRect(int x1, int y1, int x2, int y2) {
        // Turns a line into a bar 16 * scale thick. At scale 1, (10,20)-(50,20) becomes left 2,
        // top 12, right 58, bottom 28.
        int buffer = (int) (8 * scale);
        Rect r = new Rect();
        r.left = Math.min(x1, x2) - buffer;
        r.right = Math.max(x1, x2) + buffer;
        r.top = Math.min(y1, y2) - buffer;
        r.bottom = Math.max(y1, y2) + buffer;
        return r;
    }

    private void createRoundedMask() {
        // Inset by 2 px, with a corner radius of one fifteenth of the height. For example, a 270
        // px tall bitmap gets an 18 px radius.
        RectF rect = new RectF(2, 2, cardBitmap.getWidth() - 2, cardBitmap.getHeight() - 2);
        float radius = cardBitmap.getHeight() * (1.0f / 15.0f);
        // The mask is the card's own size and is drawn at 0,0, so it lines up with the card pixel
        // for pixel.
        Bitmap mask = Bitmap.createBitmap(cardBitmap.getWidth(), cardBitmap.getHeight(), Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        maskCanvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        maskCanvas.drawRoundRect(rect, radius, radius, paint);

        Paint maskPaint = new Paint();
        // The mask is not scaled, so filtering would only soften its edge.
        maskPaint.setFilterBitmap(false);
        Canvas cardBitmapCanvas = new Canvas(cardBitmap);
        // DST_IN keeps cardBitmap pixels only where the mask is opaque, so the corners outside the
        // rounded rect become transparent. Drawing into cardBitmap requires it to be mutable.
        maskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        cardBitmapCanvas.drawBitmap(mask, 0, 0, maskPaint);
        maskPaint.setXfermode(null);

        // The mask is only needed for this one composite and is freed right away.
        mask.recycle();
    }

    public void setGuideColor(int borderColor) {
        // Does not invalidate; the new colour appears at the next redraw.
        this.borderColor = borderColor;
    }

    public void setBitmap(Bitmap cardBitmap) {
        // The previous bitmap is recycled, so nothing may draw it after it is replaced.
        if (this.cardBitmap != null) {
            this.cardBitmap.recycle();
        }
        this.cardBitmap = cardBitmap;

        if (this.cardBitmap != null) {
            // The rounding is applied in place, so from here on the held bitmap has transparent
            // corners.
            createRoundedMask();
        }
    }

    public void setCameraPreviewRect(Rect cardRect) {
        // Only stores the rect; the icons, gradient and frame are rebuilt by the next
        // setGuideAndRotation.
        this.cardRect = cardRect;
    }

    /**
     * cardRect must be set before this call. Otherwise the icon rects, gradient and clipPath are
     * not built, yet onDraw uses gradientDrawable without a null check once both rects exist.
     */
    public void setGuideAndRotation(Rect guideRect, int rotation) {
        this.rotation = rotation;
        this.guideRect = guideRect;

        // invalidate only schedules a redraw, so the fields set below are in place when onDraw
        // runs.
        invalidate();

        // Offsets from the card corners: 40 across by 60 down for rotations 90 and 270, 60 by 40
        // otherwise, both scaled.
        final Point buttonOffsetPortrait = new Point((int) (scale * 40), (int) (scale * 60));
        final Point buttonOffsetLandscape = new Point((int) (scale * 60), (int) (scale * 40));

        final Point leftIconOffset;
        // Rotation 90 or 270 uses the portrait offsets and flips the sign used to rotate the text
        // and icons.
        if (rotation % 180 != 0) {
            leftIconOffset = buttonOffsetPortrait;
            orientationSign = -1;
        } else {
            leftIconOffset = buttonOffsetLandscape;
            orientationSign = 1;
        }

        if (cardRect != null) {

            // left icon
            final Point topLeft0 = new Point(cardRect.left + leftIconOffset.x, cardRect.top + leftIconOffset.y);

            leftIconRect = Util.rectGivenCenter(topLeft0, (int) (scale * 70), (int) (scale * 50));

            // right icon
            rightIconRect = Util.rectGivenCenter(new Point(cardRect.right - leftIconOffset.x, cardRect.top + leftIconOffset.y), (int) (scale * 100),
                    (int) (scale * 50));

            // Expects rotation to be a non-negative multiple of 90. 270 gives index 3
            // (RIGHT_LEFT), while a negative rotation would index out of bounds.
            Orientation topTodBottom = GRADIENT_ORIENTATIONS[(rotation / 90) % 4];

            // White to black at alpha 50 of 255 gives a faint shading over the guide area only,
            // since the bounds are guideRect.
            gradientDrawable = new GradientDrawable(topTodBottom, new int[] { Color.WHITE, 0xFF000000 });
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradientDrawable.setBounds(guideRect);
            gradientDrawable.setAlpha(50);

            // frame between the card rect and the guide rect
            clipPath = new Path();
            RectF fullRect = new RectF(cardRect);

            // The outer rect runs clockwise and the inner one counter-clockwise. Under the default
            // non-zero winding fill the inner area nets zero, so filling paints only the frame
            // between cardRect and guideRect.
            clipPath.addRect(fullRect, Direction.CW);
            RectF selectedRect = new RectF(guideRect);
            clipPath.addRect(selectedRect, Direction.CCW);
        }
    }

    public void setDetectedCard(CreditCard creditCard) {
        // Must be set before markupCard, which reads it.
        this.creditCard = creditCard;
    }

    public void setDetectionInfo(DetectionInfo detectionInfo) {
        // Redraws only when a previous info exists and sameEdgesAs() reports a difference. The first info
        // received does not invalidate.
        if (this.detectionInfo != null && !this.detectionInfo.sameEdgesAs(detectionInfo)) {
            invalidate();
        }
        this.detectionInfo = detectionInfo;
    }

    public void setScanInstructions(String instructions) {
        // Does not invalidate; the text changes at the next redraw.
        this.instructions = instructions;
    }

    public void setHideCardIOLogo(boolean paused) {
        // True hides the right icon; while it is false, onDraw reads rightIconRect.
        this.paused = paused;
    }

    public Bitmap getCardImage() {
        // Returns null when no bitmap is held or it has been recycled, so a recycled bitmap is
        // never passed to createBitmap.
        if (this.cardBitmap != null && !this.cardBitmap.isRecycled()) {
            return Bitmap.createBitmap(this.cardBitmap, 0, 0, this.cardBitmap.getWidth(), this.cardBitmap.getHeight());
        }
        return null;
    }

    public void setTorchOn(boolean isActive) {
        leftIcon.setOn(isActive);
        // Redraws so the torch icon shows its new state at once.
        invalidate();
    }

    public void markupCard() {
        if (cardBitmap == null) {
            return;
        }

        // creditCard must be set before this call, because it is dereferenced without a check.
        if (creditCard.flipped) {
            Matrix matrix = new Matrix();
            matrix.setRotate(180, cardBitmap.getWidth() / 2, cardBitmap.getHeight() / 2);

            // A flipped card is turned 180 degrees about its centre, and cardBitmap now refers to
            // the rotated bitmap.
            cardBitmap = Bitmap.createBitmap(cardBitmap, 0, 0, cardBitmap.getWidth(), cardBitmap.getHeight(), matrix, false);
        }

        // A Canvas needs a mutable bitmap. The digits go into the stored image itself, so
        // getCardImage and getBitmap return the marked-up card.
        Canvas canvas = new Canvas(cardBitmap);

        Paint paint = new Paint();
        Util.setupTextPaintStyle(paint);
        // 28 * scale, so 42 px at density 3.0; bottomMargin below is in pixels and is not scaled.
        paint.setTextSize(scale * 28.0f);

        String number = creditCard.cardNumber;
        int numberLen = number.length();
        int bottomMargin = 6;

        // Offsets are given for a 428-wide layout. An 856 px wide bitmap gives ratio 2, so xoff 10
        // lands at x 20, and the baseline sits 6 px above yoff * 2.
        float ratio = (cardBitmap.getWidth() / 428f);

        int yCoord = (int) (creditCard.yoff * ratio - bottomMargin);
        for (int i = 0; i < numberLen; i++) {
            // xoff needs at least as many entries as the card number has characters.
            int xCoord = (int) (creditCard.xoff[i] * ratio);
            // Each character is placed at its own xoff position, so the spacing follows the card
            // layout rather than the font's advance widths.
            canvas.drawText("" + number.charAt(i), xCoord, yCoord, paint);
        }
    }

    public void setUseCardIOLogo(boolean isActive) {
        // Passes the flag on to the right icon.
        rightIcon.loadLogo(isActive);
    }

    public boolean isAnimating() {
        return detectionState != 0;
    }

    public Rect getTorchRect() {
        // Null until setGuideAndRotation has run with cardRect set.
        return leftIconRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until both rects are known.
        if (guideRect == null || cardRect == null) {
            return;
        }
        // Paired with the restore after the instruction text.
        canvas.save();

        // The gradient is drawn first, so bars and text paint over it.
        gradientDrawable.draw(canvas);

        // Corner arms are a quarter of the guide height at rotation 0 or 180, and of the width
        // otherwise. A 400 px side gives 100 px arms.
        final int len = (rotation == 0 || rotation == 180) ? guideRect.bottom - guideRect.top : guideRect.right - guideRect.left;
        final int edgeLen = len / 4;

        // The frame outside guideRect is darkened only when all four card edges are visible.
        if (detectionInfo != null && detectionInfo.numVisibleEdges() == 4) {
            canvas.drawPath(clipPath, outlinePaint);
        }

        edgePaint.clearShadowLayer();
        edgePaint.setStyle(Paint.Style.FILL);
        // Reset here because the text step later in this method reconfigures the same paint.
        edgePaint.setColor(borderColor);

        // top-left
        canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.top, guideRect.left + edgeLen, guideRect.top), edgePaint);
        canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.top, guideRect.left, guideRect.top + edgeLen), edgePaint);

        // top-right
        canvas.drawRect(buildEdgeRect(guideRect.right, guideRect.top, guideRect.right - edgeLen, guideRect.top), edgePaint);
        canvas.drawRect(buildEdgeRect(guideRect.right, guideRect.top, guideRect.right, guideRect.top + edgeLen), edgePaint);

        // bottom-left
        canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.bottom, guideRect.left + edgeLen, guideRect.bottom), edgePaint);
        canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.bottom, guideRect.left, guideRect.bottom - edgeLen), edgePaint);

        // bottom-right
        canvas.drawRect(buildEdgeRect(guideRect.right, guideRect.bottom, guideRect.right - edgeLen, guideRect.bottom), edgePaint);
        canvas.drawRect(buildEdgeRect(guideRect.right, guideRect.bottom, guideRect.right, guideRect.bottom - edgeLen), edgePaint);

        // Each detected edge adds a bar along that whole side, drawn over the corner arms.
        if (detectionInfo != null) {
            if (detectionInfo.topEdge) {
                canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.top, guideRect.right, guideRect.top), edgePaint);
            }
            if (detectionInfo.bottomEdge) {
                canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.bottom, guideRect.right, guideRect.bottom), edgePaint);
            }
            if (detectionInfo.leftEdge) {
                canvas.drawRect(buildEdgeRect(guideRect.left, guideRect.top, guideRect.left, guideRect.bottom), edgePaint);
            }
            if (detectionInfo.rightEdge) {
                canvas.drawRect(buildEdgeRect(guideRect.right, guideRect.top, guideRect.right, guideRect.bottom), edgePaint);
            }

            // The instructions show only while fewer than three edges are visible; with three or
            // four they disappear.
            if (detectionInfo.numVisibleEdges() < 3) {
                // The line step is 34 * scale and the text size 26 * scale, so at density 3.0 that
                // is 68 and 52 px.
                float incr = 34 * scale;
                float textSize = 26 * scale;
                Util.setupTextPaintStyle(edgePaint);
                edgePaint.setTextAlign(Align.CENTER);
                edgePaint.setTextSize(textSize);

                // Moves the origin to the guide centre so the text rotates around it. restore
                // below undoes this.
                canvas.translate(guideRect.left + guideRect.width() / 2, guideRect.top + guideRect.height() / 2);
                // With orientationSign -1, rotation 90 turns the text by -90 and rotation 270 by
                // -270; rotation 180 gives 180.
                final int angle = orientationSign * rotation;
                canvas.rotate(angle);
                if (instructions != null && instructions != "") {
                    String[] lines = instructions.split("\n");
                    // Centres the text block vertically. With two lines at scale 1, totalHeight is
                    // 34 - 26 = 8 and the first baseline is at -7.
                    float totalHeight = incr * (lines.length - 1) - textSize;
                    // The -3 nudges the block up by a fixed 3 px on top of the centring.
                    float top = -(totalHeight / 2) - 3;
                    for (int i = 0; i < lines.length; ++i) {
                        canvas.drawText(lines[i], 0, top, edgePaint);
                        // Each line moves down by incr from the previous baseline.
                        top += incr;
                    }
                }
            }
        }

        // Drops the translate and rotate, so the icons below start from unrotated coordinates.
        canvas.restore();

        // The same size as rightIconRect, passed to the right icon's draw.
        float offsetX = 100 * scale;
        float offsetY = 50 * scale;

        // When not paused, rightIconRect must already have been built by setGuideAndRotation.
        if (!paused) {
            // Each icon has its own save and restore, so one icon's translate and rotate do not
            // carry over to the next.
            canvas.save();
            canvas.translate(rightIconRect.exactCenterX(), rightIconRect.exactCenterY());
            final int angle = orientationSign * rotation;
            canvas.rotate(angle);
            rightIcon.draw(canvas, offsetX, offsetY);
            canvas.restore();
        }

        // leftIconRect must already exist here, which requires setGuideAndRotation to have run
        // with cardRect set.
        if (hasLeftIcon) {
            canvas.save();
            canvas.translate(leftIconRect.exactCenterX(), leftIconRect.exactCenterY());
            final int angle = orientationSign * rotation;
            canvas.rotate(angle);
            leftIcon.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();

            // ACTION_MASK strips the pointer index bits, so only the first finger down counts;
            // ACTION_POINTER_DOWN for later fingers does not match.
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // Touch area built by Util.rectGivenCenter from the touch point. Hitting the left icon calls toggleFlash(),
                // and any other press calls triggerAutoFocus().
                final Rect touchRect = Util.rectGivenCenter(new Point((int) event.getX(), (int) event.getY()), 20, 20);

                // A null leftIconRect skips the hit test, and the press falls through to
                // autofocus.
                if (hasLeftIcon && leftIconRect != null && Rect.intersects(leftIconRect, touchRect)) {
                    activityRef.get().toggleFlash();
                } else {
                    // activityRef.get() returns null once the activity is gone, and the
                    // NullPointerException is caught below.
                    activityRef.get().triggerAutoFocus();
                }
            }
        } catch (NullPointerException e) {
            Log.d(logTag, "NullPointerException caught in onTouchEvent method");
        }

        // Returning false means the rest of the gesture after ACTION_DOWN is not delivered to this
        // view.
        return false;
    }
}
