// Stand-in for the cast companion library's VideoCastConsumerImpl: empty callbacks to override.
package com.google.sample.castcompanionlibrary.cast.callbacks;

public class VideoCastConsumerImpl {
    public void onRemoteMediaPlayerStatusUpdated() {
    }

    public void onApplicationDisconnected(int errorCode) {
    }
}
