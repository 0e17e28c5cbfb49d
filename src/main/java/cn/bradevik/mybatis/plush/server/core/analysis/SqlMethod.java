/*
 * Lists the executable operations; each constant keeps its own name as methodName, so
 * getMethodName on del returns "del".
 */
package cn.bradevik.mybatis.plush.server.core.analysis;

/**
 * sql 的执行方法，对应 RunSqlInterface 中的方法
 */
public enum SqlMethod {

    findOne("findOne"),

    findAll("findAll"),

    findForPage("findForPage"),

    update("update"),

    insert("insert"),

    del("del");

    private final String methodName;

    SqlMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
