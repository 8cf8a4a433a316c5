// Stand-in for the SDK host's HTTP service: the host can't be had here.
package com.bytedance.ttgame.framework.module.network.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttgame.framework.module.network.Resource;

/**
 * A resource that comes from the network only: the answer to {@link #createCall()}, once.
 */
public abstract class NetworkOnlyBoundResource<T> {

    protected abstract LiveData<ApiResponse<T>> createCall();

    public LiveData<Resource<T>> asLiveData() {
        MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();
        LiveData<ApiResponse<T>> call = createCall();
        result.addSource(call, response -> {
            result.removeSource(call);
            if (response.isSuccessful()) {
                result.setValue(Resource.success(response.body));
            } else {
                result.setValue(Resource.error(response.errorMessage, response.body));
            }
        });
        return result;
    }
}
