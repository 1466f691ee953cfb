/*
 * Writes the HTTP response that earlier handlers prepared in the client's response meta, and every
 * path returns a RequestResponseLogHandler next. A closed socket skips all work, and an already
 * generated header string only triggers a flush. Otherwise handleHeader builds the headers and
 * handleBody copies the body stream to the output. Inside handleHeader, handleRanges runs before
 * handleGZip, so a ranged response (marked by Content-Range) is never compressed. The shared
 * contentLength is shrunk to the range size or replaced by the compressed size before
 * Content-Length is written, so the header must be filled only after both steps.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.response.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理HttpResponse信息
 * */
public class HttpResponseHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(HttpResponseHandler.class);
    @Override
    public Handler handle(Client client) throws IOException {
        // Nothing is written to a closed socket, but the chain still moves on to logging.
        if(client.socket.isClosed()){
            logger.debug("[链接已关闭]套接字:{}",client.socket);
            //客户端关闭链接
            return new RequestResponseLogHandler();
        }
        //头部报文已生成时直接发送
        if(null != client.httpResponseMeta.headerString){
            logger.trace("[请求头部报文已发送]结束");
            //发送头部报文和响应内容
            client.httpResponseMeta.outputStream.flush();
            return new RequestResponseLogHandler();
        }
        handleHeader(client);
        //处理响应内容
        handleBody(client);
        return new RequestResponseLogHandler();
    }

    private void handleHeader(Client client) throws IOException {
        //处理分段下载
        handleRanges(client);

        //处理gzip压缩
        handleGZip(client);

        //处理Content-Length
        if(client.httpResponseMeta.contentLength>=0){
            client.httpResponseMeta.headers.put("Content-Length",Arrays.asList(client.httpResponseMeta.contentLength+""));
        }

        // Connection follows the server's keepAlive setting only, not the request's Connection
        // header.
        if(client.serverConfigMeta.keepAlive){
            //处理Connection
            client.httpResponseMeta.headers.put("Connection",Arrays.asList("keep-alive"));
        }else{
            client.httpResponseMeta.headers.put("Connection",Arrays.asList("close"));
        }

        //生成头部报文
        if(null==client.httpResponseMeta.headerString){
            client.httpResponseMeta.fillHeadStream();
        }
    }

    private void handleBody(Client client) throws IOException {
        //处理响应主体
        if(null==client.httpResponseMeta.bodyInputStream){
            return;
        }
        // PARTIAL_CONTENT is set only by handleRanges, which also set contentLength to the range
        // size, so the Range header is parsed again here.
        if(client.httpResponseMeta.status==HttpStatus.PARTIAL_CONTENT.code){
            //处理分段传输
            String range = client.httpRequestMeta.headers.get("Range").get(0);
            // For "bytes=100-199" the text between '=' and '-' gives start 100.
            int start = Integer.parseInt(range.substring(range.indexOf("=") + 1, range.indexOf("-")).trim());
            //此时contentLength已是分段大小
            int end = range.endsWith("-")?(int)(start + client.httpResponseMeta.contentLength - 1):Integer.parseInt(range.substring(range.indexOf("-") + 1));
            int size = end - start + 1;
            // skip may skip fewer bytes than asked; the count is only logged.
            long skip = client.httpResponseMeta.bodyInputStream.skip(start);
            logger.trace("[分段传输]实际跳过字节数:{}",skip);
            byte[] bytes = new byte[8192];
            int actualLength = 0;
            // Reads are capped so at most size bytes are sent: for size 10000, the first read asks
            // for 8192 and the next for 1808, then the loop breaks.
            int shouldReadLength = Math.min(size, bytes.length);
            while ((actualLength = client.httpResponseMeta.bodyInputStream.read(bytes, 0, shouldReadLength)) != -1) {
                client.httpResponseMeta.outputStream.write(bytes, 0, actualLength);
                size = size - actualLength;
                if (size <= 0) {
                    break;
                }
                shouldReadLength = Math.min(size, bytes.length);
            }
        }else{
            byte[] bytes = new byte[8192];
            int length = 0;
            // A full body is copied in 8192-byte chunks, with a flush after each chunk.
            while ((length = client.httpResponseMeta.bodyInputStream.read(bytes, 0, bytes.length)) != -1) {
                client.httpResponseMeta.outputStream.write(bytes, 0, length);
                client.httpResponseMeta.outputStream.flush();
            }
        }
        // The body stream is closed here once it has been sent.
        client.httpResponseMeta.bodyInputStream.close();

        //发送头部报文和响应内容
        client.httpResponseMeta.outputStream.flush();
    }

    /**处理Range*/
    private void handleRanges(Client client){
        // Only the first Range value is used.
        List<String> ranges = client.httpRequestMeta.headers.get("Range");
        // Ranges are ignored when the length is zero or negative, so the full response is sent.
        if (null != ranges && ranges.size()>0 && client.httpResponseMeta.contentLength > 0) {
            String range = ranges.get(0);
            //后缀范围(如bytes=-500)与多个范围不分段,返回完整内容
            if (range.contains(",") || range.substring(range.indexOf("=")+1).trim().startsWith("-")) {
                return;
            }
            // For "bytes=0-499": start 0, end 499, size 500.
            int start = Integer.parseInt(range.substring(range.indexOf("=")+1,range.indexOf("-")).trim());
            // An open end means the last byte, contentLength - 1.
            int end = range.endsWith("-")?(int)(client.httpResponseMeta.contentLength-1):Integer.parseInt(range.substring(range.indexOf("-") + 1));
            int size = end - start + 1;
            // The full length is kept before contentLength is overwritten, because Content-Range
            // needs it.
            long totalLength = client.httpResponseMeta.contentLength;
            //范围超出文件时不分段,返回完整内容
            if (end >= client.httpResponseMeta.contentLength) {
                logger.warn("[Range头部文件大于实际文件]Range头部大小:{},实际文件大小:{}", size, client.httpResponseMeta.contentLength);
                return;
            } else {
                client.httpResponseMeta.contentLength = size;
            }
            client.httpResponseMeta.httpStatus(HttpStatus.PARTIAL_CONTENT);
            logger.trace("[PARTIAL_CONTENT响应]start:{},end:{},size:{},路径:{}", start, end, size, client.httpRequestMeta.uri);
            // For a 1000-byte file and "bytes=0-499" the header is "bytes 0-499/1000".
            client.httpResponseMeta.headers.put("Content-Range", Arrays.asList("bytes " + start + "-" + end + "/" + totalLength));
        }
    }

    /**处理是否开启gzip压缩*/
    private void handleGZip(Client client) throws IOException {
        if(null==client.httpResponseMeta.bodyInputStream){
            logger.trace("[gzip压缩]无body内容,直接返回");
            return;
        }

        //判断是否可以进行gzip压缩
        if(client.httpResponseMeta.headers.containsKey("Content-Range")){
            logger.trace("[gzip压缩]分段下载时不进行gzip压缩");
            return;
        }

        //判断是否开启gzip压缩
        if(!client.httpRequestMeta.headers.containsKey("Accept-Encoding")||!client.httpRequestMeta.headers.get("Accept-Encoding").get(0).contains("gzip")){
            logger.trace("[gzip压缩]客户端不支持gzip压缩");
            return;
        }

        //内容长度不大于2048不进行gzip压缩
        if(client.httpResponseMeta.contentLength<=2048){
            return;
        }

        //判断Content-Type
        if(null!=client.httpResponseMeta.contentType && !(client.httpResponseMeta.contentType.startsWith("text/")||client.httpResponseMeta.contentType.startsWith("application/")||client.httpResponseMeta.contentType.startsWith("image/"))){
            return;
        }

        logger.trace("[开启gzip压缩]");
        // The whole body is compressed into memory before anything is sent.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //原响应内容压缩后即关闭
        try (InputStream bodyInputStream = client.httpResponseMeta.bodyInputStream; GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos)) {
            byte[] bytes = new byte[8192];
            int length = 0;
            while ((length = client.httpResponseMeta.bodyInputStream.read(bytes, 0, bytes.length)) != -1) {
                gzipOutputStream.write(bytes, 0, length);
            }
            gzipOutputStream.finish();
            // The body is replaced by the compressed bytes, which handleBody later copies.
            client.httpResponseMeta.bodyInputStream = new ByteArrayInputStream(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            //读取失败时不发送不完整的压缩内容
            throw e;
        }

        //设置Content-Encoding
        client.httpResponseMeta.headers.put("Content-Encoding", Arrays.asList("gzip"));
        // contentLength becomes the compressed size, so Content-Length matches what is sent.
        client.httpResponseMeta.contentLength = baos.size();
    }
}
