/*
 * Checks that MultiserverBroadcast sends the server's port, as UTF-8 text, in UDP datagrams to the
 * address and port set in Props, and that its thread ends once broadcasting is switched off. A
 * loopback socket on an ephemeral port receives the datagrams.
 */
package meltanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MultiserverBroadcastTest {
    @Test
    void announcesTheServerPortUntilStopped() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Without the timeout, a broadcaster that never sends would leave receive blocked and
            // hang the test.
            receiver.setSoTimeout(5000);
            Props.setAppProperty("broadcastAddress", "127.0.0.1");
            Props.setAppProperty("broadcastPort", String.valueOf(receiver.getLocalPort()));
            Props.setAppProperty("broadcastPeriod", "50");
            MultiserverBroadcast broadcast = new MultiserverBroadcast();
            broadcast.start();

            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            receiver.receive(packet);
            assertEquals(String.valueOf(MultiServer.getPort()),
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            // The thread is stopped both by clearing its flag and by an interrupt, and the bounded
            // join lets isAlive report whether it really ended.
            broadcast.setBroadcasting(false);
            broadcast.interrupt();
            broadcast.join(5000);
            assertFalse(broadcast.isAlive());
        }
    }
}
