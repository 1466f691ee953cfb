/*
 * Abstract base that only keeps the shared QuickDAOConfig for subclasses and declares no
 * operations.
 */
package cn.lanrolin.quickdao.dao.sql.dcl;

import cn.lanrolin.quickdao.domain.QuickDAOConfig;

/**
 * DCL操作(暂无使用)
 */
public abstract class AbstractDCLDAO {
    protected QuickDAOConfig quickDAOConfig;

    public AbstractDCLDAO(QuickDAOConfig quickDAOConfig) {
        this.quickDAOConfig = quickDAOConfig;
    }
}
