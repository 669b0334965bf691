package com.talletia.view.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.talletia.view.slidingmenu.SlidingMenu;

/**
 * Contract for activities hosting a SlidingMenu. It sets the view shown behind the content and
 * opens or closes the primary and secondary menus.
 */
public interface SlidingActivityBase {

  /**
   * Sets the behind content view.
   *
   * @param id the id
   */
  void setBehindContentView(int id);

  /**
   * Sets the behind content view.
   *
   * @param view the view
   */
  void setBehindContentView(View view);

  /**
   * Sets the behind content view.
   *
   * @param view the view
   * @param params the params
   */
  void setBehindContentView(View view, ViewGroup.LayoutParams params);

  /**
   * Gets the sliding menu.
   *
   * @return the sliding menu
   */
  SlidingMenu getSlidingMenu();

  /**
   * Toggle.
   */
  void toggle();

  /**
   * Show content.
   */
  void showContent();

  /**
   * Show menu.
   */
  void showMenu();

  /**
   * Show secondary menu.
   */
  void showSecondaryMenu();

  /**
   * Sets the slide action bar enabled.
   *
   * @param b the new slidingActionBarEnabled
   */
  void setSlidingActionBarEnabled(boolean b);
}
