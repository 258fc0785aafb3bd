/*
 * A Gson adapter that wraps a value as an object with a type field, holding the concrete class
 * name, and a properties field, holding its serialized fields; reading unwraps it by loading that
 * class. serialize and deserialize must agree on these two keys.
 */
package com.renvetro.ocean.cache.json;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes a value of an abstract type with the name of its concrete class beside its fields, so
 * that it reads back as the same subclass.
 */
public class AbstractElementAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

    private static final String TYPE = "type";
    private static final String PROPERTIES = "properties";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getClass().getName());
        // Passing src.getClass() rather than typeOfSrc makes the context serialize the fields of
        // the concrete class.
        result.add(PROPERTIES, context.serialize(src, src.getClass()));
        return result;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        // If the type field is missing, get returns null and getAsString throws. A class name that
        // cannot be loaded becomes a JsonParseException that keeps the cause.
        final String type = jsonObject.get(TYPE).getAsString();
        try {
            return context.deserialize(jsonObject.get(PROPERTIES), Class.forName(type));
        } catch (ClassNotFoundException cnfe) {
            throw new JsonParseException("Unknown element type: " + type, cnfe);
        }
    }
}
