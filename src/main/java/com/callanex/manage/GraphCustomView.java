package com.callanex.manage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Draws a 24-hour timeline with a bar for each pixel column in which the user was online.
 */
public class GraphCustomView extends View {

    static final String TAG = "GraphCustomView";

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect mXLine = new Rect();
    Rect mVLine = new Rect();
    /**
     * start is the margin in pixels on each side of the axis.
     */
    int start = 40, end, range;
    int hscale;
    float scale;
    boolean isOnline = false;

    public GraphCustomView(Context context) {
        super(context);
        init(null);
    }

    public GraphCustomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GraphCustomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public GraphCustomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        Log.d(TAG, " ************************************************************************* init(): " );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        end = getWidth() - start;
        mXLine.bottom = getHeight()-40;
        // Top and bottom are one pixel apart, so the axis is a 1-pixel line.
        mXLine.top = mXLine.bottom + 1;
        mXLine.left = start;
        mXLine.right = end;
        range = mXLine.right - mXLine.left;
        // Integer division, so a range of 1440 gives 60*10 = 600. The value is only logged.
        hscale = (range / 24) * 10;
        // Scaled by 100 over 1440 minutes, so a 1520-wide view gives range 1440 and scale 100.
        scale = range * 100f / 1440;
        Log.d(TAG, " ************************************************************************* onDraw(): range:" + range + " scale:" + Math.round(scale*10f)/10f + " h:" +hscale + " screen(" + getWidth() + "," +getHeight() + ")" );
        mPaint.setColor(getResources().getColor(R.color.txtColor));
        canvas.drawRect(mXLine, mPaint);
        mPaint.setTextSize(20);
        mVLine.bottom = mXLine.bottom;
        Log.d(TAG, " ************************************************************************* onDraw(): x_start:" + start + " x_end:" + end + " h:" +hscale);
        mPaint.setColor(getResources().getColor(R.color.txtColor));
        canvas.drawRect(start, mXLine.bottom, start+1, mXLine.bottom + 10, mPaint);
        canvas.drawText("00:00",start - 25,mVLine.bottom + 30, mPaint);
        // paint the end of the line
        canvas.drawRect(end, mXLine.bottom, end+1, mXLine.bottom + 10, mPaint);
        // With start 40 this is end-23, which keeps the label inside the view.
        canvas.drawText("23:59",end - start + 17,mVLine.bottom + 30, mPaint);
        int drawnUpto = 0;
        for(int i = start; i <= end; i++){
            mVLine.left = i;
            mVLine.right = i+1;
            // Passes the column offset from start, 0..range, so every column is checked
            // separately.
            if(wasLogged(i - start, scale)){
                // bottom is height-40, so the top works out to y=20 whatever the view height.
                mVLine.top = mXLine.bottom - (getHeight()-60);
                drawnUpto = i;
            }else{
                mVLine.top = mXLine.bottom;
            }

            mPaint.setColor(getResources().getColor(R.color.txtColor));
            if(i == range / 2){
                canvas.drawRect(start + i - 3, mXLine.bottom, start + i - 2, mXLine.bottom + 10, mPaint);
                canvas.drawText(( i ==0 ? "0" : "") + "12:00",12 + i ,mVLine.bottom + 30, mPaint);
            }
            /// paint graph lines ....
            mPaint.setColor(getResources().getColor(R.color.colorAccent));
            canvas.drawRect(mVLine, mPaint);
        }
        // Draws a 3-pixel red marker at the last logged column. If nothing was logged, drawnUpto
        // stays 0.
        if(isOnline){
            // logged and online => drawn in red
            mPaint.setColor(Color.RED);
            mVLine.left = drawnUpto;
            mVLine.right = drawnUpto + 3;
            mVLine.top = mXLine.bottom - (getHeight()-60);
            canvas.drawRect(mVLine, mPaint);
        }
    }

    private boolean wasLogged(int i, float scale){
        // Reads the static UserFragment.tempoOnline shared with the fragment.
        return UserFragment.tempoOnline.wasOnline(i, scale);
    }

    /**
     * postInvalidate may be called from any thread, and the redraw runs later on the UI thread.
     */
    public void refreshGraph(boolean isOnline) {
        this.isOnline = isOnline;
        postInvalidate();
    }
}
