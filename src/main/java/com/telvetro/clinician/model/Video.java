/*
 * Holds a video's stream and thumbnail strings, copied from the video server's JSON model, and
 * carries them between Android components as a Parcelable. Equality and hashing use both strings
 * and accept nulls.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Video implements Parcelable
{
	private String _stream;
	private String _thumbnail;

	/**
	 * Leaves both strings null; only the stream can be set afterwards, since the thumbnail has no
	 * setter.
	 */
	public Video()
	{

	}

	public Video( com.telvetro.clinician.network.json.v3.vidserver.Video video )
	{
		this._stream = video.getFile();
		this._thumbnail = video.getThumbnail();
	}

    /**
     * Two Videos are equal when both strings match, with two nulls counting as a match; hashCode
     * combines the same two strings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Video)) return false;

        Video video = (Video) o;

        if (_stream != null ? !_stream.equals(video._stream) : video._stream != null)
            return false;
        return !(_thumbnail != null ? !_thumbnail.equals(video._thumbnail) : video._thumbnail != null);

    }

    public String getStream()
	{
		return _stream;
	}

	public String getThumbnail()
	{
		return _thumbnail;
	}

    @Override
    public int hashCode() {
        int result = _stream != null ? _stream.hashCode() : 0;
        result = 31 * result + (_thumbnail != null ? _thumbnail.hashCode() : 0);
        return result;
    }

    public void setStream( String stream )
	{
		_stream = stream;
	}

	@Override
	public String toString()
	{
		return "Video{" +
		       "_stream=" + _stream +
		       ", _thumbnail=" + _thumbnail +
		       '}';
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * private constructor to be used by the CREATOR on reconstructing from Parcel
	 */
	private Video( Parcel in )
	{
		_stream = in.readString();
		_thumbnail = in.readString();
	}

	public static final Creator<Video> CREATOR = new Creator<Video>()
	{
		public Video createFromParcel( Parcel in )
		{
			return new Video( in );
		}

		public Video[] newArray( int size )
		{
			return new Video[size];
		}
	};

	/**
	 * Write order must match the Parcel constructor: stream first, then thumbnail.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( _stream );
		dest.writeString( _thumbnail );
	}
}
