/*
 * Only a namespace for ResultListener; the private constructor keeps it from being instantiated.
 */
package com.obtano.straykids;

/**
 * Holds the callback of RemoteMetadataTask.
 */
public final class ListenerHolder {
    private ListenerHolder() {
    }

    public interface ResultListener {
        /** The status of the stream; null when the status page could not be read. */
        void onResult(StreamInfo info);

        /** The status page of url could not be read (code -1). */
        void onHtml(String url, int code);
    }
}
