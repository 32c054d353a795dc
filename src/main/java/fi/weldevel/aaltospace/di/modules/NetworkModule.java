/*
 * Builds the networking stack as singletons: a Gson with custom type adapters, three interceptors,
 * an OkHttpClient, a Retrofit instance for the base URL given at construction, the ApiService
 * created from it, and the IRealService and FavoritesProvider layered on top. Each provides method
 * receives its inputs as parameters, so the injector derives the chain from these signatures: Gson
 * and OkHttpClient feed Retrofit, Retrofit feeds ApiService, ApiService feeds IRealService, and
 * IRealService feeds FavoritesProvider. The url field is the only instance state; it is fixed per
 * module and read only when Retrofit is built.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dagger.Module;
import dagger.Provides;

import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.ApiService;
import fi.weldevel.aaltospace.api.AuthRequestInterceptor;
import fi.weldevel.aaltospace.api.BuildingsDeserializer;
import fi.weldevel.aaltospace.api.FavoriteDeserializer;
import fi.weldevel.aaltospace.api.HeaderProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.api.PricingInfoDeserializer;
import fi.weldevel.aaltospace.api.RealService;
import fi.weldevel.aaltospace.api.ReservableHoursDeserializer;
import fi.weldevel.aaltospace.api.ReservationPayloadSerializer;
import fi.weldevel.aaltospace.api.TemperatureStatusDeserializer;
import fi.weldevel.aaltospace.api.VersionHeaderRequestInterceptor;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Favorite;
import fi.weldevel.aaltospace.models.PricingInfo;
import fi.weldevel.aaltospace.models.ReservableHours;
import fi.weldevel.aaltospace.models.ReservationPayload;
import fi.weldevel.aaltospace.models.TemperatureStatus;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class NetworkModule {

    private static final String TAG = NetworkModule.class.getName();

    private final String url;

    /**
     * The url reaches Retrofit's baseUrl unchanged, and Retrofit rejects a null URL or one whose
     * path does not end in a slash, so a bad value fails when provideRetrofit first runs, not
     * here.
     */
    public NetworkModule(String url) {
        this.url = url;
    }

    /**
     * Adapters are matched by exact type: the List<Building> TypeToken means a raw List or a list
     * of another element type will not go through BuildingsDeserializer. ReservationPayload is
     * keyed by its Class object instead of a TypeToken.
     */
    @Provides
    @Singleton
    Gson provideGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(new TypeToken<List<Building>>() {
        }.getType(), new BuildingsDeserializer());
        gsonBuilder.registerTypeAdapter(new TypeToken<ReservableHours>() {
        }.getType(), new ReservableHoursDeserializer());
        gsonBuilder.registerTypeAdapter(new TypeToken<Favorite>() {
        }.getType(), new FavoriteDeserializer());
        gsonBuilder.registerTypeAdapter(ReservationPayload.class, new ReservationPayloadSerializer());
        gsonBuilder.registerTypeAdapter(new TypeToken<TemperatureStatus>() {
        }.getType(), new TemperatureStatusDeserializer());
        gsonBuilder.registerTypeAdapter(new TypeToken<PricingInfo>() {
        }.getType(), new PricingInfoDeserializer());
        // Dates with no registered adapter are read and written with this pattern, which expects
        // milliseconds after the seconds and then a numeric zone offset such as +0200.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        return gsonBuilder.create();
    }

    /**
     * The one AuthRequestInterceptor built here is the instance provideOkHttpClient receives and
     * adds to the client.
     */
    @Provides
    @Singleton
    AuthRequestInterceptor provideHeaderInterceptor(LocalBroadcastManager localBroadcastManager) {
        return new AuthRequestInterceptor(localBroadcastManager);
    }

    @Provides
    @Singleton
    VersionHeaderRequestInterceptor provideVersionHeaderInterceptor(@Named("Application") Context context) {
        return new VersionHeaderRequestInterceptor(context);
    }

    @Provides
    @Singleton
    Interceptor provideCacheInterceptor() {
        return chain -> {
            CacheControl cacheControl = new CacheControl.Builder()
                    .maxAge(5, TimeUnit.MINUTES)
                    .build();

            Request request = chain.request();

            Response originalResponse = chain.proceed(request.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", cacheControl.toString())
                    .build());

            return originalResponse.newBuilder().build();
        };

    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient(@Named("Application") Context context, AuthRequestInterceptor authRequestInterceptor,
                                     VersionHeaderRequestInterceptor versionHeaderRequestInterceptor, Interceptor cacheInterceptor) {
        int cacheSize = 5 * 1024 * 1024; // 5 MiB
        new Cache(context.getCacheDir(), cacheSize);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, read and write timeouts are each 30 seconds; a call fails with an exception
        // when any one of these phases runs longer.
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        // Interceptors run in the order they are added, so the auth interceptor handles each
        // request before the version-header interceptor does.
        builder.addInterceptor(authRequestInterceptor);
        builder.addInterceptor(versionHeaderRequestInterceptor);

        return builder.build();
    }

    /**
     * Uses the Gson from provideGson for conversion. RxJavaCallAdapterFactory lets ApiService
     * methods return RxJava types, and the RetrofitRx qualifier is what provideApiService asks
     * for.
     */
    @Provides
    @Singleton
    @Named("RetrofitRx")
    Retrofit provideRetrofit(Gson gson, OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(url)
                .client(okHttpClient)
                .build();
    }

    /**
     * Retrofit builds the ApiService implementation from the interface's annotations; as a
     * singleton binding it is created once and shared.
     */
    @Provides
    @Singleton
    ApiService provideApiService(@Named("RetrofitRx") Retrofit retrofit) {
        return retrofit.create(ApiService.class);
    }

    /**
     * Binds IRealService to RealService so consumers depend only on the interface; RealService
     * also gets the HeaderProvider and the LocalBroadcastManager.
     */
    @Provides
    @Singleton
    IRealService provideRealService(final ApiService api, final HeaderProvider provider, final LocalBroadcastManager localBroadcastManager) {
        return new RealService(api, provider, localBroadcastManager);
    }

    /**
     * FavoritesProvider is built on the singleton IRealService rather than on ApiService directly.
     */
    @Provides
    @Singleton
    FavoritesProvider provideFavoritesProvider(final IRealService service) {
        return new FavoritesProvider(service);
    }
}
