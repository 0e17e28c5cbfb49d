package cn.bradevik.mybatis.plush.server.core.mybatis.xml;

/**
 * 顺序文件加载
 */
public interface LoadXmlHandler {

    /**
     * 加载 sql 标识（namespace.id）对应的 xml
     */
    void loadXmlById(String id);

}
