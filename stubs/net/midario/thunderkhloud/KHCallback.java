// Stand-in for the maker's net.midario.thunderkhloud.KHCallback (not available): a Retrofit
// callback that hands a successful body to onSuccessfulResponse and reports everything else
// (failed call, non-2xx status, empty body) through onFailure. Members used only.
package net.midario.thunderkhloud;

import android.content.Context;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

public abstract class KHCallback<T> implements Callback<T> {
    protected final Context context;

    public KHCallback(Context context) {
        this.context = context;
    }

    protected abstract void onSuccessfulResponse(T response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccessfulResponse(response.body());
        } else {
            onFailure(call, new IOException("HTTP " + response.code() + " " + response.message()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Timber.e(t, "%s failed", call.request().url());
    }
}
