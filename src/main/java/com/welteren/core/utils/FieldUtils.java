/*
 * Turns objects into JSON and maps by reading their own declared fields through reflection, and
 * turns JSON text back into objects with Gson. The JSON and map builders share one pattern: skip
 * serialVersionUID, lift access on the field, read its value, then put the old access flag back.
 * isGenericType decides whether a value is copied as it is or converted one level further.
 * convertJsonsByList feeds list elements to convertJsonsByBean, which hands nested beans to
 * convertJsonByBean, and convertMapsByBean hands nested beans to convertMapFieldByBean, so nesting
 * stops after one level. Failures are caught and logged, and the caller gets whatever was built so
 * far, or null.
 */
package com.welteren.core.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.lingdian.common.tools.util.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.beanutils.BeanUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Title: FieldUtils.java
 *
 * @Description: 过滤对象属性字段POJO转Json数组
 */
public class FieldUtils {
	/**
	 * Log tag shared by every error message in this class.
	 */
	private static final  String TAG = "FieldUtils";
	
	/**
	 * @Function: 过滤对象属性字段POJO转Json数组 
	 * @param list 	
	 * @return JSONArray 转换后的JSON数组
	 */
	public static JSONArray convertJsonsByList(Object list){
        // Anything that is not a List, including null, yields an empty array; otherwise each
        // element becomes one JSON object in list order, so a list of two beans gives an array of
        // two objects.
        JSONArray result = new JSONArray();
        if(list instanceof List<?>){
        	List<?> listOrg = (List<?>)list;
	         if(!Tools.isEmpty(list) && !listOrg.isEmpty()){
                for(Object object : listOrg){
            		result.put(FieldUtils.convertJsonsByBean(object));
                }
              } 
        }
        return result;
	}
	
	/**
	 * @Function: 过滤对象属性字段POJO转Json 
	 * 
	 * @param object 对象属性
	 * @return JSONObject 转换后的JSON对象
	 */
	public static JSONObject convertJsonsByBean(Object object){
        // Only the object's own declared fields are read, so inherited fields are left out, while
        // static fields declared in its class are included.
        JSONObject result = new JSONObject();
        Object value;
        if(!Tools.isEmpty(object)){
              // One try wraps the whole loop, so an exception on one field stops the remaining
              // fields and the partly filled object is returned.
              try {
            	   String varName;
            	   Field[] fields = object.getClass().getDeclaredFields();
                   for (Field field : fields) {
                    	  varName = field.getName();
                    	  if("serialVersionUID".equalsIgnoreCase(varName)){continue;}
                    	  // The previous access flag is saved so it can be restored right after
                    	  // the read.
                    	  boolean accessFlag = field.isAccessible();
                         //解除private,设置为true可以是private访问权限提升为public
	                      field.setAccessible(true);
	                      value = field.get(object);
	                      //恢复accessFlag的原始设置
	                      field.setAccessible(accessFlag);
                        // Empty values are written as an empty string rather than left out, so
                        // every field name still appears in the output.
                        if(Tools.isEmpty(value)){
                        	   // On a key not yet present, accumulate acts like put, and declared
                        	   // field names are unique within one class.
                        	   result.accumulate(field.getName(), "");
                        }else{
                           // Simple values and Maps are wrapped directly; JSONObject.wrap turns a
                           // Map into a nested JSONObject.
                           if(isGenericType(value)){
                              result.accumulate(field.getName(), JSONObject.wrap(value));
                            }else if(value instanceof Set){
                          		// Set elements keep the set's iteration order; simple ones are
                          		// wrapped and any other element is reduced by convertJsonByBean to
                          		// its simple fields.
                          		JSONArray jsonArray = new JSONArray();
  	        					for (Object set : ((Set<?>)value)) {
  	        						if(isGenericType(set)){
  	        							jsonArray.put(JSONObject.wrap(set));
  	        						}else{
  	        							jsonArray.put(FieldUtils.convertJsonByBean(set));
  	        						}
	        					}
	        					result.put(field.getName(), jsonArray);
                            }else if(value instanceof List){
                            	JSONArray jsonArray = new JSONArray();
                         	   // For a list ["a", item] the result is ["a", {simple fields of
                         	   // item}]; lists, sets or beans held inside item are dropped.
                         	   for (Object list: ((List<?>)value)) {
                         		    if(isGenericType(list)){
                         		    	 jsonArray.put(JSONObject.wrap(list));
  	        						}else{
  	        							jsonArray.put(FieldUtils.convertJsonByBean(list));
  	        						}
								}
                         	  result.put(field.getName(), jsonArray);
                            }else{
                            	// Any other value, such as a nested bean, becomes a JSON object
                            	// holding only its simple fields.
                            	result.accumulate(field.getName(), FieldUtils.convertJsonByBean(value));
                            }
                      }
                }
               } catch (Exception e) {
            	   Log.e(TAG,"object field convert searchBean[] failure");
               }
        }
        return result;
	}
	
