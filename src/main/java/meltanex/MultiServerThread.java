/*
 * One thread per accepted socket, started by its own constructor. run opens the socket streams,
 * creates the MultiServerProtocol, adds this thread to the server's connections, and then reads
 * framed messages. Each frame is a payload size int, a type int, and that many bytes; only type 1
 * frames reach the protocol. Any exception ends the loop. Cleanup then resets a student's
 * assignments, notifies teachers, marks the protocol not ready, and removes the client from the
 * server. Most accessors delegate to the protocol, so they need run to have created it.
 */
package meltanex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class MultiServerThread extends Thread {

	private Socket socket = null;

	String threadName = "";

	long threadID;
	private MultiServerProtocol protocol;

	private InputStream sin = null;
	private OutputStream sout = null;

	boolean running = true;

	private MultiServer server = null;

	private static final Logger logger = Logger.getLogger("user_protocol_dm");

	public MultiServerThread(Socket socket, MultiServer server) {
		super();
		this.socket = socket;

		this.server = server;

		// Fields are assigned before start, so run sees the socket and server. run may begin
		// before the constructor returns.
		this.start();
	}

	@Override
	public void run() {
		threadID = this.getId();
		threadName = this.getName();

		logger.debug("Got a new client... New instance of Thread created " + threadID);

		try {

			sin = socket.getInputStream();
			sout = socket.getOutputStream();
			protocol = new MultiServerProtocol(sin, sout, this);

			DataInputStream inflow = new DataInputStream(sin);
			DataOutputStream outflow = new DataOutputStream(sout);

			synchronized (server) {
				// Registered only after the protocol exists, so server lookups on listed clients
				// reach a protocol.
				server.getConnections().add(this);
			}

			while (running) {

				// Each message starts with its payload length and a type flag
				int payloadSize = inflow.readInt();
				// Both ints are big-endian, as DataInputStream reads them. For example, the header
				// 5, 1 is followed by five payload bytes that go to the protocol.
				int messageType = inflow.readInt();

				// A negative size is rejected before any allocation. A size of zero yields an
				// empty payload.
				if (payloadSize < 0) {
					throw new IOException("Invalid payload size: " + payloadSize);
				}
				byte[] dataArray = readPayload(inflow, payloadSize);
				// Frames of other types are still read in full, which keeps the stream aligned on
				// the next header.
				if (messageType == 1) {
					protocol.processInput(dataArray, messageType);
				}
			}

		} catch (Exception ex) {

			// Reached on disconnect (EOF or socket errors) and also on any exception thrown while
			// processing a message.
			logger.debug("\nclient disconnected: id: " + this.getCurrentUserId() + " login: " + this.getUserLogin()
					+ "  type: " + this.getUserType() + " clearing client data");
			if (this.getUserType().equals("student")) {
				this.resetStudentAssignments();
				this.brodacastLoggedStatusToTeachers(false);
			}
			protocol.setReadyToRecieve(false);

			server.removeClient(this);

			logger.debug("Client thread Ex:" + ex, ex);
		}
	}

	/**
	 * Reads in chunks of at most 8192 bytes and loops because read may return fewer. A 20000-byte
	 * payload takes at least three reads: 8192, 8192 and 3616. The initial buffer is capped at
	 * 8192, so a large claimed size does not allocate up front. EOFException is thrown if the
	 * stream ends first.
	 */
	private static byte[] readPayload(DataInputStream in, int size) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	public String getUserLogin() {
		return protocol.getUserLogin();
	}

	public int getCurrentUserId() {
		return protocol.getCurrentUserId();
	}

	public int getUserId() {
		return protocol.getUserId();
	}

	public String getUserType() {
		return protocol.getUserType();
	}

	public void sendStringToUser(String text) {

		// Text sent before the protocol is ready is silently dropped.
		if (protocol.isReadyToRecieve()) {
			protocol.sendStringToUser(text);
		}
	}

	/**
	 * Remove all student assignments because student disconnected
	 *
	 */
	public synchronized void resetStudentAssignments() {

		// Acts only for students, passing this client's own user id.
		if (this.getUserType().equals("student")) {
			int id = this.getUserId();
			protocol.resetStudentAssignments(id);
		}
	}

	/**
	 * Broadcasts to the teachers that the student is logged off; the argument
	 * is ignored.
	 *
	 * @param loginOut
	 */
	public void brodacastLoggedStatusToTeachers(boolean loginOut) {
		protocol.broadcastLoggedStatusToTeachers(false);
	}

	public MultiServerProtocol getProtocol() {
		return protocol;
	}

	public void setRunning(boolean run) {
		this.running = run;
	}

	public void clearProtocol() {
		protocol = null;
	}

	/**
	 * Flushes, then closes the output stream. Failures are logged, not thrown.
	 */
	public void closeOutPutStream() {
		try {
			sout.flush();
			sout.close();
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		}

	}

	public MultiServer getServer() {
		return server;
	}

	public Socket getSocket() {
		return socket;
	}

	public ActiveAssignment getActiveAssignment() {
		return protocol.getActiveAssignment();
	}

	public void setActiveAssignment(ActiveAssignment activeAssignment) {
		protocol.setActiveAssignment(activeAssignment);
	}

}
