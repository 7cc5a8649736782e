/*
 * Shrinks a TextView's font until its text fits the view's box, and restores the base size
 * whenever the text changes. mTextSize holds the base size in pixels and is updated only by the
 * public setTextSize overrides. A text change resets the font to that size and sets mNeedsResize;
 * onLayout then measures the text with StaticLayout at decreasing sizes until it fits the padded
 * area or reaches mMinTextSize. The internal resize calls super.setTextSize so the base size is
 * kept, and mSpacingMult/mSpacingAdd mirror the line spacing so measurements match what is drawn.
 */
package it.csystem.android.pess.elios;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SizeAdjustingTextView extends TextView {
	// Minimum text size for this text view
	public static final float MIN_TEXT_SIZE = 20;
	
	// Flag for text and/or size changes to force a resize
	private boolean mNeedsResize = false;
	
	// Various text position and size attributes
	private float mMaxTextSize = 0.0f;
	/**
	 * Compared with the paint's pixel sizes, so the value is in pixels.
	 */
	private float mMinTextSize = MIN_TEXT_SIZE;
	private float mSpacingMult = 1.0f;
	private float mSpacingAdd = 0.0f;
	private boolean mAddEllipsis = true;
	/**
	 * Base size in pixels, as last set through setTextSize. It stays 0 while the superclass
	 * constructor runs, so the mTextSize guards in resizeText and resetTextSize turn any calls
	 * made during that time into no-ops.
	 */
	private float mTextSize;
	private static final String mEllipsis = "...";
	
	// Constructor
    public SizeAdjustingTextView(final Context context) { this(context, null); }

    // Constructor
    public SizeAdjustingTextView(final Context context, final AttributeSet attrs) { this(context, attrs, 0); }

    // Constructor
    public SizeAdjustingTextView(final Context context, final AttributeSet attrs, int defStyle) {
        // Call super constructor
    	super(context, attrs, defStyle);
		
		// Get text size
		mTextSize = getTextSize();
    }
    
    // Called on text changed
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    	// Set that we need resize and reset the text size
    	mNeedsResize = true;
    	// The font goes back to the base size first so that a shorter text can grow again.
    	// findNewTextSize starts from the current size and only moves down, so without this reset
    	// the smaller size would stay.
    	resetTextSize();
    }
    
    // Set the text and resize it
    @Override
    public void setText(final CharSequence text, final BufferType type) {
    	// Call superclass set text
    	super.setText(text, type);
    	
    	// Resize the text
    	resizeText();
    }
    
    // Called on size changed
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    	// Check for a changed size. If so the text will need to be resized.
    	if(w != oldw || h != oldh) mNeedsResize = true;
    }
    
    // Called when text size must also be modified
    @Override
	public void setTextSize(final float size) {
		// Call superclass method
    	super.setTextSize(size);
		
		// Get the text size
		mTextSize = getTextSize();
	}
    
    // Called when text size must also be modified
    @Override
    public void setTextSize(final int unit, final float size) {
		// Call superclass method
		super.setTextSize(unit, size);
		
		// Get the text size
		mTextSize = getTextSize();
	}
    
    // Called when line spacing must also be modified
	@Override
	public void setLineSpacing(final float add, final float mult) {
		// Call superclass method
		super.setLineSpacing(add, mult);
		
		// Set the values of mSpacingMult and mSpacingAdd
		mSpacingMult = mult;
		// Stored so getTextHeight builds its StaticLayout with the same spacing the view draws
		// with.
		mSpacingAdd = add;
	}
    
    // Return the max text size for this text view
    public float getMaxTextSize() { 
    	return mMaxTextSize; 
    }
    
    // Set the max text size for this text view
    public void setMaxTextSize(float maxTextSize) {
    	// Set the max text size
    	mMaxTextSize = maxTextSize;
		
    	// Redraw the view
    	requestLayout();
    	invalidate();
    }
    
    // Return the min text size for this text view
    public float getMinTextSize() {
    	return mMinTextSize;
    }
    
    // Set the min text size for this text view
    public void setMinTextSize(float minTextSize) {
    	// Set the min text size
    	mMinTextSize = minTextSize;
		
    	// Redraw the view
    	requestLayout();
    	invalidate();
    }

    // Return ellipsis preference
    public boolean getAddEllipsis() { return mAddEllipsis; }
    
    // Set ellipsis preference
    public void setAddEllipsis(boolean addEllipsis) {
    	// Set ellipsis preference
    	mAddEllipsis = addEllipsis;
    }
    
    // Reset the text to the original size
    public void resetTextSize() {
    	// Reset the text size if it has been set
    	if(mTextSize > 0) {
    		// Default method to set text size
    		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    		mMaxTextSize = mTextSize;
    	}
    }
    
    // Override onLayout to resize text if required
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {    	
    	// Resize text if required
        if(changed || mNeedsResize) {
        	// Get width and height
        	int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // Compound padding includes any drawables beside the text, so this is the area the
            // text itself may use. Example: 300px wide, 10px padding on each side and a 40px left
            // drawable give 300 - 50 - 10 = 240.
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            
            // Resize the text
            resizeText(widthLimit, heightLimit);
        }
        
        // The superclass lays out after the new size is set, so this same pass already uses the
        // fitted font.
        super.onLayout(changed, left, top, right, bottom);
    }
    
    // Resize the text size with default width and height
    public void resizeText() {
    	// Get height and width of the view
    	final int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        // Uses the view's current size. Before the first layout this is 0, so resizeText(int,int)
        // returns early and onLayout does the work. This uses plain padding, while onLayout uses
        // compound padding.
        final int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        
        // Resize the text
        resizeText(widthLimit, heightLimit);
    }
    
    // Resize the text size with specified width and height
    public void resizeText(final int width, final int height) {
    	// Get the text view's text and current text size
    	CharSequence text = getText();
		
    	// If the text view is empty, there is nothing to be done
    	if(text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) return;
    	
    	// Get the new text size
    	float newTextSize = findNewTextSize(width, height, text);
    	
    	// Set the new text size and viewport
		changeTextSize(newTextSize);
		
		// Set that this no longer needs a re-size
		mNeedsResize = false;
	}
    
    // Change text size
	private void changeTextSize(final float textSize) {
		// Set the view port and text size (the superclass's, so the original size stays saved)
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Goes through this class's override, which stores the same values back; it only
        // re-applies the kept spacing after the size change.
        setLineSpacing(mSpacingAdd, mSpacingMult);
	}
	
	// Find a text size that works for the given height and width
	private float findNewTextSize(final int width, final int height, CharSequence text) {
		// Lower bound for the text size
        float lower = mMinTextSize;
        
        // Start from the current paint's text size
        TextPaint textPaint = new TextPaint(getPaint()); 
        // Starts from the size currently applied, not the base size, which is why text changes
        // call resetTextSize first.
        float textSize = textPaint.getTextSize();
        // The loop below steps down 1px at a time and stops at the minimum. Example: at 40px with
        // a 100px-high box it tries 39, 38 and so on until the layout is at most 100 high or the
        // size reaches 20. If the current size is already at or below the minimum, no step is
        // taken and that size is returned even if the text overflows.
        int textHeight = getTextHeight(text, textPaint, width, textSize);
        
        // Reduce text size until it fits
        while(textHeight > height && textSize > lower) {
        	// Get next test size
        	textSize = Math.max(textSize - 1, lower);
        	
        	// Set the paint's text size and get the text height
        	textHeight = getTextHeight(text, textPaint, width, textSize);
        }
        
        // Return the largest acceptable text size
        return textSize;
	}
	
	// Return the height of string if it were to be drawn within width
	private int getTextHeight(CharSequence text, TextPaint textPaint, int width, float textSize) {
	    // textPaint is a new copy of the view's paint, so setting its size here does not change
	    // how the view draws.
	    textPaint.setTextSize(textSize);
	    // Wraps at the given width using the view's line spacing and includes font padding, so the
	    // height matches a multi-line rendering of the text.
	    StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
	    return layout.getHeight();
	}
}
