/*
 * Draws an on-screen ruler with tick marks along the top and left edges. It also shows two
 * draggable guides, one vertical and one horizontal, and reads out their distance from the
 * top-left corner in inches, centimetres or millimetres. Pixel positions become physical lengths
 * by dividing by the display's dots per inch, or by a density set from outside, and for metric
 * units by multiplying by 25.4. Touch handlers attach a pointer to a guide when it lands near it,
 * move the guide with that pointer and release it on lift, each time invalidating so onDraw
 * repaints everything from the shared guide and pointer state. Each constructor runs
 * initAttributes, which reads styled attributes, creates every Paint and centres both guides
 * before any drawing happens.
 */
package com.jaldeza.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class RulerView extends View {
    // Used to get some values from XML
    private String units = "in";
    private int textColor = 0xFF000000;
    private int labelColor = 0xFF000000;
    private int fractionColor = 0xFFFF0000;
    private int unitColor = 0xFF000000;
    private int tickColor = 0xFF000000;

    // Guide line and circle colors
    private int circleStrokeColor = 0xFF000000;
    private int inactiveColor = 0xFFFFFFFF;
    private int activeColor = 0xFFFFFFFF;
    private int guideColor = 0xFF000000;

    private float textSize;
    private float cmShortTick;
    private float cmMidTick;
    private float cmLongTick;
    private float inSixteenthTick;
    private float inEighthTick;
    private float inQuarterTick;
    private float inHalfTick;
    private float inWholeTick;


    // Misc. variables
    private float xDensity, yDensity;
    /**
     * Ids of the pointers dragging the vertical (X) and horizontal (Y) guide; noPointer, set to -1
     * in every constructor, means the guide is free.
     */
    private int pointerIdY, pointerIdX, noPointer;
    private int screenWidth, screenHeight;
    /**
     * Capture distance in pixels around a guide, 40 dp converted in initAttributes.
     */
    private float touchSlop;
    /**
     * Distance from the guide to the finger at capture, subtracted on every move so the guide
     * keeps its place relative to the finger instead of jumping under it.
     */
    private float pointerOffsetX, pointerOffsetY;
    private int precision;
    /**
     * Left edge of the fraction part of the in-frac readouts, recomputed on every draw.
     */
    private float labelX;
    /**
     * Compared with the string "true"; any other value hides that group of inch fraction labels.
     */
    private String showHalves, showQuarters, showEighths;
    /**
     * Colour of a ColorDrawable background, or 0 when the view has none; used to blank the origin
     * corner.
     */
    private int backgroundColor;

    private float guideStrokeWidth, activeGuideStrokeWidth;
    /**
     * Pixel positions of the vertical guide from the left edge and the horizontal guide from the
     * top, kept within 0..screenWidth and 0..screenHeight by their setters; every measurement is
     * derived from them.
     */
    private float guideX, guideY;

    private int overlayColor;

    // Paints
    private TextPaint textPaint;
    private Paint tickPaint;
    private Paint labelPaint;
    private Paint circlePaint;
    private Paint guidePaint;
    private TextPaint fractionTextPaint, unitPaint;
    private Paint cornerPaint;
    private Paint zeroPaint;

    private Paint overlayPaint;

    /**
     * Resizes the paint one unit at a time until the width of toFraction(value) is within 2 px of
     * maxWidth; e.g. text 10 px too wide shrinks the size step by step until the gap is under 2.
     * The paint keeps the new size, so callers must set it again if they need something else.
     */
    public float fitTextSize(float value, float maxWidth, TextPaint paint) {

        Rect bounds = new Rect();

        String text = toFraction(value);
        paint.getTextBounds(text, 0, text.length(), bounds);
        float d = bounds.width() - maxWidth;
        // Counts steps so the loop stops after 50, moving the size by at most 50 from where it
        // started even if the target width is never reached.
        int limitSize = 0;

        // Adjust text size until its width matches the given width
        while (Math.abs(d) >= 2 && limitSize < 50) {
            if (d > 0)
                paint.setTextSize(paint.getTextSize() - 1);
            else
                paint.setTextSize(paint.getTextSize() + 1);
            // Recompute string bounds
            paint.getTextBounds(text, 0, text.length(), bounds);
            d = bounds.width() - maxWidth;
            limitSize++;
        }


        // Returns the paint's final size; callers may still cap it.
        return paint.getTextSize();
    }

    public float getXdpi(Context context) {
        return context.getResources().getDisplayMetrics().xdpi;
    }

    /**
     * Euclid's algorithm; gcd(m, 0) is m, so gcd(32, 0) = 32, which turns a zero numerator into
     * 0/1 in toFraction.
     */
    public int gcd(int m, int n) {
        return n == 0 ? m : gcd(n, m % n);
    }

    /**
     * Rounds the fractional part to the nearest 32nd and reduces it; e.g. 2.375 gives 12/32, gcd
     * 4, so "3/8". The whole part is dropped.
     */
    public String toFraction(float number) {
        int precision = 32;
        // Math.round can reach 32 when the fractional part is close to 1; e.g. 2.99 gives
        // round(31.68) = 32, reduced to "1/1". Callers treat "0/1" and "1/1" as whole numbers.
        int partialValue = Math.round(precision * (number % 1));
        int divisor = gcd(precision, partialValue);

        return Integer.toString(partialValue / divisor) + "/" + Integer.toString(precision / divisor);
    }

    public float getYdpi(Context context) {
        return context.getResources().getDisplayMetrics().ydpi;
    }


    /**
     * On KitKat and later the context is cast to MainActivity, so it must be one there;
     * getRealSize fills the point with the full display size, replacing the 500 by 500 starting
     * values. Older versions use the DisplayMetrics width.
     */
    public float getScreenWidth(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Point size = new Point(500, 500);
            ((MainActivity) context).getWindowManager().getDefaultDisplay().getRealSize(size);
            return size.x;
        } else {
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.widthPixels;
        }
    }

    /**
     * Same as getScreenWidth for the vertical size, with the same MainActivity requirement.
     */
    public float getScreenHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Point size = new Point(500, 500);
            ((MainActivity) context).getWindowManager().getDefaultDisplay().getRealSize(size);
            return size.y;
        } else {
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.heightPixels;
        }
    }


    /**
     * Each argument shows its fraction labels only when it equals "true"; invalidate makes the
     * change appear on the next draw.
     */
    public void setFractionVisibility(String half, String quarter, String eighth) {
        showHalves = half;
        showQuarters = quarter;
        showEighths = eighth;
        invalidate();
    }


    // Getters and setters

    public float getCurrentDensity() {
        // Returns the horizontal density only; it equals the vertical one after
        // setDensityPreference, but not necessarily with the display's own xdpi and ydpi.
        return xDensity;
    }


    /**
     * Pixels divided by dots per inch give inches, times 25.4 give millimetres, and a further
     * division by 10 gives centimetres; e.g. guideX 480 at 160 dpi is 3 in, 76.2 mm or 7.62 cm.
     * Any units value containing "in", such as "in-frac", counts as inches, and an unrecognised
     * value yields 0.
     */
    public float getMeasuredLengthX() {
        if (units.equals("cm")) {
            return ((guideX / xDensity * 25.4f) / 10.0f);
        } else {
            if (units.contains("in")) {
                return (guideX / xDensity);
            } else {
                if (units.equals("mm")) {
                    return ((guideX / xDensity) * 25.4f);
                } else {
                    return 0.0f;
                }
            }
        }
    }

    /**
     * Centimetres whatever the units are; onDraw uses it in mm mode because the axis numbers there
     * count centimetres.
     */
    public float getMeasuredLengthXinCM() {
        return ((guideX / xDensity * 25.4f) / 10.0f);
    }

    /**
     * Same conversion as getMeasuredLengthX, using guideY and the vertical density.
     */
    public float getMeasuredLengthY() {
        if (units.equals("cm")) {
            return ((guideY / yDensity * 25.4f) / 10.0f);
        } else {
            if (units.contains("in")) {
                return (guideY / yDensity);
            } else {
                if (units.equals("mm")) {
                    return ((guideY / yDensity) * 25.4f);
                } else {
                    return 0.0f;
                }
            }
        }
    }

    public float getMeasuredLengthYinCM() {
        return ((guideY / yDensity * 25.4f) / 10.0f);
    }

    //Methods
    public float getLeftGuideX() {
        return guideX;
    }

    public float getTopGuideY() {

        return guideY;
    }

    public String getUnits() {
        return units;
    }

    /**
     * A value of 0 means none is set, and the next draw takes the display's xdpi and ydpi.
     */
    public void setDensityPreference(float value) {
        xDensity = value;
        yDensity = value;

        this.invalidate();
    }

    /**
     * noPointer must be set before initAttributes, which copies it into both pointer ids; the
     * "in-frac" units set here are replaced by "in" inside initAttributes.
     */
    public RulerView(Context context) {
        super(context);
        units = "in-frac";
        showHalves = "true";
        showQuarters = "true";
        showEighths = "true";
        noPointer = -1;
        initAttributes(context, null, 0);
    }


    /**
     * Same setup as the one-argument constructor, with attributes taken from XML.
     */
    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        units = "in-frac";
        showHalves = "true";
        showQuarters = "true";
        showEighths = "true";
        noPointer = -1;
        initAttributes(context, attrs, 0);
    }


    /**
     * Same setup again, also applying the given default style.
     */
    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        units = "in-frac";
        showHalves = "true";
        showQuarters = "true";
        showEighths = "true";
        noPointer = -1;
        initAttributes(context, attrs, defStyle);
    }

    /**
     * The screen size is read before the guides are placed because setLeftGuideX and setTopGuideY
     * clamp to it, so both guides start at the screen's centre; e.g. 1080 by 1920 puts them at 540
     * and 960.
     */
    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        // The defaults are the field initialisers, and for dimensions those are 0.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RulerView,
                defStyle, 0);
        textColor = typedArray.getColor(R.styleable.RulerView_rulerTextColor, textColor);
        textSize = typedArray.getDimension(R.styleable.RulerView_rulerTextSize, textSize);
        tickColor = typedArray.getColor(R.styleable.RulerView_tickColor, tickColor);
        cmShortTick = typedArray.getDimension(R.styleable.RulerView_cmShortTick, cmShortTick);
        cmMidTick = typedArray.getDimension(R.styleable.RulerView_cmMidTick, cmMidTick);
        cmLongTick = typedArray.getDimension(R.styleable.RulerView_cmLongTick, cmLongTick);
        inSixteenthTick = typedArray.getDimension(R.styleable.RulerView_inSixteenthTick, inSixteenthTick);
        inEighthTick = typedArray.getDimension(R.styleable.RulerView_inEighthTick, inEighthTick);
        inQuarterTick = typedArray.getDimension(R.styleable.RulerView_inQuarterTick, inQuarterTick);
        inHalfTick = typedArray.getDimension(R.styleable.RulerView_inHalfTick, inHalfTick);
        inWholeTick = typedArray.getDimension(R.styleable.RulerView_inWholeTick, inWholeTick);
        labelColor = typedArray.getColor(R.styleable.RulerView_labelColor, labelColor);
        fractionColor = typedArray.getColor(R.styleable.RulerView_fractionColor, fractionColor);
        unitColor = typedArray.getColor(R.styleable.RulerView_unitColor, unitColor);
        guideColor = typedArray.getColor(R.styleable.RulerView_guideColor, guideColor);
        circleStrokeColor = typedArray.getColor(R.styleable.RulerView_circleStrokeColor, circleStrokeColor);
        activeColor = typedArray.getColor(R.styleable.RulerView_activeColor, activeColor);
        inactiveColor = typedArray.getColor(R.styleable.RulerView_inactiveColor, inactiveColor);
        guideStrokeWidth = typedArray.getDimension(R.styleable.RulerView_guideStrokeWidth, guideStrokeWidth);
        activeGuideStrokeWidth = typedArray.getDimension(R.styleable.RulerView_activeGuideStrokeWidth, activeGuideStrokeWidth);
        // Without an overlayColor attribute the overlay uses the guide colour.
        overlayColor = typedArray.getColor(R.styleable.RulerView_overlayColor, guideColor);

        typedArray.recycle();

        // A background, if the view has one, must be a ColorDrawable; anything else makes this
        // line throw. The colour is reused to paint over the origin corner, which stays
        // transparent when there is no background.
        ColorDrawable colorDrawable = (ColorDrawable) this.getBackground();
        if (colorDrawable != null) backgroundColor = colorDrawable.getColor();

        // Whatever the constructor chose, the view starts in plain inches with both guides free.
        units = "in";
        pointerIdX = noPointer;
        pointerIdY = noPointer;

        xDensity = getXdpi(getContext());
        yDensity = getYdpi(getContext());
        screenWidth = (int) getScreenWidth(getContext());
        screenHeight = (int) getScreenHeight(getContext());

        setLeftGuideX(screenWidth - screenWidth * 0.5f);
        setTopGuideY(screenHeight - screenHeight * 0.5f);


        // 40 density-independent pixels become pixels here, e.g. 80 px at density 2.0.
        touchSlop = 40.0f * getContext().getResources().getDisplayMetrics().density;


        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        guidePaint = new Paint();
        guidePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(guideColor);

        tickPaint = new Paint();
        tickPaint.setColor(tickColor);
        tickPaint.setStrokeWidth(1);

        cornerPaint = new Paint();
        cornerPaint.setColor(backgroundColor);


        // All readout text sizes come from textSize: the origin 0 at 1.1x, readout numbers at
        // 0.9x, units at 0.675x, and fractions starting at 0.45x before fitTextSize changes them.
        zeroPaint = new Paint();
        zeroPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        zeroPaint.setColor(textColor);
        zeroPaint.setTextSize(textSize * 1.1f);

        labelPaint = new Paint();
        labelPaint.setTextSize(textSize * 0.9f);
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(labelColor);


        fractionTextPaint = new TextPaint();

        fractionTextPaint.setTextSize(labelPaint.getTextSize() * 0.5f);
        fractionTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fractionTextPaint.setColor(fractionColor);

        unitPaint = new TextPaint();

        unitPaint.setTextSize(labelPaint.getTextSize() * 0.75f);
        unitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(unitColor);

        circlePaint = new Paint();

        circlePaint.setStrokeWidth(guideStrokeWidth);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);


        overlayPaint = new Paint();
        overlayPaint.setColor(overlayColor);
        overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // setAlpha after setColor replaces the colour's own alpha with 70 of 255, so the overlay
        // is always about 27% opaque.
        overlayPaint.setAlpha(70);
    }


    /**
     * Paints in order the two tick scales with their numbers and inch fractions, the origin
     * corner, both guides, the readout circles with their values, and last the overlay, so the
     * overlay tints everything between the origin and the guides.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int ticksX = 0, ticksY = 0;

        Rect bounds = new Rect();
        float displacement;

        int labelInt = 0, half = 0, quarter = 0, eighth = 0, sixteenth = 0;
        float longTick = 0.0f, shortTick = 0.0f, quarterTick = 0.0f, halfTick = 0.0f, eighthTick = 0.0f;
        double factorX = 0.0f, factorY = 0.0f;
        float scaleFactor;

        // A density of 0 means no density preference is set: use the display's.
        if (xDensity == 0 || yDensity == 0) {
            xDensity = getXdpi(getContext());
            yDensity = getYdpi(getContext());
        }

        // Refresh screen size
        screenWidth = (int) getScreenWidth(getContext());
        // Because the size is re-read on every draw, the tick counts follow rotation; the guide
        // positions are not re-clamped here.
        screenHeight = (int) getScreenHeight(getContext());

        // Draw ruler
        if (units.equals("cm") || units.equals("mm")) {
            // Metric scales use one tick per millimetre, and factorX is pixels per millimetre;
            // e.g. 1080 px at 420 dpi is 2.57 in, floor(65.3) = 65 ticks, 16.54 px apart.
            ticksX = (int) Math.floor((screenWidth / xDensity) * 25.4);
            factorX = (xDensity / 25.4);
        }
        if (units.contains("in")) {
            // Inch scales use sixteenths; the same 1080 px at 420 dpi gives floor(41.14) = 41
            // ticks, 26.25 px apart.
            ticksX = (int) Math.floor((screenWidth / xDensity) * 16);
            factorX = (xDensity / 16.0f);
        }
        if (units.equals("cm") || units.equals("mm")) {
            ticksY = (int) Math.floor((screenHeight / yDensity) * 25.4);
            factorY = (yDensity / 25.4);
        }
        if (units.contains("in")) {
            ticksY = (int) Math.floor((screenHeight / yDensity) * 16.0f);
            factorY = (yDensity / 16.0f);
        }

        float xLength = getMeasuredLengthX();
        float yLength = getMeasuredLengthY();
        float calcValue = 0.0f;

        // Setup measurement scale based on units

        if (units.equals("cm") || units.equals("mm")) {
            // Metric ticks are labelled every 10 mm with a mid tick at 5. The quarter and eighth
            // divisors of 1000000 divide only 0 for any reachable tick count, so metric scales
            // have no quarter or eighth ticks, and their quarterTick and eighthTick stay 0.
            labelInt = 10;
            half = 5;
            quarter = 1000000;
            eighth = 1000000;
            sixteenth = 1;
            longTick = cmLongTick;
            halfTick = cmMidTick;
            shortTick = cmShortTick;
        }
        if (units.contains("in")) {
            // Inches are labelled every 16 sixteenths, with halves every 8, quarters every 4 and
            // eighths every 2.
            labelInt = 16;
            half = 8;
            quarter = 4;
            eighth = 2;
            sixteenth = 1;
            longTick = inWholeTick;
            halfTick = inHalfTick;
            quarterTick = inQuarterTick;
            eighthTick = inEighthTick;
            shortTick = inSixteenthTick;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);

        if (!units.equals("mm")) {
            // The axis number nearest the vertical guide gets enlarged; in mm mode the nearest
            // centimetre is used because the numbers count centimetres.
            calcValue = Math.round(xLength);
        } else {
            calcValue = Math.round(getMeasuredLengthXinCM());
        }

        float diff = 0.0f;
        if (!units.equals("mm")) {
            diff = (float) Math.abs((xLength - calcValue) / 0.5d);
        } else {
            diff = (float) Math.abs((getMeasuredLengthXinCM() - calcValue) / 0.5d);
        }

        // diff is the distance to the nearest whole unit as a share of half a unit, from 0 to 1,
        // so scaleFactor runs from 1.65 with the guide on a whole unit down to 1.0 halfway
        // between; e.g. 2.9 in gives diff 0.2 and scaleFactor 1.52.
        scaleFactor = 1.0f + 0.65f * ((1.0f - diff));

        float tickHeight = 0;
        for (int i = 0; i <= ticksX; i++) {
            // Later checks overwrite earlier ones, so the coarsest matching division wins; in
            // inches i = 12 divides by 1, 2 and 4 but not 8, giving quarterTick, and i = 0 gets
            // length 0.
            if (i % sixteenth == 0) tickHeight = shortTick;
            if (i % eighth == 0) tickHeight = eighthTick;
            if (i % quarter == 0) tickHeight = quarterTick;
            if (i % half == 0) tickHeight = halfTick;
            if (i % labelInt == 0) tickHeight = longTick;
            if (i == 0) tickHeight = 0;
            // Draw tick
            canvas.drawLine(i * (float) factorX, 0, i * (float) factorX, tickHeight,
                    tickPaint);
            // Draw associated text
            if (i % labelInt == 0 && i > 0) {

                //Dynamic number by unit
                if (!units.equals("mm")) {
                    // Both branches set the size because the fraction labels drawn at earlier
                    // ticks can leave textPaint at a smaller one.
                    if ((Math.round(xLength) == (i / labelInt) && (i / labelInt) != 0)) {
                        textPaint.setTextSize(textSize * scaleFactor);
                    } else {
                        textPaint.setTextSize(textSize);
                    }

                } else {

                    xLength = getMeasuredLengthXinCM();
                    calcValue = Math.round(xLength);
                    if ((Math.round(xLength) == (i / labelInt) && (i / labelInt) != 0)) {
                        textPaint.setTextSize(textSize * scaleFactor);
                    } else {
                        textPaint.setTextSize(textSize);
                    }

                }

                // ascent is negative, so subtracting it puts the baseline one ascent below the
                // tick end and the number hangs just under the tick.
                canvas.drawText(String.valueOf(i / labelInt), i * (float) factorX, tickHeight
                                - textPaint.getFontMetrics().ascent,
                        textPaint);
            }

            // Inch fractions are drawn at every tick; where none applies the text is empty and its
            // size 0. The quarter test skips i = 4, so the first quarter mark has no label while
            // later ones do.
            if (units.contains("in")) {
                String fraction = "";
                float scale2 = 0.0f;
                if (showHalves.equals("true") && i % labelInt == labelInt / 2) {
                    fraction = "\u00BD";
                    scale2 = 0.75f;
                    tickHeight = halfTick;
                }
                // Positions within each inch are halves at sixteenth 8, quarters at 4 and 12, and
                // eighths at 2, 6, 10 and 14; tickHeight is set to the mark's length so the label
                // sits just under it.
                if (showQuarters.equals("true") && i % labelInt == labelInt / 4 && i != labelInt / 4) {
                    fraction = "\u00BC";
                    scale2 = 0.6f;
                    tickHeight = quarterTick;
                } else {
                    if (showQuarters.equals("true") && i % labelInt == (3 * labelInt) / 4) {
                        fraction = "\u00BE";
                        scale2 = 0.6f;
                        tickHeight = quarterTick;
                    } else {
                        if (showEighths.equals("true") && i % labelInt == (1 * labelInt) / 8) {
                            fraction = "\u215B";
                            scale2 = 0.5f;
                            tickHeight = eighthTick;
                        } else {
                            if (showEighths.equals("true") && i % labelInt == (3 * labelInt) / 8) {
                                fraction = "\u215C";
                                scale2 = 0.5f;
                                tickHeight = eighthTick;
                            } else {
                                if (showEighths.equals("true") && i % labelInt == (5 * labelInt) / 8) {
                                    fraction = "\u215D";
                                    scale2 = 0.5f;
                                    tickHeight = eighthTick;
                                } else {
                                    if (showEighths.equals("true") && i % labelInt == (7 * labelInt) / 8) {
                                        fraction = "\u215E";
                                        scale2 = 0.5f;
                                        tickHeight = eighthTick;

                                    }
                                }
                            }
                        }
                    }
                }
                // The unit colour is used only for the fraction; textColor is restored afterwards
                // so the next number keeps its colour.
                textPaint.setColor(unitColor);
                textPaint.setTextSize(textSize * scale2);
                canvas.drawText(fraction, i * (float) factorX, tickHeight
                                - textPaint.getFontMetrics().ascent,
                        textPaint);
                textPaint.setColor(textColor);
            }
        }

        // Y-axis numbers start just right of the ticks, so alignment switches to LEFT.
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (!units.equals("mm")) {
            calcValue = Math.round(yLength);
        } else {
            calcValue = Math.round(getMeasuredLengthYinCM());
        }

        if (!units.equals("mm")) {
            diff = (float) Math.abs((yLength - calcValue) / 0.5d);
        } else {
            diff = (float) Math.abs((getMeasuredLengthYinCM() - calcValue) / 0.5d);
        }

        // Same nearest-unit enlargement as the x axis, measured on the horizontal guide.
        scaleFactor = 1.0f + 0.65f * ((1.0f - diff));

        // Mirrors the x loop, with ticks running right from the left edge at each step down.
        for (int i = 0; i <= ticksY; i++) {
            if (i % sixteenth == 0) tickHeight = shortTick;
            if (i % eighth == 0) tickHeight = eighthTick;
            if (i % quarter == 0) tickHeight = quarterTick;
            if (i % half == 0) tickHeight = halfTick;
            if (i % labelInt == 0) tickHeight = longTick;
            if (i == 0) tickHeight = 0;
            // Draw tick
            canvas.drawLine(0, (float) factorY * i, tickHeight, (float) factorY * i,
                    tickPaint);
            // Draw associated text
            if (i % labelInt == 0 && i > 0) {

                if (!units.equals("mm")) {
                    if ((Math.round(yLength) == (i / labelInt) && (i / labelInt) != 0)) {
                        textPaint.setTextSize(textSize * scaleFactor);
                    } else {
                        textPaint.setTextSize(textSize);
                    }
                } else {
                    calcValue = Math.round(getMeasuredLengthYinCM());
                    if ((Math.round(calcValue) == (i / labelInt) && (i / labelInt) != 0)) {
                        textPaint.setTextSize(textSize * scaleFactor);
                    } else {
                        textPaint.setTextSize(textSize);
                    }
                }

                // Adding half the glyph height to the tick's y centres the number on the tick, and
                // x = tickHeight * 4/3 leaves a gap of a third of the tick length.
                String text = String.valueOf(i / labelInt);
                textPaint.getTextBounds(text, 0, text.length(), bounds);

                // Center text vertically on the tick
                canvas.drawText(text, tickHeight / 3 + tickHeight, i * (float) factorY + bounds.height() / 2, textPaint);

            }

            // Same fraction choice as the x axis, written as one else-if chain; scale2 is 0 when
            // nothing matches.
            if (units.contains("in")) {
                String fraction = "";
                float scale2;
                if (showHalves.equals("true") && i % labelInt == labelInt / 2) {
                    fraction = "\u00BD";
                    scale2 = 0.75f;
                    tickHeight = halfTick;
                } else if (showQuarters.equals("true") && i % labelInt == labelInt / 4 && i != labelInt / 4) {
                    fraction = "\u00BC";
                    scale2 = 0.6f;
                    tickHeight = quarterTick;
                } else if (showQuarters.equals("true") && i % labelInt == (3 * labelInt) / 4) {
                    fraction = "\u00BE";
                    scale2 = 0.6f;
                    tickHeight = quarterTick;
                } else if (showEighths.equals("true") && i % labelInt == (1 * labelInt) / 8) {
                    fraction = "\u215B";
                    scale2 = 0.5f;
                    tickHeight = eighthTick;
                } else if (showEighths.equals("true") && i % labelInt == (3 * labelInt) / 8) {
                    fraction = "\u215C";
                    scale2 = 0.5f;
                    tickHeight = eighthTick;

                } else if (showEighths.equals("true") && i % labelInt == (5 * labelInt) / 8) {
                    fraction = "\u215D";
                    scale2 = 0.5f;
                    tickHeight = eighthTick;

                } else if (showEighths.equals("true") && i % labelInt == (7 * labelInt) / 8) {
                    fraction = "\u215E";
                    scale2 = 0.5f;
                    tickHeight = eighthTick;

                } else {
                    scale2 = 0.0f;
                }
                textPaint.setColor(unitColor);
                textPaint.setTextSize(textSize * scale2);
                textPaint.getTextBounds(fraction, 0, fraction.length(), bounds);
                // Half the negative ascent moves the fraction right of the tick end.
                canvas.drawText(fraction, tickHeight - textPaint.getFontMetrics().ascent / 2,
                        i * (float) factorY + bounds.height() / 2, textPaint);
                textPaint.setColor(textColor);
            }


        }

        // The corner square measures 1.5 times the height of the 0 glyph on each side. It is
        // painted in the background colour over the tick ends at the origin, with the 0 centred
        // inside it.
        zeroPaint.getTextBounds("0", 0, 1, bounds);
        float bottomCornerWidth = 1.5f * bounds.height();
        float bottomCornerHeight = 1.5f * bounds.height();
        canvas.drawRect(0, 0, bottomCornerWidth - 1, bottomCornerHeight - 1, cornerPaint);
        canvas.drawText("0", bottomCornerWidth / 2 - bounds.width() / 2, bottomCornerHeight / 2 + bounds.height() / 2, zeroPaint);

        // Draw current measurement

        Rect graphBounds = new Rect();
        // Readouts always show two decimals, e.g. 3.5 as 3.50, using the default locale's decimal
        // separator.
        DecimalFormat mFormat = new DecimalFormat("###0.00");

        float xLength1 = getMeasuredLengthX();
        float yLength1 = getMeasuredLengthY();
        String xString = mFormat.format(xLength1);
        String yString = mFormat.format(yLength1);
        String xUnit = "";

        if (units.equals("cm")) {
            xUnit = "cm";
        }
        if (units.equals("mm")) {
            xUnit = "mm";
        }
        if (units.contains("in")) {
            xUnit = "in";
        }

        // Both readouts share one unit, and "in-frac" is shown as in.
        String yUnit = xUnit;

        Rect xBounds = new Rect();

        // Circle size follows the readout's digit count, measured on a fixed template so it
        // changes only at 10 and 100. Values below 10 use four characters, 100 and above use six,
        // and everything else five; e.g. 12.5 uses the five-character template.
        if (xLength1 < 10) {
            labelPaint.getTextBounds("0,00", 0, 4, xBounds);
        } else {
            if ((xLength1 < 10) || (xLength1 >= 100)) {
                labelPaint.getTextBounds("000,00", 0, 6, xBounds);
            } else {
                labelPaint.getTextBounds("00,00", 0, 5, xBounds);
            }
        }

        Rect yBounds = new Rect();

        if (yLength1 < 10) {
            labelPaint.getTextBounds("0,00", 0, 4, yBounds);
        } else {
            if ((yLength1 < 10) || (yLength1 >= 100)) {
                labelPaint.getTextBounds("000,00", 0, 6, yBounds);
            } else {
                labelPaint.getTextBounds("00,00", 0, 5, yBounds);
            }
        }

        labelPaint.getTextBounds(yUnit, 0, yUnit.length(), bounds);
        // Each circle's radius is 1.3 times its template width.
        float radiusX = 1.3f * xBounds.width();
        float radiusY = 1.3f * yBounds.width();

        labelPaint.getTextBounds(xString + " " + xUnit, 0, xString.length() + 1 + xUnit.length(), graphBounds);

        // displacement is the left edge of the bottom readout. It is centred on the guide, but
        // when the guide is within one radius of either side edge it stays with the held-back
        // circle.
        if (guideX < radiusX) {
            displacement = radiusX - (graphBounds.width() / 2);
        } else {
            if (guideX > screenWidth - radiusX) {
                displacement = screenWidth - radiusX - (graphBounds.width() / 2);

            } else {
                displacement = guideX - graphBounds.width() / 2;
            }
        }

        // Keep the measurement circles fully on screen
        float circleX;
        // The centre stays at least one radius from each side edge; e.g. radius 100 with guideX 30
        // puts it at 100.
        if (guideX < radiusX) {
            circleX = radiusX;
        } else {
            if (guideX > screenWidth - radiusX) {
                circleX = screenWidth - radiusX;

            } else {
                circleX = guideX;
            }
        }

        float circleY;
        if (guideY < radiusY) {
            circleY = radiusY;
        } else {
            if (guideY > screenHeight - radiusY) {
                circleY = screenHeight - radiusY;

            } else {
                circleY = guideY;
            }
        }

        // A guide held by a pointer is drawn with the active stroke width.
        if (pointerIdX == noPointer) {
            guidePaint.setStrokeWidth(guideStrokeWidth);
        } else {

            guidePaint.setStrokeWidth(activeGuideStrokeWidth);
        }

        // The vertical guide spans the full screen height, and the horizontal one below spans the
        // full width.
        canvas.drawLine(guideX, 0, guideX, screenHeight, guidePaint);

        if (pointerIdY == noPointer) {
            guidePaint.setStrokeWidth(guideStrokeWidth);
        } else {

            guidePaint.setStrokeWidth(activeGuideStrokeWidth);
        }

        canvas.drawLine(0, guideY, screenWidth, guideY, guidePaint);

        //circles

        float labelXUnchanged, scaleSmall;
        Rect bounds2 = new Rect();

        if (pointerIdX != noPointer) {


            // The stroke width chosen here has no effect on the fill; it applies to the outline
            // drawn after the readout text.
            circlePaint.setColor(activeColor);
            circlePaint.setStrokeWidth(activeGuideStrokeWidth + 2);

        } else {
            circlePaint.setColor(inactiveColor);
            circlePaint.setStrokeWidth(guideStrokeWidth + 1);

        }
        circlePaint.setStyle(Paint.Style.FILL);
        // The centre sits at y = screenHeight, so the circle's lower half lies beyond the screen's
        // height.
        canvas.drawCircle(circleX, screenHeight, radiusX, circlePaint);

        // in-frac shows the whole inches followed by the fraction in 32nds; e.g. 2.375 draws 2 and
        // 3/8, while 2.99 rounds to 1/1 and is drawn as 3 and .00.
        if (units.equals("in-frac")) {
            String fractionText = toFraction(xLength1);
            String wholeText = Integer.toString((int) Math.floor(xLength1));
            if (fractionText.equals("0/1")) {
                fractionText = ".00";
            }
            if (fractionText.equals("1/1")) {
                wholeText = Integer.toString((int) Math.ceil(xLength1));
                fractionText = ".00";
            }
            labelPaint.getTextBounds(wholeText, 0, wholeText.length(), graphBounds);
            canvas.drawText(wholeText, displacement, screenHeight - 1.5f * labelPaint.descent(), labelPaint);
            labelXUnchanged = displacement + graphBounds.width();
            // The fraction gets what is left of the template width after the whole number, minus
            // 10 px, and starts 15 px after the whole number.
            int fractionWidth = (xBounds.width() - graphBounds.width() - 10);
            labelX = labelXUnchanged + 15;
            // fitTextSize measures toFraction(xLength1), not fractionText, so the size fits the
            // fraction string even when .00 is drawn; the result is capped at 80% of the number
            // size.
            scaleSmall = fitTextSize(xLength1, fractionWidth, fractionTextPaint);

            if (scaleSmall >= 0.8f * labelPaint.getTextSize()) {
                scaleSmall = 0.8f * labelPaint.getTextSize();
            }
            fractionTextPaint.setTextSize(scaleSmall);
            fractionTextPaint.getTextBounds(fractionText, 0, fractionText.length(), bounds2);
            // Raising the baseline by the height difference lines the fraction's top up with the
            // top of the whole number.
            canvas.drawText(fractionText, labelX, screenHeight - 1.5f * labelPaint.descent() - (graphBounds.height() - bounds2.height()),
                    fractionTextPaint);
            // The unit starts one template width past the readout's left edge, after two spaces.
            canvas.drawText("  " + xUnit, xBounds.width() + displacement, screenHeight - 1.5f * labelPaint.descent(), unitPaint);

        } else {
            canvas.drawText(xString, displacement, screenHeight - 1.5f * labelPaint.descent(), labelPaint);
            canvas.drawText("  " + xUnit, xBounds.width() + displacement, screenHeight - 1.5f * labelPaint.descent(), unitPaint);
        }

        // The outline goes on after the text, in circleStrokeColor.
        circlePaint.setColor(circleStrokeColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(circleX, screenHeight, radiusX, circlePaint);


        if (pointerIdY != noPointer) {
            circlePaint.setColor(activeColor);
            circlePaint.setStrokeWidth(activeGuideStrokeWidth + 2);
        } else {

            circlePaint.setColor(inactiveColor);
            circlePaint.setStrokeWidth(guideStrokeWidth + 1);
        }

        circlePaint.setStyle(Paint.Style.FILL);
        // The right circle centres on x = screenWidth at the clamped height.
        canvas.drawCircle(screenWidth, circleY, radiusY, circlePaint);

        if (units.equals("in-frac")) {
            String fractionText = toFraction(yLength1);
            String wholeText = Integer.toString((int) Math.floor(yLength1));
            if (fractionText.equals("0/1")) {
                fractionText = ".00";
            }
            if (fractionText.equals("1/1")) {
                wholeText = Integer.toString((int) Math.ceil(yLength1));
                fractionText = ".00";
            }
            labelPaint.getTextBounds(wholeText, 0, wholeText.length(), graphBounds);
            // The right readout starts just past the circle's leftmost point, with its baseline on
            // the circle's centre line.
            canvas.drawText(wholeText, screenWidth - radiusY + labelPaint.descent() * 1.1f, circleY, labelPaint);
            labelXUnchanged = screenWidth - radiusY;
            float scalingSmall;
            labelXUnchanged += labelPaint.descent() * 1.1f;
            labelXUnchanged += graphBounds.width();
            // The fraction may use the width from 10 px after the whole number to 10 px before the
            // screen edge.
            float fractionWidth = (screenWidth - (labelXUnchanged + 10) - 10);
            labelX = labelXUnchanged + 10;
            scalingSmall = fitTextSize(yLength1, fractionWidth, fractionTextPaint);
            if (scalingSmall >= 0.8f * labelPaint.getTextSize()) {
                scalingSmall = 0.8f * labelPaint.getTextSize();
            }
            fractionTextPaint.setTextSize(scalingSmall);
            fractionTextPaint.getTextBounds(fractionText, 0, fractionText.length(), bounds2);
            canvas.drawText(fractionText, labelX, circleY - (graphBounds.height() - bounds2.height()) - 2, fractionTextPaint);

        } else {

            canvas.drawText(yString, screenWidth - radiusY + labelPaint.descent() * 1.1f, circleY,
                    labelPaint);
        }

        unitPaint.getTextBounds(yUnit, 0, yUnit.length(), bounds);
        // The unit is right-aligned near the screen edge, one template height below the centre
        // line.
        canvas.drawText(yUnit, screenWidth - labelPaint.descent() * 1.1f - bounds.width(), yBounds.height() + circleY, unitPaint);


        circlePaint.setColor(circleStrokeColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(screenWidth, circleY, radiusY, circlePaint);

        // Shade the area between the origin and the guides
        canvas.drawRect(0, 0, getLeftGuideX(), getTopGuideY(), overlayPaint);
        super.onDraw(canvas);
    }

    /**
     * Returning false for ACTION_DOWN, as onPointerDown does when a touch is near neither guide,
     * means the rest of that gesture is not delivered to this view. Other actions are not handled
     * and return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        int actionPerformed = MotionEventCompat.getActionMasked(event);
        switch (actionPerformed) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handled = onPointerDown(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                handled = onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handled = onPointerMove(event);
                break;
        }
        return handled;
    }

    ///////////////  Implements Touch///////////////

    public boolean onPointerDown(MotionEvent event) {
        boolean handled = false;
        // The action index picks the pointer that changed, which need not be index 0 when several
        // fingers are down.
        int pointerId = event.getPointerId(event.getActionIndex());
        int pointerIndex = event.getActionIndex();
        float x = event.getX(pointerIndex) - guideX;
        float y = event.getY(pointerIndex) - guideY;
        // Each guide is tested on its own axis, so a touch near the crossing grabs both; a guide
        // already held by another pointer is left alone.
        if (Math.abs(x) < touchSlop && pointerIdX == noPointer) {
            pointerIdX = pointerId;
            pointerOffsetX = x;

            handled = true;
            this.invalidate();
        }
        if (Math.abs(y) < touchSlop && pointerIdY == noPointer) {
            pointerIdY = pointerId;
            pointerOffsetY = y;

            handled = true;
            this.invalidate();
        }
        return handled;
    }

    public boolean onPointerMove(MotionEvent event) {
        boolean handled = false;
        int pointerCount = event.getPointerCount();
        // A move event carries every active pointer, so each is checked against both guide owners;
        // the stored offset keeps the grab point under the finger, and the setters clamp to the
        // screen.
        for (int index = 0; index < pointerCount; index++) {
            int pointerId = event.getPointerId(index);
            if (pointerIdX == pointerId) {
                setLeftGuideX(event.getX(index) - pointerOffsetX);
                this.invalidate();
                handled = true;
            }
            if (pointerIdY == pointerId) {
                setTopGuideY(event.getY(index) - pointerOffsetY);
                this.invalidate();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Only the guide owned by the lifted pointer is released. The other guide stays held by its
     * own pointer. A cancelled gesture releases both.
     */
    public boolean onPointerUp(MotionEvent event) {
        boolean handled = false;
        int pointerId = event.getPointerId(event.getActionIndex());
        boolean cancelled = MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_CANCEL;
        if (pointerIdX == pointerId || cancelled) {
            pointerIdX = noPointer;
            // When the pointer comes up, we want to invalidate, which triggers onDraw
            this.invalidate();
            handled = true;
        }
        if (pointerIdY == pointerId || cancelled) {

            pointerIdY = noPointer;
            this.invalidate();
            handled = true;
        }
        return handled;
    }

    /**
     * Clamps to 0..screenWidth, e.g. -20 becomes 0 and 1200 becomes 1080 on a 1080 px screen;
     * screenWidth is the last value read, so a width of 0 pins the guide at 0.
     */
    public void setLeftGuideX(float newLeftGuideX) {
        if (newLeftGuideX < 0) {
            newLeftGuideX = 0;
        }
        guideX = (newLeftGuideX > screenWidth) ? screenWidth : newLeftGuideX;
    }

    /**
     * Same clamp, against 0..screenHeight.
     */
    public void setTopGuideY(float newTopGuideY) {
        if (newTopGuideY < 0) {
            newTopGuideY = 0;
        }

        guideY = (newTopGuideY > screenHeight) ? screenHeight : newTopGuideY;
    }

    /**
     * Recognises cm, mm, or anything containing in, such as in and in-frac. precision becomes 5
     * for metric and 2 for inches; other values leave it as it was and make the measured lengths
     * 0.
     */
    public void setUnits(String newUnits) {

        units = newUnits;

        if (units.equals("cm") || units.equals("mm")) precision = 5;
        if (units.contains("in")) precision = 2;

        this.invalidate();
    }

}
