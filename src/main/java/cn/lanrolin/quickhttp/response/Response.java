/*
 * Holds a response body already read into memory. bodyAsFile writes it with Files.write, which
 * creates the file or truncates an existing one.
 */
package cn.lanrolin.quickhttp.response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * HTTP响应
 */
public class Response {
    /**响应体*/
    private byte[] body;

    public Response(byte[] body){
        this.body = body;
    }

    /**
     * 响应体写入文件,文件已存在时覆盖
     */
    public void bodyAsFile(Path path) throws IOException {
        Files.write(path, body);
    }
}
