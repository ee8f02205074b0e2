package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS stack: the emulator opens every sms:// address through this class,
 * which comes before microemu-jsr-120's on the class path. Like any billing stand-in it answers
 * unpaid: send throws IOException until a test's own call sets delivery. With delivery on it
 * records each message as "address|text" in sent, and takes a null message without recording it.
 */
public class Connection implements MessageConnection, ClosedConnection {
    public static boolean delivery = false;
    public static Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.address = name;
        return conn;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (!delivery) {
            throw new IOException("no network");
        }
        if (message != null) {
            sent.addElement(message.getAddress() + "|" + ((TextMessage) message).getPayloadText());
        }
    }

    public int numberOfSegments(Message message) { return 1; }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String text;
        private Date timestamp = new Date();

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return timestamp; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String text) { this.text = text; }
    }
}
