package cn.lanrolin.quickdns.service;

import java.io.IOException;

/**
 * GFW服务
 * */
public interface GFWService {
    /**开始定时任务*/
    void scheduleGFWTask();

    /**取消定时任务*/
    void cancelGFWCronTask();

    /**
     * 开始解析GFW文件,并更新GFW列表缓存
     * @return int 返回GFW域名个数
     * @throws IOException
     * */
    int analyzeGFWFile() throws IOException;

    /**
     * 更新GFW文件并开始解析,并更新GFW列表缓存
     * @return int 返回GFW域名个数
     * @throws IOException
     * */
    int updateGFWListCache() throws IOException;
}
