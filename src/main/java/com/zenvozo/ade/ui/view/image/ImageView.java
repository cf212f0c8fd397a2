package com.zenvozo.ade.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.bitmap.BitmapSource;

/**
 * An image view that can load its bitmap in the background; a new load cancels the previous one,
 * so a recycled row never shows a stale image.
 */
public class ImageView extends AppCompatImageView {

    public interface LoadListener {
        void onLoad(ImageView imageView, Bitmap bitmap);
    }

    private Task<?, ?, Bitmap> loadTask;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadImage(BitmapSource source) {
        loadImage(source, null);
    }

    /**
     * Runs the source's task and shows its bitmap (none until then); the listener hears of it
     * unless the load was cancelled.
     */
    @SuppressWarnings("unchecked")
    public void loadImage(BitmapSource source, final LoadListener listener) {
        Task.cancel(loadTask);
        loadTask = source.task;
        setImageBitmap(null);
        source.task.addListener(new Task.Listener<Bitmap>() {
            @Override
            public void onTaskStart(Task<?, ?, Bitmap> task) {
            }

            @Override
            public void onTaskEnd(Task<?, ?, Bitmap> task, Bitmap bitmap) {
                if (task != loadTask || task.isCancelled()) {
                    return;
                }
                loadTask = null;
                setImageBitmap(bitmap);
                if (listener != null) {
                    listener.onLoad(ImageView.this, bitmap);
                }
            }
        });
        // The tasks take no params: a call on Task<?, ?, Bitmap> would hand their onBackground(Void...) an Object[].
        ((Task<Void, ?, Bitmap>) source.task).execute();
    }
}
