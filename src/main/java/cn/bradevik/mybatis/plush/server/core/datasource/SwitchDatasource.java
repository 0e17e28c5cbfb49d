/*
 * Keeps a per-thread stack of data-source flags. switchDb pushes a flag, runs the supplier and
 * pops the flag again, so nested switches restore the outer flag when they return. get reads the
 * innermost flag. A second thread-local holds the distinct flags of a batch request.
 */
package cn.bradevik.mybatis.plush.server.core.datasource;

import cn.bradevik.mybatis.plush.server.vo.BatchParams;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 切换数据源
 */
@Component
public class SwitchDatasource {

    /**
     * Used as a stack: the last element is the active flag.
     */
    private static final ThreadLocal<ConcurrentLinkedDeque<String>> DATASOURCE_CONTEXT_HOLDER = new ThreadLocal<>();

    private static final ThreadLocal<List<String>> ALL_DB_FLAG = new ThreadLocal<>();

    /**
     * Valid only inside switchDb. Outside it the holder has been removed, so get() throws
     * NullPointerException.
     */
    public String get() {
        return DATASOURCE_CONTEXT_HOLDER.get().getLast();
    }

    public Object switchDb(String dbFlag, Supplier<Object> supplier) {
        // A null or blank flag maps to "default".
        dbFlag = StringUtils.defaultIfBlank(dbFlag, "default");
        ConcurrentLinkedDeque<String> linkedDeque = DATASOURCE_CONTEXT_HOLDER.get();
        try {
            if (Objects.isNull(linkedDeque)) {
                linkedDeque = new ConcurrentLinkedDeque<>(Collections.singletonList(dbFlag));
                DATASOURCE_CONTEXT_HOLDER.set(linkedDeque);
            } else {
                linkedDeque.addLast(dbFlag);
            }
            return supplier.get();
        } finally {
            // Pops even when the supplier throws. With outer "a" and inner "b" the deque is [a,
            // b]; the inner call returns and leaves [a], so get() again yields "a".
            linkedDeque.removeLast();
            // Clearing the empty stack stops a pooled thread from carrying it into later requests.
            if (linkedDeque.isEmpty()) DATASOURCE_CONTEXT_HOLDER.remove();
        }
    }

    public List<String> getAllDbFlag() {
        return ALL_DB_FLAG.get();
    }

    /**
     * Example: batch entries with flags "x", blank and "x" give the list ["x", "default"].
     */
    public void setAllDbFlag(BatchParams<?> params) {
        List<String> allDbFlag = params.getBatchParams()
                .stream()
                .map(o -> StringUtils.defaultIfBlank(o.getParams().getDbFlag(), "default"))
                .distinct()
                .collect(Collectors.toList());
        ALL_DB_FLAG.set(allDbFlag);
    }

}
