/*
 * Holds one shared Gson, created on the first getInstance call. That Gson sends fields declared as
 * Component through ComponentAdapter, applies AnnotationExclusionStrategy and pretty-prints its
 * output. The other methods convert between JSON strings and objects with it.
 * getApplicationFromAsset reads application.json from the app's assets and parses it into an
 * Application.
 */
package co.pritavio.androidcore.model.parser;

import android.content.Context;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.component.Component;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class GsonHelper {

    private static final String TAG = "co.pritavio.androidcore.model.parser.GsonHelper";
    private static GsonHelper mGsonHelper;
    private Gson mGson;

    public static GsonHelper getInstance() {
        if (mGsonHelper == null) {
            /**
             * Information to parse json or an object
             */
            mGsonHelper = new GsonHelper();
            mGsonHelper.mGson = new GsonBuilder()
                    .registerTypeAdapter(Component.class, new ComponentAdapter<>())
                    .setExclusionStrategies(new AnnotationExclusionStrategy())
                    .setPrettyPrinting()
                    .create();
        }
        return mGsonHelper;
    }

    /**
     * Reads the asset into one byte array sized by available() and decodes it as UTF-8; an
     * IOException is printed and null is returned.
     */
    private static String loadJSONFromAsset(Context context, String fileName) {
        String json;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public Application getApplicationFromAsset(Context context) {
        String json = loadJSONFromAsset(context, "application.json");
        // When the asset could not be read, json is null and Gson's fromJson returns null for a
        // null string.
        return getObjectFromJson(json, Application.class);
    }

    public <T> T getObjectFromJson(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }

    /**
     * Overload for generic targets such as a TypeToken's type for a List, which a Class cannot
     * express.
     */
    public <T> T getObjectFromJson(String json, Type clazz) {
        return mGson.fromJson(json, clazz);
    }

    public String getJsonFromObject(Object object, Class clazz) {
        return mGson.toJson(object, clazz);
    }
}
