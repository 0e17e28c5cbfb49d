/*
 * Generic mapper type that adds nothing to MyBatis-Plus Mapper.
 */
package cn.bradevik.mybatis.plush.server.dao;

import com.baomidou.mybatisplus.core.mapper.Mapper;

public interface DefaultDao<T> extends Mapper<T> {

}
