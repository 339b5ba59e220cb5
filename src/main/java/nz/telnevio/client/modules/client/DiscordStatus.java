package nz.telnevio.client.modules.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.TextSetting;

/**
 * Shows a custom status on your Discord profile. Turning the module off
 * clears it, so Discord shows plain Minecraft again.
 *
 * <p>Discord's RPC endpoint is a local IPC pipe, which a background thread
 * holds open and updates whenever the wanted status changes.
 */
public final class DiscordStatus extends nz.telnevio.module.Module {

    /**
     * Sent as client_id in the handshake; Discord ties the status to this application.
     */
    private static final String APPLICATION = "YOUR_DISCORD_APPLICATION_ID";
    private static final String SITE = "https://client.example";
    private static final String LOGO = SITE + "/assets/img/mark.png";

    /**
     * How often the worker polls, so setting changes reach Discord within about 4 s.
     */
    private static final long INTERVAL_MILLIS = 4000;
    /**
     * Minimum gap between connection attempts while no pipe is open.
     */
    private static final long RETRY_MILLIS = 15000;

    /**
     * Epoch seconds at construction. The elapsed timer counts from here, not from when the module
     * is enabled.
     */
    private final long started = System.currentTimeMillis() / 1000;
    private final TextSetting details = add(new TextSetting("First line", "Using client.example", 128, "Using client.example")
            .describe("The first line of the status. Leave empty to hide it."));
    private final TextSetting state = add(new TextSetting("Second line", "", 128, "Empty")
            .describe("The second line of the status. Leave empty to hide it."));
    private final BoolSetting elapsed = add(new BoolSetting("Show time played", true)
            .describe("Shows how long the game has been open."));

    private final BoolSetting image;
    private final TextSetting imageLink;
    private final TextSetting imageText;

    private final BoolSetting button;
    private final TextSetting buttonText;
    private final TextSetting buttonLink;

    /**
     * The activity to show, as a JSON string, or {@code null} to clear it. Set
     * when settings change and read by {@link #run} - just a reference, so it
     * needs no lock.
     */
    private volatile String wanted;

    /**
     * Created on the first enable and left running. While disabled it sees a null wanted and
     * closes the pipe.
     */
    private Thread worker;

    public DiscordStatus() {
        super("Custom Discord Status", Category.CLIENT, "Shows a Temple status on your Discord profile. Turn off to show plain Minecraft.");
        group();
        image = add(new BoolSetting("Show image", true)
                .describe("Shows an image beside the status."));
        imageLink = add(new TextSetting("Image link", LOGO, 256, LOGO)
                .describe("A link to the image to show. The Temple logo by default.").visibleWhen(image::get));
        imageText = add(new TextSetting("Image text", "client.example", 128, "client.example")
                .describe("The text shown when the image is hovered.").visibleWhen(image::get));
        group();
        button = add(new BoolSetting("Show button", true)
                .describe("Adds a button to the status that opens a link."));
        buttonText = add(new TextSetting("Button text", "client.example", 32, "client.example")
                .describe("The text on the button.").visibleWhen(button::get));
        buttonLink = add(new TextSetting("Button link", SITE, 256, SITE)
                .describe("The link the button opens.").visibleWhen(button::get));
        // Any setting change rebuilds wanted. While the module is disabled, sync yields null.
        addChangeListener(this::sync);
    }

    @Override
    protected void onEnable() {
        // Syncing first means the worker's first pass sees the current status.
        sync();
        if (worker == null) {
            worker = new Thread(this::run, "Temple Discord");
            // A daemon thread doesn't keep the JVM alive when the game exits.
            worker.setDaemon(true);
            worker.start();
        }
    }

    @Override
    protected void onDisable() {
        // On its next pass the worker sees null and closes the pipe, which clears the status.
        wanted = null;
    }

    /** The status as settings say it should be right now. */
    private void sync() {
        // Stored as a string so the worker can compare it with lastSent using equals.
        wanted = isEnabled() ? activity().toString() : null;
    }

