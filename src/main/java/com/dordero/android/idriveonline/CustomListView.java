/*
 * A ListView whose draw pass and click handling swallow IndexOutOfBoundsException. A failed draw
 * leaves that frame partly drawn instead of crashing the app.
 */
package com.dordero.android.idriveonline;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);
    }
    public CustomListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public CustomListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
        super.dispatchDraw(canvas);
        }catch(IndexOutOfBoundsException e){
            //IndexOutOfBoundsException is swallowed to avoid a crash
        }
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        }catch(IndexOutOfBoundsException e){
            //IndexOutOfBoundsException is swallowed to avoid a crash
        }
       // Reached only when super.performClick threw, so the click is reported as not handled.
       return false;
    }
}
