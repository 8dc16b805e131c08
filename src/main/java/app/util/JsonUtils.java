/*
 * Static Gson helpers that share one Gson instance. Null or empty JSON parses to null instead of
 * throwing, and a null or empty list serializes to null rather than an empty JSON array.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class JsonUtils {
   private static Gson gson = new Gson();

   public static <T> T fromJson(String json, Class<T> type) {
      Object result;
      if(TextUtils.isEmpty(json)) {
         result = null;
      } else {
         result = gson.fromJson(json, type);
      }

      return (T)result;
   }

   public static <T> String toJson(Object value) {
      return gson.toJson(value);
   }

   public static <T> String toJsonList(List<T> list) {
      return list != null && !list.isEmpty() ? gson.toJson(list) : null;
   }
}
