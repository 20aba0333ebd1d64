/*
 * Opens a TCP connection to a port on the local host and exchanges framed messages with a server
 * over it. Outgoing strings are UTF-8 encoded and wrapped by addInfoBytes in an 8-byte header: the
 * body length, then a type code, each a 4-byte big-endian int. connect must run first, because
 * sendRequest and loginToServer write to and read from the streams it creates. Errors are logged
 * or turned into marker strings rather than thrown.
 */
package updates.installer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionToServer {

    Socket socket;
    DataInputStream din;
    DataOutputStream dout;
    /**
     * Replaced by the constructor's argument.
     */
    int port = 3000;

    public ConnectionToServer(int port) {
        this.port = port;
    }
    //Connecting to the server
    public void connect(){
        // If any step fails, din and dout stay null, so a later sendRequest logs a
        // NullPointerException and loginToServer returns "busy".
        try {
            InetAddress ia = InetAddress.getLocalHost();
            socket=new Socket(ia, port);
            // Two-second read timeout, so readUTF in loginToServer gives up after 2000 ms instead
            // of blocking.
            socket.setSoTimeout(2000);
            din=new DataInputStream(socket.getInputStream());
            dout=new DataOutputStream(socket.getOutputStream());
        } catch (ConnectException ex) {
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SocketTimeoutException ex) {
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnknownHostException ex) {
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
     //Sending request to server
    public void sendRequest(String request){
        try{
            dout.write(getMessageBytes(request)); 
        }
        catch(Exception e){
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
    //Converting message to binary mode and sends it to the method, which adds headers to it.
    public byte[] getMessageBytes(String message)throws Exception{
        return addInfoBytes(message.getBytes("UTF8"), 1);
    }

    //Adds headers to the message received to send it further
    public byte[] addInfoBytes(byte[] body, int type) {
        System.gc();
        // ByteBuffer is big-endian by default, so a 5-byte body gives the length bytes 00 00 00
        // 05.
        byte[] messLength = ByteBuffer.allocate(4).putInt(body.length).array();
        byte[] messType = ByteBuffer.allocate(4).putInt(type).array();
        // Header of 8 bytes plus the body: "{}" (2 bytes) yields a 10-byte frame.
        byte[] info = new byte [body.length + 8];
        System.arraycopy(messLength, 0, info, 0, 4);
        System.arraycopy(messType, 0, info, 4, 4);
        System.arraycopy(body, 0, info, 8, body.length);
        return info;
    }

    //Login attempt to server
    public String loginToServer() {

        try {
            dout.write(getMessageBytes("{\"request\":\"installerLogin\"}"));
            // readUTF expects a 2-byte length prefix followed by modified UTF-8 text.
            return din.readUTF();
        } catch (IOException ex) {
            // Any IOException, including the read timeout, is reported as the string "null".
            return "null";
        } catch (Exception ex) {
            Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
            return "busy";
        }
    }


}
