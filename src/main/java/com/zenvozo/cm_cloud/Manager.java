package com.zenvozo.cm_cloud;

import android.content.Context;

import com.zenvozo.ade.core.Storage;
import com.zenvozo.carrymap.sdk.SDK;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the cloud managers: the brand's cloud (null when the brand has none), its server API and the responses
 * kept in the app's files.
 */
public abstract class Manager {

    protected final Cloud cloud;

    public Manager(Cloud cloud) {
        this.cloud = cloud;
    }

    public Cloud getCloud() {
        return cloud;
    }

    protected Context getContext() {
        return SDK.getContext();
    }

    protected Gson createGson() {
        return new Gson();
    }

    protected API getApi(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .build()
                .create(API.class);
    }

    protected <Type extends Serializable> Storage<Type> getStorage(String name) {
        return new Storage<>(new File(getContext().getFilesDir(), name));
    }

    /**
     * A request that fails on the way gives its error text and no response; one cut off by the worker's interrupt
     * (a cancelled task) is an interruption.
     */
    protected <Type> ResponseData<Type> execute(IRequest<Type> request) throws InterruptedException {
        try {
            return request.execute();
        } catch (IOException e) {
            if (Thread.interrupted())
                throw new InterruptedException();
            return new ResponseData<>(null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
