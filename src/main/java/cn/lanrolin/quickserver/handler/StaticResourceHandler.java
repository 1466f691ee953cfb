/*
 * Resolves the request path to a static file and opens its body stream. Configured directories in
 * staticResourcePathMap (directory key, URL-prefix value) are tried first; the classpath under
 * staticResourcePathPrefix, as a plain file or a jar entry, is tried next. Finding a resource puts
 * an ETag header and sets contentLength and contentType. handle and the index-page search test for
 * that ETag. A matching If-None-Match sets NOT_MODIFIED, and no stream is opened. A missing
 * resource becomes NOT_FOUND with length 0, a found one gets Accept-Ranges: bytes, and handle
 * always returns an HttpResponseHandler next.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.util.MIMEUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 静态资源请求处理器
 * */
public class StaticResourceHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(StaticResourceHandler.class);
    /**
     * Index names are tried in this order, and the first one found wins.
     */
    private static String[] indexHtmls = new String[]{"index.html","index.htm","index.jsp","default.html","default.htm"};
    @Override
    public Handler handle(Client client) throws IOException {
        getStaticResourcePath(client);
        if(!client.httpResponseMeta.headers.containsKey("ETag")){
            client.httpResponseMeta.httpStatus(HttpStatus.NOT_FOUND);
            client.httpResponseMeta.contentLength = 0;
        }else{
            client.httpResponseMeta.headers.put("Accept-Ranges", Arrays.asList("bytes"));
        }
        return new HttpResponseHandler();
    }

    /**获取静态资源路径*/
    private void getStaticResourcePath(Client client) throws IOException {
        getStaticResourcePath(client.httpRequestMeta.uri.getPath(),client);
        // Only paths ending in "/" try index pages; "/docs/" tries "/docs/index.html", then
        // "/docs/index.htm", and so on.
        if(!client.httpResponseMeta.headers.containsKey("ETag") && client.httpRequestMeta.uri.getPath().endsWith("/")){
            //尝试读取index.html并返回
            for(String indexHtml:indexHtmls){
                getStaticResourcePath(client.httpRequestMeta.uri.getPath()+indexHtml,client);
                if(client.httpResponseMeta.headers.containsKey("ETag")){
                    return;
                }
            }
        }
    }

    private void getStaticResourcePath(String path,Client client)throws IOException{
        // The root path itself is never resolved directly; only its index pages are.
        if("/".equals(path)){
            return;
        }

        //尝试从项目从指定路径获取静态资源路径
        Set<Map.Entry<String, String>> entrySet = client.serverConfigMeta.staticResourcePathMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String staticResourcePath = entry.getKey();
            //每个目录都从原请求路径去掉自己的前缀
            String relativePath = path;
            // An empty prefix means the directory serves the full request path.
            if(!entry.getValue().isEmpty()){
                //判断是否有路径前缀
                if(!client.httpRequestMeta.uri.getPath().startsWith(entry.getValue())){
                    logger.trace("[静态资源路径前缀不匹配]路径前缀:{},当前路径:{}",entry.getValue(),path);
                    continue;
                }
                logger.trace("[匹配静态资源路径前缀]请求路径:{},路径前缀:{}",path,entry.getValue());
                // With prefix "/static", the path "/static/a.css" becomes "/a.css" inside the
                // directory.
                relativePath = path.substring(entry.getValue().length());
            }
            Path resourcePath = Paths.get(entry.getKey() + "/" + relativePath);
            //资源必须位于静态资源目录内
            if (Files.exists(resourcePath) && Files.isRegularFile(resourcePath)
                    && resourcePath.normalize().startsWith(Paths.get(entry.getKey()).normalize())) {
                handleETag(Files.getLastModifiedTime(resourcePath).toMillis(), Files.size(resourcePath),client);
                handleContentType(resourcePath.getFileName().toString(),client);
                if(!handleIfNoneMatch(client)){
                    client.httpResponseMeta.bodyInputStream = Files.newInputStream(resourcePath);
                }
                return;
            } else {
                logger.warn("[从指定路径中获取静态资源失败]请求地址:{},路径:{}", path, resourcePath);
            }
        }

        //尝试当前classpath存在响应路径资源
        if(leavesBaseDirectory(path)){
            logger.warn("[静态资源路径超出资源目录]路径:{}",path);
            return;
        }
        path = client.serverConfigMeta.staticResourcePathPrefix + path;
        URL url = StaticResourceHandler.class.getResource(path);
        if (null != url) {
            switch (url.getProtocol()) {
                case "file": {
                    // A file: URL is turned into a File through its URI.
                    File file = new File(URI.create(url.toString()));
                    if (file.isFile()) {
                        logger.trace("[文件资源]路径:{}", file.getAbsolutePath());
                        handleETag(file.lastModified(), file.length(),client);
                        handleContentType(file.getName(),client);
                        if(!handleIfNoneMatch(client)){
                            client.httpResponseMeta.bodyInputStream = Files.newInputStream(file.toPath());
                        }
                        return;
                    } else {
                        logger.warn("[文件资源不存在]请求路径:{}, 文件路径:{}", path, file.getAbsolutePath());
                    }
                }
                // A file: URL that is not a regular file leaves the switch with no ETag, so handle
                // reports NOT_FOUND.
                break;
                case "jar": {
                    JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
                    JarFile jarFile = jarURLConnection.getJarFile();
                    // Jar entry names carry no leading slash, so it is stripped before the lookup.
                    if(path.startsWith("/")){
                        path = path.substring(1);
                    }
                    JarEntry jarEntry = jarFile.getJarEntry(path);
                    if (jarEntry != null && !jarEntry.isDirectory()) {
                        logger.trace("[jar资源]路径:{}", jarEntry.getName());
                        handleETag(jarEntry.getLastModifiedTime().toMillis(),jarEntry.getSize(),client);
                        handleContentType(jarEntry.getName(),client);
                        if(!handleIfNoneMatch(client)){
                            client.httpResponseMeta.bodyInputStream = jarFile.getInputStream(jarEntry);
                        }
                        break;
                    } else {
                        logger.warn("[jar资源]jar文件不存在或者为文件夹,路径:{},jarEntry:{}",path,jarEntry);
                        return;
                    }
                }
            }
        }else{
            logger.debug("[从类路径中获取静态资源失败]路径:{}",path);
        }
    }

    /**判断路径是否通过..跳出资源目录*/
    private static boolean leavesBaseDirectory(String path){
        // Depth counts real segments: "/a/../../b" gives 1, then 0, then -1, so the method returns
        // true at the second "..".
        int depth = 0;
        for(String segment:path.split("[/\\\\]")){
            if(segment.isEmpty()||".".equals(segment)){
                continue;
            }
            if("..".equals(segment)){
                depth--;
                if(depth<0){
                    return true;
                }
            }else{
                depth++;
            }
        }
        return false;
    }

    private void handleETag(long lastModifiedTime,long fileSize,Client client){
        // The ETag is the modification time and the size in hex, so a 255-byte file gives a value
        // ending in "-ff".
        String ETag = Long.toHexString(lastModifiedTime) + "-" + Long.toHexString(fileSize);
        client.httpResponseMeta.headers.put("ETag",Arrays.asList(ETag));
        // contentLength is set here, before any range or gzip change in HttpResponseHandler.
        client.httpResponseMeta.contentLength = fileSize;
    }

    private void handleContentType(String fileName,Client client){
        String mimeType = MIMEUtil.getMIMEType(fileName);
        logger.trace("[获取Content-Type]Content-Type:{},文件名:{}",mimeType,fileName);
        client.httpResponseMeta.contentType = mimeType;
    }

    /**处理If-None-Match*/
    private boolean handleIfNoneMatch(Client client){
        if(client.httpRequestMeta.headers.containsKey("If-None-Match")){
            // Only the first If-None-Match value is compared, as an exact string match with the
            // ETag.
            String oldETag = client.httpRequestMeta.headers.get("If-None-Match").get(0);
            String nowETag = client.httpResponseMeta.headers.get("ETag").get(0);
            if(oldETag.equals(nowETag)){
                //返回NOT_MODIFIED
                logger.trace("[浏览器已缓存静态资源]返回NOT_MODIFIED响应路径:{}",client.httpRequestMeta.uri);
                client.httpResponseMeta.httpStatus(HttpStatus.NOT_MODIFIED);
                return true;
            }
        }
        return false;
    }
}
