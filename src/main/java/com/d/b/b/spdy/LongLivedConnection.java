/*
 * Adapts a SPDY session, held in a CustomizedSession, to the BaseConnection contract. connect
 * builds a SessionInfo from the config and opens a session through a lazily created SpdyAgent that
 * is kept on the CustomizedSession. send hands frame bytes to that session, and close shuts it and
 * marks the status DISCONNECTED. Events from the session come back through WeakSessionCallback,
 * which looks up the owning connection and forwards each event to its listener, turning integer
 * error codes into RetryableError objects.
 */
package com.d.b.b.spdy;

import com.push.core.Environment;
import com.selrino.core.LogFacade;
import com.push.core.transport.ConnectionListener;
import com.push.core.transport.Frame;
import com.d.b.error.RetryableError;

import java.lang.ref.WeakReference;

import org.android.spdy.SessionInfo;
import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyErrorException;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;

public final class LongLivedConnection extends BaseConnection {
    /**
     * Owns the session, agent, status and config that connect, send and close all read and write.
     * Its callback holds this connection only through a WeakReference, so the session does not
     * keep the connection reachable.
     */
    final CustomizedSession customSession;

    LongLivedConnection(Environment environment, ConnectionConfig connectionConfig) {
        super(environment, connectionConfig);
        this.customSession = new CustomizedSession(environment, connectionConfig);
        // The callback is wired in the constructor, before any connect, so that every event the
        // session raises can reach the listener.
        this.customSession.callback = new LongLivedConnection.WeakSessionCallback(this);
    }

    @Override
    public final boolean connect() {
        if (LogFacade.isLoggable(2)) {
            LogFacade.log(2, "LongLivedConnection", new StringBuilder().append(this.tag).append(" connectAsync").toString());
        }

        CustomizedSession cs = customSession;
        if (!cs.isConnected()) {
            if (LogFacade.isLoggable(8)) {
                LogFacade.log(8, "CustomizedSession", new StringBuilder().append(cs.sessionId).append(" CustomizedSession already connected,mSession:").append(cs.session != null ? (Object) Integer.valueOf(cs.session.hashCode()) : "").toString());
            }
        } else {
            try {
                // Status becomes CONNECTING before the SessionInfo is built, and it is replaced by
                // CONNECTFAILED if the SDK throws SpdyErrorException.
                cs.status = "CONNECTING";
                // ACCS sessions use an extended set of session flags
                int flag = !cs.config.accs ? 16 : 4240;
                // The integer session id is passed in string form, and cs itself is passed as
                // well, so the SDK's session is tied to this CustomizedSession.
                SessionInfo e = new SessionInfo(cs.config.host, cs.config.appKey, Integer.toString(cs.sessionId), (String)null, 0, (String)null, cs, flag);
                // The connection timeout is 10000 ms, which is 10 seconds.
                e.setConnectionTimeoutMs(10000);
                if(cs.config.accs){
                    // ACCS sessions choose the public key sequence number from the environment
                    // type: 0 when the type is 2, and 6 for any other type.
                    if(2 == cs.environment.getEnvironmentType()){
                        e.setPubKeySeqNum(0);
                    }else{
                        e.setPubKeySeqNum(6);
                    }

                }
                // The agent is created once and stored on cs, so later connects reuse it.
                // Exceptions thrown while it is created are only logged and are not rethrown.
                if (cs.agent == null) {
                    try {
                        SpdyAgent.enableDebug = false;
                        cs.agent = SpdyAgent.getInstance(cs.context, SpdyVersion.SPDY3, SpdySessionKind.NONE_SESSION);

                        if(cs.config.accs){
                            // The SSL callback is registered only for ACCS configs, and only at
                            // the moment the agent is created.
                            cs.agent.setAccsSslCallback(cs.new AccsCallback());
                        }

                        if(LogFacade.isLoggable(4)) {
                            LogFacade.log(4, "CustomizedSession", new StringBuilder().append(cs.sessionId).append(" initSpdyAgent").toString());
                        }
                    } catch (Exception e1) {
                        if (LogFacade.isLoggable(16)) {
                            LogFacade.logWithThrowable(16, "CustomizedSession", new StringBuilder().append(cs.sessionId).append(" init SpdyAgent failed.").toString(), e1);
                        }

                    }
                }

                // The new session is stored in cs.session, where close and the session's own
                // sendData later find it.
                cs.session = cs.agent.createSession(e);
                if(LogFacade.isLoggable(4)) {
                    LogFacade.log(4, "CustomizedSession", new StringBuilder().append(cs.sessionId).append(" CustomizedSession createSession,mSession:").append(cs.session.hashCode()).append(" getRefCount:").append(cs.session.getRefCount()).toString());
                }
            } catch (SpdyErrorException ex) {
                cs.status = "CONNECTFAILED";
                if(LogFacade.isLoggable(16)) {
                    LogFacade.logWithThrowable(16, "CustomizedSession", new StringBuilder().append(cs.sessionId).append("CustomizedSession connect failed").toString(), ex);
                }

                // The SDK's error code goes to reportError, but connect still returns true
                // afterwards.
                cs.reportError(ex.SpdyErrorGetCode());
            }
        }
        return true;

    }

