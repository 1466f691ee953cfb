/*
 * Serves requests for "/quickServerLog" (matched ignoring case) as a server-sent event stream that
 * follows the configured log file; other paths go to ControllerHandler. doLog expands brace date
 * patterns in the path and sends the last 512 bytes of the file. It then polls every 3 seconds and
 * sends any newly appended bytes as numbered "log" events. The loop ends on thread interruption or
 * when an urgent-data probe on the socket fails, and the finally block closes the file handle.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.response.EventSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取日志文件路径并返回
 * */
public class LogFilePathHandler implements Handler{
    private Logger logger = LoggerFactory.getLogger(LogFilePathHandler.class);

    @Override
    public Handler handle(Client client) throws Exception {
        if("/quickServerLog".equalsIgnoreCase(client.httpRequestMeta.uri.getPath())){
            doLog(client);
            return null;
        }else{
            return new ControllerHandler();
        }
    }

    /**控制台输出日志*/
    private void doLog(Client client)throws IOException{
        if(null==client.serverConfigMeta.logFilePath){
            // With no log path set, a single "close" event with id 0 carries the message, and the
            // stream ends.
            client.httpResponse.eventSource(new EventSource(0,"close","应用未设置日志路径!"));
            return;
        }
        StringBuilder logFilePathBuilder = new StringBuilder(client.serverConfigMeta.logFilePath);
        // Each pass treats the text between the first '{' and the first '}' as a DateTimeFormatter
        // pattern and replaces the braces with the current time in that format, until no '{' is
        // left.
        while(logFilePathBuilder.indexOf("{")>=0){
            int startIndex = logFilePathBuilder.indexOf("{");
            int endIndex = logFilePathBuilder.indexOf("}");
            String datePattern = logFilePathBuilder.substring(startIndex+1,endIndex);
            String dateValue = LocalDateTime.now().format(DateTimeFormatter.ofPattern(datePattern));
            logFilePathBuilder.replace(startIndex,endIndex+1,dateValue);
        }
        File file = new File(logFilePathBuilder.toString());
        // The read pointer starts at the current length, so the loop only sends bytes appended
        // later.
        long lastReadPointer = file.length();
        RandomAccessFile raf = null;

        //结束时关闭日志文件
        try {
            //首先读取历史日志信息
            byte[] buffer = new byte[512];
            if(file.exists()){
                raf = new RandomAccessFile(file,"r");
                // For a 2000-byte file this seeks to 1488 and reads the last 512 bytes; a smaller
                // file is read from offset 0.
                raf.seek(Math.max(0,file.length()-buffer.length));
                int length = raf.read(buffer,0,(int)Math.min(buffer.length,file.length()));
                // Newlines become <br/> in the event data.
                String data = new String(buffer, 0, length).replaceAll("\n","<br/>");
                client.httpResponse.eventSource(new EventSource(0,"log",data));
            }
            int index = 1;
            while(true){
                // A file that did not exist at the start is opened once it appears.
                if(null==raf && file.exists()){
                    raf = new RandomAccessFile(file,"r");
                }
                // The file is read only when it has grown past the last pointer.
                if(null!=raf && file.length()>lastReadPointer){
                    raf.seek(lastReadPointer);
                    int length = 0;
                    while((length = raf.read(buffer,0,buffer.length))!=-1){
                        String data = new String(buffer, 0, length).replaceAll("\n","<br/>");
                        client.httpResponse.eventSource(new EventSource(index++,"log",data));
                    }
                    // The pointer moves to the length after reading, so each appended byte is sent
                    // once.
                    lastReadPointer = file.length();
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    //线程被中断时恢复中断标志并退出
                    Thread.currentThread().interrupt();
                    break;
                }
                //判断客户端是否断开连接
                try {
                    // Sending urgent data is used as a liveness probe; a SocketException means the
                    // client has gone.
                    client.socket.sendUrgentData(0);
                } catch (SocketException e) {
                    logger.info("[日志线程退出]客户端关闭连接!");
                    break;
                }
            }
        } finally {
            if(null!=raf){
                raf.close();
            }
        }
    }

}
