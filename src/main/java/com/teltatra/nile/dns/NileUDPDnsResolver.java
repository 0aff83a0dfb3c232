/*
 * Resolves a host by sending one DNS query datagram to a fixed server and parsing the reply with
 * NileUDPDnsMessage. The server address and resolver type come from the constructor, so one class
 * serves several configured servers; the port comes from the nile.dns.udp.port system property,
 * default 53. A missing reply or any exception yields an empty list, and a network change during
 * the call yields null.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NileUDPDnsResolver implements NileDnsResolver {
    /**
     * Shared across instances; lookup synchronizes on it.
     */
    private static final Random random = new SecureRandom();
    private static final int DNS_PORT = Integer.getInteger("nile.dns.udp.port", 53);

    final InetAddress address;
    final int timeout;
    final int type;

    public NileUDPDnsResolver(InetAddress address, int type) {
        this(address, DNS_TIMEOUT, type);
    }

    public NileUDPDnsResolver(InetAddress address, int timeout, int type) {
        this.address = address;
        this.timeout = timeout;
        this.type = type;
    }

    @Override
    public List<NileDnsData> lookup(Context context, String host) {

        List<NileDnsData> dnsDatas = new ArrayList<>();

        try {

            // message id
            final int id;
            synchronized (random) {
                // Masking keeps the low 16 bits, giving an id from 0 to 65535; the same id goes to
                // both buildQuery and parseResponse.
                id = random.nextInt() & 0xFFFF;
            }

            // current network
            String currentNet = NileNetworkUtils.getCurrentNetInfo(context);

            // send
            byte[] queryMessage = NileUDPDnsMessage.buildQuery(host, id);
            byte[] reponseMessage = udpCommunicate(queryMessage);
            if (reponseMessage == null) {
                // Thrown only to reach the catch below, which logs it and returns the empty list.
                throw new UnknownHostException(host + " : cant get answer");
            }

            // parse
            NileDnsData[] nileDnsDatas = NileUDPDnsMessage.parseResponse(reponseMessage, id, host);

            // 网络切换了
            String netPost = NileNetworkUtils.getCurrentNetInfo(context);
            if(!TextUtils.equals(currentNet, netPost)){
                return null;
            }

            if(nileDnsDatas != null){
                for(NileDnsData item : nileDnsDatas){
                    // Null or non-IP entries are dropped; kept ones get this resolver's name, the
                    // starting network and an InetAddress built from the IP literal.
                    if(item != null && NileNetworkUtils.isValidateIP(item.ip)){
                        item.from = getName();
                        item.intetAddress = InetAddress.getByName(item.ip);
                        item.networkInfo = currentNet;
                        dnsDatas.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            // 出现异常
            LogUtils.printStackTrace(e);
        }

        return dnsDatas;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getName() {
        return "UDPResolver_" + address.getHostAddress();
    }

    @Override
    public boolean canCache() {
        return true;
    }

    /**
     * Sends the query and waits up to timeout ms for one reply; a timeout surfaces as an
     * IOException to the caller.
     */
    private byte[] udpCommunicate(byte[] input) throws IOException {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            DatagramPacket packetToSend = new DatagramPacket(input, input.length, address, DNS_PORT);
            socket.setSoTimeout(timeout);
            socket.send(packetToSend);
            DatagramPacket receivePacket = new DatagramPacket(new byte[1500], 1500);
            socket.receive(receivePacket);
            return receivePacket.getData();
        } finally {
            if (socket != null) {
                // The socket is closed after success, timeout or send failure alike.
                socket.close();
            }
        }
    }
}
