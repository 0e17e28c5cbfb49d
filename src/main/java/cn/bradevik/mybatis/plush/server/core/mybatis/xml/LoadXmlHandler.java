package cn.bradevik.mybatis.plush.server.core.mybatis.xml;

/**
 * 顺序文件加载
 */
public interface LoadXmlHandler {

    /**
     * Implementations receive a file location path rather than an identifier, whatever the method
     * name suggests.
     */
    void loadXmlById(String locatioFilePath);

}