	/**
	 * @Function: 过滤对象属性字段POJO转Json 
	 * 
	 * @param object 对象属性
	 * @return JSONObject 转换后的JSON对象
	 */
	public static JSONObject convertJsonByBean(Object object){
        // Flat variant used for nested values: empty fields become empty strings, simple fields
        // and Maps are wrapped, and lists, sets and nested beans are left out entirely, which is
        // where nesting ends for convertJsonsByBean.
        JSONObject result = new JSONObject();
        Object value;
        if(!Tools.isEmpty(object)){
              try {
            	   String varName;
            	   Field[] fields = object.getClass().getDeclaredFields();
                   for (Field field : fields) {
                    	  varName = field.getName();
                    	  if("serialVersionUID".equalsIgnoreCase(varName)){continue;}
                    	  boolean accessFlag = field.isAccessible();
                         //解除private,设置为true可以是private访问权限提升为public
						  field.setAccessible(true);
						  value = field.get(object);
	                      //恢复accessFlag的原始设置
	                      field.setAccessible(accessFlag);
                        if(Tools.isEmpty(value)){
                        	   result.accumulate(field.getName(), "");
                        }else if(isGenericType(value)){
                              result.accumulate(field.getName(), JSONObject.wrap(value));
                            }
                }
               } catch (Exception e) {
            	   Log.e(TAG,"object field convert searchBean[] failure");
               }
        }
        return result;
	}
	
	/**
	 * @Function: 对象属性转换为Map(key/value)
	 * 
	 * @param object 对象属性
	 * @return Map<Object>
	 */
	public static Map<String, Object> convertMapsByBean(Object object){
		// TreeMap keeps keys in alphabetical order, so fields declared as name then age come out
		// as age then name.
		Map<String,Object> result = new TreeMap<String, Object>();
        Object value;
        if(!Tools.isEmpty(object)){
              try {
            	   Field[] fields = object.getClass().getDeclaredFields();
                   for (Field field : fields) {
                	      String varName = field.getName();
                    	  if("serialVersionUID".equalsIgnoreCase(varName)){continue;}
                    	  boolean accessFlag = field.isAccessible();
                         //解除private,设置为true可以是private访问权限提升为public   
		                  field.setAccessible(true);
		                  value = field.get(object);
		                // Empty values are left out of the map rather than stored.
		                if(Tools.isEmpty(value)){//判断空值
		                    field.setAccessible(accessFlag);
                            continue;
                          }
		                if(isGenericType(value)){
		                	// -1 counts as unset here: an Integer field holding -1 is skipped, but
		                	// a Long holding -1L is kept, because Long.equals only matches another
		                	// Long.
		                	if(value.equals(-1)){continue;}
                           	result.put(field.getName(), value);
                        }else if(value instanceof Set){
                      	   // Set elements go into a new HashSet, with non-simple elements replaced
                      	   // by the flat maps from convertMapFieldByBean.
                      	   Set<Object> sets = new HashSet<Object>();
  	        			   for (Object set : ((Set<?>)value)) {
  	        				if(isGenericType(set)){
  	        					sets.add(set);
  	        				}else{
  	        					sets.add(FieldUtils.convertMapFieldByBean(set));
  	        				}
  	        			  }
  	        			result.put(field.getName(), sets);
		                }else if(value instanceof List){
		                   List<Object> lists = new ArrayList<Object>();
                     	   for (Object list: ((List<?>)value)) {
                     		  if(isGenericType(list)){
                     			 lists.add(list);
							}else{
								lists.add(FieldUtils.convertMapFieldByBean(list));
							}
						}
                     	 result.put(field.getName(), lists);
		                }else{
		                   // Any other value, such as a nested bean, is replaced by a flat map of
		                   // its non-empty fields.
		                   result.put(field.getName(), FieldUtils.convertMapFieldByBean(value));
		                }
		              //恢复accessFlag的原始设置
		        	  field.setAccessible(accessFlag);
                   }
             } catch (Exception e) {
            	Log.e(TAG, "object field convert map failure, " +e.getMessage());
             }
        }
        return result;
	}
	
