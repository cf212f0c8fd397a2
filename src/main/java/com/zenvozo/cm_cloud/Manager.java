package com.zenvozo.cm_cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.zenvozo.ade.core.Storage;
import com.zenvozo.carrymap.sdk.SDK;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the cloud managers: the server API at the cloud's URL, response caches in the app's files
 * and the running of requests. cloud is null when the brand has no cloud.
 */
public abstract class Manager {

    public final Cloud cloud;

    public Manager(Cloud cloud) {
        this.cloud = cloud;
    }

    protected Gson createGson() {
        return new Gson();
    }

    public Context getContext() {
        return SDK.getContext();
    }

    public API getApi(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .build()
                .create(API.class);
    }

    protected <Type extends Serializable> Storage<Type> getStorage(String name) {
        File directory = new File(getContext().getFilesDir(), "cloud");
        directory.mkdirs();
        return new Storage<>(new File(directory, name));
    }

    /**
     * A request that can't reach the server gives a response with no data and the failure's text.
     */
    protected <Type> ResponseData<Type> execute(IRequest<Type> request) throws InterruptedException {
        try {
            return request.execute();
        } catch (IOException e) {
            return new ResponseData<>(null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
