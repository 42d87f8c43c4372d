// Stand-in for the AppRTC demo client (org.appspot.apprtc.PeerConnectionClient): the media side of a video call (peer connection, SDP, ICE, statistics).
package org.appspot.apprtc;

import android.content.Context;
import android.util.Log;

import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLContext;

/**
 * There is no WebRTC media engine here: the factory is created (it only keeps the parameters and
 * the listener), but a peer connection cannot be, so createPeerConnection, createOffer and
 * createAnswer report onPeerConnectionError; no video is sent or rendered. Events arrive on the
 * client's own thread, as the demo client's do.
 */
public class PeerConnectionClient {

    private static final String TAG = "PeerConnectionClient";
    private static final String NO_ENGINE = "WebRTC media engine is not available here";

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth,
                                        int videoHeight, int videoFps, int videoStartBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                                        boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    private final LooperExecutor executor = new LooperExecutor();
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    private boolean factoryCreated = false;
    private boolean videoSourceStopped = false;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private Timer statsTimer;

    public void createPeerConnectionFactory(Context context, EGLContext renderEGLContext,
                                            PeerConnectionParameters parameters, PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
        this.factoryCreated = true;
        Log.d(TAG, "Factory for video=" + parameters.videoCallEnabled + " " + parameters.videoWidth + "x"
                + parameters.videoHeight + " " + parameters.videoCodec + "/" + parameters.audioCodec);
    }

    public void createPeerConnection(VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        reportError(factoryCreated ? NO_ENGINE : "Peer connection factory is not created");
    }

    public void createOffer() {
        reportError(NO_ENGINE + ": no offer can be made");
    }

    public void createAnswer() {
        reportError(NO_ENGINE + ": no answer can be made");
    }

    /** Kept for the peer connection that cannot be made here. */
    public void setRemoteDescription(SessionDescription sdp) {
        remoteDescription = sdp;
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
    }

    /** Reports what the client holds every periodMs while enabled. */
    public synchronized void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable && events != null) {
            statsTimer = new Timer("PeerConnectionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int candidates;
                    synchronized (remoteCandidates) {
                        candidates = remoteCandidates.size();
                    }
                    StatsReport report = new StatsReport("peerConnection", "googLibjingleSession",
                            System.currentTimeMillis(), new StatsReport.Value[]{
                            new StatsReport.Value("remoteDescription",
                                    remoteDescription == null ? "none" : remoteDescription.type.name()),
                            new StatsReport.Value("remoteCandidates", String.valueOf(candidates)),
                            new StatsReport.Value("videoSourceStopped", String.valueOf(videoSourceStopped))});
                    events.onPeerConnectionStatsReady(new StatsReport[]{report});
                }
            }, 0, periodMs);
        }
    }

    public void stopVideoSource() {
        videoSourceStopped = true;
    }

    public void close() {
        enableStatsEvents(false, 0);
        final PeerConnectionEvents listener = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPeerConnectionClosed();
                }
                executor.requestStop();
            }
        });
    }

    private void reportError(final String description) {
        Log.e(TAG, description);
        final PeerConnectionEvents listener = events;
        if (listener == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onPeerConnectionError(description);
            }
        });
    }
}
