/*
 * Abstract base that only stores the shared QuickDAOConfig for subclasses; it defines no
 * statements.
 */
package cn.lanrolin.quickdao.builder.dcl;

import cn.lanrolin.quickdao.domain.QuickDAOConfig;

/**
 * DCL语句构建(暂无使用)
 */
public abstract class AbstractDCLBuilder {
    protected QuickDAOConfig quickDAOConfig;

    public AbstractDCLBuilder(QuickDAOConfig quickDAOConfig) {
        this.quickDAOConfig = quickDAOConfig;
    }
}
