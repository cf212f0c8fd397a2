package com.zenvozo.ade.ui.view.list.vertical;

import android.content.Context;
import android.util.AttributeSet;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeTouchListener;

import java.lang.reflect.Field;

/**
 * A list with drag and drop and swipe to dismiss (listviewanimations).
 */
public class ListView extends DynamicListView {

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The swipe handler made by enableSwipeToDismiss (null before), for turning swiping off and on.
     * DynamicListView keeps it private, so it is read by reflection.
     */
    public SwipeTouchListener getSwipeTouchListener() {
        try {
            Field field = DynamicListView.class.getDeclaredField("mSwipeTouchListener");
            field.setAccessible(true);
            return (SwipeTouchListener) field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
