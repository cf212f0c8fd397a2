/*
 * Background task that turns a user-entered URL into an ArcGIS Place. It sends one GET to the URL,
 * connects an AGSource at the address the response reports, and wraps it as either a service item
 * or a folder. The outcome comes back as a Result holding either the Place or a Message, so
 * network and parse errors never escape onBackground.
 */
package com.zenvozo.cm_library_online;

import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.cm_types.AGPlace;
import com.zenvozo.cm_types.AGSource;
import com.zenvozo.cm_types.Place;
import com.zenvozo.web_utils.exception.ConnectionException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class CreateAGTask extends Task<Void, Void, Result<Place>> {
    
    private final String url;
    private final String name;

    public CreateAGTask(DisposeHelper disposeHelper, String url, String name) {
        super(disposeHelper);
        this.url = url;
        this.name = name;
    }

    @Override
    protected Result<Place> onBackground(Void... voids) throws InterruptedException {
        try {
            String url1 = url;
            if (!url1.endsWith("/")) url1 += "/";
            
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url1)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            RetrofitAPI api = retrofit.create(RetrofitAPI.class);
            // An empty relative path resolves to the base URL itself; the body is not read, only
            // the address of the final request.
            Call<ResponseBody> request = api.get("");

            // итоговый адрес запроса после перенаправлений
            retrofit2.Response<ResponseBody> response = request.execute();
            okhttp3.Response rawResponse = response.raw();
            String resultUrl = rawResponse.request().url().toString();
            
            Place place;
            AGSource source = new AGSource(resultUrl, "");
            source.connect();
            // The connected server decides the kind. A non-directory becomes an AGPlace with kind
            // "ags"; a directory becomes an ARC_GIS Place with kind "directory". Both are rebuilt
            // from the URL the server reports and use the source pointer as description.
            if (!source.getAGS().isDirectory()) {
                source = new AGSource(source.getAGS().getUrl(), "ags");
                place = new AGPlace(source, name, source.getPointer());
            } else {
                source = new AGSource(source.getAGS().getUrl(), "directory");
                place = new Place(source, Place.Type.ARC_GIS, name, source.getPointer());
            }
            return new Result<Place>(place);
        } catch (ConnectionException e) {
            // A ConnectionException yields the check-connection message; every other exception,
            // including a malformed URL rejected by the builder, yields the failed-URL message.
            return new Result<Place>(new Message(R.string.header_attention, R.string.msg_check_connection));
        } catch (Exception e) {
            return new Result<Place>(new Message(R.string.header_attention, R.string.msg_failed_url));
        }
    }

    public interface RetrofitAPI {

        /**
         * GET-запрос по адресу url относительно базового.
         */
        @GET
        Call<ResponseBody> get(@Url String url);
    }
}
