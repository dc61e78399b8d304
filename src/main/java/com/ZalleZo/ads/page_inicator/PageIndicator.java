/*
 * Draws a horizontal strip of page indicator bars and tracks which one is highlighted. init builds
 * the whole layout from colour resources, keeps each bar's View in indicators, and wires a click
 * handler for each page. Both those handlers and setPage repaint the bar at previousPage in the
 * unselected colour before highlighting the new one. Only clicks report the chosen index to the
 * PageIndicatorListener.
 */
package com.ZalleZo.ads.page_inicator;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ZalleZo.ads.R;

public class PageIndicator extends LinearLayout{

    private PageIndicatorListener pageIndicatorListener;
    /**
     * Index of the highlighted bar, or -1 before any page is selected, in which case nothing is
     * cleared.
     */
    private int previousPage=-1;
    private View[] indicators;
    private int indicatorColor;
    private int notSelectedIndicatorColor;
    /**
     * None of the constructors builds children, so init must run before setPage, because
     * indicators stays null until then.
     */
    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(Context context, int numOfPage){
        notSelectedIndicatorColor=context.getResources().getColor(R.color.ad_manager_page_not_selected_indicator_color);
        indicatorColor=context.getResources().getColor(R.color.ad_manager_page_indicator_color);
        int backgroundColor=context.getResources().getColor(R.color.ad_manager_page_indicator_background_color);
        // Width weights give each bar 10 parts and each divider 1, so with 3 pages the sum is
        // 3*11+1 = 34 and a bar takes 10/34 of the width.
        int indicatorWeight=10;
        int horizontalDividerWeight=1;
        // Clears any strip from an earlier init so a second call does not append another set of
        // views.
        removeAllViews();
        setBackgroundColor(Color.TRANSPARENT);
        // each page takes an indicator plus a divider, with one extra leading divider
        setWeightSum(numOfPage*(indicatorWeight+horizontalDividerWeight)+horizontalDividerWeight);
        setOrientation(HORIZONTAL);

        View horizontalDivider=new View(context);
        LinearLayout.LayoutParams horizontalDividerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, horizontalDividerWeight);
        horizontalDivider.setBackgroundColor(backgroundColor);
        addView(horizontalDivider,horizontalDividerParams);
        indicators = new View[numOfPage];
        for (int i=0;i<numOfPage;i++){
            LinearLayout pageIndicatorLayout=new LinearLayout(context);
            LinearLayout.LayoutParams pageIndicatorLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, indicatorWeight);
            pageIndicatorLayout.setBackgroundColor(Color.TRANSPARENT);
            // Vertical weights of 1, 2 and 1 for the top margin, bar and bottom margin put the
            // coloured bar in the middle half of the cell's height.
            pageIndicatorLayout.setWeightSum(4);
            pageIndicatorLayout.setOrientation(VERTICAL);
            addView(pageIndicatorLayout,pageIndicatorLayoutParams);


            View topMargin=new View(context);
            LinearLayout.LayoutParams topMarginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 1);
            topMargin.setBackgroundColor(backgroundColor);
            pageIndicatorLayout.addView(topMargin,topMarginParams);

            View indicator=new View(context);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 2);
            indicator.setBackgroundColor(notSelectedIndicatorColor);
            indicators[i]=indicator;
            pageIndicatorLayout.addView(indicator,indicatorParams);

            View bottomMargin=new View(context);
            LinearLayout.LayoutParams bottomMarginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 1);
            bottomMargin.setBackgroundColor(backgroundColor);
            pageIndicatorLayout.addView(bottomMargin,bottomMarginParams);

            // Copied into a final local because the anonymous listener must capture a fixed page
            // index, not the changing loop counter.
            final int finalI = i;
            pageIndicatorLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unhighlighting the old bar first keeps at most one bar in the selected
                    // colour.
                    if (previousPage!=-1){
                        indicators[previousPage].setBackgroundColor(notSelectedIndicatorColor);
                        indicators[previousPage].invalidate();
                    }
                    indicators[finalI].setBackgroundColor(indicatorColor);
                    indicators[finalI].invalidate();
                    previousPage=finalI;
                    // A null listener is skipped, and only taps notify it, because setPage changes
                    // the highlight silently.
                    if(pageIndicatorListener!=null)pageIndicatorListener.onPageSet(finalI);
                }
            });

            // A trailing divider after every page gives the order divider, bar, divider, ...,
            // divider, which matches a weight sum with one more divider than bars.
            View horizontalDivider1=new View(context);
            LinearLayout.LayoutParams horizontalDividerParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, horizontalDividerWeight);
            horizontalDivider1.setBackgroundColor(backgroundColor);
            addView(horizontalDivider1,horizontalDividerParams1);
        }
    }

    public void setOnPageIndicatorListener(PageIndicatorListener pageIndicatorListener) {
        this.pageIndicatorListener = pageIndicatorListener;
    }

    /**
     * Highlights a page from code; position must lie in 0..numOfPage-1 of the last init or the
     * array access throws.
     */
    public void setPage(int position){
        if (previousPage!=-1){
            indicators[previousPage].setBackgroundColor(notSelectedIndicatorColor);
            indicators[previousPage].invalidate();
        }
        indicators[position].setBackgroundColor(indicatorColor);
        indicators[position].invalidate();
        previousPage=position;
    }

}
