/*
 * Configures and runs a small HTTP server. The chained setters and register all write into one
 * ServerConfigMeta, which every connection's Client later reads. register builds a Spring context
 * and turns annotated controller methods, interceptors and the optional exception and body
 * handlers into that configuration. start binds the port on the caller's thread and leaves an
 * accept loop on its own thread, which hands each socket to a cached thread pool. serve then
 * drives the handler chain, starting from HttpRequestHandler, once per request on that socket, and
 * closes the socket when the connection ends.
 */
package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.controller.ExceptionHandler;
import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.ControllerMapping;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.handler.Handler;
import cn.lanrolin.quickserver.handler.HttpRequestHandler;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.interceptor.Interceptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * Http服务器,链式配置后调用start启动
 * */
public class QuickServer {
    private static Logger logger = LoggerFactory.getLogger(QuickServer.class);

    /**服务器配置*/
    private ServerConfigMeta serverConfigMeta = new ServerConfigMeta();

    /**处理连接的线程池*/
    private ExecutorService executorService = Executors.newCachedThreadPool();

    private QuickServer() {
    }

    /**新建服务器实例*/
    public static QuickServer newInstance() {
        return new QuickServer();
    }

    /**设置监听端口*/
    public QuickServer port(int port) {
        serverConfigMeta.port = port;
        return this;
    }

    /**是否开启长连接*/
    public QuickServer keepAlive(boolean keepAlive) {
        serverConfigMeta.keepAlive = keepAlive;
        return this;
    }

    /**添加静态资源目录*/
    public QuickServer staticResourcePath(String folder) {
        // The folder is the key and an empty prefix is the value, so adding the same folder twice
        // keeps one entry.
        serverConfigMeta.staticResourcePathMap.put(folder, "");
        return this;
    }

    /**设置类路径静态资源前缀*/
    public QuickServer staticResourcePathPrefix(String classpathPrefix) {
        serverConfigMeta.staticResourcePathPrefix = classpathPrefix;
        return this;
    }

    /**设置日志文件路径,可包含{yyyy-MM-dd}日期格式*/
    public QuickServer logFilePath(String logFilePath) {
        serverConfigMeta.logFilePath = logFilePath;
        return this;
    }

    /**创建Spring容器并收集控制器、拦截器、异常处理器和响应内容处理器*/
    public QuickServer register(Class<?> configClass) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(configClass);
        for (Object controller : context.getBeansWithAnnotation(RestController.class).values()) {
            // getUserClass unwraps a Spring CGLIB subclass, so RequestMapping annotations declared
            // on the user's class are found.
            Class<?> controllerClass = ClassUtils.getUserClass(controller);
            RequestMapping classMapping = controllerClass.getAnnotation(RequestMapping.class);
            String classPath = null == classMapping ? "" : slash(classMapping.value());
            // getMethods lists public methods only, inherited ones included, so non-public
            // annotated methods are not registered.
            for (Method method : controllerClass.getMethods()) {
                RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
                // Bridge methods carry their target's annotations, and skipping them avoids
                // registering one generic override twice.
                if (null == requestMapping || method.isBridge()) {
                    continue;
                }
                ControllerMapping controllerMapping = new ControllerMapping();
                // Example: class value "api" and method value "list" give "/api" + "/list" =
                // "/api/list". If both are empty the result is "", which is replaced by "/".
                controllerMapping.path = classPath + slash(requestMapping.value());
                if (controllerMapping.path.isEmpty()) {
                    controllerMapping.path = "/";
                }
                controllerMapping.requestMethods = requestMapping.method();
                controllerMapping.controller = controller;
                controllerMapping.method = method;
                serverConfigMeta.controllerMappingList.add(controllerMapping);
                logger.debug("[注册路径]{} {} {}", controllerMapping.path, Arrays.toString(controllerMapping.requestMethods), method);
            }
        }
        for (Map.Entry<String, HandlerInterceptor> entry : context.getBeansOfType(HandlerInterceptor.class).entrySet()) {
            // Interceptor beans that lack the Interceptor annotation are skipped.
            Interceptor interceptor = context.findAnnotationOnBean(entry.getKey(), Interceptor.class);
            if (null != interceptor) {
                serverConfigMeta.interceptorMap.put(entry.getValue(), interceptor);
                logger.debug("[注册拦截器]{}", entry.getKey());
            }
        }
        // getIfAvailable yields null when no such bean exists, which leaves these handlers
        // optional.
        serverConfigMeta.exceptionHandler = context.getBeanProvider(ExceptionHandler.class).getIfAvailable();
        serverConfigMeta.responseBodyAdvice = context.getBeanProvider(ResponseBodyAdvice.class).getIfAvailable();
        logger.info("[注册完成]路径数:{},拦截器数:{}", serverConfigMeta.controllerMappingList.size(), serverConfigMeta.interceptorMap.size());
        return this;
    }

    /**绑定端口后在后台线程接收连接,返回时端口已监听*/
    public void start() throws IOException {
        // Binding happens here, before the thread starts, so a busy port makes start itself fail
        // with an IOException.
        ServerSocket serverSocket = new ServerSocket(serverConfigMeta.port);
        logger.info("[启动服务]端口:{}", serverConfigMeta.port);
        Thread acceptThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executorService.execute(() -> serve(socket));
                } catch (IOException e) {
                    // A failed accept is logged, and the loop keeps running until the server
                    // socket is closed.
                    logger.error("[接收连接失败]{}", e.getMessage());
                }
            }
        }, "http-accept");
        acceptThread.start();
    }

    /**按处理链处理一个连接上的请求*/
    private void serve(Socket socket) {
        try {
            // The buffered streams are created once per socket and handed on to every later
            // Client. Bytes already buffered past one request therefore stay available to the
            // next.
            Client client = new Client(socket, serverConfigMeta, new BufferedInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                Handler handler = new HttpRequestHandler();
                // Each handler returns the next handler, and null ends the chain for this request.
                while (null != handler) {
                    handler = handler.handle(client);
                }
                //无响应主体时HttpResponseHandler不会刷新输出流
                if (!socket.isClosed()) {
                    client.httpResponseMeta.outputStream.flush();
                }
                //长连接时继续处理该连接的下一个请求,已声明关闭连接的响应除外
                List<String> connection = client.httpResponseMeta.headers.get("Connection");
                // remove both tests and clears the keep-alive mark. The loop continues only if
                // this client was marked and the first Connection header value is not "close",
                // compared without regard to case.
                if (!serverConfigMeta.keepAliveClientList.remove(client) || (null != connection && "close".equalsIgnoreCase(connection.get(0)))) {
                    break;
                }
                // A fresh Client gives the next request new request, response and session state
                // over the same socket streams.
                client = new Client(socket, serverConfigMeta, client.httpRequestMeta.inputStream, client.httpResponseMeta.outputStream);
            }
        } catch (IOException e) {
            //客户端断开连接等网络异常不打印堆栈
            logger.warn("[连接异常]套接字:{},{}", socket, e.toString());
        } catch (Exception e) {
            // Any other failure is logged with its stack trace, and the socket is still closed in
            // finally.
            logger.error("[处理请求异常]套接字:{}", socket, e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("[关闭套接字失败]{}", e.getMessage());
            }
        }
    }

    /**路径补全开头的斜杠*/
    private static String slash(String path) {
        // Example: "user" becomes "/user" and "/user" is unchanged. "" stays empty, so an absent
        // class path adds nothing.
        return path.isEmpty() || path.startsWith("/") ? path : "/" + path;
    }
}
