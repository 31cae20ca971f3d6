/*
 * STAND-IN for the radio station server (not part of the app). A small HTTP server on this machine
 * that the stations' track links point at (http://localhost:8427/ by default):
 *   /Radio2427NN.pls, /Radio2427NN.m3u  a playlist of the station's two channels
 *   /stream/...                          an endless live stream (a WAV tone) while the client reads
 *   /files/NAME.wav                      a two-second recording to download
 *   /7.html                              SHOUTcast-style status: current listeners, status, peak,
 *                                        maximum, unique listeners, bitrate, song title, all
 *                                        computed from the streams it serves
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.aldemex.freeonlinemusic.RadioServer [-Dexec.args=PORT]
 */
package com.aldemex.freeonlinemusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RadioServer implements Runnable {
    public static final int DEFAULT_PORT = 8427;
    static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;

    private final ServerSocket socket;
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;
    private String songTitle = "";

    public RadioServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        socket.setReuseAddress(true);
    }

    /** Starts it on a daemon thread, or returns null when the port is taken (one runs already). */
    public static RadioServer start(int port) {
        try {
            final RadioServer server = new RadioServer(port);
            final Thread thread = new Thread(server, "RadioServer");
            thread.setDaemon(true);
            thread.start();
            return server;
        } catch (IOException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).run();
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; OutputStream out = c.getOutputStream()) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
            final String[] request = String.valueOf(in.readLine()).split(" ");
            // Request headers are read and dropped, so a client sending Icy-MetaData gets no song
            // titles inside the stream in this stub, unlike a SHOUTcast server, which interleaves
            // metadata when asked.
            while (!String.valueOf(in.readLine()).isEmpty()) {
                // headers are not needed
            }
            final String path = request.length > 1 ? request[1] : "/";
            final String base = "http://localhost:" + socket.getLocalPort();
            final String station = path.replaceAll("^/Radio(\\d+)\\.(pls|m3u)$", "$1");
            if (path.endsWith(".pls") && !station.equals(path)) {
                send(out, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + base + "/stream/" + station + "/1\nTitle1=Station " + station + " channel 1\n"
                        + "File2=" + base + "/stream/" + station + "/2\nTitle2=Station " + station + " channel 2\nVersion=2\n");
            } else if (path.endsWith(".m3u") && !station.equals(path)) {
                send(out, "audio/x-mpegurl", "#EXTM3U\n"
                        + "#EXTINF:-1,Station " + station + " channel 1\n" + base + "/stream/" + station + "/1\n"
                        + "#EXTINF:-1,Station " + station + " channel 2\n" + base + "/stream/" + station + "/2\n");
            } else if (path.equals("/7.html")) {
                send(out, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.startsWith("/files/") && path.endsWith(".wav")) {
                final byte[] tone = tone(2 * SAMPLE_RATE);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + tone.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(tone);
            } else if (path.startsWith("/stream/")) {
                stream(c.getInetAddress(), out, "Live on " + path);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String status() {
        // MAX_LISTENERS is only reported here and never enforced: this stub accepts any number of
        // streams, unlike a SHOUTcast server, which turns listeners away once it is full.
        return current + "," + (current > 0 ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + listeners.size()
                + "," + SAMPLE_RATE * 8 / 1000 + "," + songTitle;
    }

    private void stream(InetAddress listener, OutputStream out, String title) throws IOException {
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(listener, 1, Integer::sum);
            songTitle = title;
        }
        try {
            // Streams are answered with a plain HTTP/1.0 status line and WAV audio, whereas a
            // SHOUTcast version 1 server answers with an ICY status line.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(tone(0), 0, 44);
            final byte[] second = tone(SAMPLE_RATE);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(listener, (address, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    /** An 8 kHz 8-bit mono WAV of a 440 Hz tone; with 0 samples the header claims an endless one. */
    private static byte[] tone(int samples) {
        final byte[] wav = new byte[44 + samples];
        final int dataSize = samples == 0 ? 0x7FFFFFD3 : samples;
        final java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return wav;
    }

    private static void send(OutputStream out, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
    }
}
