package com.dalvomex.im;

/**
 * Parrot运行异常
 */
public class ParrotException extends Exception {

    /**
     * 查询非法参数错误码
     */
    public static final int ILLEGAL_PARAMS = 5001;

    /**
     * 数据库错误码
     */
    public static final int DATABASE_ERROR = 5002;

    /**
     * 认证错误码
     */
    public static final int AUTH_ERROR = 5003;

    /**
     * 对象未找到错误码
     */
    public static final int OBJECT_NOT_FOUND = 5004;

    /**
     * 错误参数错误码
     */
    public static final int PARAMS_ERROR = 5005;

    /**
     * 上传文件失败错误码
     */
    public static final int UPLOAD_ERROR = 5006;

    /**
     * 图片数据内容不合法错误码
     */
    public static final int IMAGE_ERROR = 5007;

    /**
     * The code is 0 unless the (code, message) constructor set it. 0 matches none of the codes
     * above.
     */
    private int code;

    /**
     * 构造方法
     *
     * @param code    错误码
     * @param message 错误信息
     */
    public ParrotException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 构造方法
     *
     * @param throwable 内部错误
     */
    public ParrotException(Throwable throwable) {
        // The message is taken from the cause's toString(), and the code stays 0.
        super(throwable);
    }

    /**
     * 构造方法
     *
     * @param detailMessage 错误信息
     */
    public ParrotException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * 获取错误码
     *
     * @return int 错误码
     */
    public int getCode() {
        return code;
    }
}
