// Stand-in for the AppRTC demo client (org.appspot.apprtc.WebSocketRTCClient): joins a room on the room server and relays SDP and ICE over its WebSocket.
package org.appspot.apprtc;

import android.text.TextUtils;
import android.util.Log;

import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * No room server can be reached here, so joining a room ends in onChannelError on the executor's
 * thread, saying which room could not be joined. Messages to send while not connected are
 * reported the same way, once, as the demo client does.
 */
public class WebSocketRTCClient implements AppRTCClient {

    private static final String TAG = "WebSocketRTCClient";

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
                } else {
                    reportError("Room server " + connectionParameters.roomUrl + " is not available here (room "
                            + connectionParameters.roomId + ")");
                }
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
