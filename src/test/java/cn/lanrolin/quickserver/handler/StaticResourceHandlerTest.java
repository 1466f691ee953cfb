/*
 * Checks how QuickServer serves static files, using one server started for the whole class over a
 * temp www folder. start writes a large generated HTML file, a small text file, an index page in a
 * subfolder and a secret file just outside www, then starts the server without keep-alive. get
 * writes the request text by hand, so paths such as /../ reach the server unchanged, reads until
 * the server closes, and splits the reply into status, headers and body. The three tests share
 * this server and the static fields set in start.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.QuickServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.*;

/** Static resource rules, through a real QuickServer on 127.0.0.1. */
class StaticResourceHandlerTest {
    /** Minimal config: register needs one, no beans. */
    @Configuration
    static class SomeConfig {
    }

    /** Response as read off the socket. */
    record Res(int status, Map<String, String> headers, byte[] body) {
    }

    @TempDir
    static Path temp;
    static int port;
    static byte[] big;
    static byte[] small = "small file".getBytes(StandardCharsets.UTF_8);
    static byte[] index = "<p>index</p>".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Grows until the text is over 5000 characters, well above the 2048-byte gzip limit and
        // long enough for the range tests; the text is ASCII, so the byte count equals the
        // character count.
        for (int i = 0; sb.length() <= 5000; i++) {
            sb.append("<p>line ").append(i).append("</p>\n");
        }
        big = sb.toString().getBytes(StandardCharsets.UTF_8);
        // This creates www/sub; resolveSibling puts big.html and small.txt in www itself, and
        // index.html goes in sub.
        Path www = Files.createDirectories(temp.resolve("www/sub"));
        Files.write(www.resolveSibling("big.html"), big);
        Files.write(www.resolveSibling("small.txt"), small);
        Files.write(www.resolve("index.html"), index);
        // Sits beside www, outside the served root; the escape test checks that this text never
        // appears in a reply.
        Files.writeString(temp.resolve("sibling.txt"), "SECRET");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The served root is www, the parent of sub. keepAlive(false) is required because get
        // reads until end of stream.
        QuickServer.newInstance().port(port).register(SomeConfig.class).keepAlive(false)
                .staticResourcePath(www.getParent().toString()).start();
    }

    /** Sends a raw request (no path normalising) and reads until the server closes. */
    static Res get(String path, String... headers) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A connection the server leaves open fails after 5 seconds instead of hanging the
            // test.
            socket.setSoTimeout(5000);
            StringBuilder req = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            for (String h : headers) {
                req.append(h).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes one byte per character, so the request goes out exactly as typed.
            out.write(req.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            byte[] all = socket.getInputStream().readAllBytes();
            // Decoding as ISO-8859-1 keeps character offsets equal to byte offsets, so end + 4 is
            // where the body starts. A reply with no blank line gives -1 and the next line throws.
            int end = new String(all, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
            String[] lines = new String(all, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
            // Case-insensitive, so Content-Type matches whatever casing the server sends; a
            // repeated header keeps its last value.
            Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i < lines.length; i++) {
                map.put(lines[i].substring(0, lines[i].indexOf(':')), lines[i].substring(lines[i].indexOf(':') + 1).trim());
            }
            // The status is the second word of the status line; for example, "HTTP/1.1 206 Partial
            // Content" gives 206.
            return new Res(Integer.parseInt(lines[0].split(" ")[1]), map, Arrays.copyOfRange(all, end + 4, all.length));
        }
    }

    /** 200 with ETag and type, 304 on a matching If-None-Match, 206 for closed and open ranges, the whole file for suffix and multiple ranges, index of a folder. */
    @Test
    void servesCachesRangesAndIndex() throws Exception {
        Res ok = get("/small.txt");
        assertEquals(200, ok.status());
        assertTrue(ok.headers().get("Content-Type").startsWith("text/plain"));
        assertArrayEquals(small, ok.body());
        String etag = ok.headers().get("ETag");
        assertNotNull(etag);

        // Sends back the ETag from the first reply; a match must give 304 with an empty body.
        Res cached = get("/small.txt", "If-None-Match: " + etag);
        assertEquals(304, cached.status());
        assertEquals(0, cached.body().length);

        // Range ends are inclusive: 0-9 is 10 bytes, and the total after the slash is the full
        // file length.
        Res part = get("/big.html", "Range: bytes=0-9");
        assertEquals(206, part.status());
        assertEquals("bytes 0-9/" + big.length, part.headers().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(big, 0, 10), part.body());

        // An open range runs to the last byte; for a length N this is "bytes 5-(N-1)/N" with N-5
        // body bytes.
        Res rest = get("/big.html", "Range: bytes=5-");
        assertEquals(206, rest.status());
        assertEquals("bytes 5-" + (big.length - 1) + "/" + big.length, rest.headers().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(big, 5, big.length), rest.body());

        // A suffix range and a multi-range request are not served as parts; each returns the whole
        // file with 200.
        for (String range : new String[]{"Range: bytes=-10", "Range: bytes=0-1,5-9"}) {
            Res whole = get("/big.html", range);
            assertEquals(200, whole.status(), range);
            assertArrayEquals(big, whole.body(), range);
        }

        // A path ending in a slash is answered with that folder's index.html.
        Res dir = get("/sub/");
        assertEquals(200, dir.status());
        assertTrue(dir.headers().get("Content-Type").startsWith("text/html"));
        assertArrayEquals(index, dir.body());
    }

    /** Gzip only above 2048 bytes, and the gzipped body is the file. */
    @Test
    void gzipsOnlyLargeFiles() throws Exception {
        Res large = get("/big.html", "Accept-Encoding: gzip, deflate");
        assertEquals(200, large.status());
        assertEquals("gzip", large.headers().get("Content-Encoding"));
        // Content-Length must count the compressed bytes, not the file size.
        assertEquals(String.valueOf(large.body().length), large.headers().get("Content-Length"));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(large.body()))) {
            assertArrayEquals(big, in.readAllBytes());
        }

        // Under the size limit, the file is sent plain even though gzip is accepted.
        Res little = get("/small.txt", "Accept-Encoding: gzip");
        assertEquals(200, little.status());
        assertNull(little.headers().get("Content-Encoding"));
        assertArrayEquals(small, little.body());
    }

    /** Missing files and paths climbing out of the folder are 404, never the sibling. */
    @Test
    void refusesMissingAndEscapingPaths() throws Exception {
        // Covers a missing file, a plain .., a .. that climbs out from the subfolder, and a
        // percent-encoded ..; each must give 404 without the secret text.
        for (String path : new String[]{"/nope.txt", "/../sibling.txt", "/sub/../../sibling.txt", "/%2e%2e/sibling.txt"}) {
            Res res = get(path);
            assertEquals(404, res.status(), path);
            assertFalse(new String(res.body(), StandardCharsets.UTF_8).contains("SECRET"), path);
        }
    }
}
