/*
 * Declares two setters, each taking the View to use when empty.
 */
package com.talletia.view.pullToRefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    
    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
