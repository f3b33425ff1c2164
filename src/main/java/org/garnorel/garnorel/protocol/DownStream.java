package org.garnorel.garnorel.protocol;

import android.util.Log;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * A stream this client receives. The server makes the offers, and this client answers them. The
 * same object serves as the SdpObserver for both creating and setting descriptions.
 */
public class DownStream extends Stream implements SdpObserver {
    public DownStream(ServerConnection sc, String id, String label, Observer observer) {
        this.sc = sc;
        this.id = id;
        this.label = label;
        this.observer = observer;
    }

    public void onOffer(String offer) {
        final SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, offer);
        pc.setRemoteDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
        final PeerConnection pc = currentPc();
        // close() leaves pc null, and a callback can still arrive after it.
        if (pc == null) {
            return;
        }
        Log.d(TAG, "onSetSuccess " + pc.signalingState());
        // Setting the remote offer leads to HAVE_REMOTE_OFFER, where the answer is made. Setting
        // the local answer returns to STABLE, and the answer is sent to the server.
        switch (pc.signalingState()) {
            case HAVE_REMOTE_OFFER:
                pc.createAnswer(this, new MediaConstraints());
                break;
            case STABLE:
                final SessionDescription sd = pc.getLocalDescription();
                final Message m = new Message();
                m.type = "answer";
                m.id = id;
                m.sdp = sd.description;
                sc.send(m);
                break;
            default:
                Log.wtf(TAG, "Unexpected signalling state " + pc.signalingState());
        }
    }
}