	/** 
	 * @Function: 对象属性转换为Map(key/value)
	 * 
	 * @param object 对象属性
	 * @return Map<Object>
	 */
	public static Map<String, Object> convertMapFieldByBean(Object object){
        // Copies each non-empty field value as it is into an unordered HashMap without converting
        // nested objects, and skips an Integer -1 the same way convertMapsByBean does.
        Map<String,Object> result = new HashMap<String, Object>();
        Object value;
        if(!Tools.isEmpty(object)){
              try {
            	   Field[] fields = object.getClass().getDeclaredFields();
                   for (Field field : fields) {
                	      String varName = field.getName();
                    	  if("serialVersionUID".equalsIgnoreCase(varName)){continue;}
                    	  boolean accessFlag = field.isAccessible();
                         //解除private,设置为true可以是private访问权限提升为public   
		                  field.setAccessible(true);
		                  value = field.get(object);
		                if(Tools.isEmpty(value)){//判断空值
		                   field.setAccessible(accessFlag);
                           continue;
                          }
                        if(value.equals(-1)){continue;}//判断-1字段的数字过滤
                      	result.put(field.getName(), value);
                    //恢复accessFlag的原始设置
	        	        field.setAccessible(accessFlag);
                  }
             } catch (Exception e) {
            	  Log.e(TAG,"object field convert searchBean[] failure");
             }
        }
        return result;
	}
	
	/**
	 * @Function: 对象属性转换为Map(key/value)
	 * 
	 * @param bean 对象属性
	 * @return Map<Object>
	 */
	public static Map<String,Object> convertMapFieldsByBean(Object bean){
		// Unlike the other map builders, every field is kept, null and -1 included, and the try
		// sits inside the loop, so a field that cannot be read is logged and skipped while the
		// rest are still copied.
		Map<String,Object> beanMap = new HashMap<String, Object>();
		if(Tools.isEmpty(bean)){return beanMap;}
		Object value;
        String varName;
		Field[] fields = bean.getClass().getDeclaredFields();
         for (Field field : fields) {
        		varName = field.getName();
        		if("serialVersionUID".equalsIgnoreCase(varName)){continue;}
              try {
            	  boolean accessFlag = field.isAccessible();
                 //解除private,设置为true可以是private访问权限提升为public   
            	  field.setAccessible(true);
            	  value = field.get(bean);
	        	   //恢复accessFlag的原始设置
	              field.setAccessible(accessFlag);
	              beanMap.put(varName, value);
             } catch (Exception e) {
            	   Log.e(TAG,"object field convert Map(key/value) failure");
             }
           }
		return beanMap;
	}
	
	//---------------------------------------------------------------------
	// 基本类型转换 
	//---------------------------------------------------------------------
	/**
	 *	@Function: 打印clazz各字段的类型并创建clazz的实例(jsonData未使用)
	 *
	 * @param clazz 要创建实例的Class<?>
	 * @param jsonData JSON数据
	 * @return Object
	 */
	public static Object convertObjectByJson(Class<?> clazz,String jsonData){
		Object object = null;
		try {
			// Prints each declared field's generic type to standard output, for example
			// java.util.List<java.lang.String> for a list field, before creating the instance.
			Field[] declaredFields = clazz.getDeclaredFields();
			for (Field field : declaredFields) {
				boolean accessFlag = field.isAccessible();
				        //解除private,设置为true可以是private访问权限提升为public    
	              field.setAccessible(true);
	              Type t = field.getGenericType();  
	               System.out.println(t.toString());
		            //恢复accessFlag的原始设置
		         field.setAccessible(accessFlag);
			}
			
	          // Needs an accessible no-argument constructor; if creation fails the exception is
	          // caught and null is returned.
	          object = clazz.newInstance();  
	           } catch (Exception e){
			      e.printStackTrace();  
			   }
		return object;
	}
	
	
	/**
	 *	@Function:  对象 转 json字符串
	 */
	public static String convertObject(Object src){
		String jsonStr = null;
		try {
			// A new Gson is created on every call; the result is null only when serialisation
			// throws.
			Gson gson = new Gson();
			jsonStr = gson.toJson(src);
		} catch (Exception e) {
			Log.e(TAG, e.toString(),e);
		}

		return jsonStr;
	}
	
