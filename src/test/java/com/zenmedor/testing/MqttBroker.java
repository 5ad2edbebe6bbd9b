package com.zenmedor.testing;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Debian's mosquitto on a free loopback port (anonymous, loopback only), with a watching client. */
public class MqttBroker {
    /** "topic payload" of every message the watching client saw. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final int port;
    private final Process process;
    private final MqttClient client;

    public MqttBroker() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        client = new MqttClient(url(), "watcher", new MemoryPersistence());
        client.connect();
        client.subscribe("#", (topic, m) -> messages.add(topic + " " + m));
    }

    public String url() {
        String h = InetAddress.getLoopbackAddress().getHostAddress();
        return "tcp://" + (h.contains(":") ? "[" + h + "]" : h) + ":" + port;
    }

    public void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(), 0, false);
    }

    public void stop() throws Exception {
        try {
            client.disconnectForcibly(1000);
            client.close();
        } finally {
            process.destroy();
            process.waitFor();
        }
    }
}
