/*
 * Runnable run on the GFW cron schedule that downloads and reparses the list. If that throws an
 * IOException, it prints the trace and POSTs the trace text, with a title header, to a
 * notification endpoint. A failure of that notification is printed too and goes no further.
 */
package cn.lanrolin.quickdns.task;

import cn.lanrolin.quickdns.service.GFWService;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickhttp.request.Request;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class GFWScheduledThread implements Runnable{
    private GFWService gfwService;

    public GFWScheduledThread(GFWService gfwService) {
        this.gfwService = gfwService;
    }

    @Override
    public void run() {
        try {
            gfwService.updateGFWListCache();
        } catch (IOException e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            try {
                QuickHttp.connect("https://notify.example/quickdns")
                        .method(Request.Method.POST)
                        .setHeader("Title", "GFW文件列表更新失败")
                        .requestBody(sw.toString())
                        .execute();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