	/**
	 *	@Function: 通过Class<?>与JSON对象转需要转换的对象
	 *
	 * @param clazz JSON转对象的Class<?>
	 * @param jsonData JSON数据
	 * @return Object
	 */
    public static Object convertBeanByJson(Class<?> clazz,String jsonData)
    {
    	Object bean = null;
		try {
			// Null comes back when clazz or jsonData is empty per Tools.isEmpty, or when Gson
			// cannot parse the text into clazz.
			if(!Tools.isEmpty(clazz) && !Tools.isEmpty(jsonData)){
				Gson gson = new Gson();
				bean = gson.fromJson(jsonData, clazz);
			}
		    } catch (Exception e) {
		       Log.e(TAG, "methd:convertMapBean  json convert Bean object failure");
        }
		return bean;
	}


    /**
	 *	@Function: 通过Class<?>与JSON数组转需要转换的对象列表
	 *
	 * @param clazz JSON转对象的Class<?>
	 * @param jsonArrData JSON数据
	 * @return List<?>
	 */
    public static List<?> convertBeanByJsonArr(Class<?> clazz,String jsonArrData)
    {
    	// An empty text gives an empty list; a text that is not a JSON array throws in the
    	// JSONArray constructor, which is caught, so the list also stays empty.
    	List<Object> beans  = new ArrayList<Object>();
		try {
			if(!Tools.isEmpty(jsonArrData)){
			  JSONArray jsons = new JSONArray(jsonArrData);
			  for(int i=0;i<jsons.length();i++){
				  // Every element must be a JSON object; a string or number element makes
				  // getJSONObject throw, and only the beans parsed before it are returned.
				  JSONObject jsonData = jsons.getJSONObject(i);
				  Gson gson = new Gson();
				  // Each element is turned back into text and parsed on its own, so one bean is
				  // added per array element.
				  Object object = gson.fromJson(jsonData.toString(), clazz);
		    	  beans.add(object);
			  }
			}
		    } catch (Exception e) {
		       Log.e(TAG, "methd:convertMapBean  json convert Bean object failure");
      }
		return beans;
	}
    
    /**
	 *	@Function: 通过Class<?>与Map对象创建bean对象,Map中每个key对应的属性置为空串
	 *
	 * @param clazz 要创建的bean的Class<?>
	 * @param map Map数据
	 * @return Object
	 */
    @SuppressWarnings("unchecked")
	public static Object convertBeanByMap(Class clazz,Map<String,Object> map)
    {
    	Object bean = null;
		try {
			// clazz needs an accessible no-argument constructor; if creation fails the result
			// stays null.
			bean = clazz.newInstance();
			if(!Tools.isEmpty(map)){
		      Set<Map.Entry<String, Object>> entrySet = map.entrySet();
		      for (Map.Entry<String, Object> entry : entrySet) {
				  // Only the map's keys are used and its values are ignored, so a map holding
				  // name=Tom still yields a bean whose name property is set through BeanUtils.
				  String value = "";
		    	  BeanUtils.setProperty(bean, entry.getKey(), value);
		      }
		    }
		    } catch (Exception e) {
		       Log.e(TAG, "methd:convertMapBean  map convert Bean object failure");
      }
		return bean;
	}
	
	/**
	 * @Function: 获取对象的属性名列表
	 * 
	 * @param bean 对象
	 * @return List<String> 属性名列表
	 */
	public static List<String> convertBeanKey(Object bean){
		List<String> beanList = new ArrayList<String>();
		try {
            if(!Tools.isEmpty(bean)){ 
				// Names follow the order getDeclaredFields returns, which the JVM does not promise
				// to match source order.
				Field[] fields = bean.getClass().getDeclaredFields();
		         for (Field field : fields) {
		        		String varName = field.getName();
		        		if("serialVersionUID".equalsIgnoreCase(varName)){continue;}
		        		beanList.add(varName);
		           }
            }
	        } catch (Exception e) {
	        	Log.e(TAG,"object field convert Map(key/value) failure");
	       }
		return beanList;
	}
	
	
	/**
	 * 判断该类型是否是基本类型
	 */  
    private static Boolean isGenericType(Object object) {  
        // Null fails every instanceof check and gives false; Map counts as simple, so map values
        // are copied or wrapped whole instead of being read field by field.
        if(object instanceof Integer){
           return true;
        }else if(object instanceof String) {  
           return true;  
        }else if(object instanceof  Double){  
           return true;  
        }else if(object instanceof  Float){  
           return true;  
        }else if(object instanceof Byte) {  
           return true;  
        }else if(object instanceof Boolean){
           return true;
        }else if(object instanceof Date){
           return true;
        }else if(object instanceof Long || object instanceof Short || object instanceof Map){
           return true;
        }else{
           return false;  
        } 
    } 
}
