/*
 * Route callback turning a parsed request into a response, or null.
 */
package cn.lanrolin.quickdns.install.http;

/**Http模拟处理器*/
public interface HttpHandler {
    HttpResponse handle(HttpRequest httpRequest) throws Exception;
}
