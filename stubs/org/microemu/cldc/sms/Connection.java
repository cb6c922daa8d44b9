/*
 * Billing stand-in: the "sms" protocol that MicroEmulator's Connector looks up. Sending an SMS is
 * a purchase, and no operator is reached from here, so every send answers unpaid with an
 * IOException. Only a test's own call to setPaid(true) makes sends succeed.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean paid;

    /** For tests only: whether sends are answered as paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        // The type is ignored and a TextMessage always comes back whose setters drop their values,
        // whereas a JSR-120 TextMessage keeps its address and payload.
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
