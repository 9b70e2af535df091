/*
 * Converts between org.json objects and Java objects by reflection over public fields. Only
 * classes marked @JsonType are walked, and within them only fields marked @JsonField, whose name()
 * supplies the JSON key. The parse overloads build objects recursively, with the JSONArray
 * overload filling list fields, and the json overloads go the other way. Failed instantiation,
 * illegal access and JSON errors while writing are printed and swallowed, so callers can get null
 * or partly filled results.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{

    /**
     * Throws JSONException if the text is not a JSON object.
     */
    public static <T> T parse(Class<T> clazz, String jsonString) throws JSONException
    {
        return parse(clazz, new JSONObject(jsonString));
    }

    public static <T> T parse(Class<T> clazz, JSONObject json) throws JSONException
    {
        T object = null;

        try
        {
            // This needs an accessible no-arg constructor; if instantiation fails, the exception
            // is printed and the method returns null.
            object = clazz.newInstance();

            // A class without @JsonType still yields a fresh instance, with nothing copied from
            // json.
            if (isJsonClass(clazz))
            {
                // getFields returns only public fields, inherited ones included, so annotated
                // non-public fields are never filled.
                for (Field field : clazz.getFields())
                {

                    if (isJsonField(field))
                    {
                        JsonField annotation = field.getAnnotation(JsonField.class);
                        String jsonFieldName = annotation.name();
                        boolean required = annotation.required();

                        if (json.has(jsonFieldName))
                        {
                            if (isJsonClass(field.getType()))
                            {

                                field.set(object, parse(field.getType(), json.getJSONObject(jsonFieldName)));

                            }
                            else if (field.getType().isAssignableFrom(ArrayList.class))
                            {
                                // This branch covers any field type that an ArrayList can be
                                // assigned to, such as List or Collection. The element class comes
                                // from the first generic argument, and a raw declaration throws
                                // JSONException.
                                Type type = field.getGenericType();
                                if (type instanceof ParameterizedType)
                                {
                                    ParameterizedType pType = (ParameterizedType)type;
                                    Type[] targs = pType.getActualTypeArguments();
                                    if (targs.length > 0)
                                    {
                                        field.set(object, parse((Class<?>)targs[0], json.getJSONArray(jsonFieldName)));
                                    }
                                    else
                                    {
                                        throwGenericsException(clazz.getSimpleName(), field.getName());
                                    }
                                }
                                else
                                {
                                    throwGenericsException(clazz.getSimpleName(), field.getName());
                                }

                            }
                            else if (field.getType().equals(Boolean.class))
                            {
                                // The boxed branches turn JSON null into Java null. Primitive
                                // fields match no branch and keep their default value.
                                field.set(object, json.isNull(jsonFieldName) ? null : json.getBoolean(jsonFieldName));
                            }
                            else if (field.getType().equals(Integer.class))
                            {
                                field.set(object, json.isNull(jsonFieldName) ? null : json.getInt(jsonFieldName));
                            }
                            else if (field.getType().equals(String.class))
                            {
                                // Unlike the other scalar branches, JSON null becomes an empty
                                // String here, not null.
                                field.set(object, json.isNull(jsonFieldName) ? "" : json.getString(jsonFieldName));
                            }
                            else if (field.getType().equals(Double.class))
                            {
                                field.set(object, json.isNull(jsonFieldName) ? null : json.getDouble(jsonFieldName));
                            }
                            else if (field.getType().equals(Long.class))
                            {
                                field.set(object, json.isNull(jsonFieldName) ? null : json.getLong(jsonFieldName));
                            }
                        }
                        else
                        {
                            // A missing required key aborts the whole parse with JSONException; a
                            // missing optional key sets the field to null.
                            if (required)
                            {
                                throw new JSONException("Objects are different (cannot find field " + clazz.getSimpleName()
                                        + "." + field.getName() + " in  JSON: " + json);
                            }
                            else
                            {
                                field.set(object, null);
                            }
                        }
                    }

                }
            }

        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Reads each element as a String when clazz accepts a String, and otherwise parses it as an
     * object. Null results are skipped, so the list can be shorter than the array.
     */
    public static <T> ArrayList<T> parse(Class<T> clazz, JSONArray array) throws JSONException
    {

        ArrayList<T> result = CollectionUtils.newList();

        for (int i = 0; i < array.length(); i++)
        {

            T item = null;

            if (clazz.isAssignableFrom(String.class))
            {
                item = (T)array.getString(i);
            }
            else
            {
                // jsonobject substitutes an empty object for an element that is not an object, and
                // that empty object then fails only if the class has required fields.
                item = parse(clazz, jsonobject(array,i));
            }
            
            if (item != null)
            {
                result.add(item);
            }
        }

        return result;
    }

    private static void throwGenericsException(String simpleName, String name) throws JSONException
    {
        throw new JSONException("List " + simpleName + "." + name + " does not declare generic type");
    }

    public static <T> JSONObject json(T target)
    {
        JSONObject jsonObject = new JSONObject();

        if (target != null)
        {

            Class<?> clazz = target.getClass();
            try
            {

                if (isJsonClass(target.getClass()))
                {
                    for (Field field : clazz.getFields())
                    {

                        if (isJsonField(field))
                        {
                            JsonField annotation = field.getAnnotation(JsonField.class);
                            String jsonFieldName = annotation.name();

                            if (isJsonClass(field.getType()))
                            {
                                // A null nested object is written as {}, because json(T) returns
                                // an empty object for null.
                                jsonObject.put(jsonFieldName, json(field.get(target)));
                            }
                            else if (Collection.class.isAssignableFrom(field.getType()))
                            {
                                // The cast only affects compile-time typing; json(Collection)
                                // checks each element's runtime type.
                                jsonObject.put(jsonFieldName, json((Collection<String>)field.get(target)));
                            }
                            else
                            {
                                // Other values go in as read, and org.json removes the key when
                                // the value is null, so null fields are left out.
                                jsonObject.put(jsonFieldName, field.get(target));
                            }

                        }

                    }
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }

        }

        return jsonObject;
    }

    /**
     * Returns null for a null collection, so the caller's put drops that key.
     */
    public static <T> JSONArray json(Collection<T> collection)
    {
        JSONArray json = null;

        if (collection != null)
        {
            json = new JSONArray();

            for (T element : collection)
            {
                // Strings are added as they are. Every other element goes through json(T), so
                // elements whose class lacks @JsonType, numbers included, become empty objects.
                if (element instanceof String)
                {
                    json.put(element);
                }
                else
                {
                    json.put(json(element));
                }

            }

        }

        return json;
    }
    
    public static JSONArray jsonarray()
    {
        return new JSONArray();
    }
    
    /**
     * Returns def instead of throwing when json is not a valid array.
     */
    public static JSONArray jsonarray(String json, JSONArray def)
    {
        try
        {
            return jsonarray(json);
        }
        catch(JSONException e)
        {
            return def;
        }
    }
    
    public static JSONArray jsonarray(String json) throws JSONException
    {
        return new JSONArray(json);
    }
    
    /**
     * Returns an empty object when position is past the end or the element is not an object; in
     * the second case the JSONException is only printed.
     */
    public static JSONObject jsonobject(JSONArray jsonArray, int position)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
          if(jsonArray.length() > position)
          {
              jsonObject = jsonArray.getJSONObject(position);
          }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return jsonObject;
    }

    private static boolean isJsonField(Field field)
    {
        return field.isAnnotationPresent(JsonField.class);
    }

    private static boolean isJsonClass(Class<?> clazz)
    {
        return clazz.isAnnotationPresent(JsonType.class);
    }

}
