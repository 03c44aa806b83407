/*
 * Maps the video server's reply about one video: an error text, the file path and a thumbnail.
 * equals and hashCode both compare all three fields and handle nulls, so two replies with the same
 * values are equal and hash alike.
 */
package com.telvetro.clinician.network.json.v3.vidserver;

/**
 * Class that represents the JSON mapping for info about video.
 */
public class Video {
    private String err;

    /**
     * Path to the video file
     */
    private String file;

    /**
     * Thumbnail of the video.
     */
    private String thumbnail;

    public String getErr() {
        return err;
    }

    public String getFile() {
        return file;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public String toString() {
        return "Video{" +
                "err='" + err + '\'' +
                ", file='" + file + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and lets a subclass instance compare equal when its three fields
        // match.
        if (!(o instanceof Video)) return false;

        Video video = (Video) o;

        if (err != null ? !err.equals(video.err) : video.err != null) return false;
        if (file != null ? !file.equals(video.file) : video.file != null) return false;
        if (thumbnail != null ? !thumbnail.equals(video.thumbnail) : video.thumbnail != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each null field adds 0, and the multiplier 31 combines the fields in order, so with all
        // three fields null the hash is 0.
        int result = err != null ? err.hashCode() : 0;
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        return result;
    }
}
