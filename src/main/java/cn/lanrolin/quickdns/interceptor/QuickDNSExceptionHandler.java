/*
 * Turns any exception from a controller into the JSON reply {code:1, msg: exception message,
 * data:null}, always with HTTP status 200. Clients therefore read failure from the code field.
 */
package cn.lanrolin.quickdns.interceptor;

import cn.lanrolin.quickserver.controller.ExceptionHandler;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.session.HttpSession;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class QuickDNSExceptionHandler implements ExceptionHandler {
    private Logger logger = LoggerFactory.getLogger(QuickDNSExceptionHandler.class);

    @Override
    public Object beforeBodyWrite(Throwable throwable, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
        // Argument errors are logged as a warning with only the message, while anything else
        // prints its full stack trace.
        if(throwable instanceof IllegalArgumentException){
            logger.warn(throwable.getMessage());
        }else{
            throwable.printStackTrace();
        }
        httpResponse.status(HttpStatus.OK);
        JSONObject o=new JSONObject();
        o.put("code",1);
        o.put("msg",throwable.getMessage());
        o.put("data",null);
        return o;
    }
}
