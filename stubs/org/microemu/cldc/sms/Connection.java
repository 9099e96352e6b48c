// Stand-in for the phone's SMS network (WMA "sms://" connections), which the emulator lacks.
// MicroEmulator's Connector opens "sms://..." through this class. Client mode "sms://NUMBER[:PORT]"
// sends each message as an HTTP POST to the relay (system property sms.relay, default
// http://127.0.0.1:8099/sms) with ?from=<sms.number>&to=NUMBER&port=PORT&type=text|binary.
// The relay answers with zero or more messages, each framed as kind ('T'/'B'), 4-byte big-endian
// length, bytes. A moment later (sms.delay ms, default 1000), as a network would, they arrive on the
// server connection "sms://:PORT" of that same PORT; messages for a port nobody listens on wait.
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
    // port -> Vector of messages not yet received
    private static final Hashtable queues = new Hashtable();

    // port -> the server connection listening on it
    private static final Hashtable servers = new Hashtable();

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        return new Endpoint(name);
    }

    static Vector queue(String port)
    {
        synchronized (queues)
        {
            Vector queue = (Vector) queues.get(port);
            if (queue == null)
            {
                queue = new Vector();
                queues.put(port, queue);
            }
            return queue;
        }
    }

    static void deliver(String port, Message message)
    {
        Vector queue = queue(port);
        synchronized (queue)
        {
            queue.addElement(message);
            queue.notifyAll();
        }
        Endpoint server = (Endpoint) servers.get(port);
        if (server != null && server.listener != null)
        {
            server.listener.notifyIncomingMessage(server);
        }
    }

    static class Endpoint implements MessageConnection
    {
        private String address;

        // the listening port in server mode ("sms://:PORT"), null in client mode
        private String port;

        MessageListener listener;

        private boolean closed;

        Endpoint(String name)
        {
            if (!name.startsWith("sms://"))
            {
                throw new IllegalArgumentException(name);
            }
            address = name;
            if (name.startsWith("sms://:"))
            {
                port = name.substring(7);
            }
        }

        public Message newMessage(String type)
        {
            return newMessage(type, port == null ? address : null);
        }

        public Message newMessage(String type, String to)
        {
            if (TEXT_MESSAGE.equals(type))
            {
                return new Text(to, null);
            }
            if (BINARY_MESSAGE.equals(type))
            {
                return new Binary(to, null);
            }
            throw new IllegalArgumentException(type);
        }

        /**
         * Unlike WMA, which throws IllegalArgumentException for a message with no address and
         * IOException once the connection is closed, this stub checks neither: a message made on a
         * server connection has a null address and fails with NullPointerException at the
         * substring call, and a closed connection still sends.
         */
        public void send(Message message) throws IOException
        {
            String to = message.getAddress().substring(6);
            int colon = to.indexOf(':');
            String number = colon < 0 ? to : to.substring(0, colon);
            String toPort = colon < 0 ? "" : to.substring(colon + 1);
            boolean text = message instanceof TextMessage;
            byte[] body = text ? ((TextMessage) message).getPayloadText().getBytes("UTF-8")
                : ((BinaryMessage) message).getPayloadData();

            URL url = new URL(System.getProperty("sms.relay", "http://127.0.0.1:8099/sms")
                + "?from=" + System.getProperty("sms.number", "79161234567")
                + "&to=" + number + "&port=" + toPort + "&type=" + (text ? "text" : "binary"));
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = http.getOutputStream();
            out.write(body);
            out.close();
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                http.disconnect();
                throw new IOException("SMS relay answered " + code);
            }

            final Vector answers = new Vector();
            String sender = "sms://" + number + (colon < 0 ? "" : ":" + toPort);
            DataInputStream in = new DataInputStream(http.getInputStream());
            int kind;
            while ((kind = in.read()) != -1)
            {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                answers.addElement(kind == 'T' ? new Text(sender, new String(data, "UTF-8"))
                    : new Binary(sender, data));
            }
            in.close();
            http.disconnect();

            if (answers.size() > 0)
            {
                final String replyPort = toPort;
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(Long.getLong("sms.delay", 1000).longValue());
                        }
                        catch (InterruptedException e)
                        {
                        }
                        for (int i = 0; i < answers.size(); i++)
                        {
                            deliver(replyPort, (Message) answers.elementAt(i));
                        }
                    }
                }.start();
            }
        }

        public Message receive() throws IOException
        {
            if (port == null)
            {
                throw new IOException("not a server connection: " + address);
            }
            Vector queue = queue(port);
            synchronized (queue)
            {
                while (queue.isEmpty())
                {
                    if (closed)
                    {
                        throw new InterruptedIOException("connection closed");
                    }
                    try
                    {
                        queue.wait();
                    }
                    catch (InterruptedException e)
                    {
                        throw new InterruptedIOException();
                    }
                }
                Message message = (Message) queue.elementAt(0);
                queue.removeElementAt(0);
                return message;
            }
        }

        /**
         * WMA throws IOException when a listener is set on a client connection or on a closed one;
         * this stub accepts both, and on a client connection the listener is only stored and is
         * never notified, since only server connections are entered in servers.
         */
        public void setMessageListener(MessageListener listener) throws IOException
        {
            this.listener = listener;
            if (port != null && listener != null)
            {
                servers.put(port, this);
                // messages that came before the listener was set are announced now
                int waiting = queue(port).size();
                for (int i = 0; i < waiting; i++)
                {
                    listener.notifyIncomingMessage(this);
                }
            }
        }

        public void close()
        {
            closed = true;
            if (port != null)
            {
                if (servers.get(port) == this)
                {
                    servers.remove(port);
                }
                Vector queue = queue(port);
                synchronized (queue)
                {
                    queue.notifyAll();
                }
            }
        }
    }

    static class Sms implements Message
    {
        private String address;

        Sms(String address)
        {
            this.address = address;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }
    }

    static class Text extends Sms implements TextMessage
    {
        private String text;

        Text(String address, String text)
        {
            super(address);
            this.text = text;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }

    static class Binary extends Sms implements BinaryMessage
    {
        private byte[] data;

        Binary(String address, byte[] data)
        {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData()
        {
            return data;
        }

        public void setPayloadData(byte[] data)
        {
            this.data = data;
        }
    }
}
