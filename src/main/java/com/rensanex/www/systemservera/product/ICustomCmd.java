package com.rensanex.www.systemservera.product;

/**
 * Implemented by the application to process one custom command and its data.
 */
public interface ICustomCmd {
    /**
     *
     * @param argv 命令行参数
     * @param data 指令对应的数据
     * @return 0-指令处理成功 1-指令处理失败
     */
    int handler(String argv, String data);
}
