/*
 * Deserializer for Favorite that ignores its input and returns null for every element, so any
 * Favorite read through a Gson registered with it comes out null.
 */
package fi.weldevel.aaltospace.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fi.weldevel.aaltospace.models.Favorite;

import java.lang.reflect.Type;

public class FavoriteDeserializer implements JsonDeserializer<Favorite>  {
    @Override
    public Favorite deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        return null;
    }
}
