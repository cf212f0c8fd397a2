package com.zenvozo.cm_cloud;

import java.io.IOException;

/**
 * Requests nest: CachedRequest wraps another IRequest and forwards cancellation.
 */
public interface IRequest<Type> {

    /**
     * Выполнить синхронный запрос
     */
    ResponseData<Type> execute() throws InterruptedException, IOException;

    /**
     * Отменит выполнение запроса
     */
    void cancelTask();

}