    @Override
    public final boolean close() {
        if (LogFacade.isLoggable(2)) {
            LogFacade.log(2, "LongLivedConnection", new StringBuilder().append(this.tag).append(" closeAsync").toString());
        }

        CustomizedSession cs = customSession;

        // The session is closed only when one exists. The field is not cleared, and the status
        // becomes DISCONNECTED in either case.
        if(cs.session != null) {
            cs.session.closeSession();
            if(LogFacade.isLoggable(4)) {
                LogFacade.log(4, "CustomizedSession", new StringBuilder().append(cs.sessionId).append(" CustomizedSession closeSession,session:").append(cs.session.hashCode()).toString());
            }
        }
        cs.status = "DISCONNECTED";
        return true;


    }

    @Override
    public final void send(Frame frame, int flags) {
        CustomizedSession cs = customSession;

        int frameLen = frame.length;
        byte[] frameData;
        // A frame with a nonzero offset is copied into an array of exactly its length. For
        // example, offset 4 and length 10 copy data[4..13] into a new 10-byte array. At offset 0
        // the backing array is passed as it is, and frameLen alone bounds what is sent.
        if(frame.offset != 0) {
            frameData = new byte[frameLen];
            System.arraycopy(frame.data, frame.offset, frameData, 0, frameLen);
        } else {
            frameData = frame.data;
        }

        ConnectionListener listener = getListener();
        if(listener != null) {
            // The listener sees the send before the bytes reach the session.
            listener.beforeSend(this, flags);
        }

        cs.sendData(flags, frameData, frameLen);
    }

    @Override
    public final boolean isConnected() {
        return this.customSession.isConnected();
    }

    /**
     * Every callback first resolves the owner. If the owner has been collected or has no listener,
     * the event is dropped silently.
     */
    static final class WeakSessionCallback implements CustomizedSession.SessionCallback {
        private final WeakReference<LongLivedConnection> ownerRef;

        WeakSessionCallback(LongLivedConnection owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public final void onStatus(int status) {
            LongLivedConnection owner = this.ownerRef.get();
            if(owner != null) {
                ConnectionListener listener = owner.getListener();
                if(listener != null) {
                    listener.onStatus(owner, status);
                }
            }

        }

        @Override
        public final void onData(byte[] data, int length) {
            LongLivedConnection owner = this.ownerRef.get();
            if(owner != null) {
                ConnectionListener listener = owner.getListener();
                if(listener != null) {
                    // The received array is wrapped without copying, with offset 0 and the
                    // reported length.
                    Frame resFrame = new Frame();
                    resFrame.data = data;
                    resFrame.offset = 0;
                    resFrame.length = length;
                    listener.onData(owner, resFrame);
                }
            }

        }


        @Override
        public final void onError(int error) {
            LongLivedConnection owner = ownerRef.get();
            if (owner != null) {
                ConnectionListener lis = owner.getListener();
                if (lis != null) {
                    RetryableError connectionError;
                    // Error -2032 is category "300" with its raw code. The codes -2601, -2613 and
                    // -2413 fall under "100" with code "-1", and any other code keeps its raw
                    // value under "100". For example, -2613 gives RetryableError("100", "-1",
                    // "error=-2613", true).
                    if (error == -2032) {
                        connectionError = new RetryableError("300", Integer.toString(error), new StringBuilder("error=").append(error).toString(), true);
                    } else {
                        String errorCode;
                        if ((error != -2601 && error != -2613 && error != -2413)) {
                            errorCode = Integer.toString(error);
                        } else {
                            errorCode = "-1";
                        }
                        connectionError = new RetryableError("100", errorCode, new StringBuilder("error=").append(error).toString(), true);
                    }

                    lis.onError(owner, connectionError);
                }
            }

        }



        @Override
        public final void onConnected() {
            LongLivedConnection owner = this.ownerRef.get();
            if(owner != null) {
                ConnectionListener listener = owner.getListener();
                if(listener != null) {
                    listener.onConnected(owner);
                }
            }

        }

        @Override
        public final void onSendFailed(int error) {
            LongLivedConnection owner = this.ownerRef.get();
            if (owner != null) {
                ConnectionListener listener = owner.getListener();
                if (listener != null) {
                    // Send failures always use category "100" and pass false, unlike onError,
                    // which passes true. The message has no separator, so error -5 yields
                    // "onSendFailed-5".
                    listener.onError(owner, new RetryableError("100", Integer.toString(error), new StringBuilder("onSendFailed").append(error).toString(), false));
                }
            }
        }
    }
}
