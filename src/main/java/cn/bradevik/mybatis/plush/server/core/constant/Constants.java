/*
 * Holds shared patterns: one splits a URI into named domain, path, param and fragment groups, one
 * finds {key} placeholders in REST paths, and one reads key=value pairs from a query. It also
 * holds two string keys.
 */
package cn.bradevik.mybatis.plush.server.core.constant;

import java.util.regex.Pattern;

/**
 * 公共变量类
 *
 */
public class Constants {

    public static final Pattern URI_PATTERN = Pattern.compile("^(?<domain>(http://|https://)?([^/:]*)(?::(\\d+))?)(?<path>/[^?]*)?(\\?(?<param>[^#]*))?(#(?<fragment>.*))?$");

    public static final Pattern RESTFUL_API_PARAM_PATTERN = Pattern.compile("\\{(?<key>[^}]+)}");
    public static final Pattern URI_PARAMS_PATTERN = Pattern.compile("(?<key>[^?=&]+)(=(?<value>[^&]*))?");


    public static final String  REQUEST_Attempt_Decry_Encry= "Attempt-Decry-Encry";

    public static final String AUTHORIZATION  = "Authorization";

}
