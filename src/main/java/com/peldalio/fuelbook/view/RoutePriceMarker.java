/*
 * Draws a map price marker. It inflates a pin layout and paints its own background behind it: a
 * white rounded body with a small tip pointing down from the bottom centre, outlined in grey.
 * onMeasure rebuilds the path from the measured size, so onDraw paints the shape for the current
 * size. The ranking tab's text depends on three flags, which setRanking reads only at the moment
 * it is called. Set those flags before calling setRanking. setBestPrice and setLessIFTAVisibility
 * each recolor the ranking tab only when passed true, so whichever is called last with true sets
 * the color.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalio.fuelbook.activity.R;

import net.midario.khtoolbox.foundation.KHMath;

/**
 * A price marker with a ranking tab, drawn on a rounded background with a pointed tip.
 */
public class RoutePriceMarker extends RelativeLayout {
    private TextView ranking;
    private ImageView noRankingDot;
    private TextView price;
    private TextView lessIFTA;
    private TextView specials;
    private View pathwayColor;
    private static final int DECIMAL_PRECISION = 3;
    private Paint backgroundPaint, fillPaint;
    private Path background, backgroundOutline;
    /**
     * Flags read by setRanking. If shouldHideAllRankings is true, it overrides the other two.
     */
    private boolean isBestPrice = false;
    private boolean showRankingOnBestPrice = false;
    private boolean shouldHideAllRankings = false;