    /** Builds the activity from the current settings. */
    private JsonObject activity() {
        JsonObject activity = new JsonObject();
        String first = details.get().trim();
        String second = state.get().trim();
        // Lines shorter than two characters are left out
        if (first.length() >= 2) activity.addProperty("details", first);
        if (second.length() >= 2) activity.addProperty("state", second);

        if (elapsed.get()) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", started);
            activity.add("timestamps", timestamps);
        }
        // A missing or non-http link drops the whole assets block, hover text included.
        if (image.get() && isLink(imageLink.get())) {
            JsonObject assets = new JsonObject();
            assets.addProperty("large_image", imageLink.get().trim());
            // The hover text only goes with the image, and only when long enough
            if (imageText.get().trim().length() >= 2) assets.addProperty("large_text", imageText.get().trim());
            activity.add("assets", assets);
        }
        // A blank label or a bad link drops the button. Both values are trimmed when sent.
        if (button.get() && !buttonText.get().isBlank() && isLink(buttonLink.get())) {
            JsonObject single = new JsonObject();
            single.addProperty("label", buttonText.get().trim());
            single.addProperty("url", buttonLink.get().trim());
            JsonArray buttons = new JsonArray();
            buttons.add(single);
            activity.add("buttons", buttons);
        }
        return activity;
    }

    // Only http and https links are used for buttons and images
    private static boolean isLink(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("https://") || t.startsWith("http://");
    }

    /**
     * Holds the pipe and sends whatever {@link #wanted} says, reopening the pipe
     * when Discord isn't running yet and retrying after failures.
     */
    private void run() {
        Pipe pipe = null;
        String lastSent = null;
        long nextRetry = 0;

        while (true) {
            // The volatile is read once per pass, so a concurrent change can't split one pass
            // between two values.
            String wanted = this.wanted;
            try {
                if (wanted == null) {
                    if (pipe != null) {
                        pipe.close();
                        pipe = null;
                        lastSent = null;
                    }
                } else {
                    // Retry only every so often rather than hammering a dead pipe
                    if (pipe == null && System.currentTimeMillis() >= nextRetry) {
                        // Set before connecting, so a failed attempt also waits the full retry
                        // gap.
                        nextRetry = System.currentTimeMillis() + RETRY_MILLIS;
                        pipe = connect();
                    }
                    // Only re-send when the activity actually changed
                    if (pipe != null && !wanted.equals(lastSent)) {
                        JsonObject args = new JsonObject();
                        // The activity is tied to this game process's pid.
                        args.addProperty("pid", ProcessHandle.current().pid());
                        args.add("activity", JsonParser.parseString(wanted));
                        JsonObject message = new JsonObject();
                        message.addProperty("cmd", "SET_ACTIVITY");
                        message.add("args", args);
                        message.addProperty("nonce", UUID.randomUUID().toString());
                        pipe.send(1, message.toString());
                        // The reply body is discarded. A CLOSE frame or broken pipe throws and is
                        // handled by the catch below.
                        pipe.receive(); // read the reply
                        lastSent = wanted;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Discord exited or the pipe broke - drop it and reconnect later
                close(pipe);
                pipe = null;
                lastSent = null;
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                close(pipe);
                return;
            }
        }
    }

    /**
     * Opens the Discord pipe and shakes hands, or {@code null} when Discord isn't
     * running. Cleans up a half-open pipe if the handshake fails part-way.
     */
    private static Pipe connect() {
        // Tries discord-ipc-0 through 9 and returns the first one whose handshake succeeds.
        // Returns null if none does.
        for (int i = 0; i < 10; i++) {
            Pipe pipe = null;
            try {
                pipe = open(i);
                if (pipe == null) continue;
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", APPLICATION);
                // Opcode 0 is the handshake; later commands go out as opcode 1.
                pipe.send(0, handshake.toString());
                pipe.receive(); // the ready reply
                return pipe;
            } catch (IOException | RuntimeException e) {
                close(pipe);
            }
        }
        return null;
    }

    private static Pipe open(int index) throws IOException {
        String name = "discord-ipc-" + index;
        // Windows exposes the pipe through its file namespace
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return new FilePipe(new RandomAccessFile("\\\\.\\pipe\\" + name, "rw"));
        }
        // Elsewhere the socket sits in a runtime or temp dir
        String[] dirs = {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"};
        for (String dir : dirs) {
            String prefix = System.getenv(dir);
            if (prefix != null && Files.exists(Path.of(prefix, name))) {
                return socket(Path.of(prefix, name));
            }
        }
        return Files.exists(Path.of("/tmp", name)) ? socket(Path.of("/tmp", name)) : null;
    }

    /** Connects to the socket, closing it if the connect fails. */
    private static Pipe socket(Path path) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException | RuntimeException e) {
            // Closing here ensures a failed connect doesn't leak the channel.
            channel.close();
            throw e;
        }
        return new SocketPipe(channel);
    }

    private static void close(Closeable pipe) {
        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A connection to Discord's IPC endpoint, speaking its framing: a little-endian
     * opcode and length, then the JSON body.
     */
    private abstract static class Pipe implements Closeable {

        abstract void write(byte[] data) throws IOException;

        abstract void read(byte[] data) throws IOException;

        final void send(int opcode, String json) throws IOException {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Each frame has an 8-byte header: opcode then length, both little-endian ints. A
            // 20-byte body gives a 28-byte frame.
            byte[] frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(opcode)
                    .putInt(body.length)
                    .put(body)
                    .array();
            write(frame);
        }

        /** Reads (and discards) one message, failing if Discord closed the pipe. */
        final void receive() throws IOException {
            byte[] header = new byte[8];
            read(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int opcode = buffer.getInt();
            int length = buffer.getInt();
            // Reject a garbage length rather than allocating a huge buffer
            if (length < 0 || length > (1 << 20)) throw new IOException("bad frame");
            // The body is read even though it is discarded, so the next read starts at a frame
            // header.
            read(new byte[length]);
            if (opcode == 2) throw new EOFException("closed"); // CLOSE frame
        }
    }

    /** The Windows pipe, written through its file namespace. */
    private static final class FilePipe extends Pipe {
        private final RandomAccessFile file;

        FilePipe(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        void write(byte[] data) throws IOException {
            file.write(data);
        }

        @Override
        void read(byte[] data) throws IOException {
            // readFully blocks until the array is full and throws EOFException if the pipe ends
            // first.
            file.readFully(data);
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /** The Unix domain socket used outside Windows. */
    private static final class SocketPipe extends Pipe {
        private final SocketChannel channel;

        SocketPipe(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        void write(byte[] data) throws IOException {
            // A channel write may take only part of the buffer, so it loops until everything is
            // sent.
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) channel.write(buffer);
        }

        @Override
        void read(byte[] data) throws IOException {
            // A read may fill only part of the buffer, so it loops. A negative count means Discord
            // closed the socket.
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) throw new EOFException("closed");
            }
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
