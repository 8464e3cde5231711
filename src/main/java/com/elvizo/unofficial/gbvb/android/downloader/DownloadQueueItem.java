/*
 * Holds the title, source and destination of one queued download and can be written to and read
 * from a Parcel, so it can travel in Intents and Bundles. writeToParcel and the private Parcel
 * constructor must handle the three strings in the same order. Any new field has to be added to
 * both at the same position. The copy constructor duplicates the field references of another item.
 */
package com.elvizo.unofficial.gbvb.android.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class that represents the properties of an item in a download queue.
 */
public class DownloadQueueItem implements Parcelable
{
    private String mTitle;
    private String mSource;
    private String mDestination;

    public DownloadQueueItem(String title, String source, String destination)
    {
        this.mTitle = title;
        this.mSource = source;
        this.mDestination = destination;
    }

    /**
     * A null original throws NullPointerException on the first getter call.
     */
    public DownloadQueueItem(DownloadQueueItem original)
    {
        this.mTitle = original.getTitle();
        this.mSource = original.getSource();
        this.mDestination = original.getDestination();
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSource()
    {
        return mSource;
    }

    public String getDestination()
    {
        return mDestination;
    }

    @Override
    public int describeContents()
    {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order of title, source, destination must match the read order in the private
        // constructor.
        out.writeString(mTitle);
        out.writeString(mSource);
        out.writeString(mDestination);
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR to rebuild items and
     * arrays of items from a Parcel.
     */
    public static final Parcelable.Creator<DownloadQueueItem> CREATOR = new Parcelable.Creator<DownloadQueueItem>()
    {
        public DownloadQueueItem createFromParcel(Parcel in)
        {
            return new DownloadQueueItem(in);
        }

        public DownloadQueueItem[] newArray(int size)
        {
            return new DownloadQueueItem[size];
        }
    };

    //Private constructor to be used by the Parcelable.Creator
    private DownloadQueueItem(Parcel in)
    {
        // The fields are read back in exactly the order writeToParcel wrote them.
        mTitle = in.readString();
        mSource = in.readString();
        mDestination = in.readString();
    }
}
