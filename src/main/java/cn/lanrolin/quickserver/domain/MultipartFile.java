package cn.lanrolin.quickserver.domain;

/**
 * multipart/form-data中的一个部分(文本字段或文件)
 * */
public class MultipartFile {
    /**字段名称*/
    public String name;

    /**部分内容*/
    public byte[] bytes;
}
