/*
 * Static helpers that time a test A query against a DNS server, check whether a TCP port accepts
 * connections, and read a classpath resource whether classes run from a directory or a jar.
 */
package cn.lanrolin.quickdns.util;

import cn.lanrolin.quickdns.dns.DNSServerUtil;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.DNSResponse;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtil {
    private static Logger logger = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * 查询DNS服务是否可以正常响应
     * @param ip 服务ip地址
     * @param port 服务端口
     * @return int 返回-1表示失败,否则表示耗时
     * */
    public static int getDNSConsumeTime(String ip,int port) {
        try{
            // The clock starts before the query is built, so the time covers building, sending and
            // waiting; a result of 0 ms still counts as success, and only -1 marks failure.
            long startTime = System.currentTimeMillis();
            Question question = new Question("baidu.com", QTYPE.A);
            DNSResponse dnsResponse = DNSServerUtil.sendDNSRequest(ip, port, new DNSRequest(question));
            long endTime = System.currentTimeMillis();
            if(null == dnsResponse) {
                return -1;
            }
            logger.info("[可以正常连接网关DNS服务]网关IP:{}, 查询问题:baidu.com, 返回报文:{}",ip + ":" + port,dnsResponse);
            return (int) (endTime - startTime);
        }catch (Exception e){
            logger.warn("无法连接网关DNS服务!原因:{}, 网关IP:{}",e.getMessage(), ip + ":" + port);
            return -1;
        }
    }

    /**
     * 判断某个端口是否已经被占用
     */
    public static boolean hasPortUsed(String ip, int port) {
        // Here 'used' means a TCP connection to ip:port succeeded within 1000 ms; refusal, timeout
        // or an unresolved host all give false, and a UDP-only listener is not detected.
        boolean flag = false;
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, port);
            Socket socket = new Socket();
            socket.connect(inetSocketAddress, 1000);
            socket.close();
            flag = true;
        } catch (IOException e){
        }
        return flag;
    }

    /**
     * 根据资源路径获取资源内容
     * @param path 资源路径,请以/开头
     * @return byte[] 返回内容字节数组
     * */
    public static byte[] getResourceByPath(String path) throws IOException{
        // A path starting with / resolves from the classpath root; without it, the path is
        // relative to this class's package.
        URL url = CommonUtil.class.getResource(path);
        if(null==url){
            logger.warn("[资源路径不存在]{}",path);
            return null;
        }
        switch(url.getProtocol()){
            case "file":
                //IDE环境中运行
                File file = new File(URI.create(url.toString()));
                if(file.isFile()){
                    logger.trace("[文件资源]路径:{}", file.getAbsolutePath());
                    return Files.readAllBytes(file.toPath());
                }else {
                    logger.warn("[文件资源不存在]请求路径:{}, 文件路径:{}",path, file.getAbsolutePath());
                }
                break;
            case "jar":
                //外部jar/war环境中运行
                JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
                JarFile jarFile = jarURLConnection.getJarFile();
                // Jar entry names carry no leading slash, so '/web/index.html' is looked up as
                // 'web/index.html'.
                if (path.startsWith("/")) path = path.substring(1);
                JarEntry jarEntry = jarFile.getJarEntry(path);
                if (jarEntry != null && !jarEntry.isDirectory()) {
                    InputStream inputStream = jarFile.getInputStream(jarEntry);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int length = 0;
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, length);
                    }
                    inputStream.close();
                    return baos.toByteArray();
                }else {
                    logger.warn("[jar资源]jar文件不存在或者为文件夹,路径:{},jarEntry:{}", path, jarEntry);
                }
                break;
        }
        // Any other protocol, a directory, or a missing file or entry ends here with null.
        return null;
    }
}
