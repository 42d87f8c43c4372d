// Stand-in for the AppRTC demo client (org.appspot.apprtc.PeerConnectionClient): the media side of a video call (peer connection, SDP, ICE, statistics).
package org.appspot.apprtc;

import android.content.Context;
import android.util.Log;

import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLContext;

/**
 * There is no WebRTC media engine here: no video is sent or rendered. The peer connection keeps
 * the descriptions and candidates; once it has both descriptions and a remote candidate, the ICE
 * check connects to that candidate's address: reachable gives onIceConnected, else
 * onPeerConnectionError. While connected the address is checked again every CHECK_PERIOD_MS, and
 * onIceDisconnected is reported when it no longer answers. Events arrive on the client's own
 * thread, as the demo client's do.
 */
public class PeerConnectionClient {

    private static final String TAG = "PeerConnectionClient";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int CHECK_PERIOD_MS = 1000;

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
    private volatile PeerConnectionEvents events;
    private boolean factoryCreated = false;
    private boolean peerConnectionCreated = false;
    private boolean videoSourceStopped = false;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    /** the remote candidate's address while ICE is connected */
    private InetSocketAddress iceAddress;
    private boolean iceChecking = false;
    /** set by close; no event follows */
    private volatile boolean closed = false;
    private Timer statsTimer;
    private Timer iceTimer;

    /**
     * This stub works synchronously and ignores the context and the EGL context, whereas AppRTC's
     * client builds a WebRTC PeerConnectionFactory on its executor.
     */
    public void createPeerConnectionFactory(Context context, EGLContext renderEGLContext,
                                            PeerConnectionParameters parameters, PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
        this.factoryCreated = true;
        Log.d(TAG, "Factory for video=" + parameters.videoCallEnabled + " " + parameters.videoWidth + "x"
                + parameters.videoHeight + " " + parameters.videoCodec + "/" + parameters.audioCodec);
    }

    /**
     * This stub ignores the renderers and the signaling parameters and only sets a flag, whereas
     * AppRTC's client creates a WebRTC PeerConnection and attaches the renderers to its streams.
     */
    public void createPeerConnection(VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!factoryCreated) {
                    reportError("Peer connection factory is not created");
                    return;
                }
                peerConnectionCreated = true;
            }
        });
    }

    public void createOffer() {
        createDescription(SessionDescription.Type.OFFER);
    }

    public void createAnswer() {
        createDescription(SessionDescription.Type.ANSWER);
    }

    /** The local description: receive video, send and receive audio; an answer needs the remote offer. */
    private void createDescription(final SessionDescription.Type type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!peerConnectionCreated) {
                    reportError("Peer connection is not created");
                    return;
                }
                if (type == SessionDescription.Type.ANSWER && remoteDescription == null) {
                    reportError("No remote offer to answer");
                    return;
                }
                // In this stub the description is a fixed SDP text. AppRTC's client uses the
                // description the WebRTC peer connection creates, sets it as the local
                // description, and only then reports it.
                localDescription = new SessionDescription(type, "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                        + (parameters.videoCallEnabled ? "m=video 9 TCP/RTP/AVPF 100\r\na=recvonly\r\n" : "")
                        + "m=audio 9 TCP/RTP/AVPF 111\r\na=sendrecv\r\n");
                if (events != null) {
                    events.onLocalDescription(localDescription);
                }
                checkIce();
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                remoteDescription = sdp;
                checkIce();
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (remoteCandidates) {
                    remoteCandidates.add(candidate);
                }
                checkIce();
            }
        });
    }

    /** On the executor: the first check once both descriptions and a candidate are there. */
    private void checkIce() {
        if (iceChecking || localDescription == null || remoteDescription == null || events == null) {
            return;
        }
        List<IceCandidate> candidates;
        synchronized (remoteCandidates) {
            candidates = new ArrayList<IceCandidate>(remoteCandidates);
        }
        if (candidates.isEmpty()) {
            return;
        }
        iceChecking = true;
        // In this stub, connectivity is a blocking TCP connect of up to CONNECT_TIMEOUT_MS per
        // candidate, tried in list order on the executor. AppRTC's client leaves connectivity
        // checks to the WebRTC ICE agent and reports the agent's state changes.
        for (IceCandidate candidate : candidates) {
            InetSocketAddress address = addressOf(candidate);
            if (address != null && reachable(address)) {
                if (closed) {
                    return;
                }
                iceAddress = address;
                Log.d(TAG, "ICE connected to " + address);
                events.onIceConnected();
                watchIce();
                return;
            }
        }
        reportError("ICE connection failed.");
    }

    /** "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type>" */
    private static InetSocketAddress addressOf(IceCandidate candidate) {
        String[] parts = candidate.sdp.trim().split(" +");
        try {
            return parts.length >= 6 ? new InetSocketAddress(parts[4], Integer.parseInt(parts[5])) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean reachable(InetSocketAddress address) {
        Socket socket = new Socket();
        try {
            socket.connect(address, CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // closed
            }
        }
    }

    private synchronized void watchIce() {
        if (closed) {
            return;
        }
        iceTimer = new Timer("PeerConnectionIce", true);
        iceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final InetSocketAddress address = iceAddress;
                if (address != null && !reachable(address) && !closed) {
                    cancel();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (iceAddress != null && events != null) {
                                iceAddress = null;
                                Log.d(TAG, "ICE disconnected from " + address);
                                events.onIceDisconnected();
                            }
                        }
                    });
                }
            }
        }, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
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
                    PeerConnectionEvents listener = events;
                    if (listener == null) {
                        return;
                    }
                    int candidates;
                    synchronized (remoteCandidates) {
                        candidates = remoteCandidates.size();
                    }
                    // In this stub the report is built from the client's own fields, whereas
                    // AppRTC's client passes on the reports that the peer connection's getStats
                    // returns.
                    StatsReport report = new StatsReport("peerConnection", "googLibjingleSession",
                            System.currentTimeMillis(), new StatsReport.Value[]{
                            new StatsReport.Value("remoteDescription",
                                    remoteDescription == null ? "none" : remoteDescription.type.name()),
                            new StatsReport.Value("remoteCandidates", String.valueOf(candidates)),
                            new StatsReport.Value("iceConnected", String.valueOf(iceAddress != null)),
                            new StatsReport.Value("videoSourceStopped", String.valueOf(videoSourceStopped))});
                    listener.onPeerConnectionStatsReady(new StatsReport[]{report});
                }
            }, 0, periodMs);
        }
    }

    public void stopVideoSource() {
        // In this stub this only sets a flag that the stats report reads, whereas AppRTC's client
        // stops its video source.
        videoSourceStopped = true;
    }

    public void close() {
        closed = true;
        enableStatsEvents(false, 0);
        synchronized (this) {
            if (iceTimer != null) {
                iceTimer.cancel();
                iceTimer = null;
            }
        }
        final PeerConnectionEvents listener = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                iceAddress = null;
                events = null;
                if (listener != null) {
                    listener.onPeerConnectionClosed();
                }
                executor.requestStop();
            }
        });
    }

    /** On the executor. */
    private void reportError(String description) {
        Log.e(TAG, description);
        if (events != null) {
            events.onPeerConnectionError(description);
        }
    }
}
