/*
 * Serves a bitmap from a named file in the app's private "image" directory and fills that file on
 * first use. getImage decodes the file when it exists. Otherwise it asks the ImageFactory for a
 * bitmap, returns it at once and hands it to ImageSaveTask, which writes it on a background
 * thread. ResourceImageFactory is the built-in factory that decodes a drawable resource. clear
 * deletes the file so the next getImage rebuilds it from the factory.
 */
package com.lormelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import jalnenia.util.UtilRes;

import java.io.File;

public class FileChachedImage
{
    private final String mFileName;
    private ImageFactory mFactory = null;

    public FileChachedImage(String fileName)
    {
        mFileName = fileName;
    }

    public FileChachedImage(String fileName, ImageFactory factory)
    {
        this(fileName);

        mFactory = factory;
    }

    /**
     * Convenience form: the image's source is the given drawable resource, decoded only when no
     * saved file exists.
     */
    public FileChachedImage(String fileName, int resourceId)
    {
        this(fileName, new ResourceImageFactory(resourceId));
    }

    /**
     * The application context is used so the factory and the directory lookup do not keep a
     * reference to a short-lived context.
     */
    public Bitmap getImage(Context c)
    {
        if (c == null)
            return null;

        Context appContext = c.getApplicationContext();
        File file = getImageFile(appContext);

        // A null or empty file name gives no file, so the factory bitmap is built on every call
        // and never saved.
        if (file == null) {
            return mFactory == null ?
                    null : mFactory.getBitmap(appContext);
        }

        if (!file.exists()) {
            if (mFactory == null) {
                return null;
            }

            Bitmap bmp = mFactory.getBitmap(appContext);
            // The caller gets the freshly built bitmap right away, while the disk write runs
            // asynchronously. A null bitmap is returned without any save.
            if (bmp != null)
                new ImageSaveTask(file).execute(bmp);

            return bmp;
        }

        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public boolean clear(Context c)
    {
        File file = getImageFile(c);

        // Returns false when there is no file name or when the delete does not succeed, including
        // when the file was never written.
        return file != null && file.delete();
    }

    protected File getImageFile(Context c)
    {
        return getImageFile(c, mFileName);
    }

    static protected File getImageFile(Context c, String id)
    {
        if (c == null || TextUtils.isEmpty(id)) {
            return null;
        }

        // getDir creates the private directory if it is absent, so the returned path sits in an
        // existing folder.
        File folder = c.getDir("image", Context.MODE_PRIVATE);

        return new File(folder, id);
    }

    public String getFileName() { return mFileName; }

    public ImageFactory getFactory() { return mFactory; }
    public void setFactory(ImageFactory factory) { mFactory = factory; }

    static public interface ImageFactory
    {
        public Bitmap getBitmap(Context c);
    }

    static public class ResourceImageFactory
            implements ImageFactory
    {
        private int mResourceId = 0;

        public ResourceImageFactory(int resourceId)
        {
            mResourceId = resourceId;
        }

        @Override
        public Bitmap getBitmap(Context c)
        {
            // Decodes the resource at full size on each call; a null context yields null.
            return c == null ?
                    null : BitmapFactory.decodeResource(c.getResources(), mResourceId);
        }
    }

    /**
     * Writes one bitmap to its file off the main thread; only the first element of params is used.
     */
    static private class ImageSaveTask
            extends AsyncTask<Bitmap, Void, File>
    {
        private File mFile = null;

        public ImageSaveTask(File file)
        {
            mFile = file;
        }

        @Override
        protected File doInBackground(Bitmap... params)
        {
            // No bitmap argument or no target file means nothing is written and null is returned.
            if (params == null || params.length == 0 || mFile == null) {
                return null;
            }

            Bitmap bmp = params[0];

            UtilRes.writeResourceClean(bmp, mFile);

            return mFile;
        }
    }
}
