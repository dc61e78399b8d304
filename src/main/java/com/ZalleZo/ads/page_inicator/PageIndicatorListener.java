/*
 * Callback that PageIndicator invokes with the zero-based index of a tapped page.
 */
package com.ZalleZo.ads.page_inicator;

public abstract  class PageIndicatorListener {
    public abstract void onPageSet(int indexOfPage);

}
