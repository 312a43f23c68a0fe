/*
 * Opens a path through ImageLoader's stream lookup and returns the descriptor of the resulting
 * FileInputStream as a lazy Single that does nothing until subscribed.
 */
package com.prividor.android.voice;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import rx.Single;
import rx.exceptions.Exceptions;

import com.prividor.android.photos.ImageLoader;

public class FileDescriptorLoader
{
    public Single<FileDescriptor> loadFileDescriptor(final String filePath)
    {
        return Single.fromCallable(new Callable<FileDescriptor>()
        {
            @Override
            public FileDescriptor call()
            {
                try
                {
                    FileInputStream fis = (FileInputStream)ImageLoader.getInstance().openStream(filePath);
                    return fis.getFD();
                }
                catch (Exception ex)
                {
                    // Any failure, including a ClassCastException when the stream isn't a
                    // FileInputStream, reaches the subscriber's onError.
                    throw Exceptions.propagate(ex);
                }
            }
        });
    }
}
