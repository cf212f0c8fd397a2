package com.zenvozo.cm_cloud;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One call to the cloud server. A status other than 2xx, or an empty body, fails as an IOException.
 */
public class ServerRequest<Type> implements IRequest<Type> {

    private final Call<Type> call;

    public ServerRequest(Call<Type> call) {
        this.call = call;
    }

    @Override
    public ResponseData<Type> execute() throws InterruptedException, IOException {
        Response<Type> response = call.execute();
        if (call.isCanceled())
            throw new InterruptedException();
        if (!response.isSuccessful() || response.body() == null)
            throw new IOException("Http code: " + response.code());
        return new ResponseData<>(response.body(), null);
    }

    @Override
    public void cancelTask() {
        call.cancel();
    }
}
