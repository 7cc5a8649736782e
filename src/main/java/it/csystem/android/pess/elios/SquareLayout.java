/*
 * Makes a RelativeLayout square: it takes the smaller of the offered width and height and passes
 * that size for both dimensions as EXACTLY.
 */
package it.csystem.android.pess.elios;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(final Context context) {
        super(context);
    }

    public SquareLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Set a square layout.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Picks the smaller side, so 400 by 300 becomes 300 by 300. Multiplying by 1 and adding
        // 0.5 leaves the int sizes unchanged. If either spec has size 0, the result is 0 by 0.
        if(width > (int)( 1 * height + 0.5)) {
            width = (int)(1 * height + 0.5);
        } else {
            height = (int)(width / 1 + 0.5);
        } 
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }    
}
