// Stand-in for the WebRTC Java API (org.webrtc.VideoRenderer): the sink video frames are drawn to.
package org.webrtc;

public class VideoRenderer {

    /**
     * Where a video track's frames go. The app only passes renderers on to the peer connection;
     * with no media engine here no frame arrives, so no frame method is declared.
     */
    public interface Callbacks {
    }
}
