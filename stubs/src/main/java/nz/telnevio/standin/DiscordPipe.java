// Stand-in for Discord's local IPC pipe that DiscordStatus talks to: not Discord. A unix socket that takes
// the handshake and SET_ACTIVITY frames and keeps the last activity; a closed connection clears it, as
// the status of a process that has let go of the pipe is cleared.
package nz.telnevio.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Run: {@code java nz.telnevio.standin.DiscordPipe DIR}, where DIR is where DiscordStatus looks:
 * {@code $XDG_RUNTIME_DIR}, {@code $TMPDIR}, {@code $TMP}, {@code $TEMP} or {@code /tmp}. It listens on
 * {@code DIR/discord-ipc-0}. Frames are a little-endian opcode and length, then JSON.
 */
public final class DiscordPipe {
    private final Path path;
    private final ServerSocketChannel server;
    private volatile String activity;

    private DiscordPipe(Path dir) throws IOException {
        path = dir.resolve("discord-ipc-0");
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread thread = new Thread(this::serve, "Discord pipe stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static DiscordPipe start(Path dir) throws IOException {
        return new DiscordPipe(dir);
    }

    public static void main(String[] args) throws Exception {
        DiscordPipe pipe = start(Path.of(args[0]));
        System.out.println("Discord pipe stand-in on " + pipe.path);
        while (true) {
            Thread.sleep(5000);
            System.out.println("activity: " + pipe.activity());
        }
    }

    /** The last activity set, as JSON, or null when none is shown. */
    public String activity() {
        return activity;
    }

    public void stop() throws IOException {
        server.close();
        Files.deleteIfExists(path);
    }

    private void serve() {
        while (server.isOpen()) {
            try (SocketChannel client = server.accept()) {
                while (true) {
                    ByteBuffer header = read(client, 8);
                    int opcode = header.getInt();
                    JsonObject message = JsonParser.parseString(
                            new String(read(client, header.getInt()).array(), StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject reply = new JsonObject();
                    if (opcode == 0) {
                        reply.addProperty("cmd", "DISPATCH");
                        reply.addProperty("evt", "READY");
                    } else if (opcode == 1 && "SET_ACTIVITY".equals(message.get("cmd").getAsString())) {
                        JsonObject args = message.getAsJsonObject("args");
                        activity = args.has("activity") && !args.get("activity").isJsonNull() ? args.get("activity").toString() : null;
                        reply.addProperty("cmd", "SET_ACTIVITY");
                        reply.add("data", args.get("activity"));
                        reply.add("nonce", message.get("nonce"));
                    } else {
                        break;
                    }
                    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                    ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(1).putInt(body.length).put(body).flip();
                    while (frame.hasRemaining()) client.write(frame);
                }
            } catch (IOException | RuntimeException e) {
                // The client went away, or the pipe was stopped.
            }
            activity = null;
        }
    }

    private static ByteBuffer read(SocketChannel client, int length) throws IOException {
        if (length < 0 || length > (1 << 20)) throw new IOException("bad frame");
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) throw new EOFException("closed");
        }
        return buffer.flip();
    }
}
