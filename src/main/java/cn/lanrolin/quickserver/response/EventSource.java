/*
 * One server-sent event whose id, name and data HttpResponse.eventSource writes as separate lines.
 */
package cn.lanrolin.quickserver.response;

/**
 * 服务器推送事件
 * */
public class EventSource {
    /**事件id*/
    public int id;

    /**事件名称*/
    public String event;

    /**事件数据,不能包含换行*/
    public String data;

    public EventSource(int id, String event, String data) {
        this.id = id;
        this.event = event;
        this.data = data;
    }
}
