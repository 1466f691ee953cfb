/*
 * Reads one HTTP request from the client's input stream into its request metadata and picks the
 * next handler. The request line and headers are read first; then the line is split and checked,
 * the body is read by Content-Length, and cookies, query parameters and form or multipart fields
 * are parsed. End of stream before any request line ends the chain with null. A malformed line,
 * path, length, form escape or multipart type turns into a 400 response, and anything else
 * continues to HttpSessionHandler.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.HttpRequestMeta;
import cn.lanrolin.quickserver.domain.MultipartFile;
import cn.lanrolin.quickserver.response.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取并解析请求报文
 * */
public class HttpRequestHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(HttpRequestHandler.class);

    @Override
    public Handler handle(Client client) throws IOException {
        HttpRequestMeta meta = client.httpRequestMeta;
        String requestLine = readLine(meta.inputStream);
        // Empty lines before a request line are skipped rather than treated as a bad request.
        while (null != requestLine && requestLine.isEmpty()) {
            requestLine = readLine(meta.inputStream);
        }
        if (null == requestLine) {
            logger.trace("[客户端关闭连接]套接字:{}", client.socket);
            return null;
        }
        // Timing starts only once a request line has arrived, so idle time on the connection is
        // not counted in the logged duration.
        meta.startTime = System.currentTimeMillis();
        String line;
        // Headers end at the first empty line or at end of stream; a repeated header gets each
        // value appended under its name, and a line with no colon, or one starting with a colon,
        // is dropped.
        while (null != (line = readLine(meta.inputStream)) && !line.isEmpty()) {
            int index = line.indexOf(':');
            if (index > 0) {
                meta.headers.computeIfAbsent(line.substring(0, index).trim(), k -> new ArrayList<>()).add(line.substring(index + 1).trim());
            }
        }
        // Splitting on single spaces means two spaces in a row give an empty part and a wrong
        // count, which is rejected below.
        String[] parts = requestLine.split(" ");
        try {
            if (parts.length != 3) {
                throw new IllegalArgumentException("请求行格式错误:" + requestLine);
            }
            meta.method = parts[0];
            meta.uri = new URI(parts[1]);
            meta.protocol = parts[2];
            // A target such as "*" or a relative path has no path starting with a slash and is
            // refused.
            if (null == meta.uri.getPath() || !meta.uri.getPath().startsWith("/")) {
                throw new IllegalArgumentException("请求路径格式错误:" + parts[1]);
            }
            List<String> contentLength = meta.headers.get("Content-Length");
            if (null != contentLength) {
                // Only the first Content-Length value is used; a non-number throws
                // NumberFormatException and a negative one makes readNBytes throw, both
                // IllegalArgumentException and so both end in 400. If the stream ends early, fewer
                // bytes are kept.
                meta.body = meta.inputStream.readNBytes(Integer.parseInt(contentLength.get(0)));
            }
            parseCookie(meta);
            // Query parameters are parsed before form fields and parameters keep the first value
            // seen, so a name present in both keeps the query value.
            parseParameters(meta.uri.getRawQuery(), meta);
            String contentType = meta.headers.containsKey("Content-Type") ? meta.headers.get("Content-Type").get(0) : "";
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseParameters(new String(meta.body, StandardCharsets.UTF_8), meta);
            } else if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(contentType, meta);
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            logger.warn("[请求报文格式错误]{}", e.getMessage());
            // The protocol may still be unset or hold text from a bad request line, so a fixed
            // version is stored before the 400 response is built.
            meta.protocol = "HTTP/1.0";
            client.httpResponseMeta.httpStatus(HttpStatus.BAD_REQUEST);
            client.httpResponseMeta.contentLength = 0;
            return new HttpResponseHandler();
        }
        return new HttpSessionHandler();
    }

    /**读取一行,EOF时返回null*/
    private static String readLine(InputStream inputStream) throws IOException {
        // Bytes are read one at a time up to a line feed, so nothing past the line is consumed and
        // the body can still be read from the same stream; every carriage return is dropped, even
        // one inside the line.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != -1 && b != '\n') {
            if (b != '\r') {
                baos.write(b);
            }
        }
        // Null means end of stream with nothing read; a last line without a line feed is still
        // returned.
        if (b == -1 && baos.size() == 0) {
            return null;
        }
        return baos.toString(StandardCharsets.UTF_8);
    }

    /**解析Cookie头部*/
    private static void parseCookie(HttpRequestMeta meta) {
        for (String header : meta.headers.getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                int index = pair.indexOf('=');
                // The index is taken before trimming, so a pair with no '=' or starting with '='
                // is skipped; a name blank after trimming or otherwise invalid makes HttpCookie
                // throw, and that pair is logged and skipped.
                if (index <= 0) {
                    continue;
                }
                try {
                    //值可以带双引号(RFC 6265)
                    meta.cookieList.add(new HttpCookie(pair.substring(0, index).trim(), pair.substring(index + 1).trim().replaceAll("^\"|\"$", "")));
                } catch (IllegalArgumentException e) {
                    logger.debug("[忽略非法Cookie]{}", pair);
                }
            }
        }
    }

    /**解析查询参数或表单参数*/
    private static void parseParameters(String query, HttpRequestMeta meta) {
        if (null == query || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // URLDecoder turns '+' into a space and decodes percent escapes as UTF-8; a broken
            // escape throws IllegalArgumentException, which handle turns into 400. A pair without
            // '=' gets an empty value.
            meta.parameters.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**解析multipart/form-data主体*/
    private static void parseMultipart(String contentType, HttpRequestMeta meta) {
        int boundaryIndex = contentType.indexOf("boundary=");
        if (boundaryIndex < 0) {
            throw new IllegalArgumentException("multipart请求缺少boundary");
        }
        // The boundary runs from just after the nine characters of "boundary=" to the next ';',
        // with quotes removed, so boundary="xyz" gives xyz.
        String boundary = contentType.substring(boundaryIndex + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = meta.body;
        // Each delimiter after the first is preceded by CRLF, which belongs to the delimiter
        // rather than to the part's data; ISO-8859-1 maps each character to one byte for matching
        // raw body bytes.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter is searched without its leading CRLF because the body may start with
        // it.
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            // partStart lands just past "--" and the boundary; two dashes there mark the closing
            // delimiter and end the loop.
            int partStart = start + delimiter.length - 2;
            if (partStart + 1 >= body.length || (body[partStart] == '-' && body[partStart + 1] == '-')) {
                break;
            }
            // Skips the CRLF after the boundary line without checking it.
            partStart += 2;
            int next = indexOf(body, delimiter, partStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            // A part with no later delimiter, or no blank line before it, stops parsing; parts
            // already read are kept.
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            MultipartFile multipartFile = new MultipartFile();
            for (String header : new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8).split("\r\n")) {
                if (!header.toLowerCase().startsWith("content-disposition:")) {
                    continue;
                }
                for (String item : header.split(";")) {
                    int index = item.indexOf('=');
                    // The key must equal name after trimming, so a filename= item does not set the
                    // part name.
                    if (index > 0 && "name".equalsIgnoreCase(item.substring(0, index).trim())) {
                        multipartFile.name = item.substring(index + 1).trim().replaceAll("^\"|\"$", "");
                    }
                }
            }
            // Data runs from after the blank line to the CRLF before the next delimiter. With
            // boundary xyz and body --xyz CRLF headers CRLF CRLF hi CRLF --xyz--, the data is hi,
            // and the next pass meets the two dashes and stops.
            multipartFile.bytes = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (null != multipartFile.name) {
                meta.multipartFiles.putIfAbsent(multipartFile.name, multipartFile);
            }
            // Moving past the CRLF leaves start on the dashes, matching how the first delimiter
            // was found.
            start = next + 2;
        }
    }

    /**查找字节序列位置*/
    private static int indexOf(byte[] source, byte[] target, int from) {
        // Byte-by-byte search starting at from; -1 when the target does not fit in what remains.
        outer:
        for (int i = from; i <= source.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (source[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
