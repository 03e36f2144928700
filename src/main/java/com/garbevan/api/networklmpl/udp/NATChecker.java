/*
 * Works out the NAT type through a STUN exchange with the server. startNatCheck sends a start
 * message with the local address, port and session, and retries every second while no connection
 * is available yet. Server replies arrive in onReceiveFromServer as UTF-8 JSON. An ack gives the
 * NAT-mapped address, which is stored and registered as the self peer. A symmetric request echoes
 * that address back, and done stores the verdict in the static natType and unregisters this
 * listener.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class NATChecker implements
UDPConnectionServiceListener {
    private static final int STUN_DEFAULT_PACKET_TTL = 64;
	
	private InetAddress mNatHost;
    private int mNatPort;
    
    /**
     * Shared by all instances; it holds the name of UNCHECKED until a verdict arrives, and then
     * whatever string the server sent.
     */
    public static String natType = NatType.UNCHECKED.name();
    
    private static final String PUNCH_MESSAGE_STUN_START = "stun.start";
	private static final String PUNCH_MESSAGE_STUN_ACK = "stun.ack";
	private static final String PUNCH_MESSAGE_STUN_SYMMETRIC = "stun.symmetric";
	private static final String PUNCH_MESSAGE_STUN_DONE = "stun.done";
	
	private static final String PUNCH_MESSAGE_TAG_DO = "do";
	private static final String PUNCH_MESSAGE_TAG_VERDICT = "verdict";
	private static final String PUNCH_MESSAGE_TAG_YOU = "you";
    private UDPConnection udpService;

    @Override
    public void onAvailable(UDPConnection udpService) {
        PNLog.i(LogFilter.NAT, "onAvailable");

        this.udpService = udpService;
    }

    Handler handler;

    /**
     * Start nat check
     * @param session session ID the check belongs to
     * @return if NAT check is successfully started return true, otherwise return false.
     */
    public boolean startNatCheck(final String session) {
		final int port;
		final String host;

        if (udpService != null) {
			host = udpService.getLocalIPv4();
			port = udpService.getLocalPort();
			String punchStartMessage = String.format("%s %s:%d %s", PUNCH_MESSAGE_STUN_START, host, port, session);
			udpService.sendMessageToServer(punchStartMessage);

            return true;
        }

        // The retry Handler is created once and reused, and it runs on the main looper.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // connection not available yet: retry later while the session is unchanged
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GarbevanController.getSessionID() == session) {
                    startNatCheck(session);
                } else {
                    PNLog.e("Failed to restart NAT check because session is old.");
                }
            }
        }, 1000);

        // Returning false means only that a retry was scheduled, not that the check failed.
        return false;
    }

    @Override
    public void onReceiveFromPeer(UDPPacket packet, UDPConnection conn) {
    }

    @Override
    public void onReceiveFromServer(UDPPacket packet, UDPConnection conn) {
        try {
			JSONObject json = new JSONObject(new String(packet.data, 0, packet.length, "UTF-8"));
			// Replies whose status is not OK are ignored.
			if (json == null || !JSONUtil.isStatusOK(json)) {
				return;
			}
	
			String command = json.optString(PUNCH_MESSAGE_TAG_DO, null);
            if (PUNCH_MESSAGE_STUN_ACK.equals(command)) {
                // Only the first valid ack sets the mapped address; later acks only get the reply
                // below.
                if(mNatHost == null) {
                    String[] nat = json.optString(PUNCH_MESSAGE_TAG_YOU, "").split(":");

                    if (nat.length > 1) {
                        mNatHost = InetAddress.getByName(nat[0]);
                        mNatPort = Integer.parseInt(nat[1]);

                        // register self peer with the NAT-mapped address
                        InternetMatchManager.InternetPeer selfPeer = new InternetMatchManager.InternetPeer().setUser(GarbevanController.getInstance().getCurrentUser());
                        selfPeer.setAddress(mNatHost);
                        selfPeer.setUdpPort(mNatPort);
                        UDPController.setSelfPeer(selfPeer);

                        PNLog.i(LogFilter.NAT, "stun.ack(" + "host:" + selfPeer.getAddress() + ", " + "port:" + selfPeer.getUdpPort() + ")");
                    } else {
                        PNLog.w("Host and Port is invalid.");
                        startNatCheck(GarbevanCore.getInstance().getSessionID());
                    }
                }
							
							// reply ACK to the STUN server
							UDPConnectionService.getInstance().sendPacketToServer(PUNCH_MESSAGE_STUN_ACK, packet.ipv4, packet.port, STUN_DEFAULT_PACKET_TTL);
            } else if(PUNCH_MESSAGE_STUN_SYMMETRIC.equals(command)) {
                // A symmetric request that arrives before any ack gets no answer.
                if (mNatHost != null) {
                    udpService.sendMessageToServer(String.format("%s %s:%d", PUNCH_MESSAGE_STUN_SYMMETRIC, mNatHost.getHostAddress(), mNatPort));
                } else {
                    PNLog.w("NAT host is not known yet.");
                }
            } else if(PUNCH_MESSAGE_STUN_DONE.equals(command)) {
                // A done message without a verdict sets the type to the name of UNKNOWN.
                natType = json.optString(PUNCH_MESSAGE_TAG_VERDICT, NatType.UNKNOWN.name());
                PNLog.i(LogFilter.NAT, "NAT Type : " + natType);
                // NAT type decided: stop listening
                UDPConnectionService.getInstance().unregisterListener(NATChecker.class.getName());
            }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
            PNLog.e(e.getMessage());
            PNLog.e(e);
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }


    @Override
    public void onError(Exception e) {
        PNLog.e("onError(" + e + ")");
    }

    private enum NatType {
        UNCHECKED,
        UNKNOWN,
        NO_NAT,
        FULL_CONE,
        RESTRICTED_CONE,
        PORT_RESTRICTED_CONE,
        SYMMETRIC,
    }
}
