/*
 * Sending side of a stream: negotiate() creates an offer, which is sent to the server once it has
 * been set locally, and onAnswer applies the server's reply.
 */
package org.garnorel.garnorel.protocol;

import android.util.Log;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class UpStream extends Stream implements SdpObserver {
    /**
     * Set when negotiate is called mid-exchange; onSetSuccess clears it and negotiates again when
     * it sees STABLE.
     */
    private boolean negotiationNeeded = false;

    public UpStream(ServerConnection sc, String id, String label, Observer observer) {
        this.sc = sc;
        this.id = id;
        this.label = label;
        this.observer = observer;
    }

    public void negotiate() {
        // An offer is made only from STABLE; in any other state, such as while waiting for an
        // answer, the request waits for the next stable state.
        switch (pc.signalingState()) {
            case STABLE:
                pc.createOffer(this, new MediaConstraints());
                break;
            default:
                this.negotiationNeeded = true;
        }
    }

    @Override
    public void onSetSuccess() {
        final PeerConnection pc = currentPc();
        // close() leaves pc null, and a callback can still arrive after it.
        if (pc == null) {
            return;
        }
        Log.d(TAG, "onSetSuccess " + pc.signalingState());
        // Setting the local offer leaves HAVE_LOCAL_OFFER, so the offer is sent; setting the
        // answer returns to STABLE, where a deferred negotiation runs.
        switch (pc.signalingState()) {
            case STABLE:
                if (negotiationNeeded) {
                    negotiationNeeded = false;
                    negotiate();
                }
                break;
            case HAVE_LOCAL_OFFER:
                final SessionDescription sd = pc.getLocalDescription();
                final Message m = new Message();
                m.type = "offer";
                m.id = id;
                m.label = label;
                m.sdp = sd.description;
                sc.send(m);
                break;
            default:
                Log.wtf(TAG, "Unexpected signalling state " + pc.signalingState());
        }
    }

    public void onAnswer(String answer) {
        // The answer is applied as the remote description, and onSetSuccess then sees STABLE.
        final SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, answer);
        pc.setRemoteDescription(this, sdp);
    }
}
