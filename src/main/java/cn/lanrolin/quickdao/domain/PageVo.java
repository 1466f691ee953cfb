/*
 * Result holder for one page: the rows of the current page plus the total count of matching rows
 * across all pages, filled through plain setters.
 */
package cn.lanrolin.quickdao.domain;

import java.util.List;

/**
 * 分页结果
 */
public class PageVo<T> {
    /**当前页数据*/
    private List<T> list;

    /**满足条件的总行数*/
    private long totalSize;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
