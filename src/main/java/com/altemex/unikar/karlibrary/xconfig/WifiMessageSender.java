package com.altemex.unikar.karlibrary.xconfig;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends a WifiMessage to a robot in its network setup mode, which reads nothing but the lengths
 * of the datagrams it sees: each value of guideCode, then each byte of message (0..255), goes
 * out as the length of one UDP datagram, round after round until stop() or the robot's answer.
 * The robot answers with a datagram whose first byte is the message's randomNum.
 * <p>
 * Address: the system property robot.address, by default the broadcast address. Ports: the
 * datagrams go to ROBOT_PORT (UDP 7681); the answer comes back to the port they were sent from,
 * which the system picks, so the app binds no fixed port.
 */
public class WifiMessageSender {
    public static final int ROBOT_PORT = 7681;
    private static final String TAG = "WifiMessageSender";
    /** Pause after each datagram, so that the robot sees them one by one, and after each round. */
    private static final long DATAGRAM_PAUSE_MS = 3;
    private static final long ROUND_PAUSE_MS = 100;

    public interface Listener {
        /** Called on the sender's own thread when the robot has answered; sending has stopped. */
        void onRobotAnswered();
    }

    private final WifiMessage message;
    private volatile boolean running;
    private DatagramSocket socket;

    public WifiMessageSender(WifiMessage message) {
        this.message = message;
    }

    public synchronized void start(final Listener listener) throws IOException {
        final InetAddress robot = InetAddress.getByName(System.getProperty("robot.address", "255.255.255.255"));
        final DatagramSocket s = new DatagramSocket();
        s.setBroadcast(true);
        socket = s;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(s, robot);
            }
        }, "xconfig-send").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitForAnswer(s)) {
                    stop();
                    listener.onRobotAnswered();
                }
            }
        }, "xconfig-answer").start();
    }

    public synchronized void stop() {
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    private void send(DatagramSocket s, InetAddress robot) {
        byte[] buffer = new byte[256];
        try {
            while (running) {
                for (int value : message.guideCode) {
                    s.send(new DatagramPacket(buffer, value, robot, ROBOT_PORT));
                    Thread.sleep(DATAGRAM_PAUSE_MS);
                }
                for (byte value : message.message) {
                    s.send(new DatagramPacket(buffer, value & 0xFF, robot, ROBOT_PORT));
                    Thread.sleep(DATAGRAM_PAUSE_MS);
                }
                Thread.sleep(ROUND_PAUSE_MS);
            }
        } catch (Exception e) {
            if (running) {
                Log.e(TAG, "sending failed", e);
            }
        }
    }

    /** True once an answer carrying randomNum arrives; false when the socket is closed. */
    private boolean waitForAnswer(DatagramSocket s) {
        byte[] buffer = new byte[64];
        try {
            while (running) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                s.receive(answer);
                if (answer.getLength() > 0 && (buffer[0] & 0xFF) == message.randomNum) {
                    return true;
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
        return false;
    }
}
