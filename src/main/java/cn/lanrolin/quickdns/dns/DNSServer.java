/*
 * Runs the UDP side of the DNS server. Once the Spring bean is built, startDNSServer binds the
 * configured port and hands a receive loop to the thread pool. The loop copies each datagram into
 * a right-sized array and submits a worker for it. Each worker parses the request, passes it to
 * DNSHandler, stores the returned query records through the DAO, and replies to the sender through
 * the same shared socket. A failing worker is logged and reported without stopping the loop; only
 * an exception from receive ends it.
 */
package cn.lanrolin.quickdns.dns;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.dns.domain.DNSPacket;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.domain.DNSHandleRequest;
import cn.lanrolin.quickdns.domain.DNSHandleResponse;
import cn.lanrolin.quickdns.entity.QueryRecord;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickhttp.request.Request;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DNSServer {
    private Logger logger = LoggerFactory.getLogger(DNSServer.class);
    /**接收循环占用一个线程,其余线程处理请求*/
    private ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    @Resource
    private DNSHandler dnsHandler;
    @Resource
    private DAO dao;

    @PostConstruct
    public void startDNSServer() throws SocketException {
        //端口被占用时抛出异常,程序启动失败
        DatagramSocket datagramSocket = new DatagramSocket(QuickDNSServerConfig.quickDNSConfigProperties.dnsListenPort);
        executorService.execute(()->{
            try{
                logger.info("[UDP监听服务启动]本地地址:{}",datagramSocket.getLocalSocketAddress());
                while(true){
                    // A new buffer and packet are made on each iteration, so a worker that is
                    // still running reads its own sender's address and port later. 512 bytes is
                    // the classic UDP DNS limit, and receive drops any bytes beyond the buffer.
                    byte[] data=new byte[512];
                    DatagramPacket datagramPacket=new DatagramPacket(data, data.length);
                    datagramSocket.receive(datagramPacket);
                    // The copy is trimmed to the received length so the parser sees only this
                    // message and not the buffer's trailing zeros.
                    byte[] trimData = new byte[datagramPacket.getLength()];
                    System.arraycopy(data,0, trimData, 0, trimData.length);
                    datagramPacket.setData(trimData);
                    byte[] requestData = datagramPacket.getData();
                    executorService.execute(()->{
                        try {
                            DNSRequest dnsRequest = DNSPacket.readDNSRequest(requestData);
                            DNSHandleRequest dnsHandleRequest = new DNSHandleRequest();
                            dnsHandleRequest.dnsRequest = dnsRequest;
                            InetSocketAddress inetSocketAddress = (InetSocketAddress)datagramPacket.getSocketAddress();
                            dnsHandleRequest.requestIp = inetSocketAddress.getHostString();
                            logger.info("[接收到DNS查询请求]请求方式:UDP,问题:{},头部:{}",Arrays.toString(dnsHandleRequest.dnsRequest.questions),dnsHandleRequest.dnsRequest.header);
                            DNSHandleResponse dnsHandleResponse = dnsHandler.handleDNS(dnsHandleRequest);
                            for(QueryRecord queryRecord:dnsHandleResponse.queryRecordList){
                                // Every record produced on this UDP path is tagged with request
                                // type 0 before it is stored.
                                queryRecord.setRequestType(0);
                            }
                            // Records are stored before the reply is sent, so an exception from
                            // the insert means the client gets no response and the generic error
                            // branch runs.
                            dao.insertIgnore(dnsHandleResponse.queryRecordList);
                            byte[] dnsResponseData = DNSPacket.writeDNSResponse(dnsHandleResponse.dnsResponse);
                            datagramSocket.send(new DatagramPacket(dnsResponseData,dnsResponseData.length,datagramPacket.getAddress(),datagramPacket.getPort()));
                        }catch (SocketTimeoutException e1){
                            // A timeout is only logged; the client gets no reply and no
                            // notification is posted.
                            logger.warn("[解析超时]{}",e1);
                        }catch (Exception e1){
                            // Any other failure, parse errors included, is logged and its stack
                            // trace is POSTed as the body of an HTTP notification; if that post
                            // fails, its error is only printed.
                            logger.error("[解析请求报文失败]",e1);
                            StringWriter sw = new StringWriter();
                            e1.printStackTrace(new PrintWriter(sw));
                            try {
                                QuickHttp.connect("https://ntfy.example/quickdns")
                                        .method(Request.Method.POST)
                                        .setHeader("Title","解析请求报文失败")
                                        .requestBody(sw.toString())
                                        .execute();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }catch (Exception e){
                // This runs only when receive or task submission throws: the loop ends and UDP
                // queries stop being served, while nothing closes the socket.
                e.printStackTrace();
            }
        });
    }
}
