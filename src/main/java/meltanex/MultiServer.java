/*
 * TCP accept loop that owns the list of connected client threads. It looks clients up by user id
 * or type and sends text to one, some or all of them. The constructor binds the port from
 * properties, falling back to 3000, and exits the process with a dialog if binding fails. run
 * accepts sockets; each MultiServerThread registers itself in the list. Removal always goes
 * through removeClient, which stops the thread and closes its output. The synchronized methods
 * lock this server, and MultiServerThread takes the same lock when it adds itself.
 */
package meltanex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class MultiServer extends Thread {

    /**
     * Live client list, shared with client threads. The synchronized methods and
     * MultiServerThread's add both lock this server.
     */
    private ArrayList<MultiServerThread> connections;

    private ServerSocket serverSocket = null;
    /**
     * While running is true the accept loop continues. While listening is false no new sockets are
     * accepted. stopServer clears both.
     */
    boolean running = true;
    boolean listening = true;
    int port = 3000;
    public SocketAddress serverIP;

    private static final Logger logger
            = Logger.getLogger("Main");

    public MultiServer() {
        connections = new ArrayList<MultiServerThread>();
        try {
            port = getPort();
            serverSocket = new ServerSocket(port);
            serverIP = serverSocket.getLocalSocketAddress();

        } catch (IOException ex) {
            logger.fatal("Could not listen on port: " + port);
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), Strings.getStrF("port_error_dialog", port), Strings.getStr("port_error_dialog_header"), JOptionPane.ERROR_MESSAGE);
            // Exits with status -1, so a constructed server always has a bound socket.
            System.exit(-1);

        }
    }

    @Override
    public void run() {
        logger.debug("Сервер запущен");

        try {
            while (running) {
                if (listening) {
                    // accept blocks until a client connects. The new thread starts itself and adds
                    // itself to connections, so no reference is kept here.
                    new MultiServerThread(serverSocket.accept(), this);
                }

            }
        } catch (IOException ex) {
            // Closing the socket in stopServer makes the blocked accept throw, which leads here.
            // The second stopServer call finds an empty list and a null socket, so it does nothing
            // further.
            logger.error("Server listening stopped by IOException", ex);
            stopServer();
        }
    }

    /**
     * Clients are dropped first, then the flags are cleared, then the socket is closed. Closing
     * the socket wakes the blocked accept.
     */
    public synchronized void stopServer() {

        disconnectAllClients();
        setListening(false);
        setRunning(false);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        serverSocket = null;

    }

    public synchronized void disconnectAllClients() {
        if (connections == null) {
            return;
        }
        // Always takes index 0, because removeClient deletes that entry. Students have their
        // assignments reset and teachers are told they logged off before the entry is removed.
        while (!(connections.size() == 0)) {
            MultiServerThread client = connections.get(0);
            String userType = client.getUserType();
            if (userType != null && userType.equals("student")) {
                client.resetStudentAssignments();
                client.brodacastLoggedStatusToTeachers(false);
            }
            removeClient(client);
            logger.debug("Client removed.");
        }
    }

    public synchronized void disconnectClientById(int id) {
        // An unknown id matches no client, so nothing happens.
        MultiServerThread client = getClient(id);
        if (client != null) {
            disconnectClient(client);
        }
    }

    public synchronized void disconnectClient(MultiServerThread client) {
        if (client != null) {
            String userType = client.getUserType();
            if (userType != null && userType.equals("student")) {
                client.resetStudentAssignments();
                client.brodacastLoggedStatusToTeachers(false);
            }

            removeClient(client);

            logger.debug("client disconnected. "
                    + "   arr size: " + connections.size() + "   " + connections);
        }
    }

    public InetAddress getIPAdress() {
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }
        return inetAddress;
    }

    /**
     * Joins the host's IPv4 addresses (those 4 bytes long) as "a, b, c". The regex strips only the
     * trailing separator, and a SocketException yields an empty string.
     */
    public String getAllIps() {
        String ips = "";
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                Enumeration ee = n.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress i = (InetAddress) ee.nextElement();
                    if (i.getAddress().length == 4) {// filter out ipv6 addresses
                        ips += i.getHostAddress() + ", ";
                    }
                }
            }
        } catch (SocketException ex) {
            logger.error(ex.getMessage(), ex);
            return "";
        }

        return ips.replaceFirst(", $", "");
    }

    public synchronized MultiServerThread getClient(MultiServerThread ct) {
        // An absent client gives indexOf -1, so get throws IndexOutOfBoundsException instead of
        // returning null.
        return connections.get(connections.indexOf(ct));
    }

    public synchronized MultiServerThread getClient(String id) {
        // A non-numeric id throws NumberFormatException from Integer.valueOf.
        return getClient(Integer.valueOf(id));
    }

    /**
     * Linear scan returning the first client whose user id matches, or null.
     */
    public synchronized MultiServerThread getClient(int id) {
        for (int i = 0; i < connections.size(); i++) {
            if (id == connections.get(i).getUserId()) {
                return connections.get(i);
            }
        }
        return null;
    }

    public synchronized boolean isAuthorised(int id) {
        for (int i = 0; i < connections.size(); i++) {
            if (id == connections.get(i).getUserId()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isReadyToRecieve(String id) {
        return isReadyToRecieve(Integer.valueOf(id));
    }

    /**
     * Clients without a protocol are skipped. The first protocol whose id matches decides the
     * result; with no match it is false.
     */
    public synchronized boolean isReadyToRecieve(int id) {
        for (int i = 0; i < connections.size(); i++) {
            MultiServerProtocol p = connections.get(i).getProtocol();
            if (p == null) {
                continue;
            }
            if (p.getUserId() == id) {
                return p.isReadyToRecieve();
            }
        }
        return false;
    }

    /**
     * Closing the socket's output stream also closes the socket, so the client's pending read
     * fails and its own cleanup calls this again. On that second call remove finds nothing and
     * returns false.
     */
    synchronized boolean removeClient(MultiServerThread client) {
        logger.debug("removing client  " + client.getUserLogin());
        client.setRunning(false);
        client.interrupt();
        client.closeOutPutStream();
        return connections.remove(client);
    }

    public synchronized void sendToAllUsersByType(String userType, String message) {
        for (int i = 0; i < connections.size(); i++) {
            // Every connected client must report a non-null user type here, or equals throws
            // NullPointerException.
            if (connections.get(i).getUserType().equals(userType)) {
                connections.get(i).sendStringToUser(message);
            }
        }
    }

    public synchronized void sendMessageToAllClients(String input) {
        for (int i = 0; i < connections.size(); i++) {
            connections.get(i).sendStringToUser(input);
        }
    }

    /**
     * Ids are compared as strings, so "7" matches user 7 but "07" does not. Clients with id -1 are
     * skipped.
     */
    public synchronized void sendMessageByIds(String[] ids, String input) {
        List idsList = Arrays.asList(ids);
        for (int i = 0; i < connections.size(); i++) {
            int currentId = connections.get(i).getUserId();
            if (currentId == -1) {
                continue;
            }
            if (idsList.contains(String.valueOf(currentId))) {
                connections.get(i).sendStringToUser(input);
            }
        }
    }

    public void sendStringToUserById(String id, String input) {
        sendStringToUserById(Integer.valueOf(id), input);
    }

    public void sendStringToUserById(int id, String input) {
        MultiServerThread client = getClient(id);
        if (client != null) {
            client.sendStringToUser(input);
        }

    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    /**
     * Returns 3000 when no properties are loaded. Props.getInt also falls back to it on a missing
     * or non-numeric value.
     */
    public static int getPort() {
        int port = 3000;
        try {
            if (Props.getProps() == null) {
                return port;
            }
            port = Props.getInt("port", port);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return port;
    }

    /**
     * A client whose type is null never counts, because equals is called on the argument.
     */
    public int countLoggedUsersOfType(String type) {
        int counter = 0;
        for (int i = 0; i < connections.size(); i++) {
            String ct = connections.get(i).getUserType();
            if (type.equals(ct)) {
                counter++;
            }
        }
        return counter;
    }

    public int getConnectedCount() {
        if (connections != null) {
            return connections.size();
        }
        return -1;
    }

    /**
     * Returns the live list rather than a copy, so callers should hold this server's lock while
     * iterating.
     */
    public synchronized ArrayList<MultiServerThread> getConnections() {
        return connections;
    }

    /**
     * Returns true as soon as any connected client reports the type "installer".
     */
    public boolean anotherInstallerRunning() {

        for (int clientIndex = 0; clientIndex < connections.size(); clientIndex++) {
            String nextUserType = connections.get(clientIndex).getUserType();
            if (nextUserType != null && nextUserType.equals("installer")) {
                return true;
            }
        }

        return false;
    }
}
