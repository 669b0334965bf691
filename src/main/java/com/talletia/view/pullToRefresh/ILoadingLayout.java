package com.talletia.view.pullToRefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Text, typeface and drawable setters for a pull-to-refresh loading layout. The pull, refreshing
 * and release labels each match one state.
 */
public interface ILoadingLayout {

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setTextTypeface(Typeface tf);
    
    /**
     * Set the Drawable to be used in the Loading Layout.
     * 
     * @param drawable - Drawable to display
     */
    public void setLoadingDrawable(Drawable drawable);

    /**
     * Set the text showing when the view was last updated.
     * 
     * @param label - Label to display
     */
    public void setLastUpdatedLabel(CharSequence label);
}
