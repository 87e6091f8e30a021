/*
 * Lets Gson turn a JSON object into the concrete component class named by its "key" member.
 * deserialize reads the key, and typeForName resolves it through ComponentSet first, then as a
 * class name in this adapter's package, and falls back to ErrorComponent. The same element is then
 * deserialized through the context as that class.
 */
package co.pritavio.androidcore.model.parser;

import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.model.component.ErrorComponent;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Example
 * <p>
 * {"key": "ComponentTest",
 *      "id": "1",
 *      "title": "Test Component",
 *      "subtitle": "Test Subtitle",
 *      "image_url": "test url"
 *  }
 * To find that we called the component, register it in the componentSet.
 * After that you can use it anywhere as needed
 */
public class ComponentAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    @Override
    public final T deserialize(final JsonElement elem, final Type interfaceType, final JsonDeserializationContext context) throws JsonParseException {
        // An element that is not a JSON object fails this cast with ClassCastException; a missing
        // key makes get throw JsonParseException.
        final JsonObject wrapper = (JsonObject) elem;
        final JsonElement typeName = get(wrapper, "key");
        final Type actualType = typeForName(typeName);
        return context.deserialize(elem, actualType);
    }

    private Type typeForName(final JsonElement typeElem) {
        try {
            return ComponentSet.getInstance().getComponentClass(typeElem.getAsString());
        } catch (Exception e) {
            try {
                // Example: if the ComponentSet lookup for "ComponentTest" throws,
                // co.pritavio.androidcore.model.parser.ComponentTest is tried, and when that class
                // does not exist ErrorComponent is returned.
                return Class.forName(getClass().getPackage().getName() + "." + typeElem.getAsString());
            } catch (ClassNotFoundException cnfe) {
                return ErrorComponent.class;
            }
        }
    }

    private JsonElement get(final JsonObject wrapper, final String memberName) {
        final JsonElement elem = wrapper.get(memberName);
        if (elem == null)
            throw new JsonParseException("no '" + memberName + "' member found in json file: " + wrapper);
        return elem;
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("key", src.getClass().getName());
        return context.serialize(src);
    }
}
