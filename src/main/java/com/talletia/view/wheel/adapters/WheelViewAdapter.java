package com.talletia.view.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 转盘适配器
 * 
 */
public interface WheelViewAdapter {
	
	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the observer
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregister an observer that has previously been registered with this adapter.
	 * @param observer the observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
	
	/**
	 * Get a View that displays an empty item
	 * 
	 * @param convertView the old view to reuse if possible. Note: You should check that this view is non-null and of an
	 *            appropriate type before using. If it is not possible to convert this view to display the correct data,
	 *            this method can create a new view.
	 * @param parent the parent that this view will eventually be attached to
	 * @return the View for the empty item.
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);
	
	/**
	 * 获取项目数量
	 */
	public int getItemsCount();

	/**
	 * 获取项目视图
	 * 
	 * @return 不应该为空
	 */
	public View getItem(int index, View convertView, ViewGroup parent);

}
