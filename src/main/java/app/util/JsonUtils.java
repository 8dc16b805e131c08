package app.util;

import android.text.TextUtils;

import java.util.List;

import json.JsonHelper;

public class JsonUtils {
   private static JsonHelper gson = new JsonHelper();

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