    public RoutePriceMarker(Context context) {
        super(context);
        init();
    }
    public RoutePriceMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RoutePriceMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    public RoutePriceMarker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setBestPrice(boolean isBestPrice) {
        this.isBestPrice = isBestPrice;
        if(this.isBestPrice) {
            // Passing false leaves the tab color as it is. It does not restore the layout's color.
            ranking.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pfj_highest_price));
        }
    }

    public void setShowRankingOnBestPrice(boolean showRankingOnBestPrice) {
        this.showRankingOnBestPrice = showRankingOnBestPrice;
    }

    public void setShouldHideAllRankings(boolean shouldHideAllRankings) {
        this.shouldHideAllRankings = shouldHideAllRankings;
    }

    private void init() {
        // Layout.
        inflate(getContext(), R.layout.route_results_pin_layout, this);
        // The minimum width of 80dp is converted to pixels. At density 2.0 that gives 160px.
        final float DEFAULT_MINIMUM_WIDTH_DP = 80f;
        setMinimumWidth((int) (DEFAULT_MINIMUM_WIDTH_DP * getResources().getDisplayMetrics().density));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ranking = findViewById(R.id.numberLabel);
        price = findViewById(R.id.priceLabel);
        lessIFTA = findViewById(R.id.less_ifta);
        specials=findViewById(R.id.specials_label);
        noRankingDot=findViewById(R.id.no_ranking_dot);
        pathwayColor = findViewById(R.id.pathwayColorView);

        // Pin background.
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(getResources().getColor(R.color.hint_gray));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // The outline is 1dp wide, which is 2px at density 2.0.
        backgroundPaint.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.white));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first, so that getMeasuredWidth and getMeasuredHeight hold the
        // new size that constructPath reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        constructPath();
    }

    private void constructPath() {
        float DENSITY = getResources().getDisplayMetrics().density;
        // Each corner arc is drawn inside a CORNER_RADIUS-sized square, so the arc's actual radius
        // is half of it. At density 2.0 the square is 8px and the arc radius is 4px.
        float CORNER_RADIUS = 4 * DENSITY;

        background = new Path();
        backgroundOutline = new Path();
        background.moveTo(0, 0);
        background.moveTo(CORNER_RADIUS, 0);
        background.lineTo(getMeasuredWidth()-CORNER_RADIUS, 0);
        background.arcTo(new RectF(getMeasuredWidth()-CORNER_RADIUS, 0, getMeasuredWidth(), CORNER_RADIUS), 270f, 90f);

        // The right edge stops 7dp above the bottom. The corner arc brings the body's bottom edge
        // to 5dp above the bottom. That leaves a 5dp strip below the body for the tip.
        background.lineTo(getMeasuredWidth(), getMeasuredHeight()-7*DENSITY);
        background.arcTo(new RectF(getMeasuredWidth()-CORNER_RADIUS, getMeasuredHeight()-(5*DENSITY)-CORNER_RADIUS, getMeasuredWidth(), getMeasuredHeight()-5*DENSITY), 0f, 90f);
        // The tip is a triangle with a 10dp base centred on the width, and its apex is at the
        // bottom edge. Example at density 2.0, width 200 and height 100: the base runs from x=110
        // to x=90 at y=90, and the apex is at (100,100). width/2 is integer division, so a width
        // of 201 still centres at x=100.
        background.lineTo(getMeasuredWidth()/2+5*DENSITY, getMeasuredHeight()-5*DENSITY);
        background.lineTo(getMeasuredWidth()/2, getMeasuredHeight());
        background.lineTo(getMeasuredWidth()/2-5*DENSITY, getMeasuredHeight()-5*DENSITY);
        // The bottom-left corner uses an oval only 2dp wide (and CORNER_RADIUS tall). It is
        // narrower than the other three corners.
        background.lineTo(2*DENSITY, getMeasuredHeight()-5*DENSITY);
        background.arcTo(new RectF(0, getMeasuredHeight()-(5*DENSITY)-CORNER_RADIUS, 2*DENSITY, getMeasuredHeight()-5*DENSITY), 90f, 90f);

        // Goes up the left edge, then closes with the top-left arc, which ends back at the
        // starting point (CORNER_RADIUS, 0).
        background.lineTo(0, CORNER_RADIUS);
        background.arcTo(new RectF(0, 0, CORNER_RADIUS, CORNER_RADIUS), 180f, 90f);

        backgroundOutline.moveTo(CORNER_RADIUS, 0);
        backgroundOutline.lineTo(getMeasuredWidth()-CORNER_RADIUS, 0);
        backgroundOutline.arcTo(new RectF(getMeasuredWidth()-CORNER_RADIUS, 0, getMeasuredWidth(), CORNER_RADIUS), 270f, 90f);
        backgroundOutline.lineTo(getMeasuredWidth(), getMeasuredHeight()-7*DENSITY);
        backgroundOutline.arcTo(new RectF(getMeasuredWidth()-CORNER_RADIUS, getMeasuredHeight()-(5*DENSITY)-CORNER_RADIUS, getMeasuredWidth(), getMeasuredHeight()-5*DENSITY), 0f, 90f);
        backgroundOutline.lineTo(getMeasuredWidth()/2+5*DENSITY, getMeasuredHeight()-5*DENSITY);
        backgroundOutline.lineTo(getMeasuredWidth()/2, getMeasuredHeight());
        backgroundOutline.lineTo(getMeasuredWidth()/2-5*DENSITY, getMeasuredHeight()-5*DENSITY);
        backgroundOutline.lineTo(2*DENSITY, getMeasuredHeight()-5*DENSITY);
        backgroundOutline.arcTo(new RectF(0, getMeasuredHeight()-(5*DENSITY)-CORNER_RADIUS, 2*DENSITY, getMeasuredHeight()-5*DENSITY), 90f, 90f);
        backgroundOutline.lineTo(0, CORNER_RADIUS);
        backgroundOutline.arcTo(new RectF(0, 0, CORNER_RADIUS, CORNER_RADIUS), 180f, 90f);

        float sX = (getMeasuredWidth()-6*DENSITY)/((float) getMeasuredWidth());
        float sY = (getMeasuredHeight()-6*DENSITY)/((float) getMeasuredHeight());
        Matrix scale = new Matrix();
        RectF pathBounds = new RectF();
        backgroundOutline.computeBounds(pathBounds, true);
        scale.setScale(sX, sY, pathBounds.centerX(), pathBounds.centerY() );
        backgroundOutline.transform(scale);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The white fill is drawn before super.onDraw and the grey stroke after it. This way the
        // outline sits on top of anything the base class draws, and the fill stays underneath.
        canvas.drawPath(background, fillPaint);
        super.onDraw(canvas);
        canvas.drawPath(background, backgroundPaint);
    }

    /**
     * Hiding all rankings wins over best price. Otherwise, a best price shows "$" unless
     * showRankingOnBestPrice is set. Any other number from 0 to 9 is shown one-based, so 3 shows
     * "4". A number that is negative or 10 or more shows the dot instead of text; 10 shows no
     * number.
     */
    public void setRanking(int number) {
        if(shouldHideAllRankings) {
            ranking.setText("");
            noRankingDot.setVisibility(View.VISIBLE);
        } else if(isBestPrice && !showRankingOnBestPrice){
            ranking.setText("$");
            noRankingDot.setVisibility(View.GONE);
        } else {
            if (number >= 0 && number < 10) {
                ranking.setText(Integer.toString(number+1));
                noRankingDot.setVisibility(View.GONE);
            } else {
                ranking.setText("");
                noRankingDot.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setPathwayColor(int colorInt){
        pathwayColor.setBackgroundColor(colorInt);
    }
    public void setPrice(double number) {
        // -1.0 is the sentinel for "no price" and blanks the label. The comparison is exact
        // equality, so any other value, even one very close to -1, is formatted.
        if (number == -1.0) {
            price.setText("");
        } else {
            // The price gets a "$" prefix; the digits come from KHMath.getStringFromDouble at
            // DECIMAL_PRECISION.
            price.setText("$" + KHMath.getStringFromDouble(number, DECIMAL_PRECISION));
        }
    }

    /**
     * Showing the label also recolors the ranking tab. Hiding the label leaves the tab color as it
     * is.
     */
    public void setLessIFTAVisibility(boolean isVisible) {
        if(isVisible){
            lessIFTA.setVisibility(VISIBLE);
            ranking.setBackgroundColor(getResources().getColor(R.color.map_less_ifta_tab_color));
        }
        else{
            lessIFTA.setVisibility(GONE);
        }
    }
    public void setSpecialsVisibility(boolean isVisible) {
        if(isVisible){
            specials.setVisibility(VISIBLE);
        }
        else{
            specials.setVisibility(GONE);
        }
    }


}
