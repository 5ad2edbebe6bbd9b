package com.zenmedor.testing;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Debian's mosquitto on a free loopback port, run as a process for the MQTT tests; close() stops it. */
public class MqttBroker implements AutoCloseable {
    public final String url;
    /** The broker's verbose log, line by line (e.g. "Received SUBSCRIBE from ..."). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** Topic -> last payload of the messages seen by watch(). */
    public final Map<String, String> messages = new ConcurrentHashMap<>();
    private final Process process;
    private MqttClient watcher;

    public MqttBroker() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        url = "tcp://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-v", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) log.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("mosquitto did not start: " + log);
            }
        }
    }

    /** Subscribes a client of the test's own to the filter; what arrives lands in messages. */
    public void watch(String filter) throws Exception {
        watcher = new MqttClient(url, "test-watcher", new MemoryPersistence());
        watcher.connect();
        watcher.subscribe(filter, (topic, message) -> messages.put(topic, message.toString()));
    }

    /** Publishes through the watch() client. */
    public void publish(String topic, String payload) throws Exception {
        watcher.publish(topic, payload.getBytes(), 0, false);
    }

    public boolean logged(String text) {
        return log.stream().anyMatch(l -> l.contains(text));
    }

    @Override
    public void close() throws Exception {
        if (watcher != null) watcher.disconnectForcibly(1000);
        process.destroy();
        process.waitFor();
    }
}
