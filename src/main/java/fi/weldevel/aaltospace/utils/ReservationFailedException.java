/*
 * Exception that carries a reservation error message taken from an HTTP error body. build reads
 * the body of a Retrofit HttpException, parses it as JSON and uses a top-level primitive "message"
 * field. Any other throwable, a missing or non-primitive field, or a read, null or parse failure
 * gives an instance whose message is null.
 */
package fi.weldevel.aaltospace.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

public class ReservationFailedException extends Exception {
    private static final String TAG = ReservationFailedException.class.getName();

    private final String message;

    public  ReservationFailedException(String message){
        this.message = message;
    }

    public ReservationFailedException(){
        this(null);
    }

    @Override
    public String getMessage(){
        return message;
    }

    /**
     * For example, a body {"message":"Room taken"} gives that text, while a JSON array or
     * {"message":{}} falls back to null. The incoming throwable is not attached as the cause.
     */
    public static ReservationFailedException build(Throwable throwable){
        ReservationFailedException e = new ReservationFailedException();
        if(throwable instanceof HttpException){
            try {
                String response = ((HttpException) throwable).response().errorBody().string();
                JsonElement json = new JsonParser().parse(response);
                if(json.isJsonObject() && json.getAsJsonObject().has("message") && json.getAsJsonObject().get("message").isJsonPrimitive()){
                    e = new ReservationFailedException(json.getAsJsonObject().get("message").getAsString());
                }
            } catch (IOException | NullPointerException | JsonParseException _throwable){}
        }
        return e;
    }
}
