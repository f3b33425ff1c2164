/*
 * Base for one WebRTC peer connection tied to a server stream id, shared by the sending and
 * receiving sides. It handles the SDP callbacks common to both, forwards local ICE candidates to
 * the server, and applies remote ones. close() clears pc under the object lock, and
 * onCreateSuccess reads pc through currentPc so that a callback arriving after closing does
 * nothing. Subclasses supply onSetSuccess.
 */
package org.garnorel.garnorel.protocol;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

abstract public class Stream implements SdpObserver {
    public interface Observer {
        void onError(Throwable e);
    }

    public static final String TAG = "Garnorel-protocol";

    public PeerConnection pc;
    public Observer observer;
    public ServerConnection sc;
    public String id;
    public String label;

    /**
     * A second call finds pc null and does nothing.
     */
    public void close() {
        synchronized (this) {
            if (pc != null) {
                pc.close();
            }
            pc = null;
        }
    }

    /**
     * pc read under the lock that close() takes: null once the stream is closed.
     */
    synchronized PeerConnection currentPc() {
        return pc;
    }

    /**
     * The SdpObserver callbacks that are the same for both kinds of stream.
     */
    public void onSetFailure(String s) {
        Log.d(TAG, "onSetFailure " + s);
        if (observer != null) {
            // The observer set by ServerConnection removes the stream and notifies the server.
            observer.onError(new Error(s));
        }
    }

    public void onCreateFailure(String s) {
        Log.d(TAG, "onCreateFailure: " + s);
        if(observer != null) {
            observer.onError(new Error(s));
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        final PeerConnection pc = currentPc();
        if (pc == null) {
            return;
        }
        Log.d(TAG, "onCreateSuccess " + sessionDescription.type);
        // This form of setLocalDescription takes no description, so the one just created is
        // applied; the result comes back to the subclass's onSetSuccess or onSetFailure.
        pc.setLocalDescription(this);
    }

    public void onRemoteIce(JSONObject json) {
        final String sdpMid = json.optString("sdpMid");
        // Missing fields fall back to "" and 0.
        final int sdpMLineIndex = json.optInt("sdpMLineIndex");
        final String candidate = json.optString("candidate");
        pc.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
    }

    public void onLocalIce(IceCandidate iceCandidate) {
        final JSONObject ice = new JSONObject();
        try {
            ice.put("sdpMid", iceCandidate.sdpMid);
            ice.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            ice.put("candidate", iceCandidate.sdp);
        } catch (JSONException e) {
            Log.wtf(TAG, "gotLocalIce: " + e);
        }

        // Each candidate is sent with this stream's id so the server can match it.
        final Message m = new Message();
        m.type = "ice";
        m.id = id;
        m.candidate = ice;
        sc.send(m);
    }
}
