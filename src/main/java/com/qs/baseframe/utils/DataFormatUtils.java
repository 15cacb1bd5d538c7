/*
 * Converts objects to and from JSON or XML text with Jackson, plus a few standalone string and
 * bean helpers. An instance comes from me(), and xml() or json() must then build its mapper before
 * anything else uses it. Optional property filters and default-value exclusion shape serialization
 * in convert(Object). The convert(String, ...) overloads all end in the JavaType version: on a
 * parse failure it reports the URL-encoded input to MobclickAgent, logs, and returns null. The
 * static objToXml, objToJson and jsonToObj helpers wrap this chain on a fresh instance, so no
 * settings carry over between calls.
 */
package com.qs.baseframe.utils;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.orhanobut.logger.Logger;
import com.qs.baseframe.BaseApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataFormatUtils {

    /**
     * Each call returns a new instance whose mapper is still null, so xml() or json() must come
     * next.
     */
    public static DataFormatUtils me() {
        return new DataFormatUtils();
    }

    /**
     * Maps a filter id to the property names to leave out. It is created lazily by
     * getExceptFilters and turned into Jackson filters by convert(Object).
     */
    private HashMap<String, String[]> exceptFilters;

    public HashMap<String, String[]> getExceptFilters() {

        if (exceptFilters == null) {
            exceptFilters = new HashMap<String, String[]>();
        }
        return exceptFilters;
    }

    /**
     * Replaced on every xml() or json() call, so settings applied earlier, such as
     * excludeDefaultValue, are lost.
     */
    private ObjectMapper mapper;

    public DataFormatUtils xml() {

        JacksonXmlModule module = new JacksonXmlModule();
        // With wrapping on, a list property is written as an outer element that holds one element
        // per item.
        module.setDefaultUseWrapper(true);
        mapper = new XmlMapper(module);

        /*
         * 禁用就是说不管是否是空的Java Bean对象都可以进行转化，不禁用的话如果是空的Java
         * Bean对象的情况下又没有经过SerializationConfig方式配置的话，那么就会抛出异常。
         */
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

        /*
         * 当反序列化json时，未知属性会引起的反序列化被打断， 这里我们禁用未知属性打断反序列化功能，因为，例如json字符串有10个属性，
         * 而我们bean中只有2个属性，当做转换的时候，如果不禁用未知属性，那么其余8个属性会被认为是未知属性
         */
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // 基本数据类型的属性遇到null时不报错，使用默认值
        mapper.disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES);

        // 允许数字以0开头
        mapper.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
        // 允许出现注释
        mapper.enable(JsonParser.Feature.ALLOW_COMMENTS);

        // 设置对象Date类型数据的格式化方式，设置后输出如：2015-12-16 12:30:12
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

        return this;
    }

    /**
     * Applies the same reader and writer settings as xml(), but on a plain JSON ObjectMapper.
     */
    public DataFormatUtils json() {
        mapper = new ObjectMapper();

        /*
         * 禁用就是说不管是否是空的Java Bean对象都可以进行转化，不禁用的话如果是空的Java
         * Bean对象的情况下又没有经过SerializationConfig方式配置的话，那么就会抛出异常。
         */
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

        /*
         * 当反序列化json时，未知属性会引起的反序列化被打断， 这里我们禁用未知属性打断反序列化功能，因为，例如json字符串有10个属性，
         * 而我们bean中只有2个属性，当做转换的时候，如果不禁用未知属性，那么其余8个属性会被认为是未知属性
         */
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // 基本数据类型的属性遇到null时不报错，使用默认值
        mapper.disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES);

        // 允许数字以0开头
        mapper.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
        // 允许出现注释
        mapper.enable(JsonParser.Feature.ALLOW_COMMENTS);

        // 设置对象Date类型数据的格式化方式，设置后输出如：2015-12-16 12:30:12
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

        return this;
    }

    /**
     * @param clazz    过滤器id
     * @param propties 需要忽略的属性
     */
    public DataFormatUtils addExceptFilter(String clazz, String... propties) {
        // Putting the same id again replaces the earlier property list.
        getExceptFilters().put(clazz, propties);
        return this;
    }

    public DataFormatUtils addExceptFilter(HashMap<String, String[]> exceptFilters) {
        // A null or empty map leaves the current filters unchanged.
        if (exceptFilters == null || exceptFilters.size() < 1)
            return this;

        getExceptFilters().putAll(exceptFilters);
        return this;
    }

    /**
     * 设置对象中属性如果为默认值则不被转换，如：name="",age=0则不被转换
     *
     * @return
     */
    public DataFormatUtils excludeDefaultValue() {
        // Works on the current mapper, so it must follow xml() or json(); calling it before either
        // throws NullPointerException.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        return this;
    }

    /**
     * Returns the serialized text, or null after printing the stack trace if Jackson cannot write
     * the object.
     */
    public String convert(Object obj) {

        // 如果有需要忽略的属性
        if (exceptFilters != null && exceptFilters.size() > 0) {

            // 创建过滤器提供器，向其中添加过滤器
            SimpleFilterProvider filters = new SimpleFilterProvider();

            // 设置需要转换为Json的Java Bean对象中忽略转换成json的属性名称
            Set<String> keys = exceptFilters.keySet();
            // Each entry becomes a filter under its id that writes every property except the
            // listed ones; classes pick a filter by that id through Jackson's @JsonFilter.
            for (String key : keys) {
                filters.addFilter(key,
                        SimpleBeanPropertyFilter.serializeAllExcept(exceptFilters
                                .get(key)));
            }

            // 设置过滤器到mapper中
            mapper.setFilterProvider(filters);
        }

        try {
            return mapper.writeValueAsString(obj);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将某个对象转换为xml格式的字符串
     *
     * @param obj
     */
    public static String objToXml(Object obj) {
        // Serializes with no filters and no default-value exclusion.
        return me().xml().convert(obj);
    }

    /**
     * 将xml格式的字符串转换为某个对象
     *
     * @param xml
     * @param valueType
     * @return
     */
    public <T> T convert(String xml, JavaType valueType) {
        // A null input returns null straight away and is not reported.
        if (xml == null)
            return null;

        // JsonParseException and JsonMappingException are both IOException subclasses, so all
        // three catches lead to the same reporting path.
        IOException exception = null;
        try {
            return mapper.readValue(xml, valueType);
        } catch (JsonParseException e) {
            exception = e;
        } catch (JsonMappingException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        }

        try {
            // UTF-8 is always supported, so the empty catch is not expected to run; the encoded
            // text becomes the reported exception's message.
            xml = URLEncoder.encode(xml, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The parse failure is kept as the cause, so the report carries both the input and the
        // original error.
        MobclickAgent.reportError(BaseApplication.instance(), new Exception(
                xml, exception));

        Logger.e(exception, getClass().getSimpleName() + " Error.");
        return null;
    }

    /**
     * 将xml格式的字符串转换为某个对象
     *
     * @param xml
     * @return
     */
    public <T> T convert(String xml, Class<T> valueType) {
        // Builds the JavaType from the current mapper, so xml() or json() must have run first.
        return convert(xml, mapper.constructType(valueType));
    }

    /**
     * 将xml格式的字符串转换为某几个对象
     *
     * @param xml
     * @param collectionClass 泛型中容器的类，如：ArrayList<T>类为该参数
     * @param elementClasses  泛型的参数类，如：List<XmlResult>为该参数，
     *                        即XmlResult类或者List<String>则为String类
     * @return
     */
    public <T> T convert(String xml, Class<?> collectionClass, Class<?>... elementClasses) {
        // For example, ArrayList.class with String.class yields ArrayList<String>, which is then
        // read through convert(String, JavaType).
        JavaType javaType = getCollectionType(collectionClass, elementClasses);
        return convert(xml, javaType);
    }


    /**
     * 将某个对象转换为规定格式(json)的字符串
     *
     * @param obj
     */
    public static String objToJson(Object obj) {
        return me().json().convert(obj);
    }

    /**
     * 将json格式的字符串转换为某个对象
     *
     * @param json
     * @return
     */
    public static <T> T jsonToObj(String json, Class<T> valueType) {
        // The temporary ObjectMapper only builds the JavaType; the actual parsing is done by the
        // configured json() mapper.
        return jsonToObj(json, new ObjectMapper().constructType(valueType));
    }


    /**
     * 将json格式的字符串转换为某个对象
     *
     * @param json
     * @return
     */
    public static <T> T jsonToObj(String json, JavaType javaType) {
        // Null is checked here, before a new instance is built.
        if (json == null)
            return null;

        return me().json().convert(json, javaType);
    }

    /**
     * 将json格式的字符串转换为某几个对象
     *
     * @param json
     * @param collectionClass 泛型中容器的类，如：ArrayList<T>类为该参数
     * @param elementClasses  泛型的参数类，如：List<XmlResult>为该参数，
     *                        即XmlResult类或者List<String>则为String类
     * @return
     */
    public static <T> T jsonToObj(String json, Class<?> collectionClass, Class<?>... elementClasses) {
        JavaType javaType = getCollectionType(collectionClass, elementClasses);
        return jsonToObj(json, javaType);
    }


    /**
     * Every element class becomes a type parameter in order; for example, HashMap.class,
     * String.class, Integer.class yields HashMap<String, Integer>.
     */
    public static JavaType getCollectionType(Class<?> collectionClass, Class<?>... elementClasses) {
        return new ObjectMapper().getTypeFactory().constructParametricType(collectionClass, elementClasses);
    }


    public static boolean validIsNull(String inputString) {
        // True for null, "" or whitespace only such as "  ".
        if (inputString == null || inputString.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "" when the input is null or empty, or when the wrapper pattern is not found.
     */
    public static String getRPCResponseData(String _inString) {
        String retStr = "";
        if (_inString == null || _inString.length() < 1)
            return retStr;

        // Newlines are removed first because "." does not match them, so a multi-line data body
        // would otherwise fail to match.
        _inString = _inString.replace("\n", "");
        // The greedy group runs to the last closing tags; for example,
        // "<method-response><data>abc</data></method-response>" gives "abc".
        String pat = "<method-response><data>(.*)</data></method-response>";
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(_inString);
        if (m.find()) {
            retStr = m.group(1);
        }
        return retStr;
    }


    /**
     * Serializes the bean to a Jackson tree and copies each top-level field into ContentValues by
     * node type. Nested objects and arrays are not value nodes, so they are skipped.
     */
    public static ContentValues objToContentValues(Object conObj) {
        ContentValues retCV = new ContentValues();
        ObjectMapper objMapper = new ObjectMapper();
        JsonNode jsonNode = objMapper.convertValue(conObj, JsonNode.class);
        Iterator<String> ite = jsonNode.fieldNames();
        while (ite.hasNext()) {
            String name = ite.next();
            JsonNode node = jsonNode.get(name);
            if (node.isInt()) {
                retCV.put(name, node.intValue());
            } else if (node.isLong()) {
                retCV.put(name, node.longValue());
            } else if (node.isFloat()) {
                retCV.put(name, node.floatValue());
            } else if (node.isDouble()) {
                retCV.put(name, node.doubleValue());
            } else if (node.isBoolean()) {
                // asInt maps true to 1 and false to 0, so booleans are stored as integers.
                retCV.put(name, node.asInt());
            } else if (node.isValueNode()) {
                // Any other value node, strings included, is stored as text; a null one as null.
                retCV.put(name, node.isNull() ? null : node.asText());
            }
        }

        return retCV;
    }

}
