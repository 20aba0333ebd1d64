/*
 * Announces the server's port over UDP broadcast so that clients on the network can find it. A
 * daemon thread sends the port number, as decimal UTF-8 text, to the configured address and port,
 * then sleeps for the configured period. It repeats until the broadcasting flag is cleared or the
 * thread is interrupted.
 */
package meltanex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class MultiserverBroadcast extends Thread {
	/**
	 * Адрес рассылки (широковещательный адрес сети класса)
	 */
	private String broadcastAddress = Props.getString("broadcastAddress", "255.255.255.255");
	/**
	 * UDP-порт, на котором клиенты слушают объявления сервера
	 */
	private int broadcastPort = Props.getInt("broadcastPort", 3001);
	/**
	 * Время между объявлениями в миллисекундах
	 */
	private long broadcastPeriod = Props.getLong("broadcastPeriod", 3000);

	/**
	 * Volatile so that setBroadcasting(false), called from another thread, is seen by the loop;
	 * the flag is checked only after each sleep, so stopping can lag by up to one period.
	 */
	private volatile boolean broadcasting = true;

	private static final Logger logger = Logger.getLogger("misc");

	public MultiserverBroadcast() {
		setDaemon(true);
		logger.info("broadcast to " + broadcastAddress + ":" + broadcastPort);
	}

	/**
	 * Пока включена рассылка, объявляет в сети порт, на котором работает сервер
	 */
	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			// The payload is built once before the loop, so every packet carries the port the
			// server had when the thread started.
			byte[] message = String.valueOf(MultiServer.getPort()).getBytes(StandardCharsets.UTF_8);
			InetAddress address = InetAddress.getByName(broadcastAddress);
			while (broadcasting) {
				socket.send(new DatagramPacket(message, message.length, address, broadcastPort));
				sleep(broadcastPeriod);
			}
		} catch (InterruptedException e) {
			logger.info("broadcast stopped");
		} catch (IOException e) {
			logger.error("broadcast failed" + "\n", e);
		}
	}

	public void setBroadcasting(boolean broadcasting) {
		this.broadcasting = broadcasting;
	}
}
