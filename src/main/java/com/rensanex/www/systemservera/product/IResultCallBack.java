package com.rensanex.www.systemservera.product;

public interface IResultCallBack {
    /**
     *
     * @param result true提示成功，false提示失败
     * @param result_info 错误信息描述
     */
    public void onResult(boolean result, String result_info);

    /**
     *
     * @param cur       当前进度
     * @param total     总进度
     * @param tips      进度描述
     */
    public void onProcess(int cur, int total, String tips);
}
