// Stand-in for the AppRTC demo client (org.appspot.apprtc.WebSocketRTCClient): joins a room when its server answers, makes the feeder's offer and candidate itself and logs what the app sends.
package org.appspot.apprtc;

import android.text.TextUtils;
import android.util.Log;

import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

/**
 * Joining connects to the room server at the room URL the feeder sent (its host and port). The
 * feeder joined the room first, so this side is not the initiator: this client makes up the
 * feeder's offer and its one candidate (the room server's address) itself, and what the app sends
 * is logged, not relayed. An unreachable server or an empty URL ends in onChannelError. Messages to send while
 * not connected are reported the same way, once, as the demo client does. Events arrive on the
 * executor's thread.
 */
public class WebSocketRTCClient implements AppRTCClient {

    private static final String TAG = "WebSocketRTCClient";
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private enum State { NEW, CONNECTED, CLOSED, ERROR }

    private final SignalingEvents events;
    private final LooperExecutor executor;
    private State state = State.NEW;
    private RoomConnectionParameters room;

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
        executor.requestStart();
    }

    @Override
    public void connectToRoom(final RoomConnectionParameters connectionParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                room = connectionParameters;
                if (connectionParameters == null || TextUtils.isEmpty(connectionParameters.roomUrl)) {
                    reportError("No room URL to connect to");
                    return;
                }
                String host;
                int port;
                try {
                    URL url = new URL(connectionParameters.roomUrl);
                    host = url.getHost();
                    port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    } finally {
                        socket.close();
                    }
                } catch (Exception e) {
                    reportError("Room server " + connectionParameters.roomUrl + " is not reachable (room "
                            + connectionParameters.roomId + "): " + e.getMessage());
                    return;
                }
                if (state != State.NEW) {
                    return;
                }
                state = State.CONNECTED;
                Log.d(TAG, "Joined room " + connectionParameters.roomId + " at " + connectionParameters.roomUrl);
                SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER,
                        "v=0\r\no=feeder 0 0 IN IP4 " + host + "\r\ns=" + connectionParameters.roomId
                                + "\r\nt=0 0\r\nm=video " + port + " TCP/RTP/AVPF 100\r\na=sendonly\r\n"
                                + "m=audio " + port + " TCP/RTP/AVPF 111\r\na=sendrecv\r\n");
                IceCandidate candidate = new IceCandidate("video", 0,
                        "candidate:1 1 tcp 1 " + host + " " + port + " typ relay");
                events.onConnectedToRoom(new SignalingParameters(false, offer, Collections.singletonList(candidate)));
            }
        });
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        send("offer");
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        send("answer");
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        send("candidate");
    }

    private void send(final String what) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTED) {
                    reportError("Sending " + what + " in non connected state");
                } else {
                    Log.d(TAG, "Sent " + what + " to room " + room.roomId);
                }
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Disconnect from room " + (room == null ? null : room.roomId));
                state = State.CLOSED;
                executor.requestStop();
            }
        });
    }

    private void reportError(String description) {
        Log.e(TAG, description);
        if (state != State.ERROR && state != State.CLOSED) {
            state = State.ERROR;
            events.onChannelError(description);
        }
    }
}
