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

/**
 * A horizontal bar with one tappable indicator per page and dividers in between. At most one
 * indicator is highlighted at a time.
 */
public class PageIndicator extends LinearLayout{

    private PageIndicatorListener pageIndicatorListener;
    /**
     * -1 means no indicator is highlighted yet. Otherwise this is the index into indicators to
     * un-highlight on the next change.
     */
    private int previusPage=-1;
    private View[] indicators;
    private int indicatorColor;
    private int notSelectedIndicatorColor;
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

    /**
     * Rebuilds all child views, so it must run before setPage or any click. Otherwise indicators
     * is null. With numOfPage 3 the weight sum is 3*(10+1)+1 = 34, so each indicator gets 10/34 of
     * the width.
     */
    public void init(Context context, int numOfPage){
        notSelectedIndicatorColor=context.getResources().getColor(R.color.ad_manager_page_not_selected_indicator_color);
        indicatorColor=context.getResources().getColor(R.color.ad_manager_page_indicator_color);
        int backgrondColor=context.getResources().getColor(R.color.ad_manager_page_indicator_background_color);
        int indicatorWeight=10;
        int horizontalDividierWeight=1;
        removeAllViews();
        setBackgroundColor(Color.TRANSPARENT);
        // each page takes an indicator plus a divider, with one extra leading divider
        setWeightSum(numOfPage*(indicatorWeight+horizontalDividierWeight)+horizontalDividierWeight);
        setOrientation(HORIZONTAL);

        // Leading divider. Every indicator below is followed by its own divider, which gives the
        // extra +1 in the weight sum.
        View horizontalDivider=new View(context);
        LinearLayout.LayoutParams horizontalDividerParms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, horizontalDividierWeight);
        horizontalDivider.setBackgroundColor(backgrondColor);
        addView(horizontalDivider,horizontalDividerParms);
        indicators = new View[numOfPage];
        for (int i=0;i<numOfPage;i++){
            LinearLayout pageIndicaotrLayaout=new LinearLayout(context);
            LinearLayout.LayoutParams pageIndicaotrLayaoutParms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, indicatorWeight);
            pageIndicaotrLayaout.setBackgroundColor(Color.TRANSPARENT);
            // Vertical weights 1:2:1 out of 4 place the indicator bar in the middle half of the
            // height.
            pageIndicaotrLayaout.setWeightSum(4);
            pageIndicaotrLayaout.setOrientation(VERTICAL);
            addView(pageIndicaotrLayaout,pageIndicaotrLayaoutParms);


            View topMargine=new View(context);
            LinearLayout.LayoutParams topMargineParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 1);
            topMargine.setBackgroundColor(backgrondColor);
            pageIndicaotrLayaout.addView(topMargine,topMargineParms);

            View indicator=new View(context);
            LinearLayout.LayoutParams indicatorParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 2);
            indicator.setBackgroundColor(notSelectedIndicatorColor);
            indicators[i]=indicator;
            pageIndicaotrLayaout.addView(indicator,indicatorParms);

            View buttonMargine=new View(context);
            LinearLayout.LayoutParams buttonMargineParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 1);
            buttonMargine.setBackgroundColor(backgrondColor);
            pageIndicaotrLayaout.addView(buttonMargine,buttonMargineParms);

            // The listener needs a final copy because the loop variable i cannot be captured.
            final int finalI = i;
            pageIndicaotrLayaout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Un-highlight the old page before highlighting the new one, so only one stays
                    // selected. Tapping the same page again re-applies the same colour.
                    if (previusPage!=-1){
                        indicators[previusPage].setBackgroundColor(notSelectedIndicatorColor);
                        indicators[previusPage].invalidate();
                    }
                    indicators[finalI].setBackgroundColor(indicatorColor);
                    indicators[finalI].invalidate();
                    previusPage=finalI;
                    // Only taps notify the listener, and only when one has been set.
                    if(pageIndicatorListener!=null)pageIndicatorListener.onPageSet(finalI);
                }
            });

            View horizontalDivider1=new View(context);
            LinearLayout.LayoutParams horizontalDividerParms1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, horizontalDividierWeight);
            horizontalDivider1.setBackgroundColor(backgrondColor);
            addView(horizontalDivider1,horizontalDividerParms1);
        }
    }

    public void setOnPageIndicatorListener(PageIndicatorListener pageIndicatorListener) {
        this.pageIndicatorListener = pageIndicatorListener;
    }

    /**
     * Changes the highlight without calling the listener, so a pager can sync to it without
     * feedback loops. position must be in 0..numOfPage-1, or the array access throws.
     */
    public void setPage(int position){
        if (previusPage!=-1){
            indicators[previusPage].setBackgroundColor(notSelectedIndicatorColor);
            indicators[previusPage].invalidate();
        }
        indicators[position].setBackgroundColor(indicatorColor);
        indicators[position].invalidate();
        previusPage=position;
    }

}
