/*
 * Tests the gateway connection's framing and routing against a local TLS server that reads
 * ETX-terminated JSON requests and writes raw answers. The first test sends two requests on one
 * connection and receives four answers in one byte stream, split 20 bytes before its end. Two of
 * those answers carry the wrong sender or the wrong seq and must reach no callback. A later half
 * answer followed by a close must still reach the disconnect callback. Connections that are reset,
 * or that never become ready because nothing listens, must end their threads and leave the
 * connection registry.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import it.csystem.android.pess.pessVideoverifica.CommandsManager;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.OnISeeCloudServiceConnection;
import it.csystem.android.pess.pessVideoverifica.PessConnectionFactory;
import it.csystem.android.pess.pessVideoverifica.PessConnectionNotFoundException;
import it.csystem.android.pess.pessVideoverifica.SMCommandsManager;
import it.csystem.android.pess.pessVideoverifica.models.CmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetGVCmdResult;

/**
 * The gateway's text frames end with 0x03; answers come back split and run together, and each
 * goes to the command whose cmd, seq and senderId it echoes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGatewayFramingTest {
    /**
     * The end-of-text byte, 0x03, which closes every frame in both directions.
     */
    private static final char ETX = 3;
    private final Context app = RuntimeEnvironment.getApplication();
    private ServerSocket server;

    @After
    public void stop() throws Exception {
        // Runs even after a failed test, so neither the server socket nor the "framing" manager
        // carries over into the next test.
        CommandsManagerFactory.removeInstance("framing");
        if (server != null)
            server.close();
    }

    private static JsonObject readFrame(InputStream in) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Collects bytes up to the ETX, which is consumed but not kept, then decodes them as UTF-8
        // and parses them as one JSON object.
        for (int b; (b = in.read()) != ETX; )
            frame.write(b);
        return JsonParser.parseString(frame.toString("UTF-8")).getAsJsonObject();
    }

    /**
     * Echoes the request's cmd, shifts its seq by seqShift and sets the given senderId. For
     * example, a request with seq 4 and a shift of 7 gets an answer with seq 11, which matches no
     * pending command. `result` is inserted as raw JSON, and the answer ends with ETX.
     */
    private static String answer(JsonObject request, int seqShift, String senderId, String result) {
        return "{\"cmd\":\"" + request.get("cmd").getAsString() + "\",\"seq\":" + (request.get("seq").getAsInt() + seqShift)
                + ",\"senderId\":\"" + senderId + "\",\"result\":" + result + "}" + ETX;
    }

    private SSLContext serverTls() throws Exception {
        // Uses the same keystore type, password and pessgv resource that `manager` passes to the
        // client side.
        KeyStore keys = KeyStore.getInstance(app.getString(R.string.server_keystore_type));
        char[] password = app.getString(R.string.server_keystore_password).toCharArray();
        keys.load(app.getResources().openRawResource(R.raw.pessgv), password);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are supplied; null trust managers and a null random source leave
        // JSSE's defaults in place.
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    private CommandsManager manager(String name, int port, Class<?> type) throws Exception {
        return CommandsManagerFactory.getInstance(app.getString(R.string.server_keystore_type), R.raw.pessgv,
                app.getString(R.string.server_keystore_password), "127.0.0.1", port, name, type);
    }

    /** A gateway on a new port that reads one request and then resets the connection (no TLS close). */
    private static int resetAfterOneRequest(SSLContext tls, CountDownLatch reset) throws Exception {
        // Port 0 picks a free loopback port, which is returned so a manager can connect to it.
        ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = plain; Socket raw = listening.accept()) {
                // TLS is layered over the accepted plain socket so that the raw socket stays at
                // hand for the linger setting below.
                SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
                socket.setUseClientMode(false);
                readFrame(socket.getInputStream());
                // Lingering with a zero timeout makes the close of the raw socket send a reset,
                // and the TLS socket itself is never closed.
                raw.setSoLinger(true, 0);
            } catch (Exception ignored) {
            }
            // Counted down whether the handshake and the read succeeded or threw, so the caller's
            // await does not hang.
            reset.countDown();
        }).start();
        return plain.getLocalPort();
    }

    /**
     * A manager counts as gone once the registry throws for its connection name.
     */
    private static boolean gone(CommandsManager manager) {
        try {
            PessConnectionFactory.getInstance(manager.getConnectionName());
            return false;
        } catch (PessConnectionNotFoundException e) {
            return true;
        }
    }

    /** Threads of connections' writes, still running. */
    private static List<Thread> writes() {
        // Returns a snapshot of the live threads with a frame whose method name starts with
        // lambda$writeCmd; callers compare two snapshots to find the threads that a call started.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getMethodName().startsWith("lambda$writeCmd"))).map(java.util.Map.Entry::getKey).collect(Collectors.toList());
    }

    @Test
    public void answersSplitAndRunTogetherReachTheirOwnCommandsOnly() throws Exception {
        AppDriver.installProviders();
        Robolectric.buildActivity(PessAboutActivity.class).setup();
        SSLContext tls = serverTls();
        server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());

        BlockingQueue<JsonObject> requests = new LinkedBlockingQueue<>();
        BlockingQueue<String> reply = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                requests.add(readFrame(in));
                requests.add(readFrame(in));
                // Blocks until the test has queued all four answers, so they go out as one stream.
                byte[] all = reply.take().getBytes("UTF-8");
                // Sent as two writes 200 ms apart, the second holding only the last 20 bytes, so
                // the final answer arrives split and the client must keep the partial frame until
                // the rest comes.
                out.write(all, 0, all.length - 20);
                out.flush();
                Thread.sleep(200);
                out.write(all, all.length - 20, 20);
                out.flush();
                // The next request gets half an answer, and the connection ends.
                readFrame(in);
                // The start of an object with no ETX; the socket then closes when the try block
                // ends.
                out.write("{\"cmd\":".getBytes("UTF-8"));
                out.flush();
            } catch (Exception ignored) {
            }
        }).start();

        GVCommandsManager gateway = (GVCommandsManager) manager("framing", server.getLocalPort(), GVCommandsManager.class);
        BlockingQueue<Object> getGv = new LinkedBlockingQueue<>();
        BlockingQueue<Object> keepAlive = new LinkedBlockingQueue<>();
        gateway.getGV(app, "demo", "pw", "CENTRAL0001", result -> getGv.add(((GetGVCmdResult) result).gvId), null);
        JsonObject getGvRequest = requests.poll(10, TimeUnit.SECONDS);
        gateway.keepAlive(app, result -> keepAlive.add(((CmdResult) result).value), null);
        JsonObject keepAliveRequest = requests.poll(10, TimeUnit.SECONDS);
        // The sender id the client put on its getGV request is echoed on the answers meant to
        // match.
        String sender = getGvRequest.get("senderId").getAsString();
        String found = "{\"value\":200,\"gvId\":\"%s\",\"gvCloudUrl\":\"localhost\"}";
        // Of the four answers, only the last reaches the getGV callback, with GV-1; the keepAlive
        // answer reaches its own callback although it sits between the getGV answers.
        reply.add(answer(getGvRequest, 0, "another-sender", String.format(found, "OTHER SENDER"))
                + answer(getGvRequest, 7, sender, String.format(found, "OTHER SEQ"))
                + answer(keepAliveRequest, 0, sender, "{\"value\":200}")
                + answer(getGvRequest, 0, sender, String.format(found, "GV-1")));

        assertEquals(200, keepAlive.poll(10, TimeUnit.SECONDS));
        assertEquals("GV-1", getGv.poll(10, TimeUnit.SECONDS));
        // Any second getGV result within 500 ms would mean that a mismatched answer had been
        // delivered.
        assertNull(getGv.poll(500, TimeUnit.MILLISECONDS));

        // The connection's end reaches the app though half a message is held.
        BlockingQueue<Boolean> disconnected = new LinkedBlockingQueue<>();
        gateway.getCameraList(app, result -> { }, new OnISeeCloudServiceConnection() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onDisconnect() {
                disconnected.add(true);
            }
        });
        // The disconnect must be reported even though an unfinished frame is still held.
        assertEquals(Boolean.TRUE, disconnected.poll(10, TimeUnit.SECONDS));

        // A connection reset ends the connection as well.
        CountDownLatch reset = new CountDownLatch(1);
        GVCommandsManager resetGateway = (GVCommandsManager) manager("reset", resetAfterOneRequest(tls, reset), GVCommandsManager.class);
        resetGateway.getGV(app, "demo", "pw", "CENTRAL0001", result -> { }, null);
        assertTrue(reset.await(10, TimeUnit.SECONDS));
        // After the reset, the manager's connection must leave the registry.
        AppDriver.idleUntil(() -> gone(resetGateway));
    }

    @Test
    public void aStreamResetOrAConnectionNeverReadyEndsItsThreads() throws Exception {
        CountDownLatch reset = new CountDownLatch(1);
        // The same reset server, this time for a stream manager, whose connection must also leave
        // the registry.
        SMCommandsManager stream = (SMCommandsManager) manager("stream", resetAfterOneRequest(serverTls(), reset), SMCommandsManager.class);
        stream.registerToStream(app, "GV-1", "demo", "pw", "token", result -> { }, null);
        assertTrue(reset.await(10, TimeUnit.SECONDS));
        AppDriver.idleUntil(() -> gone(stream));

        // No gateway on the port: the write waits for a ready connection until it is closed.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.close();
        List<Thread> before = writes();
        ((GVCommandsManager) manager("refused", server.getLocalPort(), GVCommandsManager.class)).getGV(app, "demo", "pw", "CENTRAL0001", result -> { }, null);
        // The getGV write waits for a ready connection, so a new write thread is expected to
        // appear and stay.
        AppDriver.idleUntil(() -> writes().size() > before.size());
        List<Thread> waiting = writes();
        waiting.removeAll(before);
        // Removing the manager is what must end the waiting writes; each thread is given five
        // seconds to finish.
        CommandsManagerFactory.removeInstance("refused");
        for (Thread write : waiting)
            write.join(5000);
        assertTrue(waiting.stream().noneMatch(Thread::isAlive));
    }
}
